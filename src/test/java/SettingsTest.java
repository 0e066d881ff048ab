/*
 * settingsText keeps one key=value line per setting between newlines. Setting "ab" leaves "a"
 * alone, and null removes a line. findKey("a") then yields "ab", the key that begins with it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The settings lines: set, replace, remove, find. */
public class SettingsTest {

	@Test
	public void setReplaceRemoveAndFind() {
		BookReaderMidlet.settingsText = "\na=1\n";
		BookReaderMidlet.setString("ab", "2");
		BookReaderMidlet.setInt("a", 3);
		assertEquals(3, BookReaderMidlet.getInt("a", 0));
		assertEquals("2", BookReaderMidlet.getString("ab"));
		assertEquals(7, BookReaderMidlet.getInt("b", 7));
		assertEquals("ab", BookReaderMidlet.findKey("ab"));
		BookReaderMidlet.setString("a", null);
		assertNull(BookReaderMidlet.getString("a"));
		assertEquals("ab", BookReaderMidlet.findKey("a"));
		assertEquals("\nab=2\n", BookReaderMidlet.settingsText);
	}
}
