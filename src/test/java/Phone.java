/*
 * Base class for the reader tests. start wipes the emulator's record store under the home folder,
 * and restart launches the MIDlet headless and waits for its first screen. The key, choose and
 * answer helpers act on the live canvas and end with settle, so each check sees a finished
 * repaint. The canvas is taken from the static BookReaderMidlet fields, and stop quits the MIDlet
 * after each test.
 */
import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless mode and presses its keys. */
public abstract class Phone {
	static final int FIRE = Canvas.FIRE, UP = Canvas.UP, DOWN = Canvas.DOWN,
			LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT;

	ReaderCanvas canvas;

	/** Starts with no saved settings. */
	ReaderCanvas start() throws Exception {
		// With --rms file the stores live in this folder, so deleting it gives a first start.
		deleteStore(new File(System.getProperty("user.home"), ".microemulator"));
		return restart();
	}

	private static void deleteStore(File dir) {
		// Children go first, since a folder only deletes when empty. listFiles gives null for a
		// plain file, which ends the descent.
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			deleteStore(files[i]);
		}
		dir.delete();
	}

	/** Starts again with the settings saved last. */
	ReaderCanvas restart() throws Exception {
		BookReaderMidlet old = BookReaderMidlet.instance;
		Headless.main(new String[] { "--rms", "file", "--appclassloader",
				"system", "BookReaderMidlet" });
		// Polls every 50 ms for up to 5 s until a new MIDlet instance has a shown screen.
		// Comparing with the old instance keeps a restart from passing on the screen of the run
		// before.
		for (int i = 0; i < 100 && (BookReaderMidlet.instance == old
				|| current() == null || !current().isShown()); i++) {
			Thread.sleep(50);
		}
		canvas = BookReaderMidlet.canvas;
		settle();
		return canvas;
	}

	/** Quits through the menu item Exit and starts again. */
	ReaderCanvas quitAndRestart() throws Exception {
		choose(1);
		return restart();
	}

	@After
	public void stop() {
		// Quitting clears worker, so a test that already quit is not quit twice.
		if (canvas != null && canvas.worker != null) {
			BookReaderMidlet.quit();
		}
	}

	Displayable current() {
		return BookReaderMidlet.display.getCurrent();
	}

	/** Waits until the repaints asked for so far are done. */
	void settle() throws InterruptedException {
		final boolean[] done = new boolean[1];
		// The short sleep lets key handlers queue their repaints first. The runnable is queued
		// while the lock is held, so it cannot notify before wait starts. If it already ran on
		// this thread, the flag skips the wait, and the wait is bounded at 2 s.
		Thread.sleep(20);
		synchronized (done) {
			BookReaderMidlet.display.callSerially(new Runnable() {
				public void run() {
					synchronized (done) {
						done[0] = true;
						done.notify();
					}
				}
			});
			if (!done[0]) {
				done.wait(2000);
			}
		}
	}

	/** Presses and releases a game key (UP, DOWN, ...). */
	void game(int action) throws InterruptedException {
		key(canvas.getKeyCode(action));
	}

	/** Presses and releases a key by code: digits, '*', '#'. */
	void key(int code) throws InterruptedException {
		canvas.keyPressed(code);
		canvas.keyReleased(code);
		settle();
	}

	/** Opens the menu and walks to item id with the arrows, then fire. */
	void choose(int id) throws InterruptedException {
		game(FIRE);
		walk(id);
	}

	private void walk(int id) throws InterruptedException {
		// Each entry's second int is its submenu, and each submenu's first two ints are its
		// opening item and first id. walk opens the parent menus first, then presses DOWN from
		// that first id. Example: if item 26 lies in submenu 3, opened by item 4 and starting at
		// 23, it walks to 4, presses DOWN three times and fires.
		int owner = ReaderCanvas.menuEntries[id * 3 + 1];
		if (owner != 0) {
			walk(ReaderCanvas.menuRanges[owner * 3]);
		}
		for (int i = ReaderCanvas.menuRanges[owner * 3 + 1]; i < id; i++) {
			game(DOWN);
		}
		game(FIRE);
	}

	/** Types text in the text box shown and answers it with the command. */
	void answer(String text, Command c) throws InterruptedException {
		TextBox box = (TextBox) current();
		box.setString(text);
		canvas.commandAction(c, box);
		settle();
	}

	/** A private field of the canvas, as an int. */
	int field(String name) throws Exception {
		java.lang.reflect.Field f = ReaderCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		Object value = f.get(canvas);
		// Booleans read as 1 or 0, so one int check serves both flags and counters.
		return value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1
				: 0) : ((Number) value).intValue();
	}

	/** The icon of a menu item: 1/2 checkbox on/off, 3/4 radio on/off. */
	int itemState(int id) throws Exception {
		java.lang.reflect.Method m = ReaderCanvas.class.getDeclaredMethod(
				"itemState", new Class[] { int.class });
		m.setAccessible(true);
		return ((Integer) m.invoke(canvas, new Object[] { new Integer(id) }))
				.intValue();
	}

	/** The text shown in line display mode. */
	String lineText() {
		// The first 200 entries of keyBuffer, with the unused ends trimmed.
		return new String(canvas.keyBuffer, 0, 200).trim();
	}

	/** Draws the canvas as the phone would. */
	Image screen() {
		Image img = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.paint(img.getGraphics());
		return img;
	}

	/** Counts the pixels of a box that are not the page background. */
	int ink(Image img, int x, int y, int w, int h) {
		int[] rgb = new int[w * h];
		img.getRGB(rgb, 0, w, x, y, w, h);
		// The top-left pixel counts as background. Alpha is masked off, so only colour decides.
		int bg = rgb[0] & 0xffffff, n = 0;
		for (int i = 0; i < rgb.length; i++) {
			if ((rgb[i] & 0xffffff) != bg) {
				n++;
			}
		}
		return n;
	}

}
