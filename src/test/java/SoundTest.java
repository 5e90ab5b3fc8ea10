/*
 * Exercises the static SoundPlayer state shared across tests: setUp reinitialises it, loads every
 * GameData.SOUNDS entry and resets the GameData flags, then each test checks the current Player,
 * its state and those flags after play or release.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class SoundTest {
	@Before
	public void setUp() {
		SoundPlayer.init();
		for (int i = 0; i < GameData.SOUNDS.length; i++)
			SoundPlayer.loadSound(i);
		GameData.musicActive = true;
		GameData.restartRequested = false;
	}

	@Test
	public void anEffectCutsTheMusicAndTheMusicReplacesTheEffect() {
		SoundPlayer.play(0, true);
		Player music = SoundPlayer.player;
		assertEquals(Player.STARTED, music.getState());
		SoundPlayer.play(1, false);
		assertEquals(1, SoundPlayer.currentSound);
		// The effect closes the looping music player and sets restartRequested, so the later
		// play(0, true) must build a fresh player that reaches STARTED.
		assertEquals(Player.CLOSED, music.getState());
		assertTrue(GameData.restartRequested);
		Player effect = SoundPlayer.player;
		assertNotNull(effect);
		SoundPlayer.play(0, true);
		assertEquals(0, SoundPlayer.currentSound);
		assertNotSame(effect, SoundPlayer.player);
		assertEquals(Player.STARTED, SoundPlayer.player.getState());
	}

	@Test
	public void aSoundThatFailedToLoadIsSkipped() {
		SoundPlayer.loadSound(7);
		// Stream 7 is expected to stay null after loading, and play must then leave currentSound
		// at -1.
		assertNull(SoundPlayer.streams[7]);
		SoundPlayer.play(7, false);
		assertEquals(-1, SoundPlayer.currentSound);
	}

	@Test
	public void releaseClosesThePlayerAndTheStreams() {
		SoundPlayer.play(0, true);
		SoundPlayer.release();
		assertNull(SoundPlayer.player);
		for (int i = 0; i < SoundPlayer.streams.length; i++)
			assertNull(SoundPlayer.streams[i]);
	}
}
