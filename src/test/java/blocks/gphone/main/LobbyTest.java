/*
 * Drives the lobby screens of a launched MainActivity against the game server, with RawClient
 * sockets as the other players. Most tests sign Ann in, add players either as second activities or
 * raw clients, then poll with until() until the lobby chat list, the online list, the ranking list
 * or a player dialog shows the expected rows or toast. The tap() helper links the online list to
 * the player dialog by display name, and rawGame() builds the ranking and match history records
 * that the later tests read back. The last test feeds handler messages directly, with no server
 * involved.
 */
package blocks.gphone.main;

import static blocks.gphone.main.AppHost.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import blocks.gphone.manager.UserInfo;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


/** Issue 4 (jobs 5-8): lobby chat, online players and the player dialog, ranking, match history. */
public class LobbyTest extends StandInTest {
	/**
	 * Fixed IMEIs so each phone's account can be told apart; ANN is also the value given to the
	 * officer property.
	 */
	private static final String ANN = "400000000000001", BOB = "400000000000002";

	/**
	 * Runs after every test so that an officer set by one test is not seen by the next test in the
	 * same JVM.
	 */
	@After
	public void clearOfficer() {
		System.clearProperty("standin.officer");
	}

	/** A second phone: its own IMEI and no saved login. */
	private static MainActivity second(String imei) {
		// Dropping the app database before launching removes the first phone's saved login, so
		// this activity starts at the login screen as a different phone.
		RuntimeEnvironment.getApplication().deleteDatabase("blocks");
		return launch(imei);
	}

	/** Taps the online list's row of this display name, then a button of the player dialog. */
	private static void tap(MainActivity a, String name, int button) {
		// Only the first row whose display name matches is tapped; if none matches, the loop ends
		// and the test fails with the name that was missing.
		ListView lv = a.findViewById(R.id.onlinelist);
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (((UserInfo) lv.getAdapter().getItem(i)).GetDisplayName().equals(name)) {
				lv.performItemClick(null, i, i);
				// The player dialog is the newest dialog once the row is clicked, so the button is
				// looked up there.
				ShadowDialog.getLatestDialog().findViewById(button).performClick();
				return;
			}
		throw new AssertionError("no row " + name);
	}

	private static int onlineRows(MainActivity a) {
		return ((ListView) a.findViewById(R.id.onlinelist)).getAdapter().getCount();
	}

	/** Two raw users play a game in a room: Rick scores 30 and loses, Rose earns 50 cash and wins. */
	private static void rawGame() throws Exception {
		// Each next() blocks until that reply type arrives, so every step starts only after the
		// server has answered the one before it.
		RawClient rick = RawClient.signIn("400000000000003", "Rick");
		RawClient rose = RawClient.signIn("400000000000004", "Rose");
		rick.send(4128, "r", "0", "");
		rose.send(4133, rick.next(4129)[0], "");
		rick.next(4096);
		rose.next(4096);
		rick.send(4454, "30");
		rose.send(4456, "50");
		rose.next(4455);
		rick.send(4101);
		rick.next(4113);
		rose.next(4113);
	}

	@Test
	public void lobbyChatNewestFirstWithUnreadTabAndConsoleCommands() throws Exception {
		MainActivity a = launch(ANN);
		signUpAndIn(a, "Ann", "pw");
		RawClient rob = RawClient.signIn(BOB, "Rob");
		ListView lv = a.findViewById(R.id.globbychatlist);
		// The unread colour is read from the drawable resource itself rather than written out, so
		// a change to the theme keeps the assertion valid.
		int unread = ((ColorDrawable) a.getDrawable(R.drawable.tab_chat_unread_btn).getCurrent()).getColor();
		rob.send(2560, "hello");
		assertTrue(until(() -> lv.getAdapter().getCount() == 1));
		// Rob's message arrives while the chat tab is not open, so the tab is expected to turn to
		// the unread colour.
		assertEquals(unread, colour(a, R.id.tab_chat));
		a.findViewById(R.id.tab_chat).performClick();
		assertTrue(shown(a, R.id.globbychatview));
		assertNotEquals(unread, colour(a, R.id.tab_chat));

		// Lines starting with *?* are console commands; the first one is checked at the end
		// through lag_, which must become 5.
		chat(a, "*?*lag 5");
		chat(a, "*?*test");
		assertTrue(toasted(a.getString(R.string.info_create_room_done)));
		chat(a, "hi all");
		// Only Rob's and Ann's plain lines count as rows; the two console commands add none.
		assertTrue(until(() -> lv.getAdapter().getCount() == 2));
		// Row 0 holds the newest line, so Ann's later message sits above Rob's earlier one.
		assertTrue(text(row(a, R.id.globbychatlist, 0), R.id.text).startsWith("Ann: hi all"));
		assertTrue(text(row(a, R.id.globbychatlist, 1), R.id.text).startsWith("Rob: hello"));
		assertEquals(colour(a, R.id.tab_chat), ((ColorDrawable) a.getDrawable(R.drawable.tab_chat_btn).getCurrent()).getColor());
		// Rob receives both chats in arrival order, his own line included.
		assertTrue(until(() -> rob.chats().size() == 2));
		assertEquals("[hello, hi all]", rob.chats().toString());
		assertEquals(5, a.manager_.lag_);
	}

	@Test
	public void onlinePlayersRefreshAndPlayerDialog() throws Exception {
		MainActivity a = launch(ANN);
		signUpAndIn(a, "Ann", "pw");
		a.findViewById(R.id.tab_online).performClick();
		assertTrue(until(() -> onlineRows(a) == 1));
		// A guest sign-in and Bob bring the list to 3 rows, Ann included.
		RawClient.signIn("0", "");
		RawClient.signIn(BOB, "Bob");
		// the timer refreshes the list shown (every Core.UPDATE_ONLINE_PLAYER_TIMER)
		assertTrue(until(40, () -> onlineRows(a) == 3));

		// Ann taps her own row, so private chat and add friend are both refused; a guest row
		// refuses add friend for its own reason.
		tap(a, "Ann", R.id.player_private_chat);
		assertTrue(toasted(a.getString(R.string.info_cannot_chat_self)));
		tap(a, "Ann", R.id.player_add_friend);
		assertTrue(toasted(a.getString(R.string.info_cannot_add_self_friend)));
		tap(a, "Guest g2", R.id.player_add_friend);
		assertTrue(toasted(a.getString(R.string.info_cannot_add_guest_friend)));
	}

	@Test
	public void muteAndSuspendAnswerByOfficer() throws Exception {
		// Set before launch so that Ann's IMEI holds officer rights for this test.
		System.setProperty("standin.officer", ANN);
		MainActivity a = launch(ANN);
		signUpAndIn(a, "Ann", "pw");
		MainActivity b = second(BOB);
		signUpAndIn(b, "Bob", "pw");
		b.findViewById(R.id.tab_online).performClick();
		assertTrue(until(() -> onlineRows(b) == 2));
		// Bob is not the officer, so his mute of Ann is refused.
		tap(b, "Ann", R.id.player_mute);
		yes();
		assertTrue(toasted("You don't have the privilege to do that."));

		a.findViewById(R.id.tab_online).performClick();
		assertTrue(until(() -> onlineRows(a) == 2));
		tap(a, "Bob", R.id.player_mute);
		yes();
		assertTrue(toasted("User Muted!"));
		// After Ann mutes Bob, his next lobby line is blocked with the time left.
		chat(b, "spam");
		assertTrue(toasted("You are muted for 30 more minute(s)."));
		tap(a, "Bob", R.id.player_suspend);
		yes();
		assertTrue(toasted("User Suspended!"));
		// Bob exits to the login screen; because Ann suspended him, his next login is refused.
		b.findViewById(R.id.tab_lobby).performClick();
		b.findViewById(R.id.bar_exit).performClick();
		yes();
		assertTrue(until(() -> shown(b, R.id.loginview)));
		b.findViewById(R.id.login_button_view).performClick();
		assertTrue(toasted("Your account is temporarily suspended for 60 minute(s). Please try login later."));
	}

	@Test
	public void userRankingByScoreOrCashWithRecords() throws Exception {
		rawGame();
		MainActivity a = launch(ANN);
		signUpAndIn(a, "Ann", "pw");
		a.findViewById(R.id.tab_profile).performClick();
		a.findViewById(R.id.profilerankbtn).performClick();
		assertTrue(shown(a, R.id.userranklistview));
		ListView lv = a.findViewById(R.id.userranklist);
		// Three rows: Rick, Rose and Ann. By score Rick's 30 ranks first although he lost.
		assertTrue(until(() -> lv.getAdapter().getCount() == 3));
		View r = row(a, R.id.userranklist, 0);
		assertEquals("Rick", text(r, R.id.grankusername));
		assertEquals("Win: 0", text(r, R.id.grankuserwin));
		assertEquals("Loss: 1", text(r, R.id.grankuserlose));
		assertEquals("Tie: 0", text(r, R.id.grankusertie));
		assertEquals("Total: 1", text(r, R.id.grankusertotal));
		// By cash Rose's 50 ranks first, and her row shows the win.
		a.findViewById(R.id.userrankbycash).performClick();
		assertTrue(until(() -> text(row(a, R.id.userranklist, 0), R.id.grankusername).equals("Rose")));
		assertEquals("Win: 1", text(row(a, R.id.userranklist, 0), R.id.grankuserwin));
	}

	@Test
	public void matchHistoryFromTheServerAndGuestRefused() throws Exception {
		rawGame();
		RawClient.signIn("0", "");
		MainActivity a = launch(ANN);
		signUpAndIn(a, "Ann", "pw");
		a.findViewById(R.id.tab_online).performClick();
		// Four rows: Rick, Rose, the guest and Ann.
		assertTrue(until(() -> onlineRows(a) == 4));
		tap(a, "Guest g3", R.id.player_match_history);
		assertTrue(toasted(a.getString(R.string.info_guest_no_match_history)));
		tap(a, "Rose", R.id.player_match_history);
		assertTrue(until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.match_history_win) != null));
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("Win: 1", ((TextView) d.findViewById(R.id.match_history_win)).getText().toString());
		assertEquals("Loss: 0", ((TextView) d.findViewById(R.id.match_history_loss)).getText().toString());
		assertEquals("Tie: 0", ((TextView) d.findViewById(R.id.match_history_tie)).getText().toString());
	}

	@Test
	public void onlineListKeepsRefreshedRowsAndDropsOthers() {
		MainActivity a = launch(ANN);
		a.findViewById(R.id.tab_online).performClick();
		// The first two sends add rows with ids 1 and 2; the third reuses id 2, so the count stays
		// at 2 instead of 3.
		a.notifyHandler(2065, new String[] { "1", "l", "One", "0", "", "0", "1", "0", "8194", "4" });
		a.notifyHandler(2065, new String[] { "2", "l", "Two", "0", "", "0", "1", "0", "8194", "4" });
		a.notifyHandler(2065, new String[] { "2", "l", "Two+", "0", "", "0", "1", "0", "8194", "4" });
		until(() -> true);
		assertEquals(2, onlineRows(a));
		// The test expects this message to keep only the rows refreshed since the last such
		// message. Here both rows survive, and then row 2 is refreshed with score 5.
		a.notifyHandler(39313, null);
		a.notifyHandler(2065, new String[] { "2", "l", "Two", "0", "", "5", "1", "0", "8194", "4" });
		until(() -> true);
		assertEquals(2, onlineRows(a));
		// Row 1 was not refreshed after the previous 39313, so it is dropped, leaving only row 2
		// with its new score.
		a.notifyHandler(39313, null);
		until(() -> true);
		assertEquals(1, onlineRows(a));
		assertEquals("Score: 5", text(row(a, R.id.onlinelist, 0), R.id.guserscore));
		// Nothing was refreshed since, so the last row goes too.
		a.notifyHandler(39313, null);
		until(() -> true);
		assertEquals(0, onlineRows(a));
	}
}
