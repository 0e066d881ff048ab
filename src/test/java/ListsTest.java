/*
 * Drives the book lists through the emulated phone. Each test starts fresh and opens a list,
 * either through a menu item id or from the start screen. It picks an entry with select and checks
 * where the canvas lands and what is stored under the book's prefix, "0." or "1.". Clearing
 * lasttext before a restart brings up the start screen instead of a book.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** The start screen, books, chapters, bookmarks and the book label. */
public class ListsTest extends Phone {
	/**
	 * The list that select looked at last, so a test can read its entries after the pick.
	 */
	List list;

	/** Selects an entry of the list shown, as fire on it does. */
	void select(int index) throws InterruptedException {
		// Fails if another screen is on top, so a pick never lands on a hidden list.
		// SELECT_COMMAND goes to the canvas's commandAction, which handles list picks as well as
		// the canvas's own commands.
		list = BookReaderMidlet.list;
		assertSame(list, current());
		list.setSelectedIndex(index, true);
		canvas.commandAction(List.SELECT_COMMAND, list);
		settle();
	}

	@Test
	public void startScreenListsBooksOpensOneAndExitForgetsTheLastBook() throws Exception {
		start();
		BookReaderMidlet.setString("lasttext", null);
		quitAndRestart();
		select(1);
		assertEquals("Small Words for a Long Road", list.getString(1));
		assertSame(canvas, current());
		assertEquals("1.", canvas.bookId);
		BookReaderMidlet.setString("lasttext", null);
		quitAndRestart();
		// Exit from the start screen quits and leaves no worker. No book was opened, so lasttext
		// stays empty and the restart shows the start screen again.
		canvas.commandAction(BookReaderMidlet.exitCommand, current());
		assertNull(canvas.worker);
		restart();
		assertSame(BookReaderMidlet.list, current());
	}

	@Test
	public void booksListSwitchesBooksAtTheirOwnPositions() throws Exception {
		start();
		game(DOWN);
		int position = canvas.position;
		// Item 14 shows the books list with the open book, book 0, selected.
		choose(14);
		assertEquals(0, BookReaderMidlet.list.getSelectedIndex());
		select(1);
		assertEquals("1.", canvas.bookId);
		game(DOWN);
		choose(14);
		// Going back to book 0 puts it at the page it was left on, not at its start.
		select(0);
		assertEquals(position, canvas.position);
		choose(14);
		// Back leaves the list without switching books, so book 0 stays open.
		canvas.commandAction(BookReaderMidlet.backCommand, list);
		settle();
		assertSame(canvas, current());
		assertEquals("0.", canvas.bookId);
	}

	@Test
	public void chaptersMoveThePageAndInfoNamesTheSection() throws Exception {
		start();
		choose(16);
		answer("mark", BookReaderMidlet.okCommand);
		choose(13);
		assertEquals(5, BookReaderMidlet.list.size());
		select(2);
		// Picking the third chapter jumps to its start at position 2377. '*' then shows the line
		// view, whose text names that section.
		assertEquals(2377, canvas.position);
		key('*');
		assertTrue(lineText().indexOf("Section: Chapter 3. Visitors") > 0);
	}

	@Test
	public void bookmarksAreAddedListedDeletedAndRenumbered() throws Exception {
		start();
		choose(16);
		// An empty name adds no bookmark, so the first key, 0.bm0, stays unset.
		answer("", BookReaderMidlet.okCommand);
		assertNull(BookReaderMidlet.getString("0.bm0"));
		choose(16);
		answer("first", BookReaderMidlet.okCommand);
		choose(13);
		select(1);
		int second = canvas.position;
		// Item 17 stores the position together with the section name, as key 0.bm1 holding
		// "position:Chapter 2.".
		choose(17);
		assertTrue(BookReaderMidlet.getString("0.bm1").startsWith(second + ":Chapter 2."));
		game(DOWN);
		choose(16);
		answer("third", BookReaderMidlet.okCommand);
		choose(18);
		select(1);
		assertEquals(second, canvas.position);
		// In the list opened by item 21, a pick deletes that bookmark and the rest move down one
		// key. The second bookmark lands on 0.bm0 and 0.bm2 is gone.
		choose(21);
		select(0);
		assertEquals(2, list.size());
		assertEquals("third", list.getString(1));
		assertEquals(0, list.getSelectedIndex());
		assertTrue(BookReaderMidlet.getString("0.bm0").startsWith(second + ":"));
		assertNull(BookReaderMidlet.getString("0.bm2"));
		select(1);
		select(0);
		assertSame(canvas, current());
		choose(16);
		answer("again", BookReaderMidlet.okCommand);
		// Item 22 removes the book's bookmarks but leaves its other settings, such as 0.0.
		choose(22);
		assertNull(BookReaderMidlet.getString("0.bm0"));
		assertNotNull(BookReaderMidlet.getString("0.0"));
	}

	@Test
	public void quickPositionIsStoredAndRestored() throws Exception {
		start();
		game(DOWN);
		int stored = canvas.position;
		// Item 19 stores the quick position, and item 20 returns to it after the page has moved
		// on.
		choose(19);
		game(DOWN);
		choose(20);
		assertEquals(stored, canvas.position);
	}

	@Test
	public void labelIsKeptShownAndEmptyIgnored() throws Exception {
		start();
		choose(15);
		answer("My copy", BookReaderMidlet.okCommand);
		choose(15);
		// An empty label is ignored, so "My copy" stays. It shows in the line view and as the
		// book's entry in the books list.
		answer("", BookReaderMidlet.okCommand);
		key('*');
		assertTrue(lineText().indexOf("My copy") > 0);
		choose(14);
		assertEquals("My copy", BookReaderMidlet.list.getString(0));
	}
}
