/*
 * Pages through both sample books and restarts the MIDlet. It checks the screen, the loaded buffer
 * against the book resources, the saved position and the PIN prompt.
 */
import static org.junit.Assert.*;

import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Start, paging through the books, restart and the PIN. */
public class ReadingTest extends Phone {

	@Test
	public void firstStartOpensTheBookWithTextAndStatusBar() throws Exception {
		start();
		assertSame(canvas, current());
		assertEquals("0.", canvas.bookId);
		Image page = screen();
		int info = canvas.layout.rowHeight;
		// Assumes a 176 by 220 screen, with text above and the status row of rowHeight at the
		// bottom; each part must show ink.
		assertTrue(ink(page, 0, 0, 176, 220 - info) > 500);
		assertTrue(ink(page, 0, 220 - info, 176, info) > 50);
	}

	/** Pages to the end and back, checking the loaded text against the book at every page. */
	private void pageThrough(String bookId, int chunks) throws Exception {
		// The book's length comes from the setting bookId+"to". Its chunks are the resources
		// bookId+0, bookId+1 and so on, read back to back.
		byte[] book = new byte[BookReaderMidlet.getInt(bookId + "to", 0)];
		for (int i = 0, n = 0; i < chunks; i++) {
			InputStream in = getClass().getResourceAsStream("/" + bookId + i);
			for (int r; (r = in.read(book, n, book.length - n)) > 0;) {
				n += r;
			}
		}
		int pages = 0, last = -1;
		// Presses DOWN until the position stops changing, then UP the same way, and after each
		// press the whole buffer must match the book. Presses that no longer move the page count
		// too.
		for (int dir = DOWN; dir != 0; dir = dir == DOWN ? UP : 0) {
			while (last != canvas.position) {
				last = canvas.position;
				game(dir);
				pages++;
				int end = Math.min(book.length, canvas.bufferStart + canvas.buffer.length);
				for (int i = canvas.bufferStart; i < end; i++) {
					assertEquals(bookId + i, book[i], canvas.buffer[i - canvas.bufferStart]);
				}
			}
			last = -1;
		}
		assertEquals(0, canvas.position);
		assertTrue(pages > 8);
	}

	@Test
	public void pagesThroughBothBooksAcrossChunks() throws Exception {
		start();
		pageThrough("0.", 3);
		BookReaderMidlet.setString("lasttext", "1.");
		quitAndRestart();
		assertEquals("1.", canvas.bookId);
		// Book 1 is read as two-byte text.
		assertTrue(canvas.wideChars);
		pageThrough("1.", 2);
	}

	@Test
	public void restartShowsTheSamePage() throws Exception {
		start();
		game(DOWN);
		game(DOWN);
		game(DOWN);
		int position = canvas.position;
		assertTrue(position > 0);
		quitAndRestart();
		assertEquals(position, canvas.position);
	}

	@Test
	public void pinIsAskedAgainWhenWrongAndOpensTheBook() throws Exception {
		start();
		BookReaderMidlet.setString("pin", "4711");
		quitAndRestart();
		TextBox box = (TextBox) current();
		answer("1111", BookReaderMidlet.okCommand);
		// A wrong PIN clears the box and keeps it up.
		assertEquals("", box.getString());
		assertSame(box, current());
		answer("4711", BookReaderMidlet.okCommand);
		assertSame(canvas, current());
	}
}
