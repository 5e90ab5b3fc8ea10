import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The game as the phone starts it: loads the images and texts, builds the board, and runs the
 * sound and the loop while the game is in front.
 */
public class GameMIDlet extends MIDlet {
	private GameScreen screen;

	protected void startApp() throws MIDletStateChangeException {
		// startApp runs again after each pauseApp. Loading and the board happen only the first
		// time, but sound is set up every time because pauseApp releases it.
		if (this.screen == null) {
			try {
				GameData.load();
			} catch (IOException ex) {
				// A load failure makes the start fail rather than show a board without images.
				throw new MIDletStateChangeException(ex.toString());
			}
			this.screen = new GameScreen();
		}
		SoundPlayer.init();
		for (int i = 0; i < GameData.SOUNDS.length; i++)
			SoundPlayer.loadSound(i);
		GameData.musicActive = true;
		SoundPlayer.play(0, true);
		Display.getDisplay(this).setCurrent(this.screen);
		// Each start runs a new loop thread; pauseApp stops the previous one.
		this.screen.start();
	}

	protected void pauseApp() {
		this.screen.stop();
		SoundPlayer.release();
	}

	protected void destroyApp(boolean unconditional) {
		if (this.screen != null)
			this.screen.stop();
		SoundPlayer.release();
	}
}
