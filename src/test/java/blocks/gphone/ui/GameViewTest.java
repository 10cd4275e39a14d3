package blocks.gphone.ui;

import static blocks.gphone.main.AppHost.field;
import static org.junit.Assert.*;

import blocks.gphone.main.AppHost;
import blocks.gphone.main.MainActivity;
import blocks.gphone.main.R;
import blocks.gphone.manager.Core;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 4: GameView's rules, driven on the laid-out view of the game screen with no server. */
@RunWith(RobolectricTestRunner.class)
public class GameViewTest {
	private GameView v;
	private Integer[][] b; // [column][row], 10 x 20
	private final List<String> sent = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		MainActivity a = AppHost.launch("358000000000009");
		v = (GameView) a.findViewById(R.id.gameview);
		a.getHandler().sendEmptyMessage(65545); // the lobby: the game screen is laid out (INVISIBLE)
		// The manager is set on layout, so waiting for it waits for the layout.
		assertTrue(AppHost.until(() -> field(v, "powerUpManager_") != null));
		// The Core is overridden so the calls GameView makes are recorded in sent.
		v.setManager(new Core(a) {
			public void changeScore(int d) {
				sent.add("score " + d);
			}

			public void useItem(int side, int item) {
				sent.add("item " + side + " " + item);
			}

			public void waitForEnd() {
				sent.add("end");
			}
		});
		// Our side is 65536, so items aimed at the opponent go to 65537.
		v.setSide(65536);
		v.resetGame();
		set(field(v, "gameThread_"), "isGameOver", false); // as when the game thread runs
		b = (Integer[][]) field(v, "myBoard");
	}

	static void set(Object o, String name, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	/**
	 * Invokes every declared method with this name, so the name must have one signature or invoke
	 * throws on the others.
	 */
	void call(String name, Object... args) throws Exception {
		for (Method m : GameView.class.getDeclaredMethods())
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				m.invoke(v, args);
			}
	}

	/**
	 * Replaces the first queued piece and sets the falling position directly.
	 */
	@SuppressWarnings("unchecked")
	void place(int piece, int rotation, int x, int y) throws Exception {
		((List<Piece>) field(v, "pieces_")).set(0, Spec.piecesNormal.get(piece));
		set(v, "fallingPieceRotation", rotation);
		set(v, "fallingPieceCenterX", x);
		set(v, "fallingPieceCenterY", y);
	}

	int x() {
		return (Integer) field(v, "fallingPieceCenterX");
	}

	int y() {
		return (Integer) field(v, "fallingPieceCenterY");
	}

	@Test
	public void movesStopAtTheWallsAndAtBlocks() throws Exception {
		place(1, 0, 5, 10); // the I piece lying flat, columns 4 to 7
		while (v.moveLeft())
			;
		assertEquals(1, x());
		while (v.moveRight())
			;
		assertEquals(7, x());
		b[3][10] = 1;
		place(1, 0, 6, 10);
		assertTrue(v.moveLeft());
		assertFalse(v.moveLeft());
		// From centre 6 one step to 5 (columns 4 to 7); the block in column 3 stops the next one.
		assertEquals(5, x());

		place(1, 1, 0, 5); // standing in column 0: it cannot turn flat there
		assertFalse(v.rotateRight());
		assertTrue(v.moveRight());
		assertTrue(v.rotateRight());
		assertEquals(0, (int) (Integer) field(v, "fallingPieceRotation"));

		place(2, 0, 7, 5); // the O piece, columns 7 and 8, falls onto the block in row 12
		b[7][12] = 1;
		while (v.moveDown())
			;
		// Centre row 10 puts the O's lower row at 11, just above the block; on an empty board it
		// stops at 18, in rows 18 and 19.
		assertEquals(10, y());
		place(2, 0, 5, 0);
		v.straightDown();
		assertEquals(18, y());
	}

	@Test
	public void fullLinesClearAndScore() throws Exception {
		for (int c = 0; c < 10; c++)
			b[c][19] = 1;
		b[2][18] = 5;
		call("checkFullLines");
		// The full bottom line is removed and the row above moves down, so the 5 in column 2 lands
		// in row 19.
		assertEquals(5, (int) b[2][19]);
		assertEquals(0, (int) b[3][19]);
		assertTrue(sent.isEmpty()); // one line scores nothing

		for (int c = 0; c < 10; c++)
			b[c][18] = b[c][19] = 1;
		b[2][17] = 5;
		call("checkFullLines");
		assertEquals(5, (int) b[2][19]);
		assertEquals(0, (int) b[3][19]);
		// Two lines send one item to the opponent and 3 points.
		assertEquals(List.of("item 65537 54", "score 3"), sent);
	}

	@Test
	public void itemsShiftTheBoard() throws Exception {
		b[4][19] = 3;
		b[5][10] = 3;
		place(2, 0, 4, 8);
		call("addPieceLevel", 2);
		assertEquals(3, (int) b[4][17]);
		assertEquals(3, (int) b[5][8]);
		// Two rows are added at the bottom: the blocks move up from 19 to 17 and from 10 to 8, and
		// the falling piece from 8 to 6.
		assertEquals(6, y());
		// garbage rows, each the opposite of the row above
		assertEquals(9, (int) b[0][18]);
		assertEquals(0, (int) b[1][18]);
		assertEquals(0, (int) b[0][19]);
		assertEquals(9, (int) b[1][19]);

		call("removePieceLevel", 3);
		// Three rows are removed: the block moves from 8 to 11.
		assertEquals(3, (int) b[5][11]);
		assertEquals(0, (int) b[1][19]); // the bottom rows are gone
		assertEquals(0, (int) b[4][19]);
		assertTrue(sent.isEmpty());

		b[6][1] = 1; // a block in the rows pushed out tops the board out
		call("addPieceLevel", 2);
		assertTrue(v.getIsGameOver());
		assertEquals(List.of("end"), sent);
	}

	/**
	 * Touches two pixels inside the hold box.
	 */
	void tapHold() {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, (Integer) field(v, "holdX") + 2,
				(Integer) field(v, "holdY") + 2, 0));
	}

	@Test
	public void aCloudTapCountsOnceAndEachViewScalesItsDragDistancesOnce() throws Exception {
		set(v, "isOnFrozenPowerup", true);
		set(v, "cloudClicks_", 40);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, 100, 0));
		// A whole down, move and up gesture lowers the count by one, not once per event.
		assertEquals(39, field(v, "cloudClicks_"));

		for (int i = 0; i < 2; i++) {
			GameView g = new GameView(v.getContext(), null);
			g.layout(0, 0, 640, 960); // twice the 320-pixel design
			// Each new view reads 100 at twice the design width, so laying out a second view does
			// not scale the value again.
			assertEquals(100, field(g, "STRAIGHT_DISTANCE"));
		}
	}

	@Test
	public void holdOncePerPiece() throws Exception {
		set(v, "canFallingPieceMove", false); // landed: the hold is refused and stays free
		tapHold();
		assertNull(field(v, "holdPiece"));
		set(v, "canFallingPieceMove", true);
		tapHold();
		Object held = field(v, "holdPiece");
		assertNotNull(held);
		tapHold(); // a second tap for the same piece changes nothing
		assertSame(held, field(v, "holdPiece"));
	}
}
