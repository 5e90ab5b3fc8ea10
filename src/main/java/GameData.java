import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's shared state and services: images, texts, the board, the view, fixed point
 * arithmetic, random rolls and the tiles waiting to be taken off the board.
 */
final class GameData {
	/** The sounds, by index, and the kind that each extension gives. */
	static final String[] SOUNDS = { "/music.mid", "/effect.wav" };
	/**
	 * The position here is the code soundData leaves in soundType: 0 wav, 1 midi, 2 mpeg.
	 * Reordering this list changes those codes.
	 */
	private static final String[] SOUND_KINDS = { ".wav", ".mid", ".mp3" };
	/**
	 * drawText's color argument indexes this list. Entry 3 is the shadow colour that
	 * drawTextOverlay passes.
	 */
	private static final int[] COLORS = { 0xFFFFFF, 0xFFFF40, 0xFF4040, 0x000000 };

	static Image[] images;
	static int[] tiles = { 3 };
	static int[] altTiles = { 2 };
	static int spriteBase;

	static Cell[][] cells;
	static int minX;
	static int maxX;
	static int minY;
	static int maxY;
	static Cell[] cellStack;
	static int stackTop;
	static Cell[] markedCells;
	static String symbols;
	static boolean showSymbols;
	static int selX;
	static int selY;
	static int flashFrames;

	static Graphics graphics;
	static Canvas screen;
	static int frameTime;
	static int tick;
	static int camX;
	static int camY;
	static int offsetX;
	static int offsetY;
	static int mapW = 240;
	static int mapH = 320;
	static boolean inView = true;
	static int yOffset;
	static int baseLayer;
	static int mode;
	static boolean hidden;
	static boolean drawOverlays;
	static Object overlay;
	static boolean showHighlight;
	static boolean hasHud;
	static boolean showLabels;
	static boolean paused;
	static Entity selected;
	static boolean result;
	static int curveX;
	static int curveY;
	static int numberStyle;

	/**
	 * The loop empties the queue every frame, so at most 64 entities may be queued between two
	 * frames; queueEntity does not check the bound.
	 */
	static Entity[] queue = new Entity[64];
	static int queued;

	static int soundType;
	static boolean musicActive;
	static boolean restartRequested;

	private static Hashtable texts;
	private static int textW;
	private static final Random random = new Random();

	/** Loads the images and texts, once. */
	static void load() throws IOException {
		// images is set only after everything has loaded, so a load that throws leaves it null and
		// the next call tries again.
		if (images != null)
			return;
		Image[] loaded = new Image[16];
		int[] used = { 0, 1, 2, 3, 10, 15 };
		for (int i = 0; i < used.length; i++)
			loaded[used[i]] = new Image("img" + used[i]);
		texts = new Hashtable();
		String[] lines = readLines("/text.txt");
		for (int i = 0; i < lines.length; i++) {
			int eq = lines[i].indexOf('=');
			// Each line is "id=text", split at the first '='. The text may hold further '=' signs;
			// a line without one, or with a non-numeric id, throws.
			texts.put(new Integer(Integer.parseInt(lines[i].substring(0, eq))), lines[i].substring(eq + 1));
		}
		images = loaded;
	}

	static byte[] readResource(String name) throws IOException {
		InputStream in = GameData.class.getResourceAsStream(name);
		// An absent resource gives null, not an exception; callers must handle that.
		if (in == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reading stops when read returns -1 at the end of the stream, or 0.
		for (int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}

	/** The lines of a text resource, trimmed, without blank lines and # comments. */
	static String[] readLines(String name) throws IOException {
		String text = new String(readResource(name), "UTF-8");
		Vector lines = new Vector();
		for (int start = 0; start < text.length(); ) {
			// Lines end at '\n'; trim also removes the '\r' that precedes it in "\r\n" files.
			int end = text.indexOf('\n', start);
			if (end < 0)
				end = text.length();
			String line = text.substring(start, end).trim();
			if (line.length() > 0 && line.charAt(0) != '#')
				lines.addElement(line);
			start = end + 1;
		}
		String[] array = new String[lines.size()];
		lines.copyInto(array);
		return array;
	}

	static int[] parseNumbers(String line) {
		Vector numbers = new Vector();
		for (int start = 0; start < line.length(); ) {
			int end = line.indexOf(' ', start);
			if (end < 0)
				end = line.length();
			// Runs of spaces give empty pieces, which are skipped. Only spaces separate numbers; a
			// tab stays inside a piece and makes parseInt throw.
			if (end > start)
				numbers.addElement(new Integer(Integer.parseInt(line.substring(start, end))));
			start = end + 1;
		}
		int[] array = new int[numbers.size()];
		for (int i = 0; i < array.length; i++)
			array[i] = ((Integer) numbers.elementAt(i)).intValue();
		return array;
	}

	/**
	 * The bytes of sound index, or null where there is none; its kind, by its name's extension, is
	 * left in soundType: 0 wav, 1 midi, 2 mpeg, 3 none.
	 */
	static byte[] soundData(int index) throws IOException {
		soundType = 3;
		if (index >= SOUNDS.length)
			return null;
		for (int kind = 0; kind < SOUND_KINDS.length; kind++)
			if (SOUNDS[index].endsWith(SOUND_KINDS[kind]))
				soundType = kind;
		return readResource(SOUNDS[index]);
	}

	static void playSfx(int id) {
		SoundPlayer.play(id, false);
	}

	/** A roll from min to max, both included. */
	static int randRange(int min, int max) {
		// max must be at least min, or nextInt throws. For example, randRange(0, 25) gives one of
		// 26 values.
		return min + random.nextInt(max - min + 1);
	}

	/** Fixed point, 8 fractional bits, to whole pixels. */
	static int toCell(int value) {
		// An arithmetic shift rounds down, so negative values floor: 0x1280 gives 18, and -1 gives
		// -1.
		return value >> 8;
	}

	/** The distance that velocity, per second, covers in ms. */
	static int scaleStep(int velocity, int ms) {
		// Truncates toward zero. For example, 320 per second over 30 ms gives 9600 / 1000 = 9.
		return velocity * ms / 1000;
	}

	/** The part of the way from from to to covered after elapsed of duration ms, easing out. */
	static int ease(int from, int to, int elapsed, int duration) {
		int left = duration - elapsed;
		// Returns an offset from from, not a position. For example, 0 to 100 over 400 ms at 200 ms
		// gives 100 * (160000 - 40000) / 160000 = 75. duration must be above 0, and duration *
		// duration must fit in an int.
		return (int) ((long) (to - from) * (duration * duration - left * left) / ((long) duration * duration));
	}

	/** Leaves in curveX, curveY the point at t of 256 on the curve from start through control to end. */
	static void curvePoint(int startX, int startY, int controlX, int controlY, int endX, int endY, int t) {
		int u = 256 - t;
		// The three weights always sum to 256 * 256, hence the shift by 16. At t = 128 the start,
		// control and end get 1/4, 1/2 and 1/4. Coordinates must stay below 32768 in size to avoid
		// overflow.
		curveX = (u * u * startX + 2 * u * t * controlX + t * t * endX) >> 16;
		curveY = (u * u * startY + 2 * u * t * controlY + t * t * endY) >> 16;
	}

	/** The whole map, or the part of it in view. */
	static int[] getRect(boolean whole) {
		if (whole)
			return new int[] { 0, 0, mapW, mapH };
		// offsetX and offsetY are fixed point, so they are converted to pixels.
		return new int[] { toCell(offsetX), toCell(offsetY), mapW, mapH };
	}

	/** Screen bounds to map bounds. */
	static int[] toRect(int[] bounds) {
		return new int[] { bounds[0] + toCell(offsetX), bounds[1] + toCell(offsetY), bounds[2], bounds[3] };
	}

	static boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
		// Right and bottom edges are exclusive, so rectangles that only touch do not overlap.
		return left1 < right2 && left2 < right1 && top1 < bottom2 && top2 < bottom1;
	}

	/** x, y, width and height of the frame that sprite shows at x, y, or null when it shows none. */
	static int[] spriteBounds(Sprite sprite, int x, int y) {
		if (sprite == null || sprite.image.resolveFrame(sprite.frame, sprite.length) < 0)
			return null;
		return new int[] { x + sprite.image.frameOffsetX(sprite.frame, sprite.length), y + sprite.image.frameOffsetY(sprite.frame, sprite.length),
				sprite.image.width, sprite.image.height };
	}

	/** The last position of the animation that sprite plays, plus extra; -1 when it plays none. */
	static int effectLength(Sprite sprite, int extra) {
		if (sprite == null || sprite.image.resolveFrame(sprite.frame, 0) < 0)
			return -1;
		// For example, a run of 4 positions with extra 2 gives 5.
		return sprite.image.runs[sprite.frame].length - 1 + extra;
	}

	/** Layers 0 to 3 are the board's and scroll with it; the ones above stay on the screen. */
	static boolean isEnabled(int layer) {
		return layer <= 3;
	}

	static void setResult(boolean value) {
		result = value;
	}

	static void presentSprite(Sprite sprite, boolean raised, boolean tinted) {
		if (!raised) {
			sprite.present();
			return;
		}
		Sprite.drawSprite(sprite.image, sprite.image.resolveFrame(sprite.frame, sprite.length), sprite.x + sprite.image.frameOffsetX(sprite.frame, sprite.length),
				sprite.y + sprite.image.frameOffsetY(sprite.frame, sprite.length), tinted);
	}

	/** Text id, or "" (orEmpty) or null where there is none. */
	static String getText(int id, boolean orEmpty) {
		String text = (String) texts.get(new Integer(id));
		// A missing id gives null unless orEmpty is set.
		return text == null && orEmpty ? "" : text;
	}

	/** Fills %s0, %s1, ... with values. */
	static String format(String text, String[] values) {
		for (int i = 0; i < values.length; i++)
			text = replaceOne(text, "%s" + i, values[i]);
		return text;
	}

	/** Fills %s0 with value. */
	static String replaceOne(String text, String value) {
		return replaceOne(text, "%s0", value);
	}

	private static String replaceOne(String text, String key, String value) {
		int at = text.indexOf(key);
		// A missing key leaves the text unchanged.
		return at < 0 ? text : text.substring(0, at) + value + text.substring(at + key.length());
	}

	/** Style 0 writes the number plainly, 1 with its thousands apart. */
	static String formatNumber(int value, int style) {
		String digits = String.valueOf(value);
		if (style == 0)
			return digits;
		StringBuffer grouped = new StringBuffer(digits);
		// The bound keeps a comma from following a minus sign. For example, 1234567 gives
		// "1,234,567" and -123456 gives "-123,456".
		for (int at = digits.length() - 3; at > (value < 0 ? 1 : 0); at -= 3)
			grouped.insert(at, ',');
		return grouped.toString();
	}

	/** Font 44 is the pop-ups', 43 the labels'. */
	private static Font font(int id) {
		// Any other id gets the small plain font.
		return id == 44 ? Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM)
				: Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	/** Measures text in font for textWidth. */
	static void layoutText(String text, int font, int color) {
		// Only the width is kept; textWidth returns the width from the last call.
		textW = font(font).stringWidth(text);
	}

	static int textWidth() {
		return textW;
	}

	/** Draws text at x, y by a Graphics anchor, VCENTER included. */
	static void drawText(String text, int font, int color, int x, int y, int anchor) {
		Font f = font(font);
		if ((anchor & Graphics.VCENTER) != 0) {
			// drawString does not accept VCENTER for text, so the text is drawn from its top, half
			// the font height higher.
			y -= f.getHeight() / 2;
			anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
		}
		// Once any anchor bit is set, drawString needs one vertical and one horizontal bit, so a
		// missing one defaults to TOP or LEFT.
		if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0)
			anchor |= Graphics.TOP;
		if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0)
			anchor |= Graphics.LEFT;
		graphics.setFont(f);
		graphics.setColor(COLORS[color]);
		graphics.drawString(text, x, y, anchor);
	}

	/** Draws text centred at x, y, over a shadow when shadowed. */
	static void drawTextOverlay(String text, int font, int color, int x, int y, boolean shadowed) {
		if (shadowed)
			drawText(text, font, 3, x + 1, y + 1, Graphics.HCENTER | Graphics.VCENTER);
		drawText(text, font, color, x, y, Graphics.HCENTER | Graphics.VCENTER);
	}

	/** Draws value's digits from the frames of image sheet starting at digitFrame, by anchor. */
	static void drawNumber(int value, int x, int y, int sheet, int spacing, int digitFrame, int anchor, boolean raised, boolean tinted) {
		Image image = images[sheet];
		String digits = String.valueOf(value);
		// x becomes the left edge of the first digit. For example, with 3 digits and a step of 10,
		// HCENTER moves x left by 15.
		int step = image.width + spacing;
		if ((anchor & Graphics.RIGHT) != 0)
			x -= digits.length() * step;
		else if ((anchor & Graphics.HCENTER) != 0)
			x -= digits.length() * step / 2;
		for (int i = 0; i < digits.length(); i++, x += step) {
			// Digit d uses frame digitFrame + d. For example, 42 with digitFrame 10 uses frames 14
			// and 12.
			int frame = digitFrame + digits.charAt(i) - '0';
			if (raised)
				Sprite.drawSprite(image, frame, x, y, tinted);
			else
				image.draw(graphics, frame, x, y, 0);
		}
	}

	/** A tile is gone from its layer. */
	static void removeEntity(Entity entity) {
		entity.unlink();
	}

	/** Keeps entity for the loop, which takes it off its cell and drops a new tile there. */
	static void queueEntity(Entity entity) {
		queue[queued++] = entity;
	}

	/** Clears the cell's highlight and mark, unless keepPick. */
	static void detachOverlay(Cell cell, boolean keepPick) {
		if (!keepPick) {
			cell.removeAttribute(1);
			cell.marked = false;
		}
	}

	/** The cell at x, y changed: its look follows its state. */
	static void setCell(int x, int y) {
		cells[x][y].render();
	}

	static void refresh() {
		if (screen != null)
			screen.repaint();
	}

	/** The cursor blinks for frames. */
	static void flash(int frames) {
		flashFrames = frames;
	}

	/** Puts the cursor on cell x, y. */
	static void selectAt(int x, int y) {
		selX = x;
		selY = y;
	}
}
