/*
 * Drives the whole reader on a 176x220 screen through the Phone base class. Each test calls
 * start(), then menu choices by number, key presses and game actions. It asserts on setting
 * values, canvas fields and inked pixels.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Lights, status bar, key lock, key binding, info and exit. */
public class CommandsTest extends Phone {

	@Test
	public void backlightCyclesAndIdleExitQuits() throws Exception {
		start();
		choose(40);
		// Two choices of 40 give off, then on, stored as backlight 2; 41 stores 1.
		assertEquals("Backlight off", canvas.messageText);
		choose(40);
		assertEquals("Backlight on", canvas.messageText);
		assertEquals("2", BookReaderMidlet.getString("backlight"));
		choose(41);
		assertEquals("1", BookReaderMidlet.getString("backlight"));
		choose(83);
		assertEquals("Idle time (minutes)", ((TextBox) current()).getTitle());
		// With idle time 0, choosing 85 leaves worker null within 700 ms.
		answer("0", BookReaderMidlet.okCommand);
		choose(85);
		Thread.sleep(700);
		assertNull(canvas.worker);
	}

	@Test
	public void statusBarMovesHidesHoldsAndFormats() throws Exception {
		start();
		game(DOWN);
		int info = canvas.layout.rowHeight;
		// By default the bottom row of the 220-pixel screen carries the status bar.
		assertTrue(ink(screen(), 0, 220 - info, 176, info) > 0);
		choose(73);
		choose(73);
		assertEquals("0", BookReaderMidlet.getString("sbpos"));
		// After 73 twice, sbpos is 0 and the bar sits at column 174, the right edge.
		assertTrue(ink(screen(), 174, 0, 1, 220) > 0);
		choose(70);
		assertEquals(0, ink(screen(), 174, 0, 1, 220));
		choose(33);
		for (int i = 70; i < 74; i++) {
			game(DOWN);
		}
		// Holding FIRE shows the hidden bar while it is pressed.
		canvas.keyPressed(canvas.getKeyCode(FIRE));
		assertTrue(ink(screen(), 174, 0, 1, 220) > 0);
		canvas.keyReleased(canvas.getKeyCode(FIRE));
		choose(75);
		answer("-", BookReaderMidlet.okCommand);
		assertEquals("-", BookReaderMidlet.getString("infobar"));
	}

	@Test
	public void keyLockUnlocksWithOneTwoThreeThenAsksThePin() throws Exception {
		start();
		key('0');
		assertEquals(3, canvas.mode);
		assertEquals(2, canvas.submode);
		assertTrue(lineText().indexOf(':') == 2);
		// 1 then 3 does not unlock; the following 1 2 3 in a row does.
		key('1');
		key('3');
		key('1');
		key('2');
		assertEquals(3, canvas.mode);
		key('3');
		assertEquals(0, canvas.mode);
		// With a pin set, unlocking leads to the PIN prompt instead.
		BookReaderMidlet.setString("pin", "1");
		key('0');
		key('1');
		key('2');
		key('3');
		assertEquals("PIN", ((TextBox) current()).getTitle());
	}

	@Test
	public void bindingAMenuItemAndAVerbToKeysAndRestoring() throws Exception {
		start();
		choose(90);
		key('2'); // Go to
		key('2'); // End
		assertEquals(3, canvas.submode);
		// The first '*' binds: keyverb.10 becomes item.9. The second '*' runs it and lands within
		// 600 of the end.
		key('*');
		assertEquals("item.9", BookReaderMidlet.getString("keyverb.10"));
		key('*');
		assertTrue(canvas.position > canvas.textLength - 600);
		choose(95);
		game(UP);
		assertTrue(lineText().indexOf("cannot be bound") > 0);
		key('1');
		assertEquals(0, canvas.mode);
		choose(8);
		key('1');
		assertTrue(canvas.position > 0);
		choose(88);
		// Choice 88 puts the bindings back and removes every origkey. entry.
		assertEquals("item.102", BookReaderMidlet.getString("keyverb.10"));
		assertEquals("item.23", BookReaderMidlet.getString("keyverb.1"));
		assertNull(BookReaderMidlet.findKey("origkey."));
		choose(104);
		// The info alert lists the bound keys.
		assertTrue(((Alert) current()).getString().indexOf("'*'=Book info") >= 0);
	}

	@Test
	public void keyCodeToolShowsCodesUntilHash() throws Exception {
		start();
		choose(105);
		key('7');
		assertTrue(lineText().startsWith("Key code: 55"));
		key('#');
		assertEquals(0, canvas.mode);
	}

	@Test
	public void bookInfoNamesLabelPositionSectionAndStore() throws Exception {
		start();
		choose(9);
		key('*');
		String info = lineText();
		assertTrue(info.indexOf("The Keeper of Gull Point") > 0);
		assertTrue(info.indexOf("Section: Chapter 5. The Last Entry") > 0);
		// The text is 5722 long; the position matches canvas.position.
		assertTrue(info.indexOf("Position: " + canvas.position + "/5722") > 0);
		assertTrue(info.indexOf("Text Block:2048") > 0);
	}

	@Test
	public void resetSettingsAndExitForgetsThem() throws Exception {
		start();
		game(DOWN);
		// Resetting and exiting stops the worker, and after restart the position is back to 0.
		choose(38);
		assertNull(canvas.worker);
		restart();
		assertEquals(0, canvas.position);
	}

	@Test
	public void turnedScreenTurnsTheKeys() throws Exception {
		start();
		choose(64);
		game(LEFT);
		int page = canvas.position;
		assertTrue(page > 0);
		key('4'); // the user's 8: line down
		assertTrue(canvas.position > page);
		page = canvas.position;
		// Rotation 2 turns the other way, so LEFT now moves back.
		BookReaderMidlet.setString("rotation", "2");
		canvas.repaint();
		settle();
		game(LEFT);
		assertTrue(canvas.position < page);
	}
}
