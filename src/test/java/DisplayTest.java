/*
 * Checks layout and drawing. lines() runs ScreenLayout.nextLine directly over a string stored as
 * one or two bytes per char, reading the private lineStart by reflection, and joins the lines with
 * '|'. The other tests change settings through menu choices, then count ink or read pixels on the
 * 176x220 screen.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Fonts, colours, wrap, rotation, status bar options, images and autoscroll drawing. */
public class DisplayTest extends Phone {

	/**
	 * breakCount for the layouts that lines() builds; 2 matches ScreenLayout's own default.
	 */
	int breaks = 2;

	/** Lines of a text by wrap mode, each as its chars. */
	String lines(String text, int wrap, boolean wide, int width) throws Exception {
		// Sized for two bytes per char; one-byte text passes only text.length() as its length.
		byte[] data = new byte[text.length() * 2];
		for (int i = 0; i < text.length(); i++) {
			if (wide) {
				// Low byte first, as charAt reads it.
				data[2 * i] = (byte) text.charAt(i);
				data[2 * i + 1] = (byte) (text.charAt(i) >> 8);
			} else {
				data[i] = (byte) text.charAt(i);
			}
		}
		ScreenLayout layout = new ScreenLayout();
		// Font 4 is monospace, so width counts in chars of m's width.
		layout.selectFont(4); // monospace
		layout.wrapMode = wrap;
		layout.breakCount = breaks;
		layout.setText(data, 0, text.length() << (wide ? 1 : 0), wide, '\n');
		width *= layout.font.charWidth('m');
		java.lang.reflect.Field lineStart = ScreenLayout.class.getDeclaredField("lineStart");
		lineStart.setAccessible(true);
		StringBuffer out = new StringBuffer();
		for (int n; (n = layout.nextLine(width)) >= 0;) {
			int start = lineStart.getInt(layout);
			// The high zero bytes of wide ASCII text are removed.
			String line = wide ? new String(data, start, n * 2).replace("\0", "")
					: new String(data, start, n);
			// Breaks show as spaces, so joined breaks stay visible.
			out.append(line.replace('\n', ' ')).append('|');
		}
		return out.toString();
	}

	@Test
	public void wrapModesBreakLinesTheirOwnWay() throws Exception {
		start();
		String text = "one two three\nfour\n\nfive";
		assertEquals("one t|four||five|", lines(text, 0, false, 5));
		assertEquals("one t|wo th|ree|four||five|", lines(text, 1, false, 5));
		assertEquals("one |two |three|four||five|", lines(text, 2, false, 5));
		assertEquals("one |two |three|four||five|", lines(text, 2, true, 5));
		assertEquals("one |two |three|four||five|", lines(text, 3, false, 5));
		// Mode 4 joins "three\nfour" because a single break is not a paragraph end, so it cuts
		// "ree f".
		assertEquals("one t|wo th|ree f|our||five|", lines(text, 4, false, 5));
		breaks = 3;
		// Needing three breaks, the double break is joined like spaces, so no empty line appears.
		assertEquals("one |two |three|four|five|", lines(text, 3, false, 5));
		choose(50);
		assertEquals(3, canvas.layout.wrapMode);
	}

	@Test
	public void fontStepsSizeStyleAndInterline() throws Exception {
		start();
		int row = canvas.layout.rowHeight;
		choose(53);
		// Choice 53 moves book 0 to font 4, with taller rows.
		assertEquals("4", BookReaderMidlet.getString("0.font"));
		assertTrue(canvas.layout.rowHeight > row);
		choose(52);
		choose(54);
		assertEquals("16", BookReaderMidlet.getString("f_size.3"));
		assertTrue(canvas.layout.rowHeight > row);
		choose(54);
		choose(59);
		choose(60);
		assertTrue(canvas.layout.font.isBold() && canvas.layout.font.isItalic());
		row = canvas.layout.rowHeight;
		choose(55);
		// Interline 1 adds one pixel to the row.
		assertEquals("1", canvas.messageText);
		assertEquals(row + 1, canvas.layout.rowHeight);
		BookReaderMidlet.setString("lasttext", "1.");
		// After restart, book "1." takes font 1, a real-char font.
		quitAndRestart();
		choose(52);
		assertEquals("1", BookReaderMidlet.getString("1.font"));
		assertEquals(1, canvas.layout.fontParams[0]);
	}

	@Test
	public void byteCodeFontsDrawReadableText() throws Exception {
		start();
		int[] ink = new int[6];
		for (int font = 0; font < 6; font++) {
			canvas.layout.selectFont(font);
			ink[font] = ink(screen(), 0, 0, 176, 100);
			// Every font, byte-code or real, puts over 300 inked pixels in the top 100 rows; fonts
			// 0 and 1 ink differently.
			assertTrue(ink[font] > 300);
		}
		assertTrue(ink[0] != ink[1]);
	}

	@Test
	public void inverseAndMenuColoursAndMenuFont() throws Exception {
		start();
		choose(57);
		assertEquals(0, canvas.layout.background);
		int[] rgb = new int[1];
		screen().getRGB(rgb, 0, 1, 0, 0, 1, 1);
		// Inverse colours turn the top-left pixel black.
		assertEquals(0, rgb[0] & 0xffffff);
		choose(57);
		game(FIRE);
		screen().getRGB(rgb, 0, 1, 100, 2, 1, 1);
		int cursor = rgb[0];
		game(LEFT);
		choose(58);
		game(FIRE);
		screen().getRGB(rgb, 0, 1, 100, 2, 1, 1);
		// With UI colours the menu cursor pixel changes colour.
		assertTrue(cursor != rgb[0]);
		game(LEFT);
		choose(62);
		assertEquals("4", BookReaderMidlet.getString("menufont"));
		assertEquals(4, canvas.layout.fontIndex);
		for (int i = 0; i < 4; i++) {
			game(LEFT);
		}
		assertEquals(3, canvas.layout.fontIndex);
		choose(61);
		assertNull(BookReaderMidlet.getString("menufont"));
	}

	@Test
	public void indentAndJustifyChangeThePage() throws Exception {
		start();
		int firstRow = 2 * canvas.layout.rowHeight + 2; // "Nobody in the village"
		int h = canvas.layout.glyphHeight;
		assertTrue(ink(screen(), 0, firstRow, 4, h) > 0);
		choose(46);
		// The indent leaves the first 4 columns of the first row blank.
		assertEquals(0, ink(screen(), 0, firstRow, 4, h));
		int edge = ink(screen(), 166, 0, 10, 180);
		choose(47);
		// Justifying puts more ink in the last 10 columns.
		assertTrue(ink(screen(), 166, 0, 10, 180) > edge);
	}

	@Test
	public void rotationTurnsPageAndInfoLine() throws Exception {
		start();
		int h = canvas.layout.rowHeight;
		choose(64);
		Image page = screen();
		// With rotation 1 the title runs down the right edge.
		assertTrue(ink(page, 176 - h, 0, h, 100) > 100); // the title, top down
		assertTrue(ink(page, 0, 0, h, 30) > 0); // the time
		choose(65);
		assertTrue(ink(screen(), 0, 120, h, 100) > 100); // the title, bottom up
	}

	@Test
	public void infoLineFormatBottomLineAndSpareLine() throws Exception {
		start();
		int top = canvas.nextPagePos;
		BookReaderMidlet.setString("infobar", "-");
		canvas.repaint();
		settle();
		// With infobar "-" more text fits, so nextPagePos moves on.
		assertTrue(canvas.nextPagePos > top);
		BookReaderMidlet.setString("infobar", "t A-%");
		choose(51);
		assertTrue(canvas.nextPagePos > top);
		choose(51);
		top = canvas.nextPagePos;
		choose(48);
		assertTrue(canvas.nextPagePos < top);
	}

	@Test
	public void imageLineTakesItsLines() throws Exception {
		start();
		choose(11);
		answer("3960", BookReaderMidlet.okCommand);
		// Steps down line by line until the line starts with ESC, the image marker.
		while (canvas.buffer[canvas.position - canvas.bufferStart] != 27) {
			key('8');
		}
		int[] rgb = new int[60];
		screen().getRGB(rgb, 0, 60, 58, 10, 60, 1);
		// On row 10 the test expects 0xe6e6e6 at x 88 and black at x 58.
		assertEquals(0xe6e6e6, rgb[30] & 0xffffff);
		assertEquals(0, rgb[0] & 0xffffff);
	}

	@Test
	public void smoothAndTickerAutoscrollDraw() throws Exception {
		start();
		choose(80);
		Thread.sleep(500);
		assertNotNull(canvas.frameImage);
		assertTrue(canvas.scrollOffset > 0);
		key('5');
		choose(79);
		choose(81);
		final Object gate = new Object();
		BookReaderMidlet.display.callSerially(new Runnable() {
			public void run() { // holds the phone's own repaints
				synchronized (gate) {
					try {
						gate.wait(3000);
					} catch (InterruptedException e) {
					}
				}
			}
		});
		// Waits up to 2 s for the ticker to be drawn.
		for (int i = 0; i < 200 && field("tickerShown") == 0; i++) {
			Thread.sleep(10);
		}
		int[] rgb = new int[1];
		screen().getRGB(rgb, 0, 1, 175, 0, 1, 1);
		synchronized (gate) {
			gate.notify();
		}
		// While the phone's own repaints are held, the top-right pixel is red.
		assertEquals(0xff0000, rgb[0] & 0xffffff);
	}

	@Test
	public void screenSizeIsReadAgainAndInfoLeavesFullScreen() throws Exception {
		start();
		ScreenLayout.screenWidth = 1;
		choose(101);
		// Choice 101 reads the size again, and 176 comes back.
		assertEquals(176, ScreenLayout.screenWidth);
		choose(103);
		canvas.keyPressed('*');
		settle();
		// Pressing '*' leaves full screen, so the height shrinks; releasing it restores 220.
		assertTrue(ScreenLayout.screenHeight < 220);
		canvas.keyReleased('*');
		settle();
		assertEquals(220, ScreenLayout.screenHeight);
	}
}
