/*
 * Shows a book whose text is split into numbered resource chunks, pages through it, and runs a
 * menu system built from static tables, all on one full-screen canvas. seek loads text into a
 * buffer made of two halves and hands the visible slice to ScreenLayout. paint draws the text, the
 * menu or a line-display screen, plus an info bar, and while drawing text it records the offsets
 * of the next line and next page that forward scrolling later seeks to. Key presses become verb
 * strings looked up in settings, and those verbs scroll, open the menu or run numbered menu items
 * through runCommand. A worker thread started by the constructor handles idle actions, message
 * timeouts, held-key repeat and autoscroll. Per-book state such as position, font and bookmarks is
 * stored through BookReaderMidlet under keys prefixed with the book id.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

/**
 * Runnable supplies the worker loop in run; CommandListener receives the OK, back, select and exit
 * commands of the text boxes and lists this class puts on screen.
 */
public final class ReaderCanvas extends Canvas implements Runnable,
		CommandListener {
	/** The currently loaded book id; storage keys and resource names are derived from it. Null when no book is open. */
	public String bookId = null;
	/** The canvas mode: 0 reading, 2 menu, 3 line display. */
	int mode;
	/** Start index of text loaded into buffer, aligned to half of the buffer; -1 when nothing is loaded. */
	int bufferStart;
	/** The current read position in the book. */
	int position = 0;
	/** The text buffer filled from resource chunks. */
	byte[] buffer;
	/** True if the characters are stored as two-byte Unicode chars. */
	boolean wideChars;
	/** The layout helper that breaks lines and draws glyphs. */
	ScreenLayout layout;
	/** Text area height, text area width and line break code of the book. */
	private static int pageHeight, lineWidth, lineBreak;
	/** Length of the book text. */
	int textLength;
	/** Tick counter of the worker thread. */
	long tickCounter = 0;
	/** The millis of last user activity. */
	long lastActivity;
	/** Text buffer for the line display mode. */
	byte[] keyBuffer = new byte[2000];
	/** In line display mode, leave it when a key is released. */
	boolean leaveOnRelease;
	/** Line display sub mode: 0 key code, 1 info, 2 key lock, 3 key binding. */
	int submode;
	/** Index of current digit when entering lock code. */
	int digitIndex;
	/** Background thread that monitors idle time and scrolling. */
	Thread worker;
	/** The autoscroll type: 0 page-wise, 1 with ticker, 2 smooth. */
	private int autoScrollType;
	/** The autoscroll interval in ms. */
	private int autoScrollInterval;
	
	/**
	 * Set by menu item 90 so that the next command picked in the menu is bound to a key instead of
	 * being run; menuKey clears it once the pick is made.
	 */
	private boolean selectPending = false;
	/**
	 * Verb that submode 3 of the line display writes to the next key pressed, either a scroll or
	 * select verb, or "item." followed by a menu entry index.
	 */
	private String pendingVerb;
	
    /** Autoscroll active flag and ticker repaint request. */
    private boolean autoScrolling, tickerShown;
    /** The offscreen image that is used for smooth scroll. */
    Image frameImage;
    /**
     * Pixel offset of smooth autoscroll within the current line; -1 tells paint to redraw
     * frameImage from the current position before shifting.
     */
    int scrollOffset;
    /**
     * Absolute millisecond times of the next autoscroll step and of the start of the current
     * interval; the ticker bar in paint draws the elapsed share of that interval.
     */
    long nextScrollTime, scrollStartTime;
    
    /**
     * Scroll verb code 1 to 4 that the worker repeats while a key stays down, or 0 for none; it is
     * set only when the "contscroll" setting exists.
     */
    int repeatDirection;

    /**
     * Tells commandAction which text box is open: -1 PIN, -5 idle time, -7 search or web query, -8
     * bookmark label, -9 field edit.
     */
    public static int commandContext;
    static int backlightMode = 0; // 0=normal 1 = backlight off 2=on
    /**
     * Absolute text offsets computed by drawText for the line and page after the current screen;
     * -1 means not yet drawn, or the book end is visible for the page value.
     */
    int nextPagePos, nextLinePos;
    /**
     * Strip of menu icons; its width is also used as the icon height in drawMenu, and null hides
     * icons.
     */
    Image menuIcons;
    /**
     * When true, menuText holds two bytes per char instead of one charset byte per char.
     */
    static boolean wideMenuText;
    /** Menu ranges as triplets: parent item, first item, item count. */
    static short[] menuRanges;
    /** Menu items as triplets: target menu or code, owner menu, text offset. */
    static short[] menuEntries;
    /** Menu item texts referenced from menuEntries. */
    static byte[] menuText;
    /**
     * Worker tick count after which the transient message disappears; 0 means no message.
     */
    long messageUntil;
    /**
     * Draws the message on top of the menu instead of as the single-line prompt that hides the
     * rest of paint.
     */
    boolean messageWithMenu;
    String messageText;
    /**
     * Forces the status bar to show in reading mode even when "sb_hide" is set; item 74 sets it
     * and the next key release clears it.
     */
    boolean holdFlag;
    /** While true, paint shows the busy image. */
    private boolean drawing, fontPinned;
    
    //menu invocation state
    private int menuLevel;
	/**
	 * savedIndex and savedOffset remember the menu level and cursor of the last command run so
	 * selectlast can reopen there; menuTop is the first visible menu row; activeItem is the item
	 * id last run, which the text box handler reads.
	 */
	private int savedIndex = -1, savedOffset, menuCursor, menuTop, activeItem;

	/**
	 * Needs the "block" setting before any book is opened, because the buffer size depends on it.
	 */
	public ReaderCanvas() {
		layout = new ScreenLayout();
		setFullScreenMode(true);
	
		menuIcons = BookReaderMidlet.loadImage("/menuicons.png");

		// The buffer is twice the block size so seek can keep two neighbouring chunks and swap
		// halves when the reader crosses a chunk boundary.
		buffer = new byte[BookReaderMidlet.getInt("block", 0) << 1];
		// Mode -1 matches none of the reading, menu or line display branches until open calls
		// returnToReading.
		mode = -1;
		autoScrollInterval = BookReaderMidlet.getInt("as_int", 10000);
		autoScrollType = BookReaderMidlet.getInt("as_type", 0);

		// The worker runs for the whole life of the canvas and only acts while the canvas is
		// shown.
		worker = new Thread(this);
		worker.start();
		drawing = false;
	}

	/**
	 * Resets per-book state, reads the book's font, line break code, text range and encoding from
	 * settings, then seeks to the stored position and enters reading mode; returns the id it was
	 * given.
	 */
	public final String open(String book) {

		repeatDirection = 0;
		markActivity();
		frameImage = null;
		menuLevel = 0;
		messageUntil = 0;

		// bookId must be set before the lines below, because every setting key they read is
		// prefixed with it.
		bookId = book;
		layout.selectFont(BookReaderMidlet.getInt(bookId + "font", 0));
		lineBreak = BookReaderMidlet.getInt(bookId + "lb", 10);
		// The text length is the difference of the stored "to" and "from" offsets, so a book can
		// cover part of a larger text.
		textLength = BookReaderMidlet.getInt(bookId + "to", 0)
				- BookReaderMidlet.getInt(bookId + "from", 0);

		// A bufferStart of -1 makes the seek below load both halves of the buffer from resources.
		bufferStart = -1;
		position = 0;
		// The encoding "ucs2" marks two-byte characters; seek then keeps positions even and search
		// encodes terms as byte pairs.
		wideChars = "ucs2".equals(BookReaderMidlet.getString(bookId + "enc"));
		seek(BookReaderMidlet.getInt(bookId + "pos", 0));

		// With no book id the last opened book is forgotten, so nothing is reopened later.
		if (bookId == null) {
			BookReaderMidlet.setString("lasttext", null);
		} else {
			autoScrolling = false;
			nextScrollTime = 0;
			BookReaderMidlet.setString("lasttext", bookId);
			returnToReading();
			nextPagePos = nextLinePos = -1;
			backlightMode = BookReaderMidlet.getInt("backlight", 0);
			applyBacklight();
		}
		return bookId;
	}
	
	/**
	 * Opens a password text box for the stored PIN; commandContext -1 sends its OK to checkPin.
	 */
	public final void showPinPrompt() {
		String pin = BookReaderMidlet.getString("pin");
		int consts = TextField.NUMERIC | TextField.PASSWORD;
		// If the PIN contains any non-digit the NUMERIC constraint is dropped so it can be typed
		// at all; for example a PIN "12a4" leaves only PASSWORD.
		for (int i = 0; i < pin.length(); i++) {
			if (pin.charAt(i) < '0' || pin.charAt(i) > '9') {
				consts -= TextField.NUMERIC;
				break;
			}
		}
		TextBox pinScreen = createTextBox(UiStrings.pinTitle,
				"", consts, -1);
		// Without the back command the prompt offers only OK, so it cannot be left without an
		// entry.
		pinScreen.removeCommand(BookReaderMidlet.backCommand);
	}

	/**
	 * Searches the raw book bytes for term, starting just after the current position, and seeks to
	 * the match; returns false for an empty or unencodable term and when nothing is found. Wide
	 * books compare little-endian byte pairs and always match case; other books compare charset
	 * indices and fold case through BookReaderMidlet.lowerCase unless "search_casesens" is set.
	 * Example: a term of two bytes matched at offsets 10 and 11 ends the loop with i 11 and
	 * matchCount 2, so the new start is 11 - 2 + 1 = 10.
	 */
	private boolean search(String term, boolean findNext) {
		if (term.length() == 0) {
			return false;
		}
		boolean caseSens;
		byte[] searchData;
		if (wideChars) {
			caseSens = true;
			searchData = new byte[term.length() * 2];
			for (int i = 0; i < term.length(); i++) {
				char c = term.charAt(i);
				searchData[i * 2] = (byte) (c & 0xff);
				searchData[i * 2 + 1] = (byte) ((c >> 8) & 0xff);
			}
		} else {
			caseSens = BookReaderMidlet.getString("search_casesens") != null;
			searchData = new byte[term.length()];
			// A trial encode into a buffer of double size comes first because encodeText writes
			// two bytes per char when a character is missing from the charset, which would
			// overflow searchData.
			if (encodeText(term, new byte[term.length() * 2], 0)) {
				// the book's charset lacks a character of the term
				return false;
			}
			encodeText(term, searchData, 0);
		}
		// Case folding maps each byte through this table, so both the term and every book byte go
		// through the same mapping.
		byte[] foldTable = BookReaderMidlet.lowerCase;

		if (!caseSens) {
			for (int i = 0; i < searchData.length; i++) {
				searchData[i] = (byte) (0xff & foldTable[0xff & searchData[i]]);
			}
		}
		// A new search from the menu may start at offset 0 when "search_from0" is set; "find next"
		// always continues from the current position.
		boolean fromStart = !findNext
				&& BookReaderMidlet.getString("search_from0") != null;
		// Wrapping is off when the search already starts at 0, since the whole text is covered in
		// one pass.
		boolean wrap = !fromStart
				&& BookReaderMidlet.getString("search_wrap") != null;

		int matchCount = 0;
		int start = fromStart ? 0 : position;
		int i = start + 1;
		int end = textLength;
		int loadedEnd = 0;
		int index = 0;
		// Each step compares one buffer byte with the next expected term byte; i is the absolute
		// offset and index the matching position in the buffer.
		for (;;) {
			if (i >= end) {
				// Stops at the end of the text unless wrapping is on and this is still the first
				// pass; the second pass sets end to start, so its end never equals textLength
				// again.
				if (!wrap || end != textLength) {
					break;
				}
				// continue from the beginning up to the start position
				matchCount = 0;
				i = 0;
				end = start;
			}
			if (index >= loadedEnd) {
				// seek guarantees that i lies inside the loaded buffer; loadedEnd then limits
				// reading to the valid bytes, capped at the buffer size.
				seek(i);
				// now (i - bufferStart) is buffer position
				loadedEnd = textLength - bufferStart;
				if (loadedEnd > buffer.length) {
					loadedEnd = buffer.length;
				}
				// index is i relative to the new bufferStart, so the loop resumes exactly where it
				// left off in the new window.
				index = i - bufferStart;
			}
			byte b = buffer[index];
			if (!caseSens) {
				b = foldTable[0xff & b];
			}
			if (b == searchData[matchCount]) {
				matchCount++;
				if (matchCount == searchData.length) {
					break;
				}
			} else if (matchCount > 0) {
				// On a mismatch the count restarts at 1 when the current byte equals the first
				// term byte, otherwise at 0.
				matchCount = b == searchData[0] ? 1 : 0;
			}
			i++;
			index++;
		}
		boolean found = false;

		// matchCount reaches the term length only through the break inside the loop, so it marks a
		// hit.
		if (matchCount == searchData.length) {
			start = i - matchCount + 1;
			found = true;
		} else {
			seek(start);
		}
		// The final seek leaves the view on the match, or back on the original start position when
		// nothing was found.
		seek(start);

		return found;
	}

	/**
	 * Handles OK on the PIN prompt: a correct PIN returns to the book or to the start screen.
	 */
	private void checkPin(TextBox tb) {
		if (tb.getString().equals(BookReaderMidlet.getString("pin"))) {
			if (bookId != null) {
				BookReaderMidlet.display.setCurrent(this);
			} else {
				BookReaderMidlet.instance.showStartScreen();
			}
		} else if (tb.getTicker() != null) {
			BookReaderMidlet.quit();
		} else {
			// First failure: clears the field and shows the retry ticker.
			tb.setString("");
			tb.setTicker(new Ticker(UiStrings.pinRetry));
		}
	}

	/**
	 * Stores a bookmark as "position:label" under the book id plus "bm" plus the first free index,
	 * then returns to the canvas and shows a short message. Example: with bm0 and bm1 present, the
	 * new entry goes to bm2.
	 */
	private void saveBookmark(String label) {
		// find the first free bookmark index
		int i;
		// Bookmark indices are kept gap-free by deleteSelectedItem, so the first null key is the
		// end of the list.
		for (i = 0; BookReaderMidlet.getString(bookId + "bm" + i) != null; i++) {
			// nothing
		}
		BookReaderMidlet.setString(bookId + "bm" + i, Integer.toString(position) + ":"
				+ label);
		BookReaderMidlet.display.setCurrent(this);
		showText(UiStrings.saved);
	}

	/**
	 * Commandlistener implementation.
	 * 
	 * @param c
	 *            command
	 * @param d
	 *            the source Displayable
	 */
	public final void commandAction(Command c, Displayable d) {
		// Commands from a displayable that is no longer visible are ignored, so a late event
		// cannot act on a screen the user already left.
		if (!d.isShown()) {
			return;
		}

		// Text boxes share one handler; commandContext, set by createTextBox, and activeItem
		// choose what the entered text means.
		if (d instanceof TextBox) {
			String newValue = null;
			String errmsg = null;
			boolean deactivate = true;
			TextBox tb = (TextBox) d;
			newValue = tb.getString();
			if (c == BookReaderMidlet.okCommand) {
				// Idle time is kept as a string of minutes; the worker multiplies it by 60000. An
				// empty entry leaves the old value.
				if (commandContext == -5) {
					if (newValue.length() > 0) {
						BookReaderMidlet.setString("idle_time", newValue);
					}
				} else if (commandContext == -8) { // bookmark
					if (newValue.length() > 0) {
						saveBookmark(newValue);
					}
				} else if (commandContext == -7) {
					// Item 29 is a web query: "%s" in the "web_engine" setting is replaced by the
					// entered text and the platform opens the result. State is saved first.
					if (activeItem == 29) {
						try {
							BookReaderMidlet.saveState(false);
							String url = BookReaderMidlet
									.getString("web_engine");
							// Only the first "%s" is replaced; a template without it is requested
							// unchanged.
							int strInd = url.indexOf("%s");
							if (strInd >= 0) {
								url = url.substring(0, strInd) + newValue
										+ url.substring(strInd + 2);
							}
							BookReaderMidlet.instance.platformRequest(url);
						} catch (Exception e) {
							errmsg = e.getMessage();
						}
					} else if (search(newValue, false)) {
						BookReaderMidlet.setString("lastsearch", newValue);
					} else {
						// When nothing is found the box stays open, and the new title lets a later
						// cancel be recognised further below.
						deactivate = false;
						tb.setTitle(UiStrings.notFound);
					}
				} else if (commandContext == -1) {
					deactivate = false;
					checkPin(tb);
				} else if (commandContext == -9) {
					// Item 15 edits the book label; other items name a setting in the
					// "<id>.editprop" setting.
					if (activeItem == 15) {
						if (newValue.length() == 0) {
							// do not save empty string
						} else {
							BookReaderMidlet.setString(bookId + "label",
									newValue);
						}
					} else {
						String editProp = BookReaderMidlet
								.getString(""
										+ activeItem + ".editprop");
						if (editProp != null) {
							boolean forced = false;
							// A leading '%' in the property name marks a required value; the rest
							// is the real setting name.
							if (editProp.length() > 0 && editProp.charAt(0)
									== '%') {
								editProp = editProp.substring(1);
								forced = true;
							}
							// An empty field becomes null, which is passed to setString as the new
							// value.
							if (newValue.length() == 0) {
								newValue = null;
							}
							if (forced && newValue == null) {
								errmsg = UiStrings.valueRequired;
							} else if (editProp.length() > 0) {
								BookReaderMidlet.setString(editProp, newValue);
							} else { // edit without prop, hardcoded stuff
								// An empty property name leaves the value to code here: item 10
								// takes a percentage from 0 to 99, item 11 an absolute offset
								// below textLength.
								if (activeItem == 10
										|| activeItem == 11) {
									// The text box for these items is numeric, so the entry is
									// parsed as an integer.
									int pos = Integer.parseInt(newValue);
									if (pos < 0
											|| (activeItem == 10
											&& pos > 99)
											|| (activeItem == 11
											&& pos >= textLength)) {
										errmsg = UiStrings.valueOutOfRange;
									} else {
										// A percentage is turned into an offset; for example 25 in
										// a book of length 8000 gives 25 * 8000 / 100 = 2000.
										if (activeItem == 10) {
											pos = pos * textLength
													/ 100;
										}
										seek(pos);
									}
								}
							}
						}
					}
				}
			} else if (commandContext == -7
					&& tb.getTitle().equals(UiStrings.notFound)) {
				// cancel on the "not found" prompt returns to the search menu
				deactivate = false;
				// Cancel on the "not found" prompt reopens menu 3 with its first item selected
				// instead of returning to reading.
				BookReaderMidlet.display.setCurrent(this);
				openMenu(3, 0);
			}
			// An error keeps the text box behind a modal alert, titled with the item's text, so
			// the value can be corrected.
			if (errmsg != null) {
				deactivate = false;
				Alert alert = new Alert(itemText(activeItem), errmsg, null,
						AlertType.WARNING);
				alert.setTimeout(Alert.FOREVER);
				BookReaderMidlet.display.setCurrent(alert);
			}
			// Any other outcome returns to the canvas in reading mode.
			if (deactivate) {
				BookReaderMidlet.display.setCurrent(this);
				returnToReading();
			}
		} else if (c == List.SELECT_COMMAND
				|| c == BookReaderMidlet.openCommand || c == BookReaderMidlet.selectCommand) {
			// List modes 0, 1 and 3 turn the selected row index into a string key; other modes
			// leave it null and nothing is selected.
			String selectedKey = null;
			if (BookReaderMidlet.listMode == 0 || BookReaderMidlet.listMode == 1
					|| BookReaderMidlet.listMode == 3) {
				selectedKey = Integer.toString(BookReaderMidlet.list.getSelectedIndex());
			}
			if (selectedKey != null) {
				// List mode 3 with listAction 1 is bookmark deletion; once the list is empty the
				// canvas is shown again.
				if (BookReaderMidlet.listMode == 3 && BookReaderMidlet.listAction == 1) {
					deleteSelectedItem();
					if (BookReaderMidlet.list.size() == 0) {
						BookReaderMidlet.display.setCurrent(this);
					}
				} else {
					if (BookReaderMidlet.listMode == 0 || BookReaderMidlet.listMode == 2) {
						// Book ids are the row index followed by a dot, and the book is reopened
						// only when it differs from the current one.
						if (!(selectedKey + ".").equals(bookId)) {
							open(selectedKey + ".");
						}
					} else if (BookReaderMidlet.listMode == 1 || BookReaderMidlet.listMode == 3) {
						// go to bookmark
						if (BookReaderMidlet.listMode == 3) {
							// Mode 3 lists bookmarks, stored under "bm" plus index; mode 1 entries
							// are stored directly under the book id plus index.
							selectedKey = "bm" + selectedKey;
						}
						// Both kinds of entries are "offset:label", so the number before the first
						// colon is the target position.
						String storedLine = BookReaderMidlet.getString(bookId + selectedKey);
						seek(Integer
								.parseInt(storedLine.substring(0, storedLine.indexOf(":"))));

					}
					BookReaderMidlet.display.setCurrent(this);
				}
			}
		} else if (c == BookReaderMidlet.backCommand) {
			BookReaderMidlet.display.setCurrent(this);
		} else if (c == BookReaderMidlet.exitCommand) {
			// Exiting from the book list clears "lasttext" so no book is reopened on the next
			// start.
			if (BookReaderMidlet.listMode == 0 || BookReaderMidlet.listMode == 2) {
				BookReaderMidlet.setString("lasttext", null);
			}
			BookReaderMidlet.quit();
		}

	}

	/**
	 * Deletes the selected bookmark by shifting every later entry down one slot, in both the store
	 * and the list, then removing the last slot. Example: with bm0 to bm3, deleting row 1 copies
	 * bm2 to bm1 and bm3 to bm2, then clears bm3.
	 */
	private void deleteSelectedItem() {
		int i = BookReaderMidlet.list.getSelectedIndex();
		int saveIndex = i;
		if (i > -1) {
			// The list rows and the stored bm indices are assumed to match one for one, as
			// fillBookmarkList creates them.
			while (i + 1 < BookReaderMidlet.list.size()) {
				String itemContent = BookReaderMidlet.getString(bookId
							+ "bm" + (i + 1));
				BookReaderMidlet.setString(bookId + "bm" + i,
						itemContent);
				BookReaderMidlet.list.set(i, BookReaderMidlet.list.getString(i + 1),
						BookReaderMidlet.list.getImage(i + 1));
				i++;
			}
			// reached last key, remove it and refresh selection screen
			BookReaderMidlet.setString(bookId + "bm" + i, null);
			BookReaderMidlet.list.delete(BookReaderMidlet.list.size() - 1);
			// if last element was deleted reselect
			if (saveIndex >= BookReaderMidlet.list.size()) {
				// When the last row was deleted the selection moves to the new last row; an empty
				// list selects nothing.
				saveIndex = BookReaderMidlet.list.size() - 1;
			}
			if (saveIndex >= 0) {
				BookReaderMidlet.list.setSelectedIndex(saveIndex, true);
			}
		}
	}

	/**
	 * Percentage of the book read, based on where the next page starts, capped at 100.
	 */
	private int progressPercent() {
			// nextPagePos of 0 or -1 means the end is on screen, so 100 is shown; otherwise for
			// example 3000 of 12000 gives 25.
			int percent = nextPagePos <= 0 ? 100 : nextPagePos * 100 / textLength;
			if (percent > 100)
				return 100;
			else
				return percent;
	}

	/**
	 * Expands an info bar template, the given title or else the "infobar" setting; without either
	 * only the clock is shown. Only the first 'A', '%' and 't' of the template are handled.
	 */
	private String formatInfoBar(String title) {
		String source = title == null ? BookReaderMidlet.getString("infobar") : title;
		if (source == null) {
			return currentTime();
		}
		int ind = -1;

		// The 'A' marker is removed while autoscroll is off; when autoscroll is on it stays in the
		// text as an indicator.
		if (!autoScrolling && (ind = source.indexOf('A')) != -1) {
			source = source.substring(0, ind) + source.substring(ind + 1);
		}
		// progress percentage
		if ((ind = source.indexOf('%')) != -1) {
			// The percentage is inserted before the '%' sign, which is kept, so "%" becomes for
			// example "25%".
			source = source.substring(0, ind) + progressPercent()
					+ source.substring(ind);
		}
		// time
		if ((ind = source.indexOf('t')) != -1) {
			// 't' is replaced by the current time, for example "x t" becomes "x 14:05".
			source = source.substring(0, ind) + currentTime()
					+ source.substring(ind + 1);
		}

		return source;
	}

	/**
	 * Formats the current time as two-digit hours and minutes, shifted by "timecomp" milliseconds.
	 */
	private static String currentTime() {
		StringBuffer time = new StringBuffer();

		Calendar now = Calendar.getInstance();

		// The shift is added to the epoch time, so a negative value moves the clock back.
		int shift = BookReaderMidlet.getInt("timecomp", 0);
		if (shift != 0) {
			now.setTime(new Date(now.getTime().getTime() + shift));
		}

		int hr = now.get(Calendar.HOUR_OF_DAY);
		// With "ampm" set, hours 13 to 23 drop by 12; for example 14:05 becomes "02:05", while 0
		// and 12 stay as they are.
		if (hr > 12 && BookReaderMidlet.getString("ampm") != null) {
			hr -= 12;
		}
		if (hr < 10) {
			time.append('0');
		}
		time.append(hr).append(':');
		hr = now.get(Calendar.MINUTE);
		if (hr < 10) {
			time.append('0');
		}
		time.append(hr);
		return time.toString();
	}

	/**
	 * Loads book text from resources into the buffer at offset and returns the bytes read, 0 on
	 * any failure. Each resource holds one half of the buffer and is named "/" plus the book id
	 * plus the chunk number; a size larger than half also reads the following resource into the
	 * next half.
	 */
	private int loadChunk(int chunkIndex, int offset, int size) {
		// Any reload changes the text behind the smooth-scroll frame, so the cached frame is
		// dropped.
		frameImage = null;
		try {

			int half = buffer.length >> 1;
			// chunkIndex is a text offset aligned to a half; for example with a half of 4096,
			// offset 8192 is chunk 2.
			int chunk = chunkIndex / half;

			InputStream in = getClass().getResourceAsStream(
											"/" + bookId + chunk);
			int readLength = readFully(in, offset, half);
			// The second resource is read only when the first filled its half, so a short last
			// chunk ends the read.
			if (size > half && readLength == half) {
				// chunk was complete, and more data is needed, read next chunk.
				in.close();
				in = getClass().getResourceAsStream(
						"/" + bookId + (chunk + 1));
				
				readLength += readFully(in, offset + half, half);
			}

			in.close();
			return readLength;
		} catch (Exception e) {
			// Missing resources and read errors yield 0, and the caller carries on with whatever
			// the buffer holds.
			return 0;
		}
	}

	/** Reads until length bytes are in the buffer or the stream ends. */
	private int readFully(InputStream in, int offset, int length)
			throws IOException {
		// read may return fewer bytes than asked, so it is called again until the half is full or
		// the stream reports end or zero.
		int total = 0;
		int n;
		while (total < length
				&& (n = in.read(buffer, offset + total, length - total)) > 0) {
			total += n;
		}
		return total;
	}

	/**
	 * Moves the read position, loading resource chunks when the position leaves the buffer's
	 * useful range, and points the layout at the new position. It is synchronized with
	 * scrollByVerb since both the worker and key events reach it.
	 */
	private synchronized void seek(int newPos) {
		// Out-of-range targets are clamped to the first and last byte.
		if (newPos < 0) {
			newPos = 0;
		} else if (newPos >= textLength) {
			newPos = textLength - 1;
		}

		// Wide text keeps positions on even offsets so a character is never split.
		if (wideChars && (newPos % 2) == 1) {
			newPos--;
		}

		// The direction decides which half of the buffer is kept when the window moves by one
		// chunk.
		boolean gotoEnd = newPos > position;
		boolean mustLoad = false;

		// load text from resources
		if (bufferStart >= 0) {
			// Moving before the loaded start always needs a load.
			if (newPos < bufferStart) {
				// scroll up
				mustLoad = true;
			} else if ((newPos - bufferStart) + (textLength - newPos) <= buffer.length) {
				// the rest of the text is already loaded
			} else {
				// A forward load happens only when fewer than 2000 bytes remain in the buffer
				// after newPos and the rest of the text is not already loaded.
				if (buffer.length - (newPos - bufferStart) < 2000) {
					mustLoad = true;
				}
			}
		}

		position = newPos;

		if (bufferStart < 0 || mustLoad) {

			// While drawing is true paint shows the busy image; serviceRepaints makes it visible
			// before the blocking resource reads.
			drawing = true;
			repaint();
			serviceRepaints();

			int half = buffer.length >> 1;
			// The new window starts at the chunk boundary at or below the position.
			int chunkIndex = position - (position % half);
			// When the new window is at most one half away, the half that is still valid is copied
			// over and only the other half is read.
			if (bufferStart >= 0
					&& (gotoEnd ? chunkIndex - bufferStart : bufferStart
							- chunkIndex) <= half) {
				// Example: with a half of 4096 and bufferStart 4096, seeking forward to 11000
				// gives chunkIndex 8192; the upper half moves to the lower half and resource 3 is
				// read into the upper half.
				System.arraycopy(buffer, gotoEnd ? half : 0, buffer,
						gotoEnd ? 0 : half, half);
				loadChunk(chunkIndex + (gotoEnd ? half : 0), gotoEnd ? half
						: 0, half);
			} else {
				// A larger jump or the first load reads both halves, starting at chunkIndex.
				loadChunk(chunkIndex, 0, half << 1);
			}

			bufferStart = chunkIndex;
			drawing = false;

		}
		// The layout receives buffer-relative offsets: start at the position and stop at the end
		// of the text.
		layout.setText(buffer, position - bufferStart, textLength - bufferStart,
				wideChars, lineBreak);

		// The furthest position reached is remembered per book; item 12 jumps back to it.
		if (position > BookReaderMidlet.getInt(bookId
				+ "maxpos", 0)) {
			BookReaderMidlet.setInt(bookId + "maxpos",
					position);
		}
	}

	/**
	 * Draws the current mode: a notice without a book, the busy image during loads, a message, the
	 * menu, or book text with its status bar. In reading mode it also records how long the paint
	 * took.
	 */
	public final void paint(Graphics g) {

		long startTime = System.currentTimeMillis();
		String timeKey = "pt_normal";

		// Layout bounds are refreshed on every paint, so all sizes below follow the current screen
		// and rotation.
		ScreenLayout.setCanvas(this);
		ScreenLayout.updateBounds();

		if (bookId == null) {
			g.drawString("(c) Example Soft", ScreenLayout.screenWidth >> 1,
					ScreenLayout.screenHeight >> 1, Graphics.HCENTER | Graphics.BASELINE);
			return;
		} else if (drawing && BookReaderMidlet.busyImage != null) {
			g.drawImage(BookReaderMidlet.busyImage, ScreenLayout.screenWidth >> 1,
					ScreenLayout.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
			return;
		}

		char[] charData = null;
		String infoText = null;
		// 0: side bar, 1: bottom bar, 2: info line, 3: none
		int infoBar = 3;
		// The info screen of the line display, submode 1, gets an info line with an empty
		// template.
		if (mode == 3 && submode == 1) {
			infoText = "";
			infoBar = 2;
		} else if (messageUntil != 0) {
			infoBar = 2;
			// Fonts with fontParams[0] 1 draw real chars; other fonts draw charset indices, so the
			// message is encoded first.
			if (layout.fontParams[0] == 1) {
				charData = messageText.toCharArray();
			} else {
				byte[] codes = new byte[messageText.length()];
				encodeText(messageText, codes, 0);
				charData = new char[codes.length];
				for (int i = 0; i < charData.length; i++) {
					charData[i] = (char) (0xff & codes[i]);
				}
			}

			// A message in the menu without messageWithMenu is drawn as a single-line box above
			// the bottom and nothing else is painted.
			if (!messageWithMenu && mode == 2) {
				// single-line prompts
				layout.drawCharsInBox(g, charData, 0, charData.length, 0,
						ScreenLayout.textHeight - layout.rowHeight - 3, ScreenLayout.textWidth,
						layout.rowHeight + 3, 13);
				return;
			}
		} else if (mode == 2) {
			infoBar = 3;
		} else if (mode == 0 && (holdFlag || BookReaderMidlet.getString("sb_hide") == null)) {
			infoBar = BookReaderMidlet.getInt("sbpos", 0);

		}

		// The status bar takes 3 pixels at the side or bottom, or one text row for the info line,
		// out of the text area.
		int infoBarHeight = layout.rowHeight;

		lineWidth = ScreenLayout.textWidth;
		pageHeight = ScreenLayout.textHeight;
		if (infoBar == 0) {
			lineWidth -= 3;
		} else if (infoBar == 1) {
			pageHeight -= 3;
		} else if (infoBar == 2) {
			// allow "none" command for emergency
			if (infoText == null && "-".equals(BookReaderMidlet.getString("infobar"))) {
				// An "infobar" setting of "-" shrinks the info line to a 6-pixel progress strip.
				infoBarHeight = 6;
			}
			pageHeight -= infoBarHeight;
		}

		// Smooth scroll draws over the previous frame, so the screen is not cleared first.
		boolean smoothScroll = mode == 0
				&& autoScrolling && autoScrollType == 2;
		// In ticker autoscroll the worker asks for repaints only to advance a red line on the
		// right edge; this paint draws just that line and returns.
		if (autoScrolling && tickerShown && autoScrollType == 1) {
			tickerShown = false;
			// draw progress bar, it must be only one operation because we need
			// to be fast on keypress
			long now = System.currentTimeMillis();
			// The line grows with the elapsed share of the interval; for example halfway through
			// it reaches half the screen height.
			if (now > scrollStartTime && now < nextScrollTime) {
				g.setColor(0xff0000);
				g.drawLine(ScreenLayout.screenWidth - 1, 0, ScreenLayout.screenWidth - 1,
						(int) (ScreenLayout.screenHeight * (now - scrollStartTime) / (nextScrollTime - scrollStartTime)));
				return;
			}
		}

		if (!smoothScroll) {
			g.setColor(layout.background);
			g.fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
		}

		g.setColor(layout.foreground);
		// Drawing is clipped to the text area, so the status bar drawn later goes outside this
		// clip after resetGraphics.
		g.setClip(ScreenLayout.textX, ScreenLayout.textY,
				ScreenLayout.clipWidth, ScreenLayout.clipHeight);

		if (mode == 2) {
			drawMenu(g);
		} else {

			// Smooth autoscroll renders a full page into frameImage once per line and then shifts
			// it up one pixel per paint.
			if (mode == 0 && autoScrolling
					&& autoScrollType == 2) {
				// A new frame starts at offset -1 so the page is rendered into it in this same
				// paint.
				if (frameImage == null) {
					frameImage = Image.createImage(ScreenLayout.screenWidth,
							ScreenLayout.screenHeight);
					scrollOffset = -1;
				} else if (scrollOffset == layout.rowHeight - 1) {
					scrollForward(false);
					scrollOffset = -1;
				}
				timeKey = "pt_smooth_1";
				Graphics fg = frameImage.getGraphics();
				
				// frameImage is refreshed only at offset -1; the other paints reuse it.
				if (scrollOffset == -1) {
					fg.setColor(layout.background);
					fg.fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
					fg.setColor(layout.foreground);
					drawText(fg, false);
					timeKey = "pt_smooth_buf";
				}
				// The offset grows by one pixel per paint, so the worker's frame interval sets the
				// scroll speed.
				scrollOffset++;

				g.setColor(layout.background);

				// Each rotation shifts the frame along its own reading direction and fills the
				// strip it uncovers with the background.
				if (ScreenLayout.rotation == 0) {
					g.drawImage(frameImage, ScreenLayout.textX,
							ScreenLayout.textY - scrollOffset,
							Graphics.TOP | Graphics.LEFT);
					if (scrollOffset > 0) {
						g.fillRect(ScreenLayout.textX,
								ScreenLayout.textY - scrollOffset
										+ pageHeight,
								ScreenLayout.textWidth, scrollOffset);
					}

				} else if (ScreenLayout.rotation == 1) {
					// Rotation 1 anchors the frame to the right edge and moves it right.
					g.drawImage(frameImage, ScreenLayout.screenWidth + scrollOffset,
							ScreenLayout.textY, Graphics.TOP
									| Graphics.RIGHT);
					if (scrollOffset > 0) {
						g.fillRect(ScreenLayout.screenWidth - ScreenLayout.insetRight
								- pageHeight, ScreenLayout.textY,
								scrollOffset, ScreenLayout.textWidth);
					}
				} else if (ScreenLayout.rotation == 2) {
					// Rotation 2 moves the frame left.
					g.drawImage(frameImage, ScreenLayout.textX
							- scrollOffset, ScreenLayout.textY,
							Graphics.TOP | Graphics.LEFT);
					if (scrollOffset > 0) {
						g.fillRect(ScreenLayout.textX + pageHeight
								- scrollOffset, ScreenLayout.textY,
								scrollOffset, ScreenLayout.textWidth);
					}
				}

				g.setColor(layout.foreground);
				g.translate(ScreenLayout.textX, ScreenLayout.textY);

				// With smooth true, drawText draws directly only the bottom line being uncovered;
				// the rest comes from the frame.
				drawText(g, true);
			} else {
				g.translate(ScreenLayout.textX, ScreenLayout.textY);
				drawText(g, false);
			}

		}
		
		// Translation and clip are undone so the status bar is drawn in screen coordinates.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		ScreenLayout.resetGraphics(g);
		
		int pos = position, length = textLength;
		// Side bar: a 1-pixel bar whose height is the position's share of the text height; for
		// example position 3000 of 12000 fills a quarter.
		if (infoBar == 0) {
			ScreenLayout.fillBox(g, ScreenLayout.textWidth - 2, 0, 1,
					ScreenLayout.textHeight * pos / length,
					8);
		} else if (infoBar == 1) {
			ScreenLayout.fillBox(g, 0, ScreenLayout.textHeight - 2,
					ScreenLayout.textWidth * pos / length, 1,
					8);
		} else if (infoBar == 2) {
			// infoLeft is the number of chars drawn on the left, infoRight the pixel width of the
			// right-aligned part.
			int infoLeft = 0, infoRight = 0;			
			// A message replaces the info line text, reusing the chars built above.
			if (messageUntil != 0) {
				// uses the same char data as the message above
				infoLeft = charData.length;
			} else {
				// A '-' in the expanded template splits it: the text before it is left-aligned,
				// the text after it right-aligned.
				infoText = formatInfoBar(infoText);
				charData = infoText.toCharArray();

				// find the split
				if ((infoLeft = infoText.indexOf('-')) == -1) {
					// no split
					infoLeft = charData.length;
				} else {
					infoRight = layout.charsWidth(charData, infoLeft + 1,
							charData.length - 1 - infoLeft);
				}
			}
			
			// Each part is drawn on the line just below the text area, at y pageHeight.
			int leftWidth = layout.charsWidth(charData, 0, infoLeft);

			if (leftWidth > 0) {
				layout.drawChars(g, charData, 0, infoLeft, 0, pageHeight);
			}
			if (infoRight > 0) {
				layout.drawChars(g, charData, infoLeft + 1, charData.length - 1
						- infoLeft, ScreenLayout.textWidth - infoRight,
						pageHeight);
			}

			// The progress bar fills the gap between the two parts, except for a message shown in
			// the menu.
			if (messageUntil == 0 || mode != 2) {

				ScreenLayout.resetGraphics(g);
				if (leftWidth > 0) {
					leftWidth++;
				}
				if (infoRight > 0) {
					infoRight++;
				}
				// One pixel of spacing is kept next to each drawn part.
				int bw = ScreenLayout.textWidth - leftWidth - infoRight - 1;
				int ln = ScreenLayout.textHeight - infoBarHeight;
				g.setColor(layout.foreground);
				// Once the end of the book is on screen (nextPagePos -1) the bar shows full.
				ScreenLayout.drawProgress(g, leftWidth, ln + (infoBarHeight - 6) / 2, bw, 6,
						nextPagePos >= 0 ? pos : length, length);

			}
		}
		// Paint times are stored only in reading mode, under the key chosen above, and item 102
		// shows them.
		if (mode == 0) {
			long endTime = System.currentTimeMillis();
			BookReaderMidlet.setString(timeKey,
					"" + (endTime - startTime));
		}
	}
	
	/**
	 * Worker loop that runs until worker becomes null and sleeps 300 ms per pass, or one
	 * smooth-scroll frame interval. tickCounter counts passes and is the clock for message
	 * timeouts.
	 */
	public final void run() {
		// Delay before a held scroll key starts repeating, measured from the last key activity.
		int scrollDelay = BookReaderMidlet.getInt("contscroll_start", 500);
		while (worker != null) {
			long sleepInterval = 300; // 300ms default
			// Nothing is checked while another screen covers the canvas, so idle timers and
			// autoscroll pause there.
			if (isShown()) {
				long now = System.currentTimeMillis();
				// The lock screen is rebuilt every 3 seconds so its clock stays current.
				if (mode == 3 && submode == 2) {
					// refresh the lock screen
					if (now - lastActivity > 3000) {
						lastActivity = now;
						startInput(lockScreenText(), 2, false);
						repaint();
					}
				} else if (mode == 0) {
					// "idle_action" applies after "idle_time" minutes without keys: "exit" quits,
					// "dim" switches the backlight off.
					String idleAction = BookReaderMidlet.getString("idle_action");
					if (idleAction != null) {
						if (now - lastActivity >
							BookReaderMidlet.getInt("idle_time",	30)
								* 60000) {
							if ("exit".equals(idleAction)) {
								BookReaderMidlet.quit();
							} else if ("dim".equals(idleAction)) {
								backlightMode = 1;
								applyBacklight();
							}
						}
					}
					// Messages last until the tick count passes messageUntil; showText sets it two
					// ticks ahead.
					if (messageUntil > 0 && messageUntil < tickCounter) {
						messageUntil = 0;
						repaint();
					}
					// Held-key repeat scrolls once per pass after the start delay, so it scrolls
					// about every 300 ms.
					if (!autoScrolling && repeatDirection != 0) {
						if (lastActivity + scrollDelay < now) {
							scrollByVerb(repeatDirection);
							repaint();
						}
					} else if (autoScrolling) {
						// Between steps, ticker mode only refreshes the progress line when
						// "as_ticker" is set; smooth mode never waits here.
						if (now <= nextScrollTime && autoScrollType != 2) {
							if (autoScrollType == 1
									&& BookReaderMidlet.getString("as_ticker") != null) {
								tickerShown = true;
								repaint();
								serviceRepaints();
							}
						} else {
							// Lines per page; type 0 steps one line at a time with the interval
							// shared among these lines, type 1 a whole page per interval.
							int step = (pageHeight / layout.rowHeight);
							scrollStartTime = now;
							nextScrollTime = autoScrollType == 1 ? autoScrollInterval
									: autoScrollInterval / step;
							// Smooth mode divides again by row height for one pixel per frame; for
							// example 10000 ms, 10 lines and a row height of 20 give a 50 ms
							// frame, which also becomes the sleep time.
							if (autoScrollType == 2) {
								// frame time = autoscroll interval / lines /
								// line height
								nextScrollTime = nextScrollTime / layout.rowHeight;
								sleepInterval = nextScrollTime;
							}
							// nextScrollTime was a duration up to here and becomes an absolute
							// time.
							nextScrollTime += now;
							// Smooth mode does not move the position here; paint moves it after
							// each full row of pixels.
							if (autoScrollType != 2) {
								scrollForward(autoScrollType == 1);
							}
							// Backlight mode 2 lights for 60 seconds at a time, so each step
							// renews it.
							if (backlightMode == 2) {
								// refresh the backlight toggle
								applyBacklight();
							}
							repaint();
						}
					}
				}
			}
			try {
				Thread.sleep(sleepInterval);
			} catch (Exception e) {
			}
			// The counter grows even when the canvas is hidden, so a pending message can expire at
			// once when it returns.
			tickCounter++;
		}
	}

	/**
	 * Creates and shows a text box with OK and back that reports to commandAction, recording cmd
	 * as commandContext. A null text becomes "0" for numeric boxes; the maximum size is 50.
	 */
	private TextBox createTextBox(String title, String text, int flags,
			int cmd) {
		if (text == null) {
			text = (flags & TextField.NUMERIC) != 0 ? "0" : "";
		}

		TextBox tb = new TextBox(title, text, 50, flags);
		tb.addCommand(BookReaderMidlet.okCommand);
		tb.addCommand(BookReaderMidlet.backCommand);
		tb.setCommandListener(this);
		commandContext = cmd;
		BookReaderMidlet.display.setCurrent(tb);
		return tb;
	}

	private void applyBacklight() {
		// Mode 0 leaves the backlight to the device; 1 switches it off and 2 lights it for 60
		// seconds.
		if (backlightMode != 0) {
			setBacklight(backlightMode == 2);
		}
	}

	private static void setBacklight(boolean on) {
		BookReaderMidlet.display.flashBacklight(on ? 60000 : 0);
	}

	/** Vibrates for the configured length, if any. */
	public static void vibrate() {
		// A missing or non-positive "viblen" means no vibration.
		int vibLen = BookReaderMidlet.getInt("viblen", 0);
		if (vibLen <= 0) {
			return;
		}
		BookReaderMidlet.display.vibrate(vibLen);
	}

	/**
	 * Any release stops held-key repeat and counts as activity.
	 */
	public final void keyReleased(int keyCode) {
		repeatDirection = 0;
		// Line display screens opened with hold close on release.
		if (mode == 3 && leaveOnRelease) {
			returnToReading();
		} else if (holdFlag) {
			holdFlag = false;
			repaint();
		}

		markActivity();
	}

	/**
	 * Builds the lock screen text: the clock, a hint, and the digits typed so far followed by a
	 * cursor.
	 */
	private String lockScreenText() {
		StringBuffer screen = new StringBuffer();
		screen.append(currentTime()).append('\n');
		screen.append(UiStrings.lockHint).append(
				'\n');

		// digitIndex counts correct unlock keys in order, so 1 shows "1" and 2 shows "12".
		if (digitIndex == 1) {
			screen.append("1");
		} else if (digitIndex == 2) {
			screen.append("12");
		}
		return screen.append("_\n").toString();
	}

	/**
	 * Handles a key: the line display uses it for its own submode, the menu turns it into cursor
	 * or select actions, and reading mode looks up and runs a verb.
	 */
	public final void keyPressed(int code) {
		markActivity();
		// Any key clears the current message at once.
		messageUntil = 0;
		int gameCode = 0;

		// getGameAction may throw for codes it does not know, which are treated as having no game
		// action.
		try {
			gameCode = getGameAction(code);
		} catch (Exception ex) {
			gameCode = 0;
		}

		// The map order changes with rotation so keys keep their position on the rotated screen;
		// positions 0 to 11 hold digit and '*'/'#' codes, and the chars after them are looked up
		// for game action values.
		String keyMap = ScreenLayout.rotation == 0 ? "0123456789*#\b\005\001\002\006"
				: (ScreenLayout.rotation == 1 ? "0369258147*#\b\006\005\001\002"
						: "0741852963*#\b\001\002\006\005");

		// pos is the raw key code's position in the map; submode 3 uses it as the binding index.
		int pos = keyMap.indexOf(code);

		if (mode == 3) {
			if (submode == 3) {
				// expected jump index
				int ind = pos;
				// if accepts real number
				boolean realNumber = code >= '0' && code <= '9' || code == '*'
						|| code == '#';

				// fire cancels the binding
				if (gameCode == Canvas.FIRE) {
					// FIRE cancels binding without changing anything.
					returnToReading();
				} else if (!realNumber && gameCode != 0
						&& gameCode <= Canvas.FIRE) { // game keys cannot be bound, show prompt
					// Other game keys that are not digit, '*' or '#' codes cannot be bound; the
					// prompt is shown again with a notice.
					startInput(UiStrings.pressKeyPrompt + '\n'
							+ UiStrings.keyNotAllowed + '\n', 3,
							false);
				} else {
					// Digit, '*' and '#' keys bind by map position under "keyverb.", other keys by
					// raw code under "codeverb.".
					String key = (realNumber ? "keyverb." + ind : "codeverb."
							+ code);
					setKeyBinding(key, pendingVerb);
					returnToReading();
				}

			} else if (submode == 2) {

				// digit test
				if (code - '1' == digitIndex) {
					// Unlocking needs the codes '1', '2', '3' in order; any other key restarts
					// from zero.
					digitIndex++;
				} else {
					digitIndex = 0;
				}
				// After the third digit the PIN prompt follows when a PIN is set, otherwise the
				// backlight setting is applied again.
				if (digitIndex == 3) {
					returnToReading();
					if (BookReaderMidlet.getString("pin") != null) {
						showPinPrompt();
					} else {
						applyBacklight();
					}
				} else {
					startInput(lockScreenText(), 2, false);
					if (BookReaderMidlet.getString("keylock_dim") != null) {
						setBacklight(false);
					}
				}
			} else if (submode == 0) {
				// The key code tool shows each code until '#' ends it.
				if (code == '#') {
					returnToReading();
				} else {

					startInput(UiStrings.keyCodeLabel
							+ code + '\n'
							+ UiStrings.exitHint,
							0, false);
				}
			} else {
				// The info screen, submode 1, closes on any key.
				returnToReading();
			}
			repaint();
			return;
		}

		holdFlag = false;

		// canonic num keys
		if (((code >= '0' && code <= '9') || code == '#' || code == '*')
				&& (BookReaderMidlet.getString("numkeys") != null
						|| gameCode == 0 || gameCode > Canvas.FIRE)) {
			// Digit, '*' and '#' keys count as their own chars when "numkeys" is set or the key
			// has no arrow or fire action, so their bindings win over game actions.
			gameCode = code;
		}

		// In the menu a digit is its own value from 0 to 9 for shortcuts regardless of rotation;
		// other keys use the rotated map.
		String c = mode == 2 && gameCode >= '0' && gameCode <= '9' ? "0123456789"
				: keyMap;
		int i = c.indexOf(gameCode);

		String verb;

			// A binding by raw code is checked first and wins over position bindings.
			verb = BookReaderMidlet.getString("codeverb." + code);
		
		if (mode == 2) {
			if (backlightMode == 1) {
				applyBacklight();
			}
			
			// In the menu only "closemenu" and the select verbs have meaning; select sends 12,
			// which menuKey treats as choose and close.
			if ("closemenu".equals(verb)) {
				returnToReading();
			} else {
				if ("select".equals(verb)
						|| "selectlast"
								.equals(verb)) {
					i = 12;
				}
				menuKey(i);
			}
			repaint();
			return;
		}
		String alt;
		// During autoscroll "as_verb.<index>" can replace the normal binding of a key position.
		if (autoScrolling
				&& (alt = BookReaderMidlet.getString("as_verb." + i)) != null) {
			verb = alt;
		}
		if (verb == null) {
			verb = BookReaderMidlet.getString("keyverb." + i);
		}
		// Running the verb applies the backlight mode again, so a dimmed display wakes on keys in
		// modes 1 and 2.
		dispatchVerb(verb);
		applyBacklight();
	}

	/**
	 * Writes a key binding, first saving the original value under "origkey." with "none" for an
	 * unset key so item 88 can restore it.
	 */
	private static void setKeyBinding(String key, String command) {
		// remember the original binding on the first change
		if (BookReaderMidlet.getString("origkey." + key) == null) {
			String orig = BookReaderMidlet.getString(key);
			BookReaderMidlet.setString("origkey." + key,
					orig != null ? orig : "none");
		}
		BookReaderMidlet.setString(key, command);

	}

	/**
	 * Runs a key verb: "item.<n>" runs menu entry n, scroll verbs map to codes 1 to 4, and the
	 * select verbs open the menu. A null verb does nothing.
	 */
	private void dispatchVerb(String verb) {

		int delayedScroll = 0;
		boolean repaintNeeded = true;
		if (verb != null) {

			if (verb.startsWith("item.")) {
				int itemIndex = Integer.parseInt(verb.substring(5));
				// Toggling smooth autoscroll with item 82 skips the repaint because the running
				// smooth scroll repaints anyway.
				if (itemIndex == 82
						&& autoScrolling
						&& autoScrollType == 2) {
					repaintNeeded = false;
				}
				followLink(itemIndex);
			} else if (verb
					.equals("up")) {
				// Codes 1 to 4 are line up, line down, page up and page down, as used by
				// scrollByVerb.
				delayedScroll = 1;
			} else if (verb.equals("down")) {
				delayedScroll = 2;
			} else if (verb.equals("pgup")) {
				delayedScroll = 3;
			} else if (verb.equals("pgdn")) {
				delayedScroll = 4;
			} else if (verb.equals("select") || verb.equals("selectlast")) {
				// Opening the menu stops autoscroll and any pending key binding.
				autoScrolling = false;
				selectPending = false;
				// "selectlast" and the "sel_openlast" setting invert each other: with the setting
				// present "select" reopens the last menu position and "selectlast" opens the root.
				boolean openSelection = verb.equals("selectlast")
						!= (BookReaderMidlet.getString("sel_openlast") != null);
				int level = 0, submenu = 0;
				if (savedIndex > -1 && openSelection) {
					level = savedIndex;
					submenu = savedOffset;
				}
				openMenu(level, submenu);
			}

			// With "contscroll" the worker keeps repeating the scroll while the key stays down.
			if (delayedScroll != 0) {
				if (BookReaderMidlet.getString("contscroll") != null) {
					repeatDirection = delayedScroll;
				}
				scrollByVerb(delayedScroll);
			} else {
				repeatDirection = 0;
			}

			if (repaintNeeded) {
				repaint();
			}
		}
	}

	/**
	 * Records key activity for the idle timer and, during autoscroll, restarts the step timer with
	 * the same formula as the worker so a key press delays the next step.
	 */
	private void markActivity() {
		lastActivity = System.currentTimeMillis();
		if (autoScrolling) {
			scrollStartTime = lastActivity;
			// restart the autoscroll timer
			nextScrollTime = autoScrollType 
									== 1 ? autoScrollInterval : autoScrollInterval
							/ (pageHeight / layout.rowHeight);
			if (autoScrollType == 2) {
				// smooth scrolling, one step per pixel
				nextScrollTime /= layout.rowHeight;
			}
			nextScrollTime += lastActivity;
		}
	}

	/**
	 * Maps scroll codes: 1 and 3 go back, 2 and 4 go forward, with 3 and 4 by page unless
	 * "inv_scrollby" swaps lines and pages.
	 */
	private synchronized void scrollByVerb(int verb) {
		// Any manual scroll resets smooth scroll, so its frame is rendered again.
		scrollOffset = -1;
		if (verb == 1 || verb == 3) {
			boolean page = verb == 3;
			if (BookReaderMidlet.getString("inv_scrollby") != null) {
				page = !page;
			}
			scrollBack(page);
		} else {
			boolean page = verb == 4;
			if (BookReaderMidlet.getString("inv_scrollby") != null) {
				page = !page;
			}
			scrollForward(page);
		}

	}

	/**
	 * Moves back one line or one page. Line starts cannot be found backwards, so it seeks 2000
	 * bytes back, lays out lines forwards until one passes the old position, and keeps the last
	 * line starts in a ring buffer; the oldest of them is the new position.
	 */
	private void scrollBack(boolean doPage) {

		if (position > 0) {
			int numberOfLines = 1, chunkSize = 2000;
			if (doPage) {
				// Lines per page match what drawText shows: one more with "incbotln" and a partial
				// bottom row, one fewer with "spareline". For example pageHeight 100 and rowHeight
				// 20 give 5.
				int lh = (pageHeight / layout.rowHeight);
				if (BookReaderMidlet.getString("incbotln") != null && pageHeight % layout.rowHeight != 0) {
					lh++;
				}
				if (BookReaderMidlet.getString("spareline") != null) {
					lh--;
				}
				numberOfLines = lh;
			}

			// Calculate the last lines that end before current pos.
			int original = position;
			// seek clamps this to 0, so near the start the layout begins at the first byte.
			seek(position - chunkSize);

			int[] lineOffsets;
			lineOffsets = new int[numberOfLines];
			int lastLineIndex = 0;
			boolean wrapped = false;
			for (;;) {
				// Layout offsets are relative to the buffer, so bufferStart is added for absolute
				// positions.
				int newPara = bufferStart + layout.offset;
				layout.nextLine(lineWidth);
				int nextPara = bufferStart + layout.offset;
				// The first line whose end passes the old position contains it; the line starts
				// before it are the candidates.
				if (nextPara > original) {
					// lastLineIndex % lines_down points to
					// the last line beginning before "original".
					// That's found with lastLineIndex-lines_down
					int lineIndex = lastLineIndex - numberOfLines;
					// If fewer lines than requested were seen and the ring never wrapped, the
					// earliest line found, index 0, is used.
					if (lineIndex < 0) {
						// After wrapping, a negative index counts back from the ring's end, which
						// is the oldest stored start.
						lineIndex = wrapped ? lineOffsets.length + lineIndex : 0;
					}
					int newPosition = lineOffsets[lineIndex];
					System.gc();
					seek(newPosition);
					break;
				}
				// The ring index wraps before it is written, so lastLineIndex can equal the array
				// length only briefly.
				if (lastLineIndex >= lineOffsets.length) {
					lastLineIndex = 0;
					wrapped = true;
				}
				lineOffsets[lastLineIndex++] = newPara;
			}
		}
	}

	private void scrollForward(boolean page) {
		// The offsets come from the last drawText; -1 means the end is visible or nothing was
		// drawn, and then nothing happens.
		if (nextPagePos != -1) {

			seek(page ? nextPagePos : nextLinePos);
		}
	}

	/**
	 * Switches between book and menu font when "menufont" is set and differs from the book font,
	 * then copies layout options from settings. Callers pass true when the change involves the
	 * menu; while still in menu mode it is leaving, so the book font is chosen.
	 */
	private void updateFont(boolean menuFont) {
		int menuFontSize;
		// fontPinned keeps the current font while a single item runs through followLink.
		if (menuFont && !fontPinned
				&& (menuFontSize = BookReaderMidlet.getInt("menufont",
						-1)) != -1) {
			int bookFontSize = BookReaderMidlet.getInt(bookId
					+ "font", 0);
			if (menuFontSize != bookFontSize) {
				layout.selectFont(mode == 2 ? bookFontSize : menuFontSize);
			}
		}
		
		// These layout options are read again on every mode change, so edits in the menu apply
		// when reading resumes.
		layout.breakCount = BookReaderMidlet.getInt("tibrcnt", 2);
		layout.indent = BookReaderMidlet.getString("indent") != null;
		layout.justify = BookReaderMidlet.getString("justify") != null;
	}

	/**
	 * Returns at most 30 chars of text from the position up to the next line, stopping at a line
	 * break; it gives "" when no next line offset is known. Used for bookmark labels and searching
	 * the current line.
	 */
	private String readLine() {
		char[] table = ScreenLayout.charset;
		String result = "";

		int pos = position - bufferStart;
		int size = nextLinePos - position;
		if (!(pos < 0 || size <= 0)) {
			if (size > 30) {
				size = 30;
			}
			int realLength = 0;
			char[] chunk = new char[size];
			while (size-- > 0) {
				int c;
				// Wide text combines two bytes little-endian and advances by two bytes.
				if (wideChars) {
					c = (buffer[pos] & 0xff) | ((buffer[pos + 1] & 0xff) << 8);
					pos++;
				} else {
					// Narrow bytes are charset indices and are mapped to real chars.
					c = table[buffer[pos] & 0xff];
				}
				if (c == '\n' || c == '\r') {
					break;
				}
				chunk[realLength] = (char) c;
				pos++;
				realLength++;
			}
			result = new String(chunk, 0, realLength);
		}
		return result;
	}

	/**
	 * Encodes text as charset indices, one byte per char; returns true when a char is not in the
	 * charset. In that case the whole text is written instead as two-byte little-endian chars from
	 * offset, so buff needs room for twice the length. Example: "ab" with both chars present gives
	 * 2 bytes and false.
	 */
	private static boolean encodeText(String text, byte[] buff, int offset) {
		String table = new String(ScreenLayout.charset);

		int ind;
		for (int i = 0; i < text.length(); i++) {
			if ((ind = table.indexOf(text.charAt(i))) < 0) {
				for (int j = 0; j < text.length(); j++) {
					buff[offset++] = (byte) (text.charAt(j) & 0xff);
					buff[offset++] = (byte) (text.charAt(j) >> 8);
				}
				return true;
			}
			buff[offset++] = (byte) (ind & 0xff);
		}
		return false;
	}

	private void showText(String s) {
		messageText = s;
		// The message lasts two worker ticks, about 600 ms with the default sleep.
		messageUntil = tickCounter + 2;
		messageWithMenu = false;
		repaint();
	}

	/**
	 * Enters line display mode with the given submode and shows text as wrapped lines; hold makes
	 * the screen close on key release.
	 */
	private void startInput(String text, int sub, boolean hold) {
		updateFont(mode == 2);
		leaveOnRelease = hold;
		mode = 3;
		submode = sub;
		if (sub == 1 && BookReaderMidlet.getString("nofsinfo") != null) {
			// the info screen is shown without full screen mode
			ScreenLayout.screenWidth = 0;
			setFullScreenMode(false);
		}

		// keyBuffer holds 2000 bytes, so text is limited to 2000 chars, or 1000 when it falls back
		// to two-byte encoding.
		boolean wide = encodeText(text, keyBuffer, 0);

		layout.wrapMode = 2;
		// Two-byte text has twice as many bytes, hence the shift; line break code 10 splits the
		// lines.
		layout.setText(keyBuffer, 0, text.length() << (wide ? 1 : 0), wide,
				10);

	}

	/**
	 * Leaves menu or line display and shows the book again: restores full screen after the info
	 * screen, picks the book font, saves it for the book and points the layout back at the buffer.
	 */
	private void returnToReading() {

		if (mode == 3 && submode == 1
				&& BookReaderMidlet.getString("nofsinfo") != null) {
			// back from the info screen, restore full screen mode
			ScreenLayout.screenWidth = 0;
			setFullScreenMode(true);
		}
		// Returning to reading restarts the idle timer, so time spent in menus does not count as
		// idle.
		updateFont(mode == 2);
		// reset the idle timer
		lastActivity = System.currentTimeMillis();

		BookReaderMidlet.setInt(bookId
				+ "font", layout.fontIndex);
		// The wrap mode read here is the setting that item 50 cycles; the menu and line display
		// set their own.
		layout.wrapMode = BookReaderMidlet.getInt("wrap",
				2);
		mode = 0;
		// The line display replaced the layout text with keyBuffer, so the book text is set again.
		layout.setText(buffer, position - bufferStart, textLength - bufferStart,
				wideChars, lineBreak);

		repaint();
	}

	private void openMenu(int menuIndex, int item) {
		// reset font bindings
		fontPinned = false;
		// mode is not yet 2 here, so updateFont selects the menu font when one is set.
		updateFont(mode != 2);
		// use persistent position storage
		BookReaderMidlet.setString(bookId
				+ "pos", Integer.toString(position));
		// Saving the position before the menu keeps it even if a menu command ends the
		// application.
		enterMenu(menuIndex, item);

	}

	private void enterMenu(int level, int item) {
		menuLevel = level;
		menuTop = 0;
		menuCursor = item;

		// Wrap mode 0 is used for menu rows.
		layout.wrapMode = 0;
		mode = 2;
		repaint();

	}

	/**
	 * Runs menu entry id from a key binding: a submenu entry opens that menu, a command entry runs
	 * inside its own menu and the menu closes again if the command left it open.
	 */
	private void followLink(int id) {

		// use persistent position storage
		BookReaderMidlet.setString(bookId
				+ "pos", Integer.toString(position));
		// Each entry is three shorts: target menu or negative command code, owning menu, and text
		// offset.
		int code = menuEntries[id
				* 3];

		if (code >= 0) {
			openMenu(code, 0);
		} else {
			int baseLevel = menuLevel;
			// run the item inside its own menu
			int sub = menuEntries[id * 3 + 1];
			// The font stays as it is while the bound command runs, so no menu font shows for a
			// command run from reading.
			fontPinned = true;
			// The cursor is set to the item's index within its menu, which is its id minus the
			// menu's first item id.
			enterMenu(sub, id - menuRanges[sub * 3 + 1]);
			runCommand(id);
			if (mode == 2) {
				returnToReading();
			}
			// menuLevel goes back to its earlier value so the saved menu position is not
			// disturbed.
			menuLevel = baseLevel;
		}

	}

	/**
	 * Applies a menu key: 16 and 14 move the cursor with wrap-around, 15 goes to the parent menu,
	 * 0 to 11 select by shortcut, 12 selects and closes, 13 selects and keeps the menu open.
	 */
	private void menuKey(int dir) {
		if (dir == 16) {
			if (menuCursor < menuRanges[menuLevel * 3 + 2] - 1) {
				menuCursor++;
			} else {
				menuCursor = 0;
			}
		} else if (dir == 14) {
			if (menuCursor > 0) {
				menuCursor--;
			} else {
				menuCursor = menuRanges[menuLevel * 3 + 2] - 1;
			}
		} else if (dir == 15) {
			// Each menu range is three shorts: parent item, first item and count; a parent of -1
			// leaves the menu.
			short parent = menuRanges[menuLevel * 3];
			if (parent == -1) {
				returnToReading();
			} else {
				// The parent item's owning menu becomes current, with the cursor on the parent
				// item.
				short parentLevel = menuEntries[parent * 3 + 1];

				enterMenu(parentLevel, parent
						- menuRanges[parentLevel
								* 3 + 1]);
			}
		} else if (dir <= 12 || dir == 13) {
			// Select 12 always closes after a command, 13 never does, and shortcuts follow
			// "mi_closemenu".
			boolean closemenu = dir == 12
					|| (dir != 13 && BookReaderMidlet.getString("mi_closemenu") != null);

			int target = menuCursor;
			if (dir < 12) {
				// search shortcut
				target = -1;
				// Shortcut keys match the first char of an item's text, for example dir 10 looks
				// for '*'; with two-byte text the high byte must be 0.
				int code = dir == 11 ? '#' : dir == 10 ? '*'
						: dir > 9 ? -1 : '0' + dir;

				if (code >= 0) {
					for (int i = 0; i < menuRanges[menuLevel * 3 + 2]; i++) {
						int ptr = menuEntries[menuRanges[menuLevel * 3 + 1]
								* 3 + 2 + i * 3];
						if (code == menuText[ptr]
								&& (!wideMenuText || menuText[ptr + 1] == 0)) {
							target = i;
							break;
						}
					}
				}
			}
			if (target >= 0) {
				menuCursor = target;
				// target becomes a global item id by adding the menu's first item id.
				target = menuRanges[menuLevel * 3 + 1] + target;
				short code = menuEntries[target * 3];
				if (code >= 0) {
					// While a binding is pending, submenu 14 is not entered.
					if (!selectPending || code != 14) {
						enterMenu(code, 0);
					}
				} else {
					if (selectPending) {
						selectPending = false;
						// With a pending binding the chosen command becomes "item.<id>" and the
						// next key receives it.
						pendingVerb = "item." + target;
						startInput(UiStrings.pressKeyPrompt
								+ '\n', 3, false);
					} else {

						// Item 0 does not overwrite the saved position for selectlast.
						if (target != 0) {
							savedIndex = menuLevel;
							savedOffset = menuCursor;
						}
						int status = runCommand(target);
						// A command that opened another screen has left mode 2 and is not closed;
						// status 1 closes, status 2 keeps the menu.
						if (mode == 2
								&& (status == 1
								|| (status == 0 && closemenu))) {
							returnToReading();
						}
					}
				}
			}
		}

	}

	/**
	 * Fills the shared list with bookmark labels, the text after the first colon, and shows it in
	 * list mode 3; returns false, leaving the list as it was, when the book has no bookmarks.
	 */
	private boolean fillBookmarkList() {
		BookReaderMidlet.list.setTitle(itemText(18));
		int i = 0;
		String line;
		while ((line = BookReaderMidlet.getString(bookId + "bm" + i)) != null) {
			BookReaderMidlet.setListItem(i, line.substring(line.indexOf(":") + 1),
					null);
			i++;
		}
		if (i == 0) {
			return false;
		} else {

			// Rows beyond the bookmarks left from an earlier, longer list are deleted.
			BookReaderMidlet.list.setSelectedIndex(0, true);
			// remove rubbish
			while (i < BookReaderMidlet.list.size()) {
				BookReaderMidlet.list.delete(i);
			}
			BookReaderMidlet.showList(3);
			return true;
		}
	}

	/**
	 * Lists the key bindings in the settings text as readable lines: position bindings first, then
	 * code bindings, each "key=verb label" ending with "\n\r".
	 */
	private String keyMapText() {
		StringBuffer map = new StringBuffer();
		StringBuffer verbs = new StringBuffer();
		int pos = 0;
		int line;
		// Each entry is read between one '\n' and the next, so a line counts only after a line
		// break.
		while ((line = BookReaderMidlet.settingsText.indexOf('\n',
				pos + 1)) >= 0) {
			int equalsPos;
			// Positions 10 to 16 written as "1" plus a digit get names; the name array starts at
			// '*'.
			String[] keyNames = { "*", "#", UiStrings.keySelect,
					UiStrings.keySelectLast, UiStrings.keyUp,
					UiStrings.keyBack, UiStrings.keyDown };
			if ((line - pos > 9
					&& BookReaderMidlet.settingsText.substring(pos + 1, pos + 9)
							.equals("keyverb.") || (line - pos > 10
					&& BookReaderMidlet.settingsText.substring(pos + 1, pos + 10).equals("codeverb.")))
					&& (equalsPos = BookReaderMidlet.settingsText.indexOf("=", pos + 9)) > 0
					&& equalsPos < line) {
				StringBuffer target = map;
				// 'k' marks a "keyverb." line, whose key starts after 8 chars plus the break;
				// "codeverb." keys start one char later.
				boolean keyBinding = BookReaderMidlet.settingsText.charAt(pos + 1) == 'k';
				String key = BookReaderMidlet.settingsText.substring(pos
						+ (keyBinding ? 9 : 10), equalsPos);
				String value = BookReaderMidlet.settingsText.substring(equalsPos + 1, line);
				if (keyBinding) {
					int code;
					// Example: "keyverb.12=pgdn" has key "12", which becomes keyNames[2], followed
					// by the page-down label.
					if (key.length() == 2 && key.charAt(0) == '1' && (code = key.charAt(1) - '0') >= 0
							&& code < keyNames.length) {
						key = keyNames[code];
					}
					map.append('\'').append(key).append('\'');
				} else {
					// Code bindings are collected in a second buffer and appended after all
					// position bindings.
					target = verbs;
					verbs.append(UiStrings.codeLabel).append(key);
				}
				target.append('=').append(verbLabel(value)).append("\n\r");
			}
			pos = line;
		}
		map.append(verbs);
		return map.toString();
	}

	/**
	 * Turns a verb into display text: known scroll and menu verbs get labels, "item.<n>" gets the
	 * menu item's text, and anything else is returned unchanged.
	 */
	private String verbLabel(String verb) {
		if (verb.equals("up")) {
			verb = UiStrings.verbLineUp;
		} else if (verb.equals("down")) {
			verb = UiStrings.verbLineDown;
		} else if (verb.equals("pgup")) {
			verb = UiStrings.verbPageUp;
		} else if (verb.equals("pgdn")) {
			verb = UiStrings.verbPageDown;
		} else if (verb.equals("select")) {
			verb = UiStrings.verbSelect;
		} else if (verb.equals("selectlast")) {
			verb = UiStrings.verbSelectLast;
		} else if (verb.equals("closemenu")) {
			verb = UiStrings.verbCloseMenu;
		} else if (verb.startsWith("item.")) {
			verb = itemText(Integer.parseInt(verb.substring(5)));
		}
		return verb;
	}

	/** Runs a menu item; returns 0 by default, 1 to close the menu, 2 to keep it open. */
	private int runCommand(int id) {
		// Default status 0 lets the caller's closemenu choice decide; branches below override it.
		int status = 0;
		activeItem = id;
		// A setting named after the item id links the item to a setting: "menu" keeps the menu
		// open, any other value closes it.
		String key = "" + id + "";
		String curr = BookReaderMidlet.getString(key);

		if (curr != null) {
			status = curr.equals("menu") ? 2 : 1;
		}
		
		Alert alert = null;
		String prop = null;

		// Autoscroll stops after most commands; branches that should leave it running clear this.
		boolean closeAS = true;

		// Items linked to a setting toggle or set it before any code below runs.
		applyItemSetting(id);
		if (id == 101) {
			ScreenLayout.screenWidth = 0;
		} else if (id == 18 || id == 21) {
			// Bookmark lists: without bookmarks the menu stays open; item 21 shows the same list
			// in delete mode.
			status = fillBookmarkList() ? 1 : 2;
			if (id == 21 && status == 1) {
				BookReaderMidlet.listAction = 1;
				BookReaderMidlet.list.setTitle(itemText(21));
			}
		} else if (id == 16
				|| id == 17) {
			// Items 16 and 17 label a bookmark with the current line; 17 saves it directly unless
			// the line is blank.
			String buf = readLine().trim();
			if (id == 17
					&& buf.length() != 0) {
				saveBookmark(buf);
			} else {
				createTextBox(itemText(16),
						buf, 0, -8);
			}
		} else if (id == 15) {
			createTextBox(itemText(15),
					BookReaderMidlet.getString(bookId
							+ "label"), 0, -9);
		} else if (id == 19) {
			// A single stored position per book, separate from the bookmarks; item 20 goes back to
			// it.
			BookReaderMidlet.setString(bookId
					+ "storedpos", Integer.toString(position));
			showText(UiStrings.saved);
		} else if (id == 20) {
			seek(BookReaderMidlet.getInt(bookId
					+ "storedpos", position));
		} else if (id == 21) {

		} else if (id == 22) {
			String pos;
			int i = 0;
			// Removes every bookmark of the book, stopping at the first unset index.
			while (BookReaderMidlet.getString(pos = bookId + "bm" + i) != null) {
				BookReaderMidlet.setString(pos, null);
				i++;
			}

		} else if (menuLevel == 3
				&& id != 30) {

			String itemContent = null;
			// Menu 3 search items: 24 searches for the current line's text, 23 and 25 use the last
			// search, and both fall back to an empty prompt when none is stored.
			if (id == 24) {
				itemContent = readLine();
				id = 23;
			} else if ((id == 25
					|| id == 23)
					&& (itemContent = BookReaderMidlet.getString("lastsearch")) == null) {
				itemContent = "";
				id = 23;
			}
			// Item 25 searches again from the current position without a prompt.
			if (id == 25) {
				search(itemContent, true);
			} else if (id == 23) {
				status = 1;
				createTextBox(itemText(23),
						itemContent, 0, -7);

			} else if (id == 29) {
				createTextBox(itemText(29), "", 0, -7);
			}
		} else if (menuLevel == 5) { // lights
			if (id == 41
					|| id == 40) {
				closeAS = false;
				if (id == 40) {
					// Item 40 cycles the backlight mode 0, 1, 2, 0; item 41 always switches it
					// off. Autoscroll keeps running.
					backlightMode++;
					if (backlightMode > 2) {
						backlightMode = 0;
					}
				} else {
					backlightMode = 1;
				}
				showText(backlightMode == 0 ? UiStrings.backlightNormal : backlightMode == 2 ? UiStrings.backlightOn
						: UiStrings.backlightOff);
			}
			// Every item in this menu applies and stores the current mode, even items other than
			// 40 and 41.
			applyBacklight();
			BookReaderMidlet.setInt("backlight", backlightMode);

		} else if (menuLevel == 10 && id != 75) { // status bar
			closeAS = false;
			if (id == 73) {
				// position 0=side, 1=bottom, 2=info line, 3=none
				int pos = BookReaderMidlet.getInt("sbpos", 0) + 1;
				// The status bar position cycles 0, 1, 2, 3, 0.
				if (pos > 3) {
					pos = 0;
				}
				BookReaderMidlet.setInt("sbpos", pos);
			} else if (id == 74) {
				// Holding keeps the status bar visible until the next key release.
				holdFlag = true;
			}
		}

		else if (id == 88) {
			String orig;
			// restore to state before customization
			while ((orig = BookReaderMidlet.findKey("origkey.")) != null) {
				// Each "origkey." entry holds the binding from before the first change; "none"
				// means the key was unset. Both the backup and the change are removed.
				String binding = BookReaderMidlet.getString(orig);
				BookReaderMidlet.setString(orig, null);
				BookReaderMidlet.setString(orig.substring("origkey.".length()),
						binding.equals("none") ? null : binding);
			}
			status = 1;
		} else if (menuLevel == 14) {
			if (id == 90) {
				// Item 90 starts binding a menu item to a key: the root menu opens and the next
				// command chosen is bound.
				selectPending = true;
				status = 2;
				enterMenu(0, 0);
			} else {
				if (id == 91) {
					pendingVerb = "select";
				} else if (id == 92) {
					pendingVerb = "selectlast";
				} else if (id == 93) {
					pendingVerb = "closemenu";
				} else if (id == 94) {
					pendingVerb = "pgup";
				} else if (id == 95) {
					pendingVerb = "pgdn";
				} else if (id == 96) {
					pendingVerb = "up";
				} else if (id == 97) {
					pendingVerb = "down";

				}
				// Items 91 to 97 choose a verb and then wait for the key to bind it to.
				startInput(UiStrings.pressKeyPrompt
						+ '\n', 3, false);
			}
		} else if (id == 104) {
			alert = new Alert(itemText(id), keyMapText(), null, AlertType.INFO);
		} else if (id == 1 || id == 38) {
			// The busy image is shown before quitting; item 38 first drops the settings text.
			drawing = true;
			repaint();
			serviceRepaints();
			if (id == 38) {
				BookReaderMidlet.settingsText = null;
			}
			BookReaderMidlet.quit();
			status = 2;
		} else if (id == 7) {
			// State is saved before the key lock starts; unlocking needs the keys 1, 2, 3.
			BookReaderMidlet.saveState(false);
			digitIndex = 0;
			startInput(lockScreenText(), 2, false);
			if (BookReaderMidlet.getString("keylock_dim") != null) {
				setBacklight(false);
			}

		} else if (id == 50) {
			// Wrap mode cycles from 0 to 4; returnToReading applies it.
			int val = BookReaderMidlet.getInt("wrap", 2) + 1;
			if (val > 4) {
				val = 0;
			}
			BookReaderMidlet.setInt("wrap", val);
		} else if (id == 8) {
			seek(0);
		} else if (id == 9) {
			returnToReading();
			// Goes to the end: seeks near the last bytes, then back one page so the last page
			// fills the screen.
			seek(textLength - 2);
			scrollBack(true);
		} else if (id == 83) {
			createTextBox(UiStrings.idleTimeTitle,
					Integer.toString(BookReaderMidlet.getInt("idle_time", 30)),
					TextField.NUMERIC, -5);
		} else if (id == 14) {
			// The book list opens only when a "1.0" entry exists, which means more than the first
			// book.
			if (BookReaderMidlet.getString("1.0") == null) {
				status = 2;
			} else {
				BookReaderMidlet.instance.listBooks(bookId);
				BookReaderMidlet.setString(bookId
						+ "pos", Integer.toString(position));
				BookReaderMidlet.showList(0);
			}
		} else if (id == 12) {
			// Jumps to the furthest position reached, or stays if none is stored.
			seek(BookReaderMidlet.getInt(bookId + "maxpos", position));
		} else if (id == 13) {
			// Section lists exist when the book has an entry "1" under its id.
			if (BookReaderMidlet.getString(bookId + "1") == null) {
				status = 2;
			} else {
				status = 1;
				BookReaderMidlet.instance.listBookmarks(bookId);
				BookReaderMidlet.showList(1);
			}
		} else if (id == -1) {
			// Toggles the book's line break code between 10 and 13.
			lineBreak = lineBreak == 10 ? 13 : 10;
			BookReaderMidlet.setInt(bookId + "lb", lineBreak);
		} else if (menuLevel != 7 && menuLevel != 8) {
			if (id == 105) {
				startInput(UiStrings.toolKeyPrompt
						+ '\n' + UiStrings.exitHint, 0,
						false);
			} else if (id == 102) { // book info
				closeAS = false;
				// from and to are the book's range in the full text; "total" defaults to their
				// difference.
				int from = BookReaderMidlet.getInt(bookId
						+ "from", 0);
				int to = BookReaderMidlet.getInt(bookId
						+ "to", 0);
				int total = BookReaderMidlet.getInt(bookId
						+ "total", to - from);

				StringBuffer info = new StringBuffer();
				info.append(
						BookReaderMidlet.instance
								.getAppProperty("MIDlet-Name")).append(' ').append(
						BookReaderMidlet.instance
								.getAppProperty("MIDlet-Version")).append('\n');
				if ((prop = BookReaderMidlet.getString(bookId + "label")) != null) {
					info.append(prop).append('\n');
				}
				// The position is shown against the book length; the global position follows
				// further down.
				info.append(UiStrings.positionLabel).append(position).append('/').append(textLength).append('\n');
				if (BookReaderMidlet.getString(bookId + "1") != null) {
					String section = null;
					String line;
					int space;
					for (int i = 0; (line = BookReaderMidlet.getString(bookId
							+ i)) != null; i++) {
						// Section entries are "offset:title"; the last one at or before the
						// position is current. Example: "0:Intro" and "500:One" at position 700
						// give "One".
						if ((space = line.indexOf(':')) > 0) {
							if (Integer.parseInt(line.substring(0, space)) > position) {
								break;
							}
							section = line.substring(space + 1);
						}
					}
					if (section != null) {
						
						info.append(UiStrings.sectionLabel)
								.append(section).append('\n');
					}
				}
				// The global position and total are shown only when the book covers part of a
				// larger text.
				if (from != 0 || to != total) {
					info.append(UiStrings.totalLabel).append(
							from + position).append('/').append(total).append('\n');
				}
				info.append("RAM:").append(Runtime.getRuntime().freeMemory()).append('\n');
				info.append("Text Block:").append(BookReaderMidlet.getString("block")).append('\n');
				try {
					info.append(
							"").append(
							BookReaderMidlet.store.getSize()).append('+').append(
							BookReaderMidlet.store.getSizeAvailable()).append('\n');
				} catch (Exception e) {
					info.append(e.toString()).append('\n');
				}
				if ((prop = System
						.getProperty("microedition.io.file.FileConnection.version")) != null) {
					info.append(
							"").append(
							prop);
					info.append('\n');
				}
				// Paint times stored by paint for normal text, smooth-scroll frame renders and
				// single smooth steps.
				info.append("paints: ").append(BookReaderMidlet.getString("pt_normal")).append(", ")
						.append(BookReaderMidlet.getString("pt_smooth_buf")).append(", ")
						.append(BookReaderMidlet.getString("pt_smooth_1"));
				// fontPinned as hold lets a key binding show the info only while the key is held.
				startInput(info.toString(), 1, fontPinned);
			} else if (menuLevel == 11) {
				closeAS = false;
				// The interval changes by "as_step" ms, 1000 by default; it decreases only while
				// above one step and increases only while below 30000.
				int step = BookReaderMidlet.getInt("as_step", 1000);
				// Item 82 toggles autoscroll; every other item in this menu switches it on.
				if (id == 82) {
					autoScrolling = !autoScrolling;
				}

				if (id == 76) {
					if (autoScrollInterval > step) {
						autoScrollInterval -= step;
					}
					showText(Integer.toString(autoScrollInterval));
				} else if (id == 77) {
					if (autoScrollInterval < 30000) {
						autoScrollInterval += step;
					}
					showText(Integer.toString(autoScrollInterval));
				} else if (id == 65) {
					// Item 65 leaves closeAS set, so autoscroll ends up off at the end of this
					// method despite the line below.
					closeAS = true;
				}
				if (id != 82) {
					autoScrolling = true;
				}
				// The type is read again from settings so a changed "as_type" applies right away;
				// smooth scroll restarts with a new frame.
				autoScrollType = BookReaderMidlet.getInt("as_type", 0);
				if (autoScrollType == 2 && autoScrolling) {
					scrollOffset = -1;
				}
				BookReaderMidlet.setInt("as_int",
						autoScrollInterval);
			} else if ((prop = BookReaderMidlet.getString("" + id + ".editprop")) != null) {
				String title = itemText(id);
				int cons = 0;
				// A leading '%' makes the edit box numeric; the rest is the property name.
				if (prop.length() > 0 && prop.charAt(0) == '%') {
					prop = prop.substring(1);
					cons = TextField.NUMERIC;
				}
				// The offset editor's title shows the valid range, for example "[0-7999]" for a
				// length of 8000.
				if (id == 11) {
					title = title + " [0-" + (textLength - 1) + "]";
				}
				createTextBox(title, fieldValue(prop, id), cons, -9);

			}
		} else {
			// Menus 7 and 8 change fonts; the busy image covers the screen, and drawing is reset
			// in finally even if a step throws.
			try {
				drawing = true;
				repaint();
				serviceRepaints();

				System.gc();
				if (id == 54) {

					// Font size cycles 16, 8, 0, and any other stored size becomes 16.
					int currSize = BookReaderMidlet.getInt("f_size." + layout.fontIndex, layout.fontParams[1]), val;
					if (currSize == 16) {
						val = 8;
					} else if (currSize == 8) {
						val = 0;
					} else {
						val = 16;
					}

					BookReaderMidlet.setString("f_size." + layout.fontIndex, "" + val);

				} else if (id == 59) {
					BookReaderMidlet.setString("f_bold." + layout.fontIndex,
							BookReaderMidlet.getString("f_bold." + layout.fontIndex) == null ? "1" : null);
				} else if (id == 60) {
					BookReaderMidlet.setString("f_ital." + layout.fontIndex,
							BookReaderMidlet.getString("f_ital." + layout.fontIndex) == null ? "1" : null);
				} else if (id == 57) {
					BookReaderMidlet.setString("f_invcol." + layout.fontIndex,
							BookReaderMidlet.getString("f_invcol." + layout.fontIndex) == null ? "1" : null);
				} else if (id == 58) {
					BookReaderMidlet.setString("f_uicol." + layout.fontIndex,
							BookReaderMidlet.getString("f_uicol." + layout.fontIndex) == null ? "1" : null);
				} else if (id == 55
						|| id == 56) {
					// Line spacing steps by one and the new value is shown over the menu.
					int interlin = BookReaderMidlet.getInt("f_intlin." + layout.fontIndex, 0);
					int newVal = interlin
							+ (id == 55 ? 1 : -1);

					BookReaderMidlet.setInt("f_intlin." + layout.fontIndex, newVal);
					showText(Integer.toString(newVal));
					messageWithMenu = true;
				}

				// Item 61 returns the menu to the book font; 62 steps the menu font and stores it.
				if (id == 61) {
					BookReaderMidlet.setString("menufont", null);
					layout.selectFont(BookReaderMidlet.getInt(bookId + "font", 0));
					status = 2;
				} else if (id == 62) {
					layout.stepFont(1, wideMenuText);
					
					BookReaderMidlet.setString("menufont", "" + layout.fontIndex);
					status = 2;
				} else if (id == 52
						|| id == 53) {
					// Book font steps start from the book's stored font, not from the menu font
					// that may be shown now.
					layout.fontIndex = BookReaderMidlet.getInt(bookId + "font",
							0); // start from the stored font of the book
					layout.stepFont(id == 52 ? -1 : 1,
							wideChars);
					BookReaderMidlet.setString(bookId + "font",
							"" + layout.fontIndex);
					int menuFontSize;
					// If a different menu font is set, it is selected again so the menu keeps its
					// font.
					if (!fontPinned
							&& (menuFontSize = BookReaderMidlet.getInt("menufont", layout.fontIndex)) != layout.fontIndex) {
						layout.selectFont(menuFontSize);
					}
				} else {
					layout.selectFont(layout.fontIndex);
				}
			} finally {
				// Other font items select the current font again so changed settings take effect.
				drawing = false;

			}

		}

		// An alert covers the canvas and keeps the menu open behind it.
		if (alert != null) {
			alert.setTimeout(Alert.FOREVER);
			BookReaderMidlet.display.setCurrent(alert);
			status = 2;
		}

		if (closeAS) {
			autoScrolling = false;
		}
		return status;
	}

	/**
	 * Gives the starting text of an edit box: the position as a percentage for item 10, the raw
	 * position for item 11, otherwise the property's value, or "" when unset or unnamed.
	 */
	private String fieldValue(String prop, int id) {
		// defaults for field edits
		String value;

		// Example: position 2000 in a text of 8000 gives "25".
		if (id == 10) {
			value = Integer.toString(position
					* 100
					/ textLength);
		} else if (id == 11) {
			value = Integer.toString(position);
		} else {
			value = null;
			if (prop.length() > 0) {
				value = BookReaderMidlet.getString(prop);
			}
			if (value == null) {
				value = "";
			}
		}
		return value;
	}

	/**
	 * Decodes a menu item's text, which runs from its own offset to the next item's offset, or to
	 * the end of menuText for item 105, and drops a leading shortcut marker.
	 */
	public final String itemText(int id) {
		// id is menu selection
		short ptr = menuEntries[id * 3 + 2];
		int ptrEnd = menuText.length;
		if (id < 105) {
			ptrEnd = menuEntries[(id + 1) * 3 + 2];
		}
		char[] chars = layout.charBuffer;
		// Flag 0 decodes two-byte text, flag 2 maps charset indices to chars.
		int loaded = decode(menuText, ptr, ptrEnd - ptr, chars, 0, wideMenuText
				? 0
				: 2);
		int startPos = 0;
		// A digit, '*' or '#' followed by a space is a shortcut prefix and is skipped, as long as
		// more than three chars were decoded.
		if (loaded > 3 && chars[1] == ' ') {
			char firstChar = chars[0];
			if ((firstChar >= '0' && firstChar <= '9') || firstChar == '*'
					|| firstChar == '#') {
				startPos += 2;
			}
		}
		// The last decoded char is the '\n' that ends each item, as drawMenu also expects, and is
		// left out. Example: "5 Find\n" gives "Find".
		return new String(chars, startPos, loaded - startPos - 1);
	}

	/** Decodes bytes: f 0 two bytes per char, 1 one byte per char, 2 one byte through the charset table. */
	private static int decode(byte[] src, int sPos, int len, char[] target,
			int tPos, int f) {
		// The result count is half the byte count for two-byte text, otherwise equal to it.
		int resLength = len >> (f == 0 ? 1 : 0);
		while (len-- > 0) {
			int c = 0xff & src[sPos];
			if (f == 2) {
				c = ScreenLayout.charset[c];
			} else if (f == 0) {
				// Two-byte chars are little-endian: the second byte is the high one.
				c |= src[sPos + 1] << 8;
				len--;
				sPos++;
			}
			sPos++;
			target[tPos++] = (char) c;
		}

		return resLength;
	}

	/**
	 * Draws the book lines from the layout's current offset until the page is full, recording in
	 * reading mode the absolute offsets of the next line and next page. The layout offset is
	 * restored at the end, so each paint starts from the same line.
	 */
	private void drawText(Graphics g, boolean smooth) {
		int x = 0;
		g.setFont(layout.font);
		// Rotation 1 draws from the right edge leftwards, so x starts near the right side.
		if (ScreenLayout.rotation == 1) {
			x = ScreenLayout.screenWidth - ScreenLayout.rotatedInset
							- layout.glyphHeight - g.getTranslateX();
		}
		int y = 0;
		// The bottom line may be partly visible in smooth mode or with "incbotln".
		boolean visibleBottomLine = smooth
				|| BookReaderMidlet.getString("incbotln") != null;
		int startY = 0;
		if (smooth) {
			// In smooth mode startY is the top of the row being uncovered; lines above it are
			// skipped because the frame image already shows them.
			startY = pageHeight - (pageHeight % layout.rowHeight)
					- scrollOffset;
			y = 0 - scrollOffset;
			if (ScreenLayout.rotation != 1) {
				x -= scrollOffset;
			} else {
				x += scrollOffset;
			}
		}
		// Offsets start unknown and are filled in by this pass.
		if (mode == 0) {
			nextLinePos = nextPagePos = -1;
		}
		boolean visibleTopLine = true;
		int lineLength;
		// With "spareline" the next page starts at the last drawn line, so that line is shown
		// again at the top.
		boolean stop = BookReaderMidlet.getString("spareline") != null;
		int tx = x;
		int paraTop = layout.offset;
		int imageWidth = 0;
		// whether books may have images
		boolean hasImages = BookReaderMidlet.getString(bookId
				+ "hasimgs") != null;
		Image img = null;
		// nextLine returns the line's char count, 0 for a line with nothing to draw, or a negative
		// value when the text ends.
		while (visibleTopLine && (lineLength = layout.nextLine(lineWidth)) >= 0) {
			int adv = layout.rowHeight;
			if (lineLength > 0) {
				// Only books marked "hasimgs" are checked for image lines; an image line advances
				// by the image height.
				if (hasImages) {
					img = layout.lineImage(bookId);
				} else {
					img = null;
				}
				if (img != null) {
					adv = img.getHeight();
					// When the platform does not rotate images but the screen is rotated, width
					// and height swap roles.
					if (!ScreenLayout.rotatesImages
							&& ScreenLayout.rotation != 0) { // vertical rotation
						imageWidth = adv;
						adv = img.getWidth();
					} else {
						imageWidth = img.getWidth();
					}

				}

				// Lines above startY are laid out but not drawn, so offsets stay correct.
				if (y >= startY) {
					if (layout.fontParams[0] == 1 || img != null) {
						g.setClip(0, 0, ScreenLayout.clipWidth,
								pageHeight);
					}

					if (img != null) {
						int imageTop = y;
						int imageLeft = (ScreenLayout.textWidth - imageWidth) / 2;
						if (ScreenLayout.rotation == 1) {
							imageTop -= ScreenLayout.textX
											- g.getTranslateX();
						}
						ScreenLayout.drawImage(g, img, imageLeft, imageTop);
					} else {
						// The drawn height is limited to what remains of the page, at most one
						// glyph height; rotation 1 shifts a cut line so its visible part lines up.
						int lineLeft = pageHeight - y;
						if (lineLeft > layout.glyphHeight) {
							lineLeft = layout.glyphHeight;
						} else if (ScreenLayout.rotation == 1
								&& lineLeft < layout.glyphHeight) {
							tx += layout.glyphHeight - lineLeft;
						}
						layout.drawLine(g, lineLength, tx, lineWidth, lineLeft);

					}
				}
			}
			// advance before testing if another line can be drawn
			y += adv;
			if (ScreenLayout.rotation != 1) {
				tx += adv;
			} else {
				tx -= adv;
			}

			// Drawing continues while the next line starts inside the page and either fits fully
			// or partial lines are allowed.
			visibleTopLine = y < pageHeight
					&& (visibleBottomLine || (y + layout.rowHeight <= pageHeight));
			if (mode == 0) {
				// The offset after the first line is where a one-line scroll starts.
				if (nextLinePos == -1) {
					nextLinePos = layout.offset;
				}
				// Without "spareline" this records the offset after the last drawn line once the
				// page is full; with it, the value is set while lines still fit, leaving the start
				// of the last drawn line.
				if (visibleTopLine == stop) {
					nextPagePos = layout.offset;
				}
			}
		} // end while
		if (mode == 0) {
			if (nextLinePos >= 0) {
				nextLinePos += bufferStart;
			}
			// If the text ran out before the page filled, nextPagePos stays -1: the book is marked
			// complete, the furthest position is set to the end and autoscroll stops.
			if (nextPagePos >= 0) {
				nextPagePos += bufferStart;
			} else {
				// the end of the book is on the screen
				BookReaderMidlet.setString(bookId
						+ "complete", "1");
				BookReaderMidlet.setInt(bookId
						+ "maxpos", textLength);
				autoScrolling = false;
			}
		}

		layout.offset = paraTop;
	}

	/**
	 * Draws the visible rows of the current menu with the cursor box, icons and a scrollbar when
	 * not all items fit. Row height is text height plus 2 pixels.
	 */
	private void drawMenu(Graphics g) {
		int count = menuRanges[menuLevel * 3 + 2];
		int icw = menuIcons == null ? 0 : menuIcons.getWidth();
		int th = ScreenLayout.textHeight, h = layout.rowHeight + 2, w = icw
				+ 2;

		// size is the number of rows that fit; with more items than rows a 2-pixel scrollbar takes
		// width, with fewer the count limits it.
		int y, icontop = (h - icw) / 2, size = th / h;
		int maxWidth = ScreenLayout.textWidth;
		boolean scrollbar = false;
		if (size < count) {
			scrollbar = true;
			maxWidth -= 2;
		} else if (size > count) {
			size = count;
		}
		int localCount = size;
		// menuTop moves only as far as needed to keep the cursor visible; for example with 5 rows,
		// cursor 7 and top 0 it becomes 3.
		if (menuTop > menuCursor) {
			menuTop = menuCursor;
		} else if (menuCursor >= menuTop + size) {
			menuTop = menuCursor - size + 1;
		}

		// The cursor row is drawn as a box, with a second box over its icon area.
		y = (menuCursor - menuTop) * h;
		ScreenLayout.fillBox(g, 0, y, maxWidth, h, 2);
		// icon area of the selected row
		ScreenLayout.fillBox(g, 1, y + 1, w - 1, h - 2, 1);

		g.setFont(layout.font);
		int itemIndex = menuRanges[menuLevel * 3 + 1] + menuTop;
		// Item texts lie one after another in menuText, each ended by '\n', so drawing walks from
		// the first visible item's offset.
		int ptr = menuEntries[itemIndex * 3 + 2];

		int tx = w;
		int ty = (h - layout.rowHeight) / 2;
		boolean realChars = layout.fontParams[0] == 1;
		char[] chars = layout.charBuffer;
		for (; localCount-- > 0;) {
			int end;
			for (end = ptr + 1; menuText[end] != '\n';) {
				end++;
			}
			// Two-byte text uses flag 0; real-char fonts map charset bytes with flag 2, and other
			// fonts draw the raw indices with flag 1.
			int len = decode(menuText, ptr, end - ptr, chars, 0,
					wideMenuText ? 0 : realChars ? 2
							: 1);

			ScreenLayout.resetGraphics(g);
			layout.drawChars(g, chars, 0, len, tx, ty);
			if (!realChars) {
				ScreenLayout.resetGraphics(g);
			}
			// draw icon

			if (icw > 0) {
				// itemState picks the icon; -1 draws none.
				int icon = itemState(itemIndex);
				if (icon >= 0) {
					ScreenLayout.drawIcon(g, menuIcons, icon, 1, icontop);
					ScreenLayout.resetGraphics(g);
				}
			}

			icontop += h;
			ptr = end + 1;
			ty += h;
			itemIndex++;
		}
		if (scrollbar) {
			ScreenLayout.resetGraphics(g);
			// The thumb's size and position are the visible share and first visible item scaled to
			// the text height.
			int cursorBar = th * size / count;
			int postop = menuTop * th / count;
			g.setColor(0xff);
			ScreenLayout.fillBox(g, ScreenLayout.textWidth - 1, postop, 1, cursorBar,
					8);

		}
	}

	/** Icon index of a menu item, -1 for none. */
	private int itemState(int id) {
		// Chooses the icon for an item: submenus get 0, two-state settings 1 or 2, value choices 3
		// or 4, and plain commands -1.
		short mark = menuEntries[id * 3];
		if (mark >= 0) {
			return 0;
		}
		int result = -1;
		String n = null;
		// Only command codes below -1 with a linked setting get a state icon.
		if ((mark < -1)
				&& (n = BookReaderMidlet.getString("" + id)) != null) {
			// A trailing "(r)" marks a setting only shown here and is removed before use.
			if (n.endsWith("(r)")) {
				n = n.substring(0, n.length() - 3);
			}
			// "_" means the setting depends on the current font; fontKey supplies its name.
			if (n.equals("_")) {
				n = fontKey(id);
			}

			// Code -2 is an on/off setting: icon 1 when set, 2 when unset.
			if (mark == -2) {
				result = BookReaderMidlet.getString(n) == null ? 2 : 1;
			} else if (mark == -3) {
				// abc/val - abc means the value of this key
				int pos = n.indexOf('/');
				// Code -3 links "key/value": icon 3 when the key holds that value, otherwise 4.
				// Example: "wrap/3" shows 3 when "wrap" is "3".
				if (pos > 0) {
					String key = n.substring(0, pos);
					n = n.substring(pos + 1);
					boolean nullV = false;
					// test whether null may be a valid value
					if ((nullV = n.endsWith("(null)"))) {
						n = n.substring(0, n.length()
								- "(null)".length());
					}
					// A value ending in "(null)" also matches an unset key.
					String val = BookReaderMidlet.getString(key);

					result = (val == null && nullV) || n.equals(val) ? 3
							: 4;

				}
			}
		}
		return result;
	}

	/**
	 * Names the per-font setting of items 57 to 60 for the current font; other ids give null.
	 */
	private String fontKey(int id) {
		String key = null;
		if (id == 59) {
			key = "f_bold." + layout.fontIndex;
		} else if (id == 60) {
			key = "f_ital." + layout.fontIndex;
		} else if (id == 58) {
			key = "f_uicol." + layout.fontIndex;
		} else if (id == 57) {
			key = "f_invcol." + layout.fontIndex;
		}
		return key;
	}

	/**
	 * Applies an item's linked setting when the item runs: a plain name toggles that setting
	 * between "1" and unset, "key/value" stores the value. Entries ending in "(r)" are left alone.
	 */
	private static void applyItemSetting(int id) {
		String orig = BookReaderMidlet.getString("" + id);
		if (orig != null && !orig.endsWith("(r)")) {
			int sep = orig.indexOf('/');
			if (sep == -1) {
				BookReaderMidlet.setString(orig, BookReaderMidlet.getString(orig) == null ? "1" : null);
				return;
			}
			String key = orig.substring(0, sep);
			String val;
			// "null(null)" unsets the key; any other value loses a trailing "(null)", so "x(null)"
			// stores "x".
			if ((val = orig.substring(sep + 1)).equals("null(null)")) {
				val = null;
			} else if (val.endsWith("(null)")) {
				val = val.substring(0, val.length() - 6);
			}
			BookReaderMidlet.setString(key, val);
		}
	}
}
