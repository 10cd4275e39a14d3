package blocks.gphone.main;

import static android.view.KeyEvent.*;
import static blocks.gphone.main.AppHost.*;
import static blocks.gphone.main.RoomTest.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import blocks.gphone.ui.GameView;

import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;


/** Issue 4, jobs 3 and 4: a two-player game; the in-game chat and the console lines. */
public class GameTest extends StandInTest {

	/** Ann creates a room, Bob joins it from the list, and the server starts the game. */
	static MainActivity[] game() {
		// Ann (p[0]) creates the room and Bob (p[1]) joins it, so each test can tell the two
		// players apart by index.
		MainActivity[] p = players("Ann", "Bob");
		create(p[0], R.id.groomcreate, "Duel", "");
		p[1].findViewById(R.id.tab_lobby).performClick();
		// Waits until Bob's list shows the room, because the row click below needs a row at
		// position 0.
		assertTrue(until(() -> rooms(p[1]).getAdapter().getCount() == 1));
		rooms(p[1]).performItemClick(row(p[1], R.id.groomlist, 0), 0, 0);
		// The game has started only once both phones show the game view.
		assertTrue(until(() -> shown(p[0], R.id.groomgameview) && shown(p[1], R.id.groomgameview)));
		return p;
	}

	static GameView view(MainActivity a) {
		return (GameView) a.findViewById(R.id.gameview);
	}

	static Object get(MainActivity a, String name) {
		return field(view(a), name);
	}

	/** Whether the board holds v (0: any block) in column col (-1: any column). */
	static boolean has(MainActivity a, String board, int col, int v) {
		Integer[][] b = (Integer[][]) get(a, board);
		for (int c = 0; c < b.length; c++)
			for (Integer x : b[c])
				if ((col < 0 || c == col) && x != null && (v == 0 ? x != 0 : x == v))
					return true;
		return false;
	}

	static void key(MainActivity a, int code) {
		a.onKeyDown(code, new KeyEvent(ACTION_DOWN, code));
	}

	/** Fills Ann's rows from..19 with blocks, column 0 left empty when hole is set (no full line). */
	static void fill(MainActivity a, int from, boolean hole) {
		Integer[][] b = (Integer[][]) get(a, "myBoard");
		// The board is indexed [column][row], with 10 columns and 20 rows. For example, from 18
		// without a hole fills rows 18 and 19, which makes two full lines. With a hole, column 0
		// stays 0, so no row is full.
		for (int c = 0; c < 10; c++)
			for (int r = from; r < 20; r++)
				b[c][r] = hole && c == 0 ? 0 : 1;
	}

	/** Opens the options menu and picks the item with this title. */
	static void menu(MainActivity a, String title) {
		RoboMenu m = new RoboMenu(a);
		a.onPrepareOptionsMenu(m);
		a.onMenuItemSelected(0, m.findMenuItem(title));
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/**
	 * Reads only row 0, which is the newest line. An empty list gives "".
	 */
	static String chat(MainActivity a, int list) {
		ListView lv = (ListView) a.findViewById(list);
		return lv.getAdapter().getCount() == 0 ? ""
				: ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void twoPlayerGame() {
		MainActivity[] p = game();
		MainActivity ann = p[0], bob = p[1];
		// pieces fall; keys rotate, move to the wall and drop; Bob sees Ann's board
		assertTrue(until(() -> (Boolean) get(ann, "canFallingPieceMove")));
		int y = (Integer) get(ann, "fallingPieceCenterY"), r = (Integer) get(ann, "fallingPieceRotation");
		Object[] turns = (Object[]) field(((List<?>) get(ann, "pieces_")).get(0), "atDirection");
		key(ann, KEYCODE_DPAD_UP);
		// Rotation may stay the same only for a piece with a single direction.
		assertTrue(r != (Integer) get(ann, "fallingPieceRotation") || turns.length == 1);
		// Proves the piece fell at least one step after the rotation.
		assertTrue(until(() -> (Integer) get(ann, "fallingPieceCenterY") > y));
		// The check below expects the dropped piece to end up in column 0.
		for (int i = 0; i < 6; i++)
			key(ann, KEYCODE_DPAD_LEFT);
		key(ann, KEYCODE_DPAD_CENTER);
		assertTrue(until(() -> has(ann, "myBoard", 0, 0)));
		assertTrue(until(() -> has(bob, "oppBoard", 0, 0)));

		// hold; then two full lines clear, score and send Bob an item that adds a row to his board
		assertTrue(until(() -> (Boolean) get(ann, "canFallingPieceMove")));
		// The touch lands 2 pixels inside the hold box's corner.
		view(ann).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
				(Integer) get(ann, "holdX") + 2, (Integer) get(ann, "holdY") + 2, 0));
		assertNotNull(get(ann, "holdPiece"));
		// Rows 18 and 19 are now full, so the next drop clears two lines. Both clients must then
		// agree on a score of "3".
		fill(ann, 18, false);
		key(ann, KEYCODE_DPAD_CENTER);
		assertTrue(until(() -> bob.manager_.getOpponentInfo().GetScore().equals("3")
				&& ann.manager_.getUserInfo().GetScore().equals("3")));
		assertTrue(until(() -> has(bob, "myBoard", -1, 9)));

		// Ann's board tops out: both get their result, then both start a new game
		fill(ann, 0, true);
		// The result dialogs are read from their fields once and are reused for the second game
		// end below.
		Dialog annEnd = (Dialog) field(ann, "gameResultDialog_"), bobEnd = (Dialog) field(bob, "gameResultDialog_");
		assertTrue(until(() -> text(annEnd, R.id.result_score).equals("Score:(+3)")
				&& text(bobEnd, R.id.result_score).equals("Score:(+0)")));
		assertTrue(annEnd.isShowing() && bobEnd.isShowing());
		assertEquals("You lost the game.", text(annEnd, R.id.result_desc));
		assertEquals("You won the game!", text(bobEnd, R.id.result_desc));
		assertEquals("Coins:(+0)", text(annEnd, R.id.result_cash));
		assertTrue(until(() -> chat(ann, R.id.globbychatlist).equals("Game over.")));
		annEnd.findViewById(R.id.result_new_game).performClick();
		bobEnd.findViewById(R.id.result_new_game).performClick();
		assertTrue(until(() -> !view(ann).getIsGameOver() && !view(bob).getIsGameOver()));
		// Column 9 was filled before the end, so an empty column 9 shows the board was reset.
		assertFalse(has(ann, "myBoard", 9, 0));

		// after the next end Bob leaves, and Ann's countdown leaves by itself
		fill(ann, 0, true);
		assertTrue(until(() -> annEnd.isShowing() && bobEnd.isShowing()));
		bobEnd.findViewById(R.id.result_leave).performClick();
		assertTrue(until(() -> bob.manager_.getRoom() == null && shown(bob, R.id.gameroomlistview)));
		assertNotNull(ann.manager_.getRoom());
		// The longer limit leaves time for Ann's countdown to leave the room without a tap.
		assertTrue(until(17, () -> ann.manager_.getRoom() == null && !annEnd.isShowing()));
	}

	@Test
	public void inGameChatAndConsoleLines() {
		MainActivity[] p = game();
		MainActivity ann = p[0], bob = p[1];
		menu(ann, "Chat");
		assertTrue(until(() -> shown(ann, R.id.groomchatview)));
		((EditText) ann.findViewById(R.id.groomchatinput)).setText("hello");
		ann.findViewById(R.id.groomsendbutton).performClick();
		assertTrue(until(() -> chat(bob, R.id.groomchatlist).startsWith("Ann: hello")));
		assertTrue(chat(ann, R.id.groomchatlist).startsWith("Ann: hello"));

		// Bob quits mid-game: the game's console lines (they go to the lobby chat; the game over line
		// is checked in twoPlayerGame)
		menu(bob, "Game Lobby");
		bob.findViewById(R.id.groomleave).performClick();
		yes();
		// Console lines go to the lobby chat, and chat() reads the newest row.
		assertTrue(until(() -> chat(ann, R.id.globbychatlist).equals("Bob has quit the game.")));
		assertTrue(until(() -> chat(bob, R.id.globbychatlist).equals("You have left the game room.")));
		assertTrue(view(bob).getIsGameOver());
	}
}
