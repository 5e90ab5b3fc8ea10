/*
 * Boots the game MIDlet in a headless emulator and polls up to 100 times, 50 ms apart, until a
 * GameScreen is current. It then drives the screen with key presses: RIGHT and FIRE, then DOWN and
 * FIRE, push two cells onto GameData.cellStack, and the pound key submits them.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class StartTest {
	@Test
	public void keysPickTwoTilesAndPoundPlaysThem() throws Exception {
		Headless.main(new String[] { "--usesystemclassloader", "GameMIDlet" });
		GameScreen screen = null;
		for (int i = 0; i < 100 && screen == null; i++) {
			Thread.sleep(50);
			screen = (GameScreen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		}
		Cell first = GameData.cells[1][0];
		Cell second = GameData.cells[1][1];
		Entity firstTile = first.occupant;
		Entity secondTile = second.occupant;
		// The expected amount is read before any key press, as the sum of both tiles' letter
		// values.
		int amount = Entity.letterValue(first.getSymbol()) + Entity.letterValue(second.getSymbol());
		screen.keyPressed(screen.getKeyCode(Canvas.RIGHT));
		screen.keyPressed(screen.getKeyCode(Canvas.FIRE));
		screen.keyPressed(screen.getKeyCode(Canvas.DOWN));
		screen.keyPressed(screen.getKeyCode(Canvas.FIRE));
		assertSame(first, GameData.cellStack[0]);
		assertSame(second, GameData.cellStack[1]);
		assertEquals(1, second.attributes & 1);

		// Holding the screen's monitor keeps other code synchronized on the screen from changing
		// layer 5 between the press and the check.
		synchronized (screen) {
			screen.keyPressed(Canvas.KEY_POUND);
			assertEquals(amount, Phone.layer(5).get(0).values[2]);
		}
		// The tiles are replaced on another thread, so this waits up to 5 seconds for both cells
		// to get new occupants.
		for (int i = 0; i < 100 && (first.occupant == firstTile || second.occupant == secondTile); i++)
			Thread.sleep(50);
		assertNotSame(firstTile, first.occupant);
		assertNotSame(secondTile, second.occupant);
		assertSame(first, first.occupant.overlay);
		assertFalse(first.isMarked());
		assertEquals(0, first.attributes & 1);
		assertEquals(0, GameData.stackTop);
	}
}
