import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * An animated sprite sheet from the jar's resources: /NAME.png cut into equal frames, counted
 * left to right and top to bottom, and /NAME.txt, a plain-text descriptor of its animations.
 * The descriptor's first line is the frame width, height and the number of animation slots;
 * each further line is "animation duration offsetX offsetY frame frame ...", a run of frames
 * each shown for duration ms and drawn at the offset from the sprite's position. Lines
 * starting with # are comments.
 */
final class Image {
	int frameCount;
	int width;
	int height;
	int[][] runs;
	int[] durations;
	private int[] offsetsX;
	private int[] offsetsY;
	private javax.microedition.lcdui.Image sheet;
	private int columns;
	private int mode;
	private int flip;

	Image(String name) throws IOException {
		byte[] png = GameData.readResource("/" + name + ".png");
		this.sheet = javax.microedition.lcdui.Image.createImage(png, 0, png.length);
		String[] lines = GameData.readLines("/" + name + ".txt");
		// The slot count bounds the animation numbers; a line naming a number at or above it
		// throws.
		int[] header = GameData.parseNumbers(lines[0]);
		this.width = header[0];
		this.height = header[1];
		this.runs = new int[header[2]][];
		this.durations = new int[header[2]];
		this.offsetsX = new int[header[2]];
		this.offsetsY = new int[header[2]];
		// Slots without a line stay null, and resolveFrame gives -1 for them.
		for (int i = 1; i < lines.length; i++)
			addAnimation(GameData.parseNumbers(lines[i]));
		// Leftover pixels past the last whole frame are ignored. For example, a 100-pixel sheet of
		// 32-pixel frames has 3 columns.
		this.columns = this.sheet.getWidth() / this.width;
		this.frameCount = this.columns * (this.sheet.getHeight() / this.height);
	}

	private void addAnimation(int[] numbers) {
		int animation = numbers[0];
		this.durations[animation] = numbers[1];
		this.offsetsX[animation] = numbers[2];
		this.offsetsY[animation] = numbers[3];
		// A line of only four numbers gives an empty run. A later line for the same animation
		// replaces the earlier one.
		this.runs[animation] = new int[numbers.length - 4];
		System.arraycopy(numbers, 4, this.runs[animation], 0, numbers.length - 4);
	}

	/**
	 * Draws frame, shifted by the mode's variant, with its anchor point at x, y; an anchor of 0
	 * is TOP | LEFT.
	 */
	void draw(Graphics g, int frame, int x, int y, int anchor) {
		// Frame -1 from resolveFrame, or any frame outside the sheet, draws nothing.
		if (frame < 0 || frame >= this.frameCount)
			return;
		// mode shifts the frame index and wraps around. For example, with 12 frames and mode 5,
		// frame 9 shows frame 2.
		int shown = (frame + this.mode) % this.frameCount;
		g.drawRegion(this.sheet, (shown % this.columns) * this.width, (shown / this.columns) * this.height, this.width, this.height,
				this.flip != 0 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180 : javax.microedition.lcdui.game.Sprite.TRANS_NONE,
				x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	/** Draws frame's shape in argb's colour, argb's alpha over the frame's own, at x, y. */
	void drawShape(Graphics g, int frame, int x, int y, int argb) {
		if (frame < 0 || frame >= this.frameCount)
			return;
		int shown = (frame + this.mode) % this.frameCount;
		int[] pixels = new int[this.width * this.height];
		// This allocates a new pixel array and image on every call.
		this.sheet.getRGB(pixels, 0, this.width, (shown % this.columns) * this.width, (shown / this.columns) * this.height, this.width, this.height);
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = (pixels[i] >>> 24) * (argb >>> 24) / 255 << 24 | argb & 0xFFFFFF;
		// Shapes ignore flip and are always anchored at TOP | LEFT.
		g.drawImage(javax.microedition.lcdui.Image.createRGBImage(pixels, this.width, this.height, true), x, y, Graphics.TOP | Graphics.LEFT);
	}

	void setMode(int mode) {
		this.mode = mode;
	}

	/** 1 draws the frames flipped upside down, 0 as they are. */
	void setFlip(int flip) {
		this.flip = flip;
	}

	/** The frame at position in animation's run, or -1 where there is none. */
	int resolveFrame(int animation, int position) {
		if (animation < 0 || animation >= this.runs.length || this.runs[animation] == null)
			return -1;
		if (position < 0 || position >= this.runs[animation].length)
			return -1;
		return this.runs[animation][position];
	}

	int frameOffsetX(int animation, int position) {
		// The offset is per animation, not per position, and is 0 where no frame is shown.
		return resolveFrame(animation, position) < 0 ? 0 : this.offsetsX[animation];
	}

	int frameOffsetY(int animation, int position) {
		return resolveFrame(animation, position) < 0 ? 0 : this.offsetsY[animation];
	}
}
