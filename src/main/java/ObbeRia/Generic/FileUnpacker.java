package ObbeRia.Generic;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the unpackers: reads the file being unpacked, from its start on, and saves its parts.
 */
public class FileUnpacker {

	/** The open input stream of the file being unpacked. */
	protected static InputStream his;

	/** Opens the given file for reading into his. */
	protected static void loadHIS(File fl) throws IOException {
		his = new FileInputStream(fl);
	}

	/** Reads the next 4 bytes as a little-endian int. */
	protected static int nextDWord() throws IOException {
		byte[] b = his.readNBytes(4);
		if (b.length < 4)
			throw new EOFException("File ends before the next 4-byte word");
		return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
	}

	/** Copies the next size bytes into a new file at path; writes nothing when fewer are left. */
	protected static void saveNext(int size, String path) throws IOException {
		byte[] data = his.readNBytes(size);
		if (data.length < size)
			throw new EOFException("Only " + data.length + " of " + size + " bytes are left for " + path);
		try (FileOutputStream fos = new FileOutputStream(path)) {
			fos.write(data);
		}
	}
}
