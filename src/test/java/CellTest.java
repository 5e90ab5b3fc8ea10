/*
 * Checks Cell against the headless phone with bounds 0 to 4 on both axes, set in GameData before
 * each test. The tests cover the kind and start state that a code and a position give, which cells
 * block the way, and how interact fills GameData.cellStack, marks cells and moves the cursor.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class CellTest {
	@Before
	public void setUp() throws Exception {
		Phone.on();
		// Bounds 0 to 4 put the cell at x 4 on maxX; the kind test expects it to get kind 0, as
		// code 8 does.
		GameData.minX = 0;
		GameData.maxX = 4;
		GameData.minY = 0;
		GameData.maxY = 4;
	}

	@Test
	public void kindAndStartStateFollowTheCodeAndTheBounds() {
		// Code 2 inside the bounds may roll its kind, so the check repeats: every roll must stay
		// in 0 to 5, and one of the 200 must be 1.
		boolean rolledKindOne = false;
		for (int i = 0; i < 200; i++) {
			assertEquals(0, new Cell(8, 1, 1).kind);
			assertEquals(0, new Cell(2, 4, 1).kind);
			int kind = new Cell(2, 1, 1).kind;
			assertTrue(kind >= 0 && kind <= 5);
			rolledKindOne |= kind == 1;
		}
		assertTrue(rolledKindOne);
		assertEquals(2, new Cell(512, 1, 1).state);
		assertEquals(-1, new Cell(2, 1, 1).state);
	}

	@Test
	public void occupantsStateThreeAndClosedCodesBlockTheWay() {
		Cell cell = new Cell(2, 0, 0);
		assertTrue(cell.isWalkable());
		// Each cause is set and then undone before the next one is checked, so each assertion
		// tests one cause alone.
		cell.displayCode = 4;
		assertFalse(cell.isWalkable());
		cell.displayCode = 0;
		cell.setState(3);
		assertFalse(cell.isWalkable());
		cell.setState(0);
		cell.occupant = Entity.createCharSprite(0, 0, 32, 'A');
		assertFalse(cell.isWalkable());
		assertFalse(new Cell(65536, 0, 0).isWalkable());
	}

	@Test
	public void interactPutsPickedLettersOnTheStack() {
		GameData.cellStack = new Cell[3];
		GameData.stackTop = 0;
		Cell tile = new Cell(2, 2, 3);
		tile.occupant = Entity.createCharSprite(0, 0, 32, 'Q');
		Cell sign = new Cell(2, 0, 0);
		sign.symbol = 'Z';
		Cell empty = new Cell(2, 1, 1);
		// The tile and the sign push their cells, and the empty cell gives a space and pushes
		// nothing, hence the stack tile, sign, null with top 2; only the tile is marked, and the
		// cursor ends on the tile's 2, 3, not on the sign's 0, 0.
		assertEquals('Q', tile.interact());
		assertEquals(' ', empty.interact());
		assertEquals('Z', sign.interact());
		assertArrayEquals(new Cell[] { tile, sign, null }, GameData.cellStack);
		assertEquals(2, GameData.stackTop);
		assertTrue(tile.isMarked());
		assertFalse(sign.isMarked());
		assertEquals(2, GameData.selX);
		assertEquals(3, GameData.selY);
	}

	@Test
	public void interactWithoutAFreeSlotStillGivesTheLetter() {
		Cell tile = new Cell(2, 2, 3);
		tile.occupant = Entity.createCharSprite(0, 0, 32, 'Q');
		// A null stack and a top of -1 both leave no free slot; the letter still comes back and
		// the top stays at -1.
		GameData.cellStack = null;
		GameData.stackTop = 0;
		assertEquals('Q', tile.interact());
		GameData.cellStack = new Cell[3];
		GameData.stackTop = -1;
		assertEquals('Q', tile.interact());
		assertEquals(-1, GameData.stackTop);
	}

	@Test
	public void aCellMadeWithoutArgumentsRenders() {
		// The constructor without arguments leaves x at -1, and render must not throw on such a
		// cell.
		Cell cell = new Cell();
		cell.render();
		assertEquals(-1, cell.x);
	}
}
