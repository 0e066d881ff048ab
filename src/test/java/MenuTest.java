/*
 * Checks the menu tree and its commands. The tree comes from ReaderCanvas.menuEntries and
 * menuRanges, and the tests reach items by id through Phone.choose. Results are read from
 * canvas.mode, from private fields and from the stored settings. Mode 0 is reading and mode 2 is
 * the open menu. Settings written with setString change key and menu behaviour at once, without a
 * restart.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** The menu, the reading keys and the menu's commands. */
public class MenuTest extends Phone {

	@Test
	public void menuLoadsRangesParentsAndTexts() throws Exception {
		start();
		// menuEntries holds three ints for each of 106 entries, ids 0 to 105. menuRanges holds
		// three ints per submenu: first the item that opens it, then its first item id. The root's
		// opener is -1; submenu 3 opens from item 4 and starts at item 23.
		assertEquals(106 * 3, ReaderCanvas.menuEntries.length);
		assertEquals(-1, ReaderCanvas.menuRanges[0]);
		assertEquals(23, ReaderCanvas.menuRanges[3 * 3 + 1]);
		assertEquals(4, ReaderCanvas.menuRanges[3 * 3]);
		assertEquals(90, ReaderCanvas.menuRanges[14 * 3 + 1]);
		assertEquals(8, ReaderCanvas.menuRanges[14 * 3 + 2]);
		assertEquals("Go to", canvas.itemText(2));
		assertEquals("Key code tool", canvas.itemText(105));
	}

	@Test
	public void menuMovesWrapsEntersAndLeaves() throws Exception {
		start();
		game(FIRE);
		assertEquals(2, canvas.mode);
		// At the top of the root, UP wraps round to the last row, cursor 7. DOWN then wraps back
		// to 0, and digit 2 enters the row at cursor 2, one level down. LEFT comes back to that
		// row, and LEFT at the root closes the menu.
		game(UP);
		assertEquals(7, field("menuCursor"));
		game(DOWN);
		key('2');
		assertEquals(1, field("menuLevel"));
		game(LEFT);
		assertEquals(0, field("menuLevel"));
		assertEquals(2, field("menuCursor"));
		game(LEFT);
		assertEquals(0, canvas.mode);
	}

	@Test
	public void rightOpensTheLastUsedSubmenuAndOptionsChangeIt() throws Exception {
		start();
		// Running item 12 closes the menu. RIGHT then reopens the submenu item 12 came from, with
		// the cursor on it at row 4.
		choose(12);
		assertEquals(0, canvas.mode);
		game(RIGHT);
		assertEquals(1, field("menuLevel"));
		assertEquals(4, field("menuCursor"));
		game(LEFT);
		game(LEFT);
		// With sel_openlast set, FIRE opens straight into the last submenu used.
		BookReaderMidlet.setString("sel_openlast", "1");
		game(FIRE);
		assertEquals(1, field("menuLevel"));
		key('1'); // a command by digit keeps the menu open
		assertEquals(2, canvas.mode);
		// With mi_closemenu set, a command chosen by digit closes the menu as well.
		BookReaderMidlet.setString("mi_closemenu", "1");
		key('1');
		assertEquals(0, canvas.mode);
	}

	@Test
	public void checkboxRadioAndViewOnlyItemsShowAndFlipTheirSettings() throws Exception {
		start();
		// Item 26 is a checkbox over search_casesens: off shows 2, choosing it stores "1" and
		// shows 1, and choosing again turns it off. Items 84 and 85 are radio choices over
		// idle_action: 85 stores "exit" and takes the mark, while 84 removes the setting. Item 59
		// stores its value under its own id.
		assertEquals(2, itemState(26));
		choose(26);
		assertEquals("1", BookReaderMidlet.getString("search_casesens"));
		assertEquals(1, itemState(26));
		choose(26);
		assertEquals(2, itemState(26));
		assertEquals(3, itemState(84));
		choose(85);
		assertEquals("exit", BookReaderMidlet.getString("idle_action"));
		assertEquals(4, itemState(84));
		assertEquals(3, itemState(85));
		choose(84);
		assertNull(BookReaderMidlet.getString("idle_action"));
		assertEquals(3, itemState(84));
		choose(59);
		assertEquals("_(r)", BookReaderMidlet.getString("59"));
		assertEquals(1, itemState(59));
	}

	@Test
	public void readingKeysScrollLinesAndPages() throws Exception {
		start();
		game(DOWN);
		int page = canvas.position, line = canvas.nextLinePos;
		// After one page down, '8' moves a line on to nextLinePos, '2' moves one line back, and
		// '4' goes a page back to 0. inv_scrollby swaps line and page, so '8' then moves a full
		// page.
		key('8');
		assertEquals(line, canvas.position);
		key('2');
		assertEquals(page, canvas.position);
		key('4');
		assertEquals(0, canvas.position);
		BookReaderMidlet.setString("inv_scrollby", "1");
		key('8');
		assertEquals(page, canvas.position);
	}

	@Test
	public void heldKeyScrollsOn() throws Exception {
		start();
		BookReaderMidlet.setString("contscroll", "1");
		// Held down without release, DOWN keeps scrolling while contscroll is set. After 1.5 s the
		// position is past the first page turn.
		canvas.keyPressed(canvas.getKeyCode(DOWN));
		settle();
		int page = canvas.nextPagePos;
		Thread.sleep(1500);
		canvas.keyReleased(canvas.getKeyCode(DOWN));
		assertTrue(canvas.position > page);
	}

	@Test
	public void goToStartEndPercentPositionAndFurthest() throws Exception {
		start();
		// Items 8 to 12 go to the start, the end, a percent, a position and the furthest point
		// read. After the end, the position is within the last 600 bytes. 50 percent lands exactly
		// on textLength / 2.
		choose(9);
		assertTrue(canvas.position > canvas.textLength - 600);
		int furthest = canvas.position;
		choose(8);
		assertEquals(0, canvas.position);
		choose(10);
		answer("50", BookReaderMidlet.okCommand);
		assertEquals(canvas.textLength / 2, canvas.position);
		choose(11);
		// A position past the text, or an empty answer, shows an Alert. setCurrent brings the
		// canvas back by hand.
		answer("99999", BookReaderMidlet.okCommand);
		assertTrue(current() instanceof Alert);
		choose(11);
		answer("", BookReaderMidlet.okCommand);
		assertEquals("A value is required", ((Alert) current()).getString());
		BookReaderMidlet.display.setCurrent(canvas);
		choose(11);
		answer("1234", BookReaderMidlet.okCommand);
		assertEquals(1234, canvas.position);
		choose(12);
		assertTrue(canvas.position >= furthest);
		// Book 1 is opened here, so an odd position such as 1235 is taken down to 1234.
		BookReaderMidlet.setString("lasttext", "1.");
		quitAndRestart();
		choose(11);
		answer("1235", BookReaderMidlet.okCommand); // two-byte text keeps to even bytes
		assertEquals(1234, canvas.position);
	}

	@Test
	public void searchFindsNextCancelsAndKeepsCase() throws Exception {
		start();
		choose(23);
		answer("heron", BookReaderMidlet.okCommand);
		assertSame(canvas, current());
		int first = canvas.position;
		// The found word starts at position, which is read from the buffer at its offset from
		// bufferStart.
		assertEquals("heron", new String(canvas.buffer, first - canvas.bufferStart, 5));
		choose(25);
		assertTrue(canvas.position > first);
		choose(23);
		answer("\u0436\u0443\u043a", BookReaderMidlet.okCommand); // not in the book's charset
		// A term the book lacks keeps the search box up with the title Not found, ready for
		// another try. Back from it returns to the open menu.
		assertEquals("Not found", ((TextBox) current()).getTitle());
		answer("zebra", BookReaderMidlet.okCommand);
		assertEquals("Not found", ((TextBox) current()).getTitle());
		answer("", BookReaderMidlet.backCommand);
		assertEquals(2, canvas.mode);
		assertEquals(3, field("menuLevel"));
		game(LEFT);
		game(LEFT);
		choose(26); // case sensitive
		choose(23);
		// With case sensitivity on, HERON in capitals is not found and the box stays up.
		answer("HERON", BookReaderMidlet.okCommand);
		assertTrue(current() instanceof TextBox);
	}

	@Test
	public void searchWrapsAroundAndFromStart() throws Exception {
		start();
		choose(9);
		// From the end no match lies ahead, so the box stays up. Item 28 makes the search wrap
		// round to a match near the start. Choosing 28 again turns wrapping off, and item 27 then
		// searches from the start instead.
		choose(23);
		answer("Harrowmere", BookReaderMidlet.okCommand);
		assertTrue(current() instanceof TextBox);
		BookReaderMidlet.display.setCurrent(canvas);
		settle();
		choose(28);
		choose(23);
		answer("Harrowmere", BookReaderMidlet.okCommand);
		assertTrue(canvas.position < 200);
		choose(9);
		choose(28);
		choose(27);
		choose(23);
		answer("Harrowmere", BookReaderMidlet.okCommand);
		assertTrue(canvas.position < 200);
	}

	@Test
	public void webSearchPutsTheTermIntoTheAddress() throws Exception {
		final String[] asked = new String[1];
		// MicroEmulator reports the platform request through Message, and the listener keeps its
		// text so the opened address can be checked. The sleep gives the request time to arrive.
		org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				asked[0] = text;
			}
		});
		start();
		choose(29);
		answer("lighthouse", BookReaderMidlet.okCommand);
		Thread.sleep(300);
		assertTrue(asked[0].endsWith("http://localhost:8080/search?q=lighthouse"));
	}

	@Test
	public void autoscrollTurnsPagesFasterAndStopsAtTheEnd() throws Exception {
		start();
		for (int i = 0; i < 9; i++) {
			// Nine presses of item 76 bring the shown value to 1000, and item 77 raises it to
			// 2000.
			choose(76);
		}
		assertEquals("1000", canvas.messageText);
		choose(77);
		assertEquals("2000", canvas.messageText);
		choose(76);
		// Item 82 starts autoscroll, which moves the page within 1.6 s. Started at the end of the
		// text, it turns autoScrolling off by itself.
		choose(82);
		Thread.sleep(1600);
		assertTrue(canvas.position > 0);
		choose(9);
		key('5');
		Thread.sleep(1600);
		assertEquals(0, field("autoScrolling"));
	}
}
