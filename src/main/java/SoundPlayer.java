/*
 * Keeps up to 54 sounds as in-memory streams with a content-type code each, and plays one at a
 * time through a single shared Player. init must run before loadSound, and loadSound(index) before
 * play(index), because play reads the stream and type slots directly. play tears down any previous
 * player, rewinds the chosen stream and starts a new one; release stops the player and closes
 * every stream. Errors from loading, playback and teardown are swallowed.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {
    public static Player player;
    public static int currentSound;
    public static ByteArrayInputStream[] streams;
    private static int[] soundTypes;
	
    public static void init() {
		SoundPlayer.currentSound = -1;
		SoundPlayer.streams = new ByteArrayInputStream[54];
    	SoundPlayer.soundTypes = new int[54];
	}
    
    public static void loadSound(int index) {
    	try {
    		// If reading the data fails, the slot keeps its previous stream and type.
    		streams[index] = new ByteArrayInputStream(GameData.soundData(index));
    		SoundPlayer.soundTypes[index] = GameData.soundType;
    	} catch (Exception ex) {
    	}
	}
    
    public static void play(int index, boolean isMusic) {
		// A request for the sound that is already playing leaves it running instead of restarting
		// it.
		if (player != null && currentSound == index && player.getState() == Player.STARTED)
			return;
		
		// A player that is still running while music is active requests a restart
		if (player != null && player.getState() == Player.STARTED && GameData.musicActive)
			GameData.restartRequested = true;
		
		SoundPlayer.stopPlayer();
		
		String contentType = "";
		// Type 3 returns after the old player was stopped, so it silences playback; an unknown
		// type keeps the empty content type.
		switch (SoundPlayer.soundTypes[index]) {
			case 0:
				contentType = "audio/x-wav";
				break;
				
			case 1:
				contentType = "audio/midi";
				break;
				
			case 2:
				contentType = "audio/mpeg";
				break;
				
			case 3:
				return;
				
			default:
				break;
		}
		
		try {
			// Rewinds the stream to its start so each play begins from the first byte.
			SoundPlayer.streams[index].reset();
			SoundPlayer.player = Manager.createPlayer(SoundPlayer.streams[index], contentType);
			
			// Music loops without end (-1); effects play once.
			SoundPlayer.player.setLoopCount(isMusic ? -1 : 1);
			SoundPlayer.player.start();
			
			// currentSound changes only after a successful start.
			currentSound = index;
		} catch (Exception ex) {
		}		
	}
    
    public static void stopPlayer() {
		try {
			if (SoundPlayer.player != null) {
				SoundPlayer.player.stop();
				SoundPlayer.player.deallocate();
				SoundPlayer.player.close();
				SoundPlayer.player = null;
			}
		} catch (Exception ex) {
		}
	}
	
	public static void release() {
		if (SoundPlayer.player != null) {
			try {
				if (SoundPlayer.player.getState() == Player.STARTED)
					SoundPlayer.player.stop();
					
				SoundPlayer.player.deallocate();
				SoundPlayer.player.close();
				SoundPlayer.player = null;
			} catch (Exception ex) {
			}
		}
		
		System.gc();
		try {
			// Streams are closed and cleared, so sounds must be loaded again before further play
			// calls.
			for (int i = 0; i < SoundPlayer.streams.length; i++) {
				if (SoundPlayer.streams[i] != null) {
					SoundPlayer.streams[i].close();
					SoundPlayer.streams[i] = null;
				}
			}
		} catch (Exception ex) {
		}
	}
}
