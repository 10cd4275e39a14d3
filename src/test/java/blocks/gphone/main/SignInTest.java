package blocks.gphone.main;

import static blocks.gphone.main.AppHost.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** Issue 3: server status, sign-up, link, recovery, sign-in and sign-out against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	private StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void signUpSignInSignOutAndStartAgain() {
		MainActivity a = launch("111111111111111");
		signUpAndIn(a, "Ann 1", "secret");
		assertTrue(until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
		assertEquals("Ann 1", text(a, R.id.bar_dispname));

		a.findViewById(R.id.bar_exit).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(until(() -> shown(a, R.id.loginview)));

		MainActivity again = launch("111111111111111");
		assertEquals("Ann 1", text(again, R.id.login_user_name));
	}
}
