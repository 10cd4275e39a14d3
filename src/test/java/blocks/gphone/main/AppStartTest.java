/*
 * Launches the app with and without a StandInServer running, then checks the login view's name and
 * the server status text and icon. The status arrives after launch, so those checks wait with
 * until.
 */
package blocks.gphone.main;

import static blocks.gphone.main.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** The start: the login view, the saved login and the server's status. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	private static int statusImage(MainActivity a) {
		// Robolectric records which drawable resource an image came from, so the status icon is
		// compared by resource id.
		return shadowOf(((ImageView) a.findViewById(R.id.portalserverstatus)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void withNoServerTheLoginViewOffersSignUpAndShowsTheServerDown() {
		MainActivity a = launch("222222222222222");
		assertTrue(shown(a, R.id.loginview));
		assertFalse(shown(a, R.id.mainview));
		assertEquals("Sign Up", text(a, R.id.login_user_name));
		String offline = a.getString(R.string.info_offline);
		// The status text changes some time after launch, so it is polled rather than read at
		// once.
		assertTrue(until(() -> text(a, R.id.portalserveronline).equals(offline)));
		assertEquals(a.getString(R.string.info_server_in_maintain), text(a, R.id.portalserverinfo));
		assertEquals(R.drawable.portal_server_status_down, statusImage(a));
	}

	@Test
	public void theSavedLoginAndTheServersStatusShow() throws Exception {
		// The saved login is written before launch, so the login view shows its display name
		// instead of Sign Up; its login is the same device id that launch is given.
		DatabaseAdapter db = new DatabaseAdapter(RuntimeEnvironment.getApplication());
		db.open();
		db.insert("333333333333333", "pw", "5", "Bea");
		db.close();
		StandInServer server = StandInServer.start();
		try {
			MainActivity a = launch("333333333333333");
			assertEquals("Bea", text(a, R.id.login_user_name));
			assertTrue(until(() -> text(a, R.id.portalserverinfo).startsWith("Stand-in server")));
			assertEquals(a.getString(R.string.info_online), text(a, R.id.portalserveronline));
			assertEquals(R.drawable.portal_server_status_good, statusImage(a));
		} finally {
			// Stops the server even when an assertion fails.
			server.stop();
		}
	}
}
