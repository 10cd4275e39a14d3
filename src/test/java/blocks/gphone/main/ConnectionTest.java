/*
 * Runs a signed-in client against the StandInServer that StandInTest supplies. The server pushes
 * messages by code, and chat lines such as "*?*dcsocket" set up drops and other conditions. Each
 * test waits with until for the result in toasts, dialogs, the lobby chat or the server's own
 * counters.
 */
package blocks.gphone.main;

import static blocks.gphone.main.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;

import ding.commons.Msg;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 6: keep-alive, reconnect after a drop, poke, and the server's notices. */
public class ConnectionTest extends StandInTest {
	private static final String ANN = "1"; // the stand-in's first account

	private static MainActivity signedIn() {
		MainActivity a = launch("222222222222222");
		signUpAndIn(a, "Ann", "pw");
		a.findViewById(R.id.tab_chat).performClick();
		return a;
	}

	private static AlertDialog alert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Up to three 10-second waits, 30 s in all, for effects slower than one until allows; it
	 * returns on the first success.
	 */
	private static boolean untilLong(BooleanSupplier c) {
		return until(c) || until(c) || until(c);
	}

	@Test
	public void keepAliveAnswersUnlessInactive() {
		MainActivity a = signedIn();
		server.send(ANN, new Msg(4464, null));
		// server.actives counts this account's replies to 4464; the first reply must arrive before
		// the client is made inactive.
		assertTrue(until(() -> server.actives(ANN) == 1));
		chat(a, "*?*inactive");
		server.send(ANN, new Msg(4464, null));
		// The 4522 toast is awaited before the count is read, which gives the second 4464 time to
		// be handled.
		server.send(ANN, new Msg(4522, new String[] { "asked" }));
		assertTrue(toasted("asked"));
		chat(a, "still here");
		assertTrue(until(() -> lobbyChat(a).contains("still here")));
		// The count is still 1 after the later chat, so the client stayed silent on the second
		// 4464 while its chat still went through.
		assertEquals(1, server.actives(ANN));
	}

	@Test
	public void reconnectsAfterADropAndLogsOutWhenRefused() {
		MainActivity a = signedIn();
		synchronized (server) { // the stand-in takes no new socket while the chat is queued
			chat(a, "*?*dcsocket");
			chat(a, "sent while down");
		}
		// The line sent while the socket was down still reaches the lobby after the reconnect.
		assertTrue(until(() -> lobbyChat(a).contains("sent while down")));
		assertTrue(ShadowToast.showedToast("Reconnecting...(1)"));
		assertTrue(ShadowToast.showedToast("Reconnected."));
		chat(a, "and after");
		assertTrue(until(() -> lobbyChat(a).contains("and after")));

		// With binds refused every reconnect fails; after the toast for attempt 5 the client gives
		// up and returns to the login view.
		server.refuseBinds = true;
		server.drop(ANN);
		assertTrue(until(() -> shown(a, R.id.loginview)));
		assertTrue(ShadowToast.showedToast("Reconnecting...(5)"));
		assertTrue(ShadowToast.showedToast("Failed to reconnect..."));

		// signing out while a reconnect waits for its new socket: that socket is closed too
		Set<?> conns = (Set<?>) field(server, "conns_");
		Set<Object> open;
		synchronized (server) {
			open = new HashSet<Object>(conns);
		}
		server.refuseBinds = false;
		a.findViewById(R.id.login_button_view).performClick();
		assertTrue(until(() -> shown(a, R.id.gameroomlistview)));
		// Clears earlier toasts so that the next check sees only this drop's first attempt.
		ShadowToast.reset();
		synchronized (server) {
			chat(a, "*?*dcsocket");
			assertTrue(until(() -> ShadowToast.showedToast("Reconnecting...(1)")));
			// Signs out while the held lock still keeps the reconnect's new socket waiting.
			signOut(a);
		}
		// Passes once every connection the server holds was already open at the snapshot, so the
		// sockets of the new sign-in and of the pending reconnect were both closed.
		assertTrue(until(() -> {
			synchronized (server) {
				return open.containsAll(conns);
			}
		}));
	}

	@Test
	public void pokeIsAnsweredOrLeavesTheRoom() throws Exception {
		MainActivity a = signedIn();
		a.findViewById(R.id.tab_lobby).performClick();
		createRoom(a);

		RawClient bob = RawClient.signIn("peer", "Bob");
		bob.send(4462, ANN, "poke");
		assertTrue(until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.poke_yes) != null));
		Dialog d = ShadowDialog.getLatestDialog();
		TextView no = (TextView) d.findViewById(R.id.poke_no);
		// The No button counts down in its label, for example "No (leaving in 9)".
		assertTrue(until(() -> no.getText().toString().matches("No \\(leaving in \\d+\\)")));
		d.findViewById(R.id.poke_yes).performClick();
		assertFalse(d.isShowing());
		assertArrayEquals(new String[] { ANN, "response", "yes" }, bob.next(4462));

		bob.send(4462, ANN, "poke");
		assertTrue(until(() -> d.isShowing()));
		no.performClick();
		assertEquals("Do you want to leave this room?", shadowOf(alert()).getMessage().toString());
		// Declining to leave does not keep the room. The countdown still runs out and the client
		// leaves, which can take longer than one until allows, hence untilLong.
		alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(untilLong(() -> lobbyChat(a).contains("You have left the game room")));
		assertTrue(lobbyChat(a).contains("You did not answer in time and left the room."));
		assertFalse(d.isShowing());

		// no, then yes to leaving: the poke dialog closes and its timers stop
		createRoom(a);
		bob.send(4462, ANN, "poke");
		assertTrue(until(() -> d.isShowing()));
		no.performClick();
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(until(() -> !d.isShowing()));
		assertTrue(until(() -> a.manager_.getRoom() == null));
		// A cancelled java.util.Timer throws IllegalStateException on schedule, which shows that
		// both poke timers were cancelled.
		for (String timer : new String[] { "pokeTimerUpdate_", "pokeQuit_" })
			assertThrows(IllegalStateException.class, () -> ((Timer) field(a, timer)).schedule(new TimerTask() {
				public void run() {
				}
			}, 0));
	}

	private static void createRoom(MainActivity a) {
		RoomTest.create(a, R.id.groomemptycreate, "Den", "");
		assertTrue(toasted("Room created."));
	}

	@Test
	public void serverNotices() {
		// requireUpdate and offerUpdate make the server answer the launch with an update notice,
		// shown as a titled alert.
		server.requireUpdate = true;
		launch("222222222222222");
		assertTrue(until(() -> alert() != null && "Update Required".equals(shadowOf(alert()).getTitle())));
		server.requireUpdate = false;
		server.offerUpdate = true;
		MainActivity a = launch("222222222222222");
		assertTrue(until(() -> "Update Available".equals(shadowOf(alert()).getTitle())));

		signUpAndIn(a, "Ann", "pw");
		server.send(ANN, new Msg(4480, new String[] { "Down at noon" }));
		assertTrue(until(() -> "Down at noon".equals(shadowOf(alert()).getMessage().toString())));
		assertEquals("Server Message", shadowOf(alert()).getTitle());
		server.send(ANN, new Msg(4522, new String[] { "Reminder" }));
		assertTrue(toasted("Reminder"));
		server.send(ANN, new Msg(4523, new String[] { "You are muted" }));
		assertTrue(toasted("You are muted"));
		// The first field is appended after the name, so " joined" with its leading space gives
		// "Bob joined".
		server.send(ANN, new Msg(4416, new String[] { " joined", "console", "Bob", "" }));
		assertTrue(until(() -> lobbyChat(a).contains("Bob joined")));
		// After 768 the client shows the login view again.
		server.send(ANN, new Msg(768, null));
		assertTrue(until(() -> shown(a, R.id.loginview)));
	}
}
