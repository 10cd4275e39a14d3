package blocks.gphone.main;

import static blocks.gphone.main.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import blocks.gphone.manager.GameRoom;

import java.util.Timer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;


/** Issue 4, jobs 1 and 2: the lobby's room list; creating, joining and leaving rooms. */
public class RoomTest extends StandInTest {

	static ListView rooms(MainActivity a) {
		return (ListView) a.findViewById(R.id.groomlist);
	}

	/**
	 * Robolectric's drawable shadow keeps the resource id the drawable was loaded from, so a row's
	 * icon can be compared with R.drawable.
	 */
	static int img(View row, int id) {
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Clicks a create button, fills the create dialog and sends it. */
	static Dialog create(MainActivity a, int button, String name, String pw) {
		a.findViewById(button).performClick();
		// The click opens the create dialog, so the latest dialog is that one.
		Dialog d = ShadowDialog.getLatestDialog();
		type(d, R.id.droomname, name);
		type(d, R.id.droompassword, pw);
		d.findViewById(R.id.droombutton).performClick();
		return d;
	}

	@Test
	public void roomListRefreshesByTimer() {
		MainActivity[] p = players("Ann", "Bob");
		MainActivity bob = p[1];
		// Waiting for the empty-list button shows Bob's lobby has loaded its empty list before Ann
		// creates a room.
		assertTrue(until(() -> shown(bob, R.id.groomemptycreate)));
		create(p[0], R.id.groomemptycreate, "Ann room", "pw");
		assertTrue(toasted("Room created."));
		// Bob stays on the lobby: only its timer asks again
		assertTrue(until(() -> rooms(bob).getAdapter().getCount() == 1));
		assertFalse(shown(bob, R.id.groomemptycreate));
		View r = row(bob, R.id.groomlist, 0);
		assertEquals("Ann room", text(r, R.id.groomname));
		assertEquals("Ann", text(r, R.id.groomhost));
		// Locked because the room was made with password "pw"; the host fills the first seat and
		// the second stays empty.
		assertEquals(R.drawable.lock, img(r, R.id.groomlockimg));
		assertEquals(R.drawable.room_has_person, img(r, R.id.groomimg));
		assertEquals(R.drawable.room_no_person, img(r, R.id.groomimg2));
	}

	@Test
	public void createJoinAndLeaveRooms() {
		MainActivity[] p = players("Ann", "Bob", "Cid");
		MainActivity ann = p[0], bob = p[1], cid = p[2];
		// the room name checks
		Dialog d = create(ann, R.id.groomcreate, "Ann_room", "");
		// The underscore is refused.
		assertTrue(toasted("Only English letters, numbers and spaces are allowed in the room name."));
		type(d, R.id.droomname, "Ann room number 199");
		d.findViewById(R.id.droombutton).performClick();
		// This name has 19 characters and is refused; the 18-character name below passes.
		assertTrue(toasted("The room name or password is too long."));
		server.failRooms = true; // a refused creation hides the progress and lets the user retry
		type(d, R.id.droomname, "Ann room");
		d.findViewById(R.id.droombutton).performClick();
		assertTrue(toasted(ann.getString(R.string.info_create_room_error)));
		// The progress dialog is private, so it is read by reflection.
		assertFalse(((Dialog) field(ann, "mProgressDialog")).isShowing());
		server.failRooms = false;
		type(d, R.id.droomname, "Ann room number 18");
		type(d, R.id.droompassword, "pw");
		d.findViewById(R.id.droombutton).performClick();
		assertTrue(toasted("Room created."));
		assertFalse(d.isShowing());

		// a locked room asks its password; a wrong one is refused
		bob.findViewById(R.id.tab_lobby).performClick();
		assertTrue(until(() -> rooms(bob).getAdapter().getCount() == 1));
		rooms(bob).performItemClick(row(bob, R.id.groomlist, 0), 0, 0);
		Dialog join = ShadowDialog.getLatestDialog();
		type(join, R.id.djoinpassword, "bad");
		join.findViewById(R.id.djoinbutton).performClick();
		assertTrue(toasted("Wrong password."));
		type(join, R.id.djoinpassword, "pw");
		join.findViewById(R.id.djoinbutton).performClick();
		// Joining answers asynchronously, so the test waits for both the room and the closed
		// dialog.
		assertTrue(until(() -> bob.manager_.getRoom() != null && !join.isShowing()));

		// a full room is refused
		cid.findViewById(R.id.tab_lobby).performClick();
		// Waits until the second seat shows taken, so Cid clicks a list that already knows the
		// room is full.
		assertTrue(until(() -> rooms(cid).getAdapter().getCount() == 1
				&& img(row(cid, R.id.groomlist, 0), R.id.groomimg2) == R.drawable.room_has_person));
		rooms(cid).performItemClick(row(cid, R.id.groomlist, 0), 0, 0);
		assertTrue(toasted("This room is full."));
		assertNull(cid.manager_.getRoom());

		// leaving asks first (Bob goes from the game to the lobby)
		bob.findViewById(R.id.bar_exit).performClick();
		bob.findViewById(R.id.groomleave).performClick();
		yes();
		assertTrue(until(() -> bob.manager_.getRoom() == null && shown(bob, R.id.gameroomlistview)));
		assertTrue(until(() -> ann.manager_.getOpponentInfo() == null));
		// Ann won by the quit and stays for a new game (or her countdown would leave the room)
		((Dialog) field(ann, "gameResultDialog_")).findViewById(R.id.result_new_game).performClick();

		// creating while in a room asks first
		ann.findViewById(R.id.groomcreate).performClick();
		yes();
		assertTrue(until(() -> ann.manager_.getRoom() == null));
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.droomname));
	}

	/**
	 * Feeds the handler a fake server message; the record has the server's seven room fields, then
	 * eight fields of the host.
	 */
	static void post(MainActivity a, int what, String id) {
		a.getHandler().obtainMessage(what, id == null ? null : new String[] { id, "Room " + id, "", "0", "1", "2",
				"12288", "9", "host", "Host", "0", "", "0", "1", "0" }).sendToTarget();
		// Runs the main looper so the posted message is handled before the next step.
		until(() -> true);
	}

	/**
	 * Joins the ids in list order, so "123" means rooms 1, 2 and 3.
	 */
	static String ids(MainActivity a) {
		String s = "";
		for (int i = 0; i < rooms(a).getAdapter().getCount(); i++)
			s += ((GameRoom) rooms(a).getAdapter().getItem(i)).getId();
		return s;
	}

	/** GameRoomListAdapter's clean, driven by the handler's messages for a refresh (39315) and a room (2081). */
	@Test
	public void roomListKeepsRefreshedRowsAndDropsOthers() {
		MainActivity a = launch("358000000000009");
		((Timer) field(a, "mUpdateGameRoomListTask")).cancel(); // the test refreshes
		post(a, 65545, null); // the lobby
		assertTrue(shown(a, R.id.groomemptycreate));
		post(a, 2081, "1");
		post(a, 2081, "2");
		post(a, 2081, "3");
		assertFalse(shown(a, R.id.groomemptycreate));
		post(a, 39315, null);
		// A refresh keeps only the rows announced since the last refresh; 3 and 1 come again, so
		// "13" stays, still in the list's order.
		assertEquals("123", ids(a));
		post(a, 2081, "3");
		post(a, 2081, "1");
		post(a, 39315, null);
		assertEquals("13", ids(a));
		post(a, 39315, null);
		assertEquals("", ids(a));
		// A list emptied by a refresh still hides the create button until a second refresh also
		// finds nothing.
		assertFalse(shown(a, R.id.groomemptycreate));
		post(a, 39315, null);
		assertTrue(shown(a, R.id.groomemptycreate));
	}
}
