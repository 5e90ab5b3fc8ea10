/*
 * Drives Entity by setting GameData.frameTime before each Entity.updateAll, so every step's length
 * is exact, then reads the layers through Phone.layer. setUp turns the phone on, which empties all
 * layers, and points GameData.graphics at an offscreen 240 by 320 image so drawing works without a
 * screen.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class EntityTest {
	@Before
	public void setUp() throws Exception {
		Phone.on();
		GameData.graphics = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
	}

	@Test
	public void layersKeepRowOrderWithTheNewestLastAmongTies() throws Exception {
		Entity low = Entity.createCharSprite(0, 64, 32, 'A');
		Entity high = Entity.createCharSprite(0, 32, 32, 'B');
		Entity tie = Entity.createCharSprite(0, 32, 32, 'C');
		// Letter tiles go on layer 7 ordered by y: high and tie, both at 32, come before low at
		// 64, and tie, made later, follows high.
		assertEquals(Arrays.asList(high, tie, low), Phone.layer(7));
	}

	@Test
	public void aFallingTileStopsAtItsTargetAndComesToRest() {
		Entity tile = Entity.createCharSprite(0, 0, 32, 'A');
		// Velocity 1000 px a second in 8-bit fixed point: a 60 ms step covers 1000 * 60 / 1000 =
		// 60 px, so posY is 60 << 8; the next step would reach 120 but stops at the target 100,
		// clears flag 4 and keeps state 4 for one more update, which then gives state 0.
		tile.setTarget(0, 100 << 8);
		tile.setVelocity(0, 1000 << 8);
		tile.setState(4);
		GameData.frameTime = 60;
		Entity.updateAll();
		assertEquals(60 << 8, tile.posY);
		Entity.updateAll();
		assertEquals(100 << 8, tile.posY);
		assertFalse(tile.hasFlag(4));
		assertEquals(4, tile.getState());
		Entity.updateAll();
		assertEquals(0, tile.getState());
	}

	@Test
	public void aTimedSpriteEndsAndLeavesItsLayer() throws Exception {
		// Two steps, 400 ms in all, still leave the sprite on layer 1; a third step, at 500 ms,
		// takes it off.
		Entity.createTimedSprite(0, 0, 10, 7, 0, 1);
		GameData.frameTime = 300;
		Entity.updateAll();
		GameData.frameTime = 100;
		Entity.updateAll();
		assertEquals(1, Phone.layer(1).size());
		Entity.updateAll();
		assertTrue(Phone.layer(1).isEmpty());
	}

	@Test
	public void particlesFadeOutAndGo() throws Exception {
		// The first step stops half a values[1] short of values[0], where values[2] must lie
		// strictly between 0 and 255; one more step of values[1] ms must take the spark off layer
		// 5.
		Entity.spawnParticles(1, 50, 50, 0, 0);
		Entity spark = Phone.layer(5).get(0);
		int window = spark.values[1];
		GameData.frameTime = spark.values[0] - window / 2;
		Entity.updateAll();
		assertTrue(spark.values[2] > 0 && spark.values[2] < 255);
		GameData.frameTime = window;
		Entity.updateAll();
		assertTrue(Phone.layer(5).isEmpty());
	}

	@Test
	public void aPopUpShowsItsAmountBurstsOnceAtOneThirdAndEnds() throws Exception {
		javax.microedition.lcdui.Image drawn = javax.microedition.lcdui.Image.createImage(240, 320);
		javax.microedition.lcdui.Image expected = javax.microedition.lcdui.Image.createImage(240, 320);
		// Anchor 3 is HCENTER | VCENTER; the pop-up for 42 must draw exactly the pixels that
		// drawText gives for "+42" in font 44, colour 1, at 100, 100.
		Entity popUp = Entity.createScorePopup(100, 100, 100, 60, 0, 1, 3, 42, 5, false);
		GameData.graphics = drawn.getGraphics();
		Entity.renderLayer(5);
		GameData.graphics = expected.getGraphics();
		GameData.drawText("+42", 44, 1, 100, 100, 3);
		assertArrayEquals(pixels(expected), pixels(drawn));

		// At 1300 ms the pop-up is still alone; by 1400 ms its burst has added 5 sparks (the
		// argument 5) for 6 entities, and at 1500 ms no second burst comes; by 2500 ms the pop-up
		// itself has left layer 5.
		GameData.frameTime = 1300;
		Entity.updateAll();
		assertEquals(1, Phone.layer(5).size());
		GameData.frameTime = 100;
		Entity.updateAll();
		assertEquals(6, Phone.layer(5).size());
		Entity.updateAll();
		assertEquals(6, Phone.layer(5).size());
		GameData.frameTime = 500;
		Entity.updateAll();
		Entity.updateAll();
		assertFalse(Phone.layer(5).contains(popUp));
	}

	@Test
	public void serialsRemovalOfExpiredAndClearing() throws Exception {
		// Only the plain sprite is found by its serial. removeExpired(0) leaves on layer 5 only
		// kept, the frame sprite given flag 512, and clearAll then empties all 8 layers.
		Entity sprite = Entity.createSprite(0, 0, 7, 0);
		Entity spark = Entity.createFrameSprite(0, 0, 12, 18, 15, 0, 0, 5);
		Entity kept = Entity.createFrameSprite(0, 0, 12, 18, 15, 1, 0, 5);
		kept.addFlags(512);
		assertSame(sprite, Entity.findBySerial(Phone.field("serial").getInt(sprite)));
		assertNull(Entity.findBySerial(Phone.field("serial").getInt(spark)));
		Entity.removeExpired(0);
		assertEquals(Arrays.asList(kept), Phone.layer(5));
		Entity.clearAll();
		for (int i = 0; i < 8; i++)
			assertTrue(Phone.layer(i).isEmpty());
	}

	@Test
	public void aPickedTileIsDrawnRaisedAndTintedThroughItsCell() {
		javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(240, 320);
		GameData.graphics = screen.getGraphics();
		Cell cell = new Cell(2, 0, 0);
		Entity tile = Entity.createCharSprite(40, 40, 32, 'A');
		// The tile covers 40 to 71 on both axes; state 0 draws it plain, giving the colours at its
		// centre 56, 56 and at its corner 71, 71.
		tile.setState(0);
		cell.occupant = tile;
		tile.overlay = cell;
		Entity.renderLayer(7);
		assertEquals(0xD8C090, pixel(screen, 56, 56));
		assertEquals(0x967846, pixel(screen, 71, 71));
		// Picked, the tile is drawn raised: with metrics at -2, Sprite.drawSprite puts the shadow
		// 2 px right of and below the frame. The checks expect more red at 56, 56 and 69, 69 from
		// the tint, and less red at 71, 71.
		tile.setState(1);
		cell.addAttribute(1);
		cell.drawAt(56, 56, 0, -1, true);
		int tinted = pixel(screen, 56, 56);
		assertTrue(tinted != 0xD8C090 && (tinted >> 16) > 0xD8);
		assertTrue((pixel(screen, 69, 69) >> 16) > 0x96);
		assertTrue((pixel(screen, 71, 71) >> 16) < 0x96);
	}

	private static int[] pixels(javax.microedition.lcdui.Image image) {
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return pixels;
	}

	/**
	 * Alpha is masked off, so callers compare RGB only.
	 */
	private static int pixel(javax.microedition.lcdui.Image image, int x, int y) {
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, x, y, 1, 1);
		return pixel[0] & 0xFFFFFF;
	}
}
