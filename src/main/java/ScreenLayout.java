/*
 * Lays out and draws text held as bytes, either one charset byte code per char or two bytes
 * little-endian. nextLine measures the line at offset by wrapMode and records lineStart and
 * lineEnd. drawLine, lineImage and copyLine then act on that last measured line, so each draw must
 * follow its nextLine. Static fields hold the screen size, rotation and box colours shared by
 * every instance. turn maps a text box onto the canvas and transform gives the matching Sprite
 * turn. Turned text is drawn upright into a line buffer image and then blitted turned, because
 * drawChars cannot rotate.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Breaks text into lines and draws it. Coordinates are those of the text: x
 * runs along a line, y across the lines; with the screen rotated a quarter
 * turn (rotation 1: text top at the right, 2: at the left) they are turned
 * onto the canvas.
 */
public final class ScreenLayout {
	/** The chars of the 256 byte codes: Latin-1, with the Windows quotes and dashes at 0x80. */
	static final char[] charset = new char[256];
	/** 0 upright, 1 a quarter turn clockwise, 2 a quarter turn counterclockwise. */
	static int rotation;
	/** The canvas width and height; 0 makes updateBounds read them again. */
	static int screenWidth, screenHeight;
	/** The text area: origin, length of a line, page height and the clip on the canvas. */
	static int textX, textY, textWidth, textHeight, clipWidth, clipHeight;
	/** Space kept free at the right of the canvas, upright and turned. */
	static int insetRight, rotatedInset;
	/** True when images in the text are turned with the page. */
	static boolean rotatesImages = true;
	/**
	 * Set by setCanvas; updateBounds reads its size.
	 */
	private static Canvas canvas;
	/** Box colours by index: 1 icon area, 2 selected menu row, 5 message box. */
	private static int[] boxColors = new int[8];
	/**
	 * Set by selectFont and used by resetGraphics.
	 */
	private static int textColor;
	/** Fonts as {takes real chars, lcdui size}; byte code fonts are drawn monospace. */
	private static final int[][] fonts = { { 0, 8 }, { 1, 8 }, { 0, 0 },
			{ 1, 0 }, { 0, 16 }, { 1, 16 } };

	static {
		// Codes below 0x80 and from 0xA0 up are their Latin-1 chars; the string then overwrites
		// the 32 codes from 0x80.
		for (int i = 0; i < 256; i++) {
			charset[i] = (char) i;
		}
		"\u20ac\u0081\u201a\u0192\u201e\u2026\u2020\u2021\u02c6\u2030\u0160\u2039\u0152\u008d\u017d\u008f\u0090\u2018\u2019\u201c\u201d\u2022\u2013\u2014\u02dc\u2122\u0161\u203a\u0153\u009d\u017e\u0178"
				.getChars(0, 32, charset, 0x80);
	}

	/** Read position in the text, moved by nextLine. */
	int offset;
	/** 0 cut lines (menus), 1 break anywhere, 2 at spaces, 3 and 4 as 2 and 1 with lines joined into paragraphs. */
	int wrapMode = 2;
	/** Line breaks in a row that end a paragraph when lines are joined. */
	int breakCount = 2;
	/** Indent paragraphs and justify broken lines. */
	boolean indent, justify;
	/**
	 * Set together by selectFont. rowHeight is glyphHeight plus the interline setting, and never
	 * below 1.
	 */
	int fontIndex;
	int[] fontParams;
	Font font;
	int glyphHeight, rowHeight;
	int background, foreground;
	char[] charBuffer = new char[512];

	/**
	 * data holds the text and end is its exclusive byte limit. lineBreak is the char code that
	 * breaks lines. lineStart and lineEnd are the byte bounds of the last measured line, and
	 * lineIndent is its indent in pixels.
	 */
	private byte[] data;
	private int end, lineBreak, lineStart, lineEnd, lineIndent;
	/**
	 * wide: two bytes per char. lineWrapped: the last line broke for width, not at a paragraph
	 * end.
	 */
	private boolean wide, lineWrapped;
	private char[] lineChars = new char[512];
	/**
	 * lineBuffer only grows. image and imageName cache the last image loaded by lineImage.
	 */
	private Image lineBuffer, image;
	private String imageName;

	static void setCanvas(Canvas c) {
		canvas = c;
	}

	/** Reads the rotation, and the canvas size when screenWidth is 0. */
	static void updateBounds() {
		// The rotation is read on every call, so a changed setting applies at the next layout.
		rotation = BookReaderMidlet.getInt("rotation", 0);
		if (screenWidth == 0) {
			screenWidth = canvas.getWidth();
			screenHeight = canvas.getHeight();
		}
		// When turned, lines run along the canvas height: a 176x220 canvas turned gives 220-pixel
		// lines and 176-pixel pages.
		textWidth = rotation == 0 ? screenWidth : screenHeight;
		textHeight = rotation == 0 ? screenHeight : screenWidth;
		clipWidth = screenWidth;
		clipHeight = screenHeight;
	}

	/** Removes translation and clip, and takes the text colour. */
	static void resetGraphics(Graphics g) {
		// Translating by minus the current translation returns to the canvas origin.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(textColor);
	}

	/** Turns a box of the text onto the canvas: {x, y, width, height}. */
	private static int[] turn(int x, int y, int w, int h) {
		// On a 176x220 screen with rotation 1, the box {0, 0, 220, 10} becomes {166, 0, 10, 220}:
		// the first line lies along the right edge. With rotation 2 it becomes {0, 0, 10, 220},
		// and text x counts up from the bottom.
		if (rotation == 1) {
			return new int[] { screenWidth - y - h, x, h, w };
		} else if (rotation == 2) {
			return new int[] { y, screenHeight - x - w, h, w };
		}
		return new int[] { x, y, w, h };
	}

	private static int transform() {
		// TRANS_ROT90 turns clockwise, matching turn for rotation 1.
		return rotation == 1 ? Sprite.TRANS_ROT90
				: rotation == 2 ? Sprite.TRANS_ROT270 : Sprite.TRANS_NONE;
	}

	/** Fills a box in colour index 1, 2 or 5, or in the current colour for 8. */
	static void fillBox(Graphics g, int x, int y, int w, int h, int color) {
		// 8 keeps the colour already set; drawProgress relies on that.
		if (color < 8) {
			g.setColor(boxColors[color]);
		}
		int[] r = turn(x, y, w, h);
		g.fillRect(r[0], r[1], r[2], r[3]);
	}

	/** Draws an image of the text at (x, y), turned with the page when it can be. */
	static void drawImage(Graphics g, Image img, int x, int y) {
		int w = img.getWidth(), h = img.getHeight();
		if (rotation == 0 || !rotatesImages) {
			// An image that is not turned keeps its upright size, so w and h are swapped to give
			// turn the box the image takes in text terms.
			int[] r = rotation == 0 ? new int[] { x, y } : turn(x, y, h, w);
			g.drawImage(img, r[0], r[1], Graphics.TOP | Graphics.LEFT);
		} else {
			int[] r = turn(x, y, w, h);
			// The clip is widened to the whole screen, offset by the translation so it starts at
			// the canvas corner.
			g.setClip(-g.getTranslateX(), -g.getTranslateY(), screenWidth, screenHeight);
			g.drawRegion(img, 0, 0, w, h, transform(), r[0], r[1],
					Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Draws icon number index of a strip of square icons stacked downwards. */
	static void drawIcon(Graphics g, Image icons, int index, int x, int y) {
		// Icon size is the strip width: with a 16-pixel strip, icon 3 is taken from rows 48 to 63.
		int size = icons.getWidth();
		int[] r = turn(x, y, size, size);
		g.drawRegion(icons, 0, index * size, size, size, transform(), r[0],
				r[1], Graphics.TOP | Graphics.LEFT);
	}

	/** Draws a frame filled as far as value of max, in the current colour. */
	static void drawProgress(Graphics g, int x, int y, int w, int h,
			int value, int max) {
		int[] r = turn(x, y, w, h);
		// drawRect covers width+1 pixels, hence the -1.
		g.drawRect(r[0], r[1], r[2] - 1, r[3] - 1);
		// The long keeps w*value from overflowing. For example, w 100, value 30 and max 120 fill
		// 25 pixels; max 0 or below fills all.
		int fill = max <= 0 ? w : (int) ((long) w * value / max);
		fillBox(g, x, y, fill, h, 8);
	}

	public final void setText(byte[] text, int start, int length,
			boolean twoByte, int breakCode) {
		data = text;
		offset = start;
		// length is in bytes, not chars, and is clamped to the array.
		end = length < text.length ? length : text.length;
		wide = twoByte;
		lineBreak = breakCode;
	}

	private int charAt(int pos) {
		if (wide) {
			// Little endian: low byte first, so pos+1 must lie inside data.
			return (data[pos] & 0xff) | ((data[pos + 1] & 0xff) << 8);
		}
		return charset[data[pos] & 0xff];
	}

	private int charWidth(int c) {
		// CR and LF measure zero, so they never push a line over its width.
		return c == '\r' || c == '\n' ? 0 : font.charWidth((char) c);
	}

	/** True when the line breaks at pos end a paragraph. */
	private boolean paragraphEnd(int pos) {
		// Below the join modes every break ends a paragraph.
		if (wrapMode < 3) {
			return true;
		}
		int count = 0, step = wide ? 2 : 1;
		// Counts the breaks in the run of breaks, CRs and LFs that starts at pos. With breakCount
		// 2, "four\n\nfive" ends a paragraph but "three\nfour" is joined. The end of the text
		// always ends one.
		for (int c; pos < end && ((c = charAt(pos)) == lineBreak || c == '\r' || c == '\n'); pos += step) {
			if (c == lineBreak) {
				count++;
			}
		}
		return count >= breakCount || pos >= end;
	}

	/**
	 * Measures the line at offset that fits width and moves offset past it.
	 * 
	 * @return the chars of the line, 0 for an empty line, -1 at the end
	 */
	public final int nextLine(int width) {
		int step = wide ? 2 : 1;
		int pos = offset;
		if (pos >= end) {
			return -1;
		}
		lineWrapped = false;
		// A paragraph starts at the text start or right after a break char.
		boolean paragraphStart = pos == 0 || charAt(pos - step) == lineBreak;
		// Two spaces of indent, only at a paragraph start and never in mode 0.
		lineIndent = indent && wrapMode != 0 && paragraphStart ? 2 * font
				.charWidth(' ') : 0;
		// In join modes a paragraph end moves offset past only its first break. The rest of the
		// run is skipped here and returned as one empty line, which gives "four||five" in mode 3.
		if (wrapMode >= 3 && pos > 0 && paragraphStart && charAt(pos) <= '\r') {
			// the rest of the breaks that ended a paragraph: an empty line
			for (int c; pos < end && ((c = charAt(pos)) == lineBreak || c == '\r' || c == '\n');) {
				pos += step;
			}
			lineStart = lineEnd = offset = pos;
			return 0;
		}
		// Only continuation lines skip these, so a paragraph's own leading spaces are kept.
		while (wrapMode != 0 && !paragraphStart && pos < end
				&& (charAt(pos) == ' ' || wrapMode >= 3
						&& charAt(pos) == lineBreak && !paragraphEnd(pos))) {
			pos += step; // the spaces and the joined break a wrapped line left
		}
		lineStart = pos;
		// breakPos is the last place the line may break, or -1 for none yet.
		int w = lineIndent, breakPos = -1;
		for (; pos < end; pos += step) {
			int c = charAt(pos);
			// Returns a length that excludes the break, with offset past it.
			if (c == lineBreak && paragraphEnd(pos)) {
				lineEnd = pos;
				offset = pos + step;
				return (lineEnd - lineStart) / step;
			}
			// A joined break measures as a space.
			int cw = charWidth(c == lineBreak ? ' ' : c);
			// pos > lineStart keeps at least one char on each line, even one wider than width, so
			// offset always moves.
			if (w + cw > width && pos > lineStart) {
				// Mode 0 cuts the line and skips to just past the next break: "one two
				// three\nfour" at 5 chars gives "one t" and then "four".
				if (wrapMode == 0) {
					lineEnd = pos;
					while (pos < end && charAt(pos) != lineBreak) {
						pos += step;
					}
					offset = pos < end ? pos + step : pos;
				} else {
					lineWrapped = true;
					// Modes 2 and 3 break at the last space or joined break past lineStart, else
					// cut at pos. For "one two three" at 5 chars, the 'w' overflows and the line
					// ends after "one ".
					lineEnd = (wrapMode == 2 || wrapMode == 3) && breakPos > lineStart ? breakPos
							: pos;
					// offset stays at the break, and the next call skips the space or joined break
					// there.
					offset = lineEnd;
				}
				return (lineEnd - lineStart) / step;
			}
			w += cw;
			if (c == ' ') {
				// After a space the break goes past it, so the space stays on this line; a joined
				// break starts the next line instead.
				breakPos = pos + step;
			} else if (c == lineBreak) {
				breakPos = pos;
			}
		}
		lineEnd = offset = pos;
		return (lineEnd - lineStart) / step;
	}

	/** The image that the line measured last stands for (ESC and a resource name after the book id), or null. */
	public final Image lineImage(String bookId) {
		// A line whose first char is ESC (27) names an image resource. Book id "1." and the rest
		// "a.png" give "/1.a.png".
		if (lineEnd <= lineStart || charAt(lineStart) != 27) {
			return null;
		}
		int n = copyLine(lineStart + (wide ? 2 : 1));
		String name = "/" + bookId + new String(lineChars, 0, n);
		// Reloads only when the name changes; a missing resource is cached as null too.
		if (!name.equals(imageName)) {
			imageName = name;
			image = BookReaderMidlet.loadImage(name);
		}
		return image;
	}

	/** Copies the chars from pos to the end of the line measured last into lineChars. */
	private int copyLine(int pos) {
		int n = 0;
		// Bounded by lineChars' 512 chars. CR and LF are dropped unless they are the break char,
		// which becomes a space.
		for (; pos < lineEnd && n < lineChars.length; pos += wide ? 2 : 1) {
			int c = charAt(pos);
			if (c != '\r' && c != '\n' || c == lineBreak) {
				lineChars[n++] = c == lineBreak ? ' ' : (char) c;
			}
		}
		return n;
	}

	/** Draws the chars of the line measured last, justified if asked and broken. */
	private void drawRun(Graphics g, int y, int width) {
		int n = copyLine(lineStart);
		int x = lineIndent, len = n, spaces = 0, extra = 0;
		// Trailing spaces are trimmed, so a line broken after "one " ends flush.
		while (len > 0 && lineChars[len - 1] == ' ') {
			len--;
		}
		// Only wrapped lines are justified, so a paragraph's last line stays ragged.
		if (justify && lineWrapped) {
			for (int i = 0; i < len; i++) {
				if (lineChars[i] == ' ') {
					spaces++;
				}
			}
			extra = width - x - font.charsWidth(lineChars, 0, len);
		}
		if (spaces == 0 || extra <= 0) {
			g.drawChars(lineChars, 0, len, x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		int wordStart = 0, gap = 0;
		for (int i = 0; i <= len; i++) {
			if (i == len || lineChars[i] == ' ') {
				g.drawChars(lineChars, wordStart, i - wordStart, x, y,
						Graphics.TOP | Graphics.LEFT);
				// Advances past the word and the space after it.
				x += font.charsWidth(lineChars, wordStart, i - wordStart + 1);
				// Each gap gets the difference of rounded running shares, so the gaps sum exactly
				// to extra: 7 pixels over 3 spaces give 2, 2 and 3.
				x += extra * (gap + 1) / spaces - extra * gap / spaces;
				gap++;
				wordStart = i + 1;
			}
		}
	}

	/** A buffer image of a line, for text that is drawn turned. */
	private Graphics lineGraphics(int width) {
		// The buffer is reused when big enough; the background is filled first so old glyphs do
		// not show.
		if (lineBuffer == null || lineBuffer.getWidth() < width
				|| lineBuffer.getHeight() < glyphHeight) {
			lineBuffer = Image.createImage(width, glyphHeight);
		}
		Graphics lg = lineBuffer.getGraphics();
		lg.setColor(background);
		lg.fillRect(0, 0, width, glyphHeight);
		lg.setColor(foreground);
		lg.setFont(font);
		return lg;
	}

	/** Blits the top visible rows of the line buffer to the text box at (x, y). */
	private void drawTurned(Graphics g, int width, int visible, int x, int y) {
		// Blits at most one glyph height; nothing is drawn when visible is 0 or less.
		int h = visible < glyphHeight ? visible : glyphHeight;
		if (h > 0) {
			g.drawRegion(lineBuffer, 0, 0, width, h, transform(), x, y,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws the line measured last: upright at row y, turned at the canvas x
	 * of its left edge; only its top visible rows.
	 */
	public final void drawLine(Graphics g, int length, int y, int width,
			int visible) {
		if (rotation == 0) {
			int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g
					.getClipHeight();
			// clipRect narrows the clip to this row, and the old clip is restored so later drawing
			// is not cut.
			g.clipRect(0, y, width, visible);
			drawRun(g, y, width);
			g.setClip(cx, cy, cw, ch);
		} else {
			// the clip the canvas sets is upright: turned lines keep to their visible rows
			g.setClip(-g.getTranslateX(), -g.getTranslateY(), screenWidth, screenHeight);
			drawRun(lineGraphics(width), 0, width);
			// For rotation 2 the line's start lies textWidth-width down the canvas, because text x
			// counts up from the bottom there.
			drawTurned(g, width, visible, y, rotation == 1 ? 0 : textWidth
					- width);
		}
	}

	/** Maps byte codes through the charset for a font that takes them. */
	private char[] realChars(char[] chars, int off, int len) {
		char[] out = new char[len];
		for (int i = 0; i < len; i++) {
			char c = chars[off + i];
			// Byte-code fonts (fontParams[0] not 1) map chars below 256 through the charset;
			// real-char fonts take them unchanged.
			out[i] = fontParams[0] != 1 && c < 256 ? charset[c] : c;
		}
		return out;
	}

	public final int charsWidth(char[] chars, int off, int len) {
		return font.charsWidth(realChars(chars, off, len), 0, len);
	}

	/** Draws chars with their top left at (x, y) of the text. */
	public final void drawChars(Graphics g, char[] chars, int off, int len,
			int x, int y) {
		char[] text = realChars(chars, off, len);
		if (rotation == 0) {
			g.setFont(font);
			g.drawChars(text, 0, len, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			// The text is drawn into the line buffer, then the box turns onto the canvas.
			int w = font.charsWidth(text, 0, len) + 1;
			lineGraphics(w).drawChars(text, 0, len, 0, 0, Graphics.TOP
					| Graphics.LEFT);
			int[] r = turn(x, y, w, glyphHeight);
			drawTurned(g, w, glyphHeight, r[0], r[1]);
		}
	}

	/** Draws chars on a framed box of colour index style & 7. */
	public final void drawCharsInBox(Graphics g, char[] chars, int off,
			int len, int x, int y, int w, int h, int style) {
		resetGraphics(g);
		// Only the low three bits of style pick the colour.
		fillBox(g, x, y, w, h, style & 7);
		g.setColor(foreground);
		int[] r = turn(x, y, w, h);
		g.drawRect(r[0], r[1], r[2] - 1, r[3] - 1);
		// Two pixels in from the frame and centred across: h 20 with a 14-pixel glyph draws at
		// y+3.
		drawChars(g, chars, off, len, x + 2, y + (h - glyphHeight) / 2);
	}

	/** Selects font number index with its settings f_size, f_bold, f_ital, f_intlin, f_invcol and f_uicol. */
	public final void selectFont(int index) {
		if (index < 0 || index >= fonts.length) {
			// Out of range falls back to 3, the proportional medium font.
			index = 3;
		}
		fontIndex = index;
		fontParams = fonts[index];
		// Each font's settings are keyed by its index, such as f_bold.3; for the style keys only
		// presence counts, not the value.
		int style = (BookReaderMidlet.getString("f_bold." + index) != null ? Font.STYLE_BOLD
				: 0)
				| (BookReaderMidlet.getString("f_ital." + index) != null ? Font.STYLE_ITALIC
						: 0);
		// f_size is passed as an lcdui size code: 0 medium, 8 small, 16 large.
		font = Font.getFont(fontParams[0] == 1 ? Font.FACE_PROPORTIONAL
				: Font.FACE_MONOSPACE, style, BookReaderMidlet.getInt(
				"f_size." + index, fontParams[1]));
		glyphHeight = font.getHeight();
		rowHeight = glyphHeight + BookReaderMidlet.getInt("f_intlin." + index, 0);
		if (rowHeight < 1) {
			rowHeight = 1;
		}
		boolean inverse = BookReaderMidlet.getString("f_invcol." + index) != null;
		background = inverse ? 0 : 0xffffff;
		foreground = inverse ? 0xffffff : 0;
		textColor = foreground;
		// A fresh array on each call, so the f_uicol colours below apply only to this selection.
		boxColors = inverse ? new int[] { 0, 0x334466, 0x224488, 0, 0, 0x444400, 0, 0 }
				: new int[] { 0, 0x88aadd, 0xbbddff, 0, 0, 0xffffcc, 0, 0 };
		if (BookReaderMidlet.getString("f_uicol." + index) != null) {
			Display d = BookReaderMidlet.display;
			boxColors[1] = d.getColor(Display.COLOR_BORDER);
			// halfway to the page, so that the text keeps its colour on the selected row
			boxColors[2] = (d.getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND) >> 1 & 0x7f7f7f)
					+ (background >> 1 & 0x7f7f7f);
			boxColors[5] = d.getColor(Display.COLOR_BACKGROUND);
		}
	}

	/** Steps to the next smaller (-1) or bigger font; for wide text only fonts that take real chars. */
	public final void stepFont(int dir, boolean wideText) {
		int i = fontIndex + dir;
		// Byte-code fonts sit at even indices, so wide text skips them: from 3 going down, 2 is
		// skipped and 1 is taken. With no font left in that direction the current font stays.
		while (wideText && i >= 0 && i < fonts.length && fonts[i][0] != 1) {
			i += dir;
		}
		selectFont(i >= 0 && i < fonts.length ? i : fontIndex);
	}
}
