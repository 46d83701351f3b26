/*
 * Unpacks container files whose first four bytes are 0xCAFEFACE into four sibling files, taking
 * paths from the command line or from files dropped onto a small window. main walks each path,
 * recursing into folders through UnpackFolder and passing each regular file to Unpack, which uses
 * helpers inherited from FileUnpacker to read a header and write four consecutive slices. With no
 * arguments main opens the frame, and a drop turns the dropped files into paths and calls main
 * again. The frame's text pane replaces System.out and System.err, so the unpacking messages
 * appear in the window.
 */
package ObbeRia;

import ObbeRia.Generic.FileUnpacker;

import hexUtils.InvalidFileException;

import java.awt.BorderLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;

public class Kirby_CAFE extends FileUnpacker {

	/**
	 * Missing paths are reported and skipped, and a failure in one file is caught and printed so
	 * the remaining arguments are still processed.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			new KirbyCAFEFrame();
			return;
		}
		for (String arg: args) {
			File f = new File(arg);
			if (!f.exists()) {
				System.out.println("Could not unpack non-existing file " + arg);
				continue;
			}
			if (f.isDirectory()) {
				UnpackFolder(f);
			} else if (f.isFile()) {
				try {
					Unpack(f);
				} catch (Exception ex) {
					System.out.println("Could not unpack " + f + "; " + ex.getMessage());
				}
			}
		}
	}
	
	/**
	 * Recurses depth-first, and listFiles gives null for a folder it cannot read, which is
	 * reported and skipped rather than thrown.
	 */
	public static void UnpackFolder(File f) {
		File[] subFls = f.listFiles();
		if (subFls == null) {
			System.out.println("Could not unpack unreadable folder " + f);
			return;
		}
		for (File subFl : subFls) {
			if (subFl.isDirectory()) {
				UnpackFolder(subFl);
			} else if (subFl.isFile()) {
				try {
					Unpack(subFl);
				} catch (Exception ex) {
					System.out.println("Could not unpack " + subFl + "; " + ex.getMessage());
				}
			}
		}
	}
	
	/**
	 * The layout read here is a magic word, then four sizes in the order NCLR, NCGR, NCER, NANR,
	 * then the data slices in that same order. Each output sits beside the input, for example
	 * "a.dat" becomes "a.NCLR", while a name without ".dat" such as "a.bin" gives "a.binNCLR".
	 */
	public static void Unpack(File fl) throws Exception {
		loadHIS(fl);
		try {
			int header = nextDWord();
			// Callers catch this exception and print its message, so a wrong header skips only
			// this file.
			if (header != 0xCAFEFACE)
				throw new InvalidFileException("First 4 bytes are not 0CAFEFACE, but 0x" + Integer.toHexString(header));
			int nclrSize = nextDWord();
			int ncgrSize = nextDWord();
			int ncerSize = nextDWord();
			int nanrSize = nextDWord();
		
			File outFlr = fl.getParentFile();
			String outflname = fl.getName().replace(".dat", ".");

			File outf = new File(outFlr, outflname + "NCLR");
			saveNext(nclrSize, outf.getPath());

			outf = new File(outFlr, outflname + "NCGR");
			saveNext(ncgrSize, outf.getPath());

			outf = new File(outFlr, outflname + "NCER");
			saveNext(ncerSize, outf.getPath());

			outf = new File(outFlr, outflname + "NANR");
			saveNext(nanrSize, outf.getPath());
			System.out.println("Unpacked " + fl);
		} finally {
			// The finally block closes the input stream opened by loadHIS, even when the header
			// check throws.
			his.close();
		}
	}
	
	private static class KirbyCAFEFrame extends JFrame 
	implements DropTargetListener {
		private static final long serialVersionUID = 8928932216836373520L;

		/**
		 * Building the ConsoleTextPanel reroutes the system streams, so everything printed after
		 * this point lands in the pane. The DropTarget makes this frame the listener for drops
		 * onto that pane.
		 */
		public KirbyCAFEFrame() {
			super();
			setDefaultCloseOperation(EXIT_ON_CLOSE);
			setTitle("Kirby Mass Attack 'CAFEFACE' parser - by Hexmonger");
			setSize(500, 300);
			setLayout(new BorderLayout());
			JLabel jlabDrop = new JLabel("Drag & drop .dat files and/or folders here to parse & unpack them.");
			add(jlabDrop, BorderLayout.NORTH);
			JPanel subPanel = new JPanel();
			subPanel.setLayout(new BorderLayout());
			ConsoleTextPanel ctp = new ConsoleTextPanel();
			subPanel.add(ctp, BorderLayout.CENTER);
			subPanel.setAutoscrolls(true);
			add(subPanel, BorderLayout.CENTER);
			ctp.setDragEnabled(true);
			new DropTarget(ctp, this);
			setVisible(true);
		}
		
		public void dragEnter(DropTargetDragEvent dtde) {
			// A drag is accepted when a Java file list is among its flavors, and rejected otherwise.
			for (DataFlavor flavor : dtde.getCurrentDataFlavors()) {
				if (flavor.isFlavorJavaFileListType()) {
					dtde.acceptDrag(DnDConstants.ACTION_LINK);
					return;
				}
			}
			dtde.rejectDrag();
		}
		public void dragExit(DropTargetEvent dte) { }
		/**
		 * Repeating the flavor check on every move keeps the accept or reject decision current
		 * while dragging.
		 */
		public void dragOver(DropTargetDragEvent dtde) { dragEnter(dtde); }
		
		@SuppressWarnings("unchecked")
		public void drop(DropTargetDropEvent dtde) {
			try {
				dtde.acceptDrop(DnDConstants.ACTION_LINK);
				Transferable transferable = dtde.getTransferable();
				List<File> files = 
					(List<File>)transferable.getTransferData(DataFlavor.javaFileListFlavor);
				String[] args = new String[files.size()];
				for (int i=0; i<files.size(); i++)
					args[i] = files.get(i).getPath();
				main(args);
			} catch (Exception ex) { ex.printStackTrace(); }
		}
		public void dropActionChanged(DropTargetDragEvent dtde) { }
	
	}
	
	private static class ConsoleTextPanel extends JTextPane {
		private static final long serialVersionUID = 8964491695454567406L;
		
		public ConsoleTextPanel() {
			this(true, true);
		}
		
		/**
		 * Initialize a consoleTextPanel which may
		 * or may not reroute system.out and/or .err.
		 */
		public ConsoleTextPanel(boolean rerouteOut, boolean rerouteErr) {
			super();
			setEditable(false);
			if (rerouteOut)
				tryRerouteSysout();
			if (rerouteErr)
				tryRerouteSyserr();
		}
		
		/**
		 * If the stream cannot be replaced, the warning goes to the existing System.out.
		 */
		private void tryRerouteSysout() {
			try {
				System.setOut(new ConsolePrintStream());
			} catch (SecurityException ex) {
				System.out.println("Could not reroute System.out.");
			}
		}
		private void tryRerouteSyserr() {
			try {	
				System.setErr(new ConsolePrintStream());
			} catch (SecurityException ex) {
				System.out.println("Could not reroute System.err.");
			}
		}
		
		/**
		 * Wrapping the output stream in a PrintStream lets it be passed to System.setOut and
		 * System.setErr, and both streams then write into this same pane.
		 */
		private class ConsolePrintStream extends PrintStream {
			public ConsolePrintStream() {
				super(new ConsoleOutputStream());
			}
		}
		
		private class ConsoleOutputStream extends OutputStream {
			@Override
			public void write(int b) throws IOException {
				// Append each written byte as a character to the pane's text.
				setText(getText() + (char)b);
			}
		}
	}
}
