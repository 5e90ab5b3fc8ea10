import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The board on the screen: the game loop, its painting and the keys. The arrows move the
 * cursor, FIRE picks the letter under it, # plays the picked letters and * puts them back.
 */
final class GameScreen extends Canvas implements Runnable, PlayerListener {
	static final int COLUMNS = 7;
	static final int ROWS = 8;
	static final int TILE = 32;
	static final int BOARD_X = 8;
	/**
	 * Seven 32-pixel columns from x 8 end at 232, and eight rows from y 48 end at 304, within the
	 * 240 by 320 map.
	 */
	static final int BOARD_Y = 48;
	/** How fast a new tile falls, in pixels a second. */
	private static final int FALL = 320;
	/**
	 * Passed as the score pop-up's spark count.
	 */
	private static final int BURST = 8;
	private volatile boolean running;
	/** An effect is playing: MicroEmulator's WAV players tell their end only to a listener. */
	private volatile boolean effectPlaying;

	GameScreen() {
		setFullScreenMode(true);
		GameData.cells = new Cell[COLUMNS][ROWS];
		GameData.maxX = COLUMNS;
		GameData.maxY = ROWS;
		for (int x = 0; x < COLUMNS; x++)
			for (int y = 0; y < ROWS; y++) {
				GameData.cells[x][y] = new Cell(2, x, y);
				// Only walkable cells get a tile. The tile then makes the cell unwalkable.
				if (GameData.cells[x][y].isWalkable())
					drop(GameData.cells[x][y]);
			}
		// One slot per cell is enough, because FIRE skips cells that are already marked.
		GameData.cellStack = new Cell[COLUMNS * ROWS];
		GameData.screen = this;
	}

	/** Puts a new random letter on cell, falling in from above the board. */
	private static void drop(Cell cell) {
		int x = BOARD_X + cell.x * TILE;
		// The tile starts one tile height above the board, in its cell's column.
		Entity tile = Entity.createCharSprite(x, BOARD_Y - TILE, TILE, (char) ('A' + GameData.randRange(0, 25)));
		// The shift binds after the addition, so the whole y sum is turned into fixed point.
		tile.setTarget(x << 8, BOARD_Y + cell.y * TILE << 8);
		// At 320 pixels a second, a tile falls one 32-pixel row in 100 ms.
		tile.setVelocity(0, FALL << 8);
		tile.setState(4);
		cell.occupant = tile;
		// This link back lets the loop find the cell from a queued tile.
		tile.overlay = cell;
	}

	void start() {
		this.running = true;
		new Thread(this).start();
	}

	void stop() {
		this.running = false;
	}

	public void run() {
		long last = System.currentTimeMillis();
		while (this.running) {
			long now = System.currentTimeMillis();
			// paint and keyPressed take the same lock, so they never see a half-done update.
			synchronized (this) {
				// The time since the last pass includes the previous sleep and paint.
				GameData.frameTime = (int) (now - last);
				GameData.tick++;
				Entity.updateAll();
				for (int i = 0; i < GameData.queued; i++) {
					// The cell is read before removeOverlay so the new tile lands in the same
					// cell.
					Cell cell = GameData.queue[i].overlay;
					GameData.queue[i].removeOverlay();
					GameData.queue[i] = null;
					drop(cell);
				}
				GameData.queued = 0;
				if (GameData.flashFrames > 0)
					GameData.flashFrames--;
				// Music restarts only once the effect has ended and the shared player is not
				// started.
				if (GameData.restartRequested && !this.effectPlaying && (SoundPlayer.player == null || SoundPlayer.player.getState() != Player.STARTED)) {
					GameData.restartRequested = false;
					SoundPlayer.play(0, true);
				}
			}
			last = now;
			repaint();
			// This is called outside the lock because paint needs the lock on the painting thread.
			serviceRepaints();
			try {
				Thread.sleep(30);
			} catch (InterruptedException ex) {
				// An interrupt ends the loop.
				return;
			}
		}
	}

	protected synchronized void paint(Graphics g) {
		GameData.graphics = g;
		g.setColor(0x103050);
		g.fillRect(0, 0, getWidth(), getHeight());
		// the tiles' layer first, so that the raised ones, pop-ups and sparks come over them
		paintCells(0);
		// The falling and resting tiles are in layer 7.
		Entity.renderLayer(7);
		paintCells(1);
		paintCells(3);
		for (int i = 0; i < 7; i++)
			Entity.renderLayer(i);
		// While flashFrames counts down, the cursor colour alternates each frame; at 0 it stays
		// white.
		g.setColor(GameData.flashFrames % 2 == 0 ? 0xFFFFFF : 0xFF8000);
		// Two nested rectangles give a cursor two pixels thick inside the tile.
		g.drawRect(BOARD_X + GameData.selX * TILE, BOARD_Y + GameData.selY * TILE, TILE - 1, TILE - 1);
		g.drawRect(BOARD_X + GameData.selX * TILE + 1, BOARD_Y + GameData.selY * TILE + 1, TILE - 3, TILE - 3);
	}

	private static void paintCells(int order) {
		for (int x = 0; x < COLUMNS; x++)
			for (int y = 0; y < ROWS; y++)
				GameData.cells[x][y].drawAt(BOARD_X + x * TILE + TILE / 2, BOARD_Y + y * TILE + TILE / 2, 0, order, true);
	}

	protected synchronized void keyPressed(int keyCode) {
		if (keyCode == KEY_POUND && GameData.stackTop > 0) {
			int x = BOARD_X + GameData.selX * TILE + TILE / 2;
			int y = BOARD_Y + GameData.selY * TILE;
			// endPick runs first, so the pop-up shows the sum of the picked letters. The pop-up
			// rises 40 pixels from the top of the cursor's tile.
			Entity.createScorePopup(x, y, x, y - 40, 0, 1, Graphics.HCENTER | Graphics.VCENTER, endPick(true), BURST, false).addFlags(32);
			GameData.playSfx(1);
			if (SoundPlayer.player != null) {
				this.effectPlaying = true;
				SoundPlayer.player.addPlayerListener(this);
			}
			return;
		}
		if (keyCode == KEY_STAR) {
			endPick(false);
			return;
		}
		switch (getGameAction(keyCode)) {
			case LEFT:
				moveCursor(-1, 0);
				break;
			case RIGHT:
				moveCursor(1, 0);
				break;
			case UP:
				moveCursor(0, -1);
				break;
			case DOWN:
				moveCursor(0, 1);
				break;
			case FIRE:
				Cell cell = GameData.cells[GameData.selX][GameData.selY];
				// A marked cell cannot be picked twice, which keeps the stack within one entry per
				// cell.
				if (!cell.isMarked()) {
					cell.interact();
					cell.addAttribute(1);
					cell.occupant.setState(1);
				}
				break;
		}
	}

	private static void moveCursor(int dx, int dy) {
		// The cursor is clamped to the board.
		GameData.selX = Math.min(Math.max(GameData.selX + dx, 0), COLUMNS - 1);
		GameData.selY = Math.min(Math.max(GameData.selY + dy, 0), ROWS - 1);
	}

	public void playerUpdate(Player player, String event, Object data) {
		// Stopping or closing also counts as the end, so a released player does not hold back the
		// music forever.
		if (END_OF_MEDIA.equals(event) || STOPPED.equals(event) || CLOSED.equals(event))
			this.effectPlaying = false;
	}

	/**
	 * Empties the pick: played, its tiles are removed; else they are put back. Returns the sum of
	 * the picked letters' values.
	 */
	private static int endPick(boolean play) {
		int amount = 0;
		for (int i = 0; i < GameData.stackTop; i++) {
			Cell cell = GameData.cellStack[i];
			GameData.cellStack[i] = null;
			amount += Entity.letterValue(cell.getSymbol());
			if (play) {
				cell.occupant.setFrameAt(13, 1);
				cell.occupant.setState(2);
			} else {
				// A tile that is put back loses its highlight and mark, so it can be picked again.
				GameData.detachOverlay(cell, false);
				cell.occupant.setState(0);
			}
		}
		GameData.stackTop = 0;
		return amount;
	}
}
