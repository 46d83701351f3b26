/*
 * Builds tiny archives in a temporary folder, runs main on paths with standard output captured,
 * and checks both the four section files written and the printed messages. Each archive is a magic
 * word, four little-endian section sizes, then the section bytes, so expected failures can be set
 * up by changing the magic or the last size.
 */
package ObbeRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UnpackTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes an archive of the sections "A", "BB", "CCC", "DDDD", with the given magic and last size. */
	static File archive(File dir, String name, int magic, int nanrSize) throws Exception {
		// 30 bytes: 4 for the magic, 16 for the four sizes, 10 for "ABBCCCDDDD".
		ByteBuffer bb = ByteBuffer.allocate(30).order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(magic).putInt(1).putInt(2).putInt(3).putInt(nanrSize).put("ABBCCCDDDD".getBytes());
		dir.mkdirs();
		return Files.write(new File(dir, name).toPath(), bb.array()).toFile();
	}

	/**
	 * Joins each section file's text with "|"; "A|BB|CCC|DDDD|" means every section got exactly
	 * its bytes, and a missing file makes Files.readString throw.
	 */
	static String sections(File dir, String prefix) throws Exception {
		String text = "";
		for (String section : new String[] {"NCLR", "NCGR", "NCER", "NANR"})
			text += Files.readString(new File(dir, prefix + section).toPath()) + "|";
		return text;
	}

	/** Runs the program on the given paths and returns what it printed. */
	static String run(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Kirby_CAFE.main(args);
		} finally {
			// Restored in finally so a failing main does not leave later output captured.
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	public void unpacksFilesIntoTheirFourSections() throws Exception {
		File a = archive(tmp.getRoot(), "a.dat", 0xCAFEFACE, 4);
		File b = archive(tmp.getRoot(), "b.bin", 0xCAFEFACE, 4);
		String printed = run(a.getPath(), b.getPath());
		assertEquals("A|BB|CCC|DDDD|", sections(tmp.getRoot(), "a."));
		// Expected names differ: a.dat gives a.NCLR and so on, while b.bin gives b.binNCLR.
		assertEquals("A|BB|CCC|DDDD|", sections(tmp.getRoot(), "b.bin"));
		assertTrue(printed, printed.contains("Unpacked " + a) && printed.contains("Unpacked " + b));
	}

	@Test
	public void unpacksAFolderAndReportsTheFilesWithAWrongMagic() throws Exception {
		File sub = new File(tmp.getRoot(), "sub");
		archive(sub, "good.dat", 0xCAFEFACE, 4);
		File bad = archive(sub, "bad.dat", 0x12345678, 4);
		// Only the root is passed, so the archives in sub are reached only if folders are walked.
		String printed = run(tmp.getRoot().getPath());
		assertEquals("A|BB|CCC|DDDD|", sections(sub, "good."));
		assertTrue(printed, printed.contains("Could not unpack " + bad + "; First 4 bytes are not 0CAFEFACE, but 0x12345678"));
		assertFalse(new File(sub, "bad.NCLR").exists());
	}

	@Test
	public void reportsMissingAndTruncatedFilesAndGoesOn() throws Exception {
		File missing = new File(tmp.getRoot(), "missing.dat");
		// With a last size of 40, after the 20-byte header and 1+2+3 bytes only 4 remain, matching
		// the "Only 4 of 40" message.
		File truncated = archive(tmp.getRoot(), "t.dat", 0xCAFEFACE, 40);
		File empty = tmp.newFile("e.dat");
		File a = archive(tmp.getRoot(), "a.dat", 0xCAFEFACE, 4);
		String printed = run(missing.getPath(), truncated.getPath(), empty.getPath(), a.getPath());
		assertTrue(printed, printed.contains("Could not unpack non-existing file " + missing));
		assertTrue(printed, printed.contains("Could not unpack " + truncated + "; Only 4 of 40 bytes are left"));
		assertFalse(new File(tmp.getRoot(), "t.NANR").exists());
		// An empty file fails on its very first 4-byte read, and the run still goes on to unpack
		// a.dat.
		assertTrue(printed, printed.contains("Could not unpack " + empty + "; File ends before"));
		assertEquals("A|BB|CCC|DDDD|", sections(tmp.getRoot(), "a."));
	}
}
