/*
 * Checks friends, private chat and mail in two ways. End to end, two phones sign up against the
 * StandInServer and act on each other. In isolation, the activity's notifyHandler is fed message
 * codes with hand-made field arrays, and the test reads the lists, rows, toasts and bar colours
 * that result. The helpers find dialogs through ShadowDialog and idle the main looper so that
 * posted work runs before the checks.
 */
package blocks.gphone.main;

import static blocks.gphone.main.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import blocks.gphone.manager.UserInfo;

/** Issue 5 (part): friends, private chat and mail against the stand-in, and the rules of their lists. */
public class FriendsChatMailTest extends StandInTest {
	/**
	 * Device ids of the two phones in the end-to-end tests.
	 */
	static final String A = "111111111111111", B = "222222222222222";
	/**
	 * ARGB colour that a bar button takes while it has something unread.
	 */
	static final int UNREAD = 0xFFC0392B;

	/** The online list's player dialog for this display name. */
	static Dialog player(MainActivity a, String name) {
		a.findViewById(R.id.tab_online).performClick();
		// A one-element array, because the lambda below cannot assign a local variable.
		int[] at = { -1 };
		// The online list fills asynchronously, so it is rescanned until the name appears; if a
		// name appears twice, the last match wins.
		assertTrue(until(() -> {
			for (int i = 0; i < list(a, R.id.onlinelist).getCount(); i++)
				if (name.equals(((UserInfo) list(a, R.id.onlinelist).getItemAtPosition(i)).GetDisplayName()))
					at[0] = i;
			return at[0] >= 0;
		}));
		tap(a, R.id.onlinelist, at[0]);
		return ShadowDialog.getLatestDialog();
	}

	static Dialog tapped(MainActivity a, int list, int pos) {
		tap(a, list, pos);
		return ShadowDialog.getLatestDialog();
	}

	static void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// until(() -> true) idles the main looper once and returns, which lets work posted by the
		// click run.
		until(() -> true);
	}

	static void write(MainActivity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/** Any toast so far said this (two phones toast into one list). */
	static boolean said(String text) {
		return until(() -> ShadowToast.showedToast(text));
	}

	static UserInfo friend(MainActivity a, int pos) {
		return (UserInfo) list(a, R.id.friendlist).getItemAtPosition(pos);
	}

	/**
	 * The eight user fields of this account with the given login. With "0" as login the client
	 * acts as for a guest, as friends() shows.
	 */
	static String[] me(String login) {
		return new String[] { "2", login, "Ann", "0", "", "0", "1", "0" };
	}

	@Test
	public void friends() {
		// user() deletes the shared database before each launch, so each phone signs up as its own
		// account instead of reusing the other's saved login.
		MainActivity b = user(B, "Bob"), a = user(A, "Ann");
		player(a, "Bob").findViewById(R.id.player_add_friend).performClick();
		assertTrue(toasted("Friend added."));
		player(a, "Bob").findViewById(R.id.player_add_friend).performClick();
		assertTrue(toasted("Already in your friends list."));
		// 4436 with an error field is fed straight to the activity, without going through the
		// server.
		a.notifyHandler(4436, new String[] { "error" });
		assertTrue(toasted("Could not add the friend."));

		// After signing in again, the friends list holds the one friend.
		signOutAndIn(a);
		assertTrue(until(() -> list(a, R.id.friendlist).getCount() == 1));
		assertEquals("Bob", friend(a, 0).GetDisplayName());
		a.findViewById(R.id.tab_friends).performClick();
		assertTrue(until(() -> friend(a, 0).GetUserState() == 8194));

		// The row is tapped again before each option, which gives the menu dialog that the tap
		// opens.
		tapped(a, R.id.friendlist, 0).findViewById(R.id.friend_match_history).performClick();
		assertTrue(until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.match_history_win) != null));
		tapped(a, R.id.friendlist, 0).findViewById(R.id.friend_private_chat).performClick();
		assertTrue(shown(a, R.id.privatechatcontentview));
		tapped(a, R.id.friendlist, 0).findViewById(R.id.friend_send_mail).performClick();
		assertEquals("Bob", text(a, R.id.newmail_to_name));

		// After 1792 with me("0") the lobby shows, and the friends tab and friend removal answer
		// as for a guest.
		a.notifyHandler(1792, me("0"));
		assertTrue(until(() -> shown(a, R.id.gameroomlistview)));
		a.findViewById(R.id.tab_friends).performClick();
		assertTrue(toasted("Guests have no friends list. Please sign up."));
		tapped(a, R.id.friendlist, 0).findViewById(R.id.friend_remove_friend).performClick();
		assertTrue(toasted("Guests cannot remove friends."));
		// Restores the real login, so that removal goes ahead after the confirmation.
		a.notifyHandler(1792, me(A));
		until(() -> true);
		tapped(a, R.id.friendlist, 0).findViewById(R.id.friend_remove_friend).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(toasted("Friend removed."));
		assertEquals(0, list(a, R.id.friendlist).getCount());
	}

	@Test
	public void whisper() {
		MainActivity b = user(B, "Bob"), a = user(A, "Ann");
		player(a, "Bob").findViewById(R.id.player_private_chat).performClick();
		// Two lines to one peer arrive as one row whose count is (2).
		for (String s : new String[] { "hi", "how are you" }) {
			write(a, R.id.privatechatinput, s);
			a.findViewById(R.id.privatechatsendbutton).performClick();
		}
		assertTrue(until(() -> list(b, R.id.privatechatlist).getCount() == 1
				&& text(row(b, R.id.privatechatlist, 0), R.id.private_new_count).equals("(2)")));
		assertEquals(UNREAD, colour(b, R.id.bar_chat));
		b.findViewById(R.id.bar_chat).performClick();
		View r = row(b, R.id.privatechatlist, 0);
		assertEquals("Ann", text(r, R.id.private_name));
		// The row previews the newest line, prefixed with "- ".
		assertEquals("- how are you", text(r, R.id.private_text));
		assertFalse(text(r, R.id.private_update).isEmpty());

		tap(b, R.id.privatechatlist, 0);
		// Opening the conversation resets the row's count to (0) and lists the lines newest first.
		assertEquals("(0)", text(row(b, R.id.privatechatlist, 0), R.id.private_new_count));
		assertTrue(shown(b, R.id.privatechatcontentview));
		assertTrue(text(row(b, R.id.privatechatcontentlist, 0), R.id.text).startsWith("Ann: how are you"));
		assertTrue(text(row(b, R.id.privatechatcontentlist, 1), R.id.text).startsWith("Ann: hi"));
	}

	@Test
	public void mail() {
		MainActivity b = user(B, "Bob"), a = user(A, "Ann");
		player(a, "Bob").findViewById(R.id.player_send_mail).performClick();
		// Sending an empty mail brings up an AlertDialog; its negative button keeps the compose
		// view open.
		a.findViewById(R.id.newmail_send).performClick();
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(shown(a, R.id.newmailview));
		write(a, R.id.newmail_title, "Hi");
		write(a, R.id.newmail_content, "Hello Bob");
		a.findViewById(R.id.newmail_send).performClick();
		assertTrue(said("Mail Sent"));
		assertTrue(shown(a, R.id.mail_view));

		// the receiver: pushed, the inbox loaded once, opened and read
		assertTrue(until(() -> colour(b, R.id.bar_mail) == UNREAD));
		b.findViewById(R.id.bar_mail).performClick();
		// The first open of the mail bar shows a ProgressDialog while the inbox loads.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof ProgressDialog && loading.isShowing());
		assertTrue(until(() -> !loading.isShowing()));
		// A second open does not load again: the latest dialog is still the dismissed
		// ProgressDialog.
		b.findViewById(R.id.bar_mail).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, list(b, R.id.mail_list).getCount());
		tap(b, R.id.mail_list, 0);
		// Tapping a row expands it and loads its content, which arrives later; the icon then shows
		// the mail as read.
		assertTrue(until(() -> text(row(b, R.id.mail_list, 0), R.id.mail_content).equals("Hello Bob")));
		View r = row(b, R.id.mail_list, 0);
		assertEquals(View.VISIBLE, r.findViewById(R.id.mail_detail).getVisibility());
		assertEquals(R.drawable.mail_read,
				shadowOf(((ImageView) r.findViewById(R.id.mail_read)).getDrawable()).getCreatedFromResId());

		// reply, discard a second reply
		r.findViewById(R.id.mail_reply).performClick();
		// Reply puts "RE: " before the original title and fills the recipient with the sender.
		assertEquals("RE: Hi", text(b, R.id.newmail_title));
		assertEquals("Ann", text(b, R.id.newmail_to_name));
		b.findViewById(R.id.newmail_send).performClick();
		assertTrue(until(() -> shown(b, R.id.mail_view)));
		row(b, R.id.mail_list, 0).findViewById(R.id.mail_reply).performClick();
		b.findViewById(R.id.newmail_discard).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		// Discarding clears the compose fields and returns to the mail view.
		assertEquals("", text(b, R.id.newmail_title));
		assertTrue(shown(b, R.id.mail_view));

		// the sender of the reply adds its sender as a friend and deletes it
		a.findViewById(R.id.bar_mail).performClick();
		assertTrue(until(() -> list(a, R.id.mail_list).getCount() == 1));
		tap(a, R.id.mail_list, 0);
		row(a, R.id.mail_list, 0).findViewById(R.id.mail_add_friend).performClick();
		assertTrue(said("Friend added."));
		row(a, R.id.mail_list, 0).findViewById(R.id.mail_delete).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(said("Mail Removed"));
		assertEquals(0, list(a, R.id.mail_list).getCount());

		// a read mail comes back with Show All; not oneself as a friend; Remove All
		signOutAndIn(b);
		b.findViewById(R.id.bar_mail).performClick();
		// The mail has been read, so after signing in again it appears only with Show All.
		b.findViewById(R.id.mail_show).performClick();
		assertTrue(until(() -> list(b, R.id.mail_list).getCount() == 1));
		// 4450 pushes a mail to the top of the list; its sender id "1" belongs to b itself, as the
		// refusal below shows.
		b.notifyHandler(4450, new String[] { "99", "Bob", "0", "1", "Note", "now", "1" });
		assertTrue(until(() -> list(b, R.id.mail_list).getCount() == 2));
		row(b, R.id.mail_list, 0).findViewById(R.id.mail_add_friend).performClick();
		assertTrue(toasted("You cannot add yourself as friend."));
		b.findViewById(R.id.mail_remove_all).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, list(b, R.id.mail_list).getCount());
	}

	@Test
	public void friendListRules() {
		MainActivity a = launch(A);
		// Two entries, each made of one leading value and then the eight user fields, for example
		// "7","l7","Zed",...,"9" for the first friend.
		a.notifyHandler(4425, new String[] { "2", "8", "7", "l7", "Zed", "3", "t7", "40", "5", "9", "8", "l8",
				"Yan", "4", "t8", "50", "6", "10" });
		assertTrue(until(() -> list(a, R.id.friendlist).getCount() == 2));
		UserInfo z = friend(a, 0);
		assertArrayEquals(new String[] { "7", "l7", "Zed", "3", "t7", "40", "5", "9" }, z.getStrings());
		// A friend known from this list alone starts in state 8193.
		assertEquals(8193, z.GetUserState());
		// Rows stay in the order received and are not sorted by name, so "Yan" is second.
		assertEquals("Yan", text(row(a, R.id.friendlist, 1), R.id.gusername));

		// the status timer's pass (629112) then the online friends (4429)
		String[] zOn = { "7", "l7", "Zed", "3", "t7", "40", "5", "9", "8194", "4" };
		a.findViewById(R.id.tab_friends).performClick();
		// 4429 carries the eight user fields, then the state, then one more value.
		a.notifyHandler(4429, zOn);
		a.notifyHandler(4429, new String[] { "8", "l8", "Yan", "4", "t8", "50", "6", "10", "8202", "4" });
		assertTrue(until(() -> z.GetUserState() == 8194 && friend(a, 1).GetUserState() == 8202));
		a.notifyHandler(629112, null);
		a.notifyHandler(4429, zOn);
		// Between two 629112 passes only the first friend was reported, so the other falls back to
		// 8193 while the first keeps 8194.
		a.notifyHandler(629112, null);
		assertTrue(until(() -> friend(a, 1).GetUserState() == 8193));
		assertEquals(8194, z.GetUserState());

		tap(a, R.id.friendlist, 0);
		// 4433 removes the friend tapped last, row 0, and leaves the other.
		a.notifyHandler(4433, new String[] { "removed" });
		assertTrue(until(() -> list(a, R.id.friendlist).getCount() == 1));
		assertEquals("Yan", friend(a, 0).GetDisplayName());
	}

	static int unread(MainActivity a) {
		// Reads the adapter's private unread counter, because the screen only draws its effect.
		return (Integer) field(list(a, R.id.mail_list).getAdapter(), "unReadMailCount_");
	}

	static String title(MainActivity a, int pos) {
		return text(row(a, R.id.mail_list, pos), R.id.mail_title);
	}

	@Test
	public void mailAdapterRules() throws Exception {
		MainActivity a = launch(A);
		// Both mails carry state 2, read per Mail.getState, so the counter stays 0 and the bar is
		// not coloured.
		a.notifyHandler(4442, new String[] { "2", "7", "5", "Zed", "3", "7", "Hi", "t1", "2", "6", "Yan", "4", "8",
				"Yo", "t2", "2" });
		assertTrue(until(() -> list(a, R.id.mail_list).getCount() == 2));
		View r = row(a, R.id.mail_list, 0);
		assertEquals("Hi", text(r, R.id.mail_title));
		assertEquals("From: Zed", text(r, R.id.mail_from));
		assertEquals("t1", text(r, R.id.mail_date));
		assertEquals("Yo", title(a, 1));
		assertNotEquals(UNREAD, colour(a, R.id.bar_mail));
		assertEquals(0, unread(a));

		// A pushed mail with state 1 goes to the top, colours the mail bar and raises the counter
		// to 1.
		a.notifyHandler(4450, new String[] { "9", "Xi", "0", "9", "New", "t3", "1" });
		assertTrue(until(() -> list(a, R.id.mail_list).getCount() == 3));
		assertEquals("New", title(a, 0));
		assertEquals(UNREAD, colour(a, R.id.bar_mail));
		assertEquals(1, unread(a));

		tap(a, R.id.mail_list, 1);
		assertEquals(View.VISIBLE, row(a, R.id.mail_list, 1).findViewById(R.id.mail_detail).getVisibility());
		// 4448 removes the tapped mail, "Hi" at row 1, and collapses the detail of every row.
		a.notifyHandler(4448, new String[] { "removed" });
		assertTrue(until(() -> list(a, R.id.mail_list).getCount() == 2));
		assertEquals("New", title(a, 0));
		assertEquals("Yo", title(a, 1));
		for (int i = 0; i < 2; i++)
			assertEquals(View.GONE, row(a, R.id.mail_list, i).findViewById(R.id.mail_detail).getVisibility());

		tap(a, R.id.mail_list, 0);
		tap(a, R.id.mail_list, 1);
		// Opening the unread mail at the top brings the counter back to 0.
		assertEquals(0, unread(a));
	}

	@Test
	public void privateChatListRules() {
		MainActivity a = launch(A);
		// Rows group by the second field, so ids 7 and 8 give two rows.
		a.notifyHandler(2817, new String[] { "a rather long line", "7", "Zed", "3" });
		a.notifyHandler(2817, new String[] { "yo", "8", "Yan", "4" });
		a.notifyHandler(2817, new String[] { "yo again", "8", "Yan", "4" });
		// This line has id 7 and display name "!console". It adds to the first row's count but
		// does not replace that row's preview.
		a.notifyHandler(2817, new String[] { "joined", "7", "!console", "Zed" });
		assertTrue(until(() -> list(a, R.id.privatechatlist).getCount() == 2));
		View z = row(a, R.id.privatechatlist, 0), y = row(a, R.id.privatechatlist, 1);
		// Previews are cut to 12 characters plus "...", so "a rather long line" becomes "a rather
		// lon...".
		assertEquals("- a rather lon...", text(z, R.id.private_text));
		assertEquals("(2)", text(z, R.id.private_new_count));
		assertEquals("- yo again", text(y, R.id.private_text));
		assertEquals("(2)", text(y, R.id.private_new_count));

		tap(a, R.id.privatechatlist, 0);
		assertEquals("(0)", text(row(a, R.id.privatechatlist, 0), R.id.private_new_count));
		// While that conversation is open, a new line from it updates the preview but leaves the
		// count at (0).
		a.notifyHandler(2817, new String[] { "more", "7", "Zed", "3" });
		until(() -> true);
		assertEquals("(0)", text(row(a, R.id.privatechatlist, 0), R.id.private_new_count));
		assertEquals("- more", text(row(a, R.id.privatechatlist, 0), R.id.private_text));
	}
}
