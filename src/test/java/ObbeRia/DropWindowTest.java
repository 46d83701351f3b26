/*
 * Opens the program's window through main, finds its text pane, and drives the pane's drop target
 * directly with hand-made drag and drop events instead of a real desktop drag. One test checks
 * which data flavors the target accepts on drag enter. The other drops a file and a folder, then
 * expects the same section files as the command-line tests and an "Unpacked" line per archive in
 * the pane.
 */
package ObbeRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.PrintStream;
import java.util.List;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Opens the window as main does with no arguments, and plays the desktop's part in a drag. */
public class DropWindowTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Saved when the test object is built, before main runs, so closeWindow can put back whatever
	 * streams the window may have redirected.
	 */
	private final PrintStream out = System.out, err = System.err;
	private Frame window;
	private JTextPane pane;
	private String answer;

	@Before
	public void openWindow() throws Exception {
		Kirby_CAFE.main(new String[0]);
		// Relies on the frame main just opened being the last one returned; frames from earlier
		// tests can still be listed after dispose.
		window = Frame.getFrames()[Frame.getFrames().length - 1];
		pane = findPane(window);
	}

	@After
	public void closeWindow() {
		System.setOut(out);
		System.setErr(err);
		window.dispose();
	}

	/**
	 * Depth-first search in component order; returns the first JTextPane found, or null when the
	 * tree has none.
	 */
	private static JTextPane findPane(Container c) {
		for (Component child : c.getComponents()) {
			JTextPane found = child instanceof JTextPane ? (JTextPane) child
					: child instanceof Container ? findPane((Container) child) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * The anonymous event overrides the flavor list and records the target's verdict in answer, so
	 * no real drag source is needed.
	 */
	private void dragEnter(DataFlavor... flavors) throws Exception {
		DropTarget target = pane.getDropTarget();
		target.dragEnter(new DropTargetDragEvent(target.getDropTargetContext(), new Point(),
				DnDConstants.ACTION_LINK, DnDConstants.ACTION_COPY_OR_MOVE | DnDConstants.ACTION_LINK) {
			public DataFlavor[] getCurrentDataFlavors() { return flavors; }
			public void acceptDrag(int action) { answer = "accepted"; }
			public void rejectDrag() { answer = "rejected"; }
		});
	}

	@Test
	public void acceptsAnX11FileDragAndRejectsText() throws Exception {
		dragEnter(DataFlavor.javaFileListFlavor, new DataFlavor("text/uri-list;class=java.io.Reader"),
				new DataFlavor("text/uri-list;class=java.lang.String"));
		assertEquals("accepted", answer);
		dragEnter(DataFlavor.stringFlavor);
		assertEquals("rejected", answer);
	}

	@Test
	public void unpacksDroppedFilesAndFoldersAndShowsTheMessages() throws Exception {
		File a = UnpackTest.archive(tmp.getRoot(), "a.dat", 0xCAFEFACE, 4);
		File folder = new File(tmp.getRoot(), "folder");
		File b = UnpackTest.archive(folder, "b.dat", 0xCAFEFACE, 4);
		DropTarget target = pane.getDropTarget();
		DropTargetDropEvent drop = new DropTargetDropEvent(target.getDropTargetContext(), new Point(),
				DnDConstants.ACTION_LINK, DnDConstants.ACTION_COPY_OR_MOVE | DnDConstants.ACTION_LINK) {
			public void acceptDrop(int action) { }
			public Transferable getTransferable() {
				return new StringSelection("") {
					public Object getTransferData(DataFlavor flavor) { return List.of(a, folder); }
				};
			}
		};
		// Runs the drop on the event thread and waits, so the assertions below expect the
		// unpacking to be finished when this returns.
		SwingUtilities.invokeAndWait(() -> target.drop(drop));
		assertEquals("A|BB|CCC|DDDD|", UnpackTest.sections(tmp.getRoot(), "a."));
		assertEquals("A|BB|CCC|DDDD|", UnpackTest.sections(folder, "b."));
		assertTrue(pane.getText(), pane.getText().contains("Unpacked " + a) && pane.getText().contains("Unpacked " + b));
	}
}
