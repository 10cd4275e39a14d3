package blocks.gphone.main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * The start (README): the stand-in server, then MainActivity in its host, Robolectric, against it;
 * prints what the login screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StandInServer server = StandInServer.start();
		MainActivity a = AppHost.launch("358000000000001");
		// The server info fills in only when the info server answers; printing earlier would show
		// empty text.
		AppHost.until(() -> AppHost.text(a, R.id.portalserverinfo).length() > 0);
		System.out.println("Server: " + AppHost.text(a, R.id.portalserveronline) + " - "
				+ AppHost.text(a, R.id.portalserverinfo));
		System.out.println("Login: " + AppHost.text(a, R.id.login_user_name));
		server.stop();
	}
}
