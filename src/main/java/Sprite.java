/**
 * One animation of an Image playing at x, y: frame is the animation (-1 for none) and length
 * the position reached in its run of frames.
 */
final class Sprite {
	/** The raised look's x offset on the main tile sheet, per animation. */
	static int[][] metrics = { { -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2 } };
	/**
	 * Black at alpha 0xA0.
	 */
	private static final int SHADOW = 0xA0000000;
	/**
	 * Alpha 0x70, light enough to show the frame beneath.
	 */
	private static final int TINT = 0x70FFD000;

	Image image;
	int frame;
	int length;
	int x;
	int y;
	private int loops;
	private int elapsed;

	Sprite(Image image, int x, int y) {
		this.image = image;
		this.x = x;
		this.y = y;
		// With -1, present draws nothing and update does nothing.
		this.frame = -1;
	}

	/** Starts animation from its first frame, for loops runs: -1 for ever, 1 for once. */
	void play(int animation, int loops) {
		this.frame = animation;
		this.loops = loops;
		reset();
	}

	void setImage(Image image) {
		this.image = image;
	}

	void reset() {
		this.length = 0;
		this.elapsed = 0;
	}

	void update(int ms) {
		// loops at 0 means a counted run has ended; the sprite then holds its position until play
		// is called again.
		if (this.frame < 0 || this.loops == 0 || this.image.resolveFrame(this.frame, 0) < 0)
			return;
		int positions = this.image.runs[this.frame].length;
		int duration = this.image.durations[this.frame];
		this.elapsed += ms;
		// One update can advance several positions. Durations must be above 0: with 0 and endless
		// loops, this loop does not end.
		while (this.elapsed >= duration && this.loops != 0) {
			this.elapsed -= duration;
			if (++this.length == positions) {
				// The last counted loop holds on the final position. For example, 3 positions with
				// loops 1 stop at position 2.
				if (this.loops > 0 && --this.loops == 0)
					this.length = positions - 1;
				else
					this.length = 0;
			}
		}
	}

	/** True once a counted run has played out, or when nothing plays. */
	boolean isDone() {
		return this.frame < 0 || this.loops == 0;
	}

	void present() {
		this.image.draw(GameData.graphics, this.image.resolveFrame(this.frame, this.length), this.x + this.image.frameOffsetX(this.frame, this.length),
				this.y + this.image.frameOffsetY(this.frame, this.length), 0);
	}

	/**
	 * The raised look of a highlighted tile: the frame's shadow where it stood before metrics and
	 * baseOffset lifted it, the frame at x, y, and when tinted a tint over it.
	 */
	static void drawSprite(Image image, int frame, int x, int y, boolean tinted) {
		// metrics[0][13] is -2, so the shadow falls 2 pixels right of and below the frame.
		image.drawShape(GameData.graphics, frame, x - metrics[0][13], y - baseOffset(), SHADOW);
		image.draw(GameData.graphics, frame, x, y, 0);
		if (tinted)
			image.drawShape(GameData.graphics, frame, x, y, TINT);
	}

	/** The raised look's y offset. */
	static int baseOffset() {
		// This reuses the x offset's entry, so the lift is equal on both axes.
		return metrics[0][13];
	}
}
