/*
 * Starts the reader and keeps its settings. Settings come from a record store, or from the bundled
 * /defaults.txt when the store is empty. They live in memory as one string of key=value lines,
 * read and changed through getString and setString. saveState writes them back as a single record
 * on pause, destroy or quit. startApp must run first: it builds the menu tables that ReaderCanvas
 * reads, the commands, the busy image and the shared List. It then opens the last text and shows
 * either a PIN prompt, the reading canvas or the book list. Static fields give other classes the
 * one instance, display, canvas and list without passing references.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The book reader MIDlet: keeps the settings, owns the list screen and starts
 * the reading screen.
 */
public final class BookReaderMidlet extends MIDlet {
	/**
	 * Set by startApp; comparing it with this tells a resume from a first start.
	 */
	static BookReaderMidlet instance;
	static Display display;
	static ReaderCanvas canvas;
	/** The list of books, chapters or bookmarks. */
	static List list;
	/** What the list shows: 0 books, 1 chapters, 3 bookmarks. */
	static int listMode;
	/** What selecting in the list does: 0 go there, 1 delete the bookmark. */
	static int listAction;
	/**
	 * Created once in startApp; showList swaps openCommand and selectCommand on the one list.
	 */
	static Command okCommand, backCommand, openCommand, selectCommand,
			exitCommand;
	/** All settings as key=value lines, between line breaks; null forgets them on exit. */
	static String settingsText;
	/** The record store the settings are kept in. */
	static RecordStore store;
	/** Shown while text is loaded. */
	static Image busyImage;
	/** Byte code to lower-case byte code, for search. */
	static final byte[] lowerCase = new byte[256];

	static {
		// Reading ScreenLayout.charset runs ScreenLayout's static block first, so the table is
		// filled before it is searched. Each code maps to the code of its char's lower case, so
		// search can compare bytes: 'A' (65) maps to 97. A char whose lower case is not in the
		// table, or is itself, maps to its own code.
		String table = new String(ScreenLayout.charset);
		for (int i = 0; i < 256; i++) {
			int lower = table.indexOf(Character
					.toLowerCase(ScreenLayout.charset[i]));
			// Stored as signed bytes, so codes from 128 come back negative unless masked with
			// 0xff.
			lowerCase[i] = (byte) (lower < 0 ? i : lower);
		}
	}

	protected void startApp() {
		// A resumed MIDlet gets startApp again; returning here keeps the screens and settings
		// already in memory.
		if (instance == this) {
			return; // resumed
		}
		instance = this;
		display = Display.getDisplay(this);
		settingsText = null;
		try {
			store = RecordStore.openRecordStore("settings", true);
			// The store holds at most record 1, because saveState adds a record only when the
			// store is empty.
			if (store.getNumRecords() > 0) {
				settingsText = new String(store.getRecord(1), "UTF-8");
			}
		} catch (Exception e) {
			// start from the defaults
		}
		// The leading newline lets getString find the first key, since keys are searched as
		// newline, key, '='. A missing resource gives "\n", which is no settings at all.
		if (settingsText == null) {
			settingsText = "\n" + readResource("/defaults.txt");
		}
		loadMenu();
		okCommand = new Command("OK", Command.OK, 1);
		backCommand = new Command("Back", Command.BACK, 2);
		openCommand = new Command("Open", Command.SCREEN, 1);
		selectCommand = new Command("Select", Command.SCREEN, 1);
		exitCommand = new Command("Exit", Command.EXIT, 2);
		busyImage = Image.createImage(60, 20);
		Graphics g = busyImage.getGraphics();
		g.drawRect(0, 0, 59, 19);
		g.drawString("...", 30, 2, Graphics.HCENTER | Graphics.TOP);
		list = new List("", List.IMPLICIT);
		canvas = new ReaderCanvas();
		// The canvas listens to the list, so list selections and commands go to ReaderCanvas.
		list.setCommandListener(canvas);

		// The last text is opened whether or not a PIN is then asked for.
		String last = getString("lasttext");
		if (last != null) {
			canvas.open(last);
		}
		// A stored pin takes precedence over both the reading screen and the start list.
		if (getString("pin") != null) {
			canvas.showPinPrompt();
		} else if (last != null) {
			display.setCurrent(canvas);
		} else {
			showStartScreen();
		}
	}

	protected void pauseApp() {
		// Pausing counts as exiting, so the read position is written as well.
		saveState(true);
	}

	protected void destroyApp(boolean unconditional) {
		saveState(true);
		canvas.worker = null;
	}

	/** Saves the settings and ends the MIDlet. */
	static void quit() {
		saveState(true);
		canvas.worker = null;
		instance.notifyDestroyed();
	}

	/** Writes the settings to the store, with the read position when exiting; deletes the store when the settings are forgotten. */
	static synchronized void saveState(boolean exiting) {
		try {
			// A null settingsText means the settings were forgotten: the store is deleted, so the
			// next start falls back to /defaults.txt.
			if (settingsText == null) {
				store.closeRecordStore();
				RecordStore.deleteRecordStore("settings");
				return;
			}
			// Book id "1." gives the key 1.pos.
			if (exiting && canvas.bookId != null) {
				setString(canvas.bookId + "pos", Integer.toString(canvas.position));
			}
			byte[] data = settingsText.getBytes("UTF-8");
			// Record 1 is added the first time and overwritten after that.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
			// the settings stay in memory
		}
	}

	static String readResource(String name) {
		try {
			// A missing resource gives a null stream; the NullPointerException lands in the catch
			// and yields "".
			InputStream in = BookReaderMidlet.class.getResourceAsStream(name);
			byte[] block = new byte[1024];
			int n;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			while ((n = in.read(block)) > 0) {
				out.write(block, 0, n);
			}
			in.close();
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Loads the menu resource: "=N" starts menu N, then a line an item with
	 * its code (submenu number, -1 command, -2 checkbox, -3 radio) and text.
	 */
	static void loadMenu() {
		String menu = readResource("/menu.txt");
		Vector lines = new Vector();
		int menus = 0;
		// First pass. Only lines ended by '\n' are taken. The highest "=N" sets the menu count to
		// N+1, so menu numbers index the ranges array directly.
		for (int pos = 0, next; (next = menu.indexOf('\n', pos)) >= 0; pos = next + 1) {
			String line = menu.substring(pos, next);
			if (line.startsWith("=")) {
				menus = Math.max(menus, Integer.parseInt(line.substring(1)) + 1);
			}
			lines.addElement(line);
		}
		// Three shorts per menu: the item that opens it (or -1), its first item id, and its item
		// count. Three shorts per item: its code, its owning menu, and its label's offset in text.
		short[] ranges = new short[menus * 3];
		short[] entries = new short[(lines.size() - menus) * 3];
		// menu.length() bounds the label bytes, since each item line loses its code and space and
		// keeps only one newline.
		byte[] text = new byte[menu.length()];
		String table = new String(ScreenLayout.charset);
		int id = 0, owner = 0, length = 0;
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			if (line.startsWith("=")) {
				owner = Integer.parseInt(line.substring(1));
				// Stays -1 until the second pass finds an item whose code opens this menu.
				ranges[owner * 3] = -1;
				ranges[owner * 3 + 1] = (short) id;
				continue;
			}
			int space = line.indexOf(' ');
			// "3 Fonts" gives code 3, which opens menu 3, and the label Fonts; "-1 Exit" gives a
			// command.
			entries[id * 3] = Short.parseShort(line.substring(0, space));
			entries[id * 3 + 1] = (short) owner;
			entries[id * 3 + 2] = (short) length;
			ranges[owner * 3 + 2]++;
			String label = line.substring(space + 1);
			for (int c = 0; c < label.length(); c++) {
				// Labels are kept as charset byte codes; a char not in the table gives indexOf -1,
				// stored as code 255.
				text[length++] = (byte) table.indexOf(label.charAt(c));
			}
			text[length++] = '\n';
			id++;
		}
		// Second pass: each submenu records which item opens it, so a menu can lead back to its
		// parent.
		for (int i = 0; i < id; i++) {
			if (entries[i * 3] >= 0) {
				ranges[entries[i * 3] * 3] = (short) i;
			}
		}
		ReaderCanvas.menuRanges = ranges;
		ReaderCanvas.menuEntries = entries;
		ReaderCanvas.menuText = new byte[length];
		// Only the used length of text is copied into menuText.
		System.arraycopy(text, 0, ReaderCanvas.menuText, 0, length);
	}

	static Image loadImage(String name) {
		try {
			return Image.createImage(name);
		} catch (Exception e) {
			return null;
		}
	}

	static synchronized String getString(String key) {
		if (settingsText == null) {
			return null;
		}
		int start = settingsText.indexOf('\n' + key + '=');
		if (start < 0) {
			return null;
		}
		// Skips the newline, the key and '='.
		start += key.length() + 2;
		// Relies on every line ending with '\n', which setString always writes.
		return settingsText.substring(start, settingsText.indexOf('\n', start));
	}

	/** Sets a setting; null removes it. */
	static synchronized void setString(String key, String value) {
		// Writes after the settings were forgotten are ignored, so the reset survives until exit.
		if (settingsText == null) {
			return;
		}
		// The old line is cut from its leading newline up to the next one. For example,
		// "\na=1\nb=2\n" with a=3 becomes "\nb=2\na=3\n", so a changed key moves to the end.
		int start = settingsText.indexOf('\n' + key + '=');
		if (start >= 0) {
			settingsText = settingsText.substring(0, start)
					+ settingsText.substring(settingsText.indexOf('\n', start + 1));
		}
		if (value != null) {
			settingsText += key + '=' + value + '\n';
		}
	}

	static int getInt(String key, int defaultValue) {
		try {
			// A missing key gives parseInt(null), which throws, so both missing and non-numeric
			// values give defaultValue.
			return Integer.parseInt(getString(key));
		} catch (Exception e) {
			return defaultValue;
		}
	}

	static void setInt(String key, int value) {
		setString(key, Integer.toString(value));
	}

	/** The first setting key that starts with prefix, or null. */
	static synchronized String findKey(String prefix) {
		// With prefix origkey. and a line origkey.5=x, returns origkey.5.
		int start = settingsText.indexOf('\n' + prefix);
		return start < 0 ? null : settingsText.substring(start + 1,
				settingsText.indexOf('=', start));
	}

	/** Shows the list in mode 0 books, 1 chapters or 3 bookmarks. */
	static void showList(int mode) {
		listMode = mode;
		listAction = 0;
		// All three are removed before one is added back, so the list never shows both Open and
		// Select.
		list.removeCommand(exitCommand);
		list.removeCommand(openCommand);
		list.removeCommand(selectCommand);
		list.addCommand(mode == 0 ? openCommand : selectCommand);
		list.addCommand(backCommand);
		display.setCurrent(list);
	}

	/**
	 * Rows are reused in place; an index at or past the end appends instead.
	 */
	static void setListItem(int index, String text, Image image) {
		if (index < list.size()) {
			list.set(index, text, image);
		} else {
			list.append(text, image);
		}
	}

	/** Lists the books by title, the current one selected. */
	void listBooks(String current) {
		list.deleteAll();
		list.setTitle(canvas.itemText(14));
		// Books are numbered from 0 by their i.to keys, so the first number without one ends the
		// list. A missing i.label shows the number instead.
		for (int i = 0; getString(i + ".to") != null; i++) {
			String title = getString(i + ".label");
			list.append(title != null ? title : Integer.toString(i), null);
			// current is a book id such as "2.", matched as number plus dot.
			if ((i + ".").equals(current)) {
				list.setSelectedIndex(i, true);
			}
		}
	}

	/** Lists the chapters of a book. */
	void listBookmarks(String book) {
		list.deleteAll();
		list.setTitle(canvas.itemText(13));
		String line;
		// Entries are keys book+i, for example 1.0 and 1.1. The shown text is what follows the
		// first ':', or the whole value when there is no colon.
		for (int i = 0; (line = getString(book + i)) != null; i++) {
			list.append(line.substring(line.indexOf(':') + 1), null);
		}
	}

	/** The list of books with no book open; exit leaves. */
	void showStartScreen() {
		listBooks(null);
		showList(0);
		// With no book open there is nothing to go back to, so Exit replaces Back.
		list.removeCommand(backCommand);
		list.addCommand(exitCommand);
	}
}
