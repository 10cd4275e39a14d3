package blocks.gphone.main;

import static blocks.gphone.main.AppHost.*;
import static org.junit.Assert.*;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


/** Sign-up, link, recovery, sign-in and sign-out against the stand-in. */
public class SignInTest extends StandInTest {
	/**
	 * Two phone ids to launch with. The link test also types ANN as a login name, so an account
	 * made on that phone is expected to carry the id as its login.
	 */
	private static final String ANN = "111111111111111", BOB = "555555555555555";

	/**
	 * Reads the toast right after the click, so the check must toast synchronously. If the click
	 * toasts nothing, this returns an earlier toast's text instead.
	 */
	private static String next(Dialog d, int button) {
		d.findViewById(button).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Fills all four create fields but does not send, so each caller decides when to click next
	 * and what to expect.
	 */
	private static Dialog signUp(MainActivity a, String name, String pw, String pw2, String email) {
		Dialog d = signUpOption(a, R.id.signup_rg_1);
		type(d, R.id.create_acc_disp, name);
		type(d, R.id.create_acc_pw, pw);
		type(d, R.id.create_acc_pw2, pw2);
		type(d, R.id.create_acc_email, email);
		return d;
	}

	@Test
	public void theDialogsRefuseBadInput() {
		// Each step fixes the last refusal and leaves the next field bad, so the refusals come out
		// in the order the dialog checks its fields.
		MainActivity a = launch(ANN);
		Dialog d = signUp(a, "", "pw", "pw", "");
		assertEquals("Please type your Display Name.", next(d, R.id.create_acc_next));
		// Eleven letters, one over the limit the message names.
		type(d, R.id.create_acc_disp, "Elevenchars");
		assertEquals("Display Name must contain at most 10 chars.", next(d, R.id.create_acc_next));
		// The length is fine now; only the underscore is refused.
		type(d, R.id.create_acc_disp, "Bob_42");
		assertEquals("Only English chars, Numbers and Space are allowed in Display Name.", next(d, R.id.create_acc_next));
		type(d, R.id.create_acc_disp, "Bob 42");
		type(d, R.id.create_acc_pw, "");
		assertEquals("Please type your password.", next(d, R.id.create_acc_next));
		// The second password field still holds "pw", so the two fields differ.
		type(d, R.id.create_acc_pw, "pw1");
		assertEquals("Passwords do not match.", next(d, R.id.create_acc_next));
		type(d, R.id.create_acc_pw2, "pw1");
		type(d, R.id.create_acc_email, "bob.mail.test");
		assertEquals("Invaild Email.", next(d, R.id.create_acc_next));
		// The address is still refused even with an @ in it.
		type(d, R.id.create_acc_email, "bob@mail");
		assertEquals("Invaild Email.", next(d, R.id.create_acc_next));
		// No refusal closes the dialog; only cancel does.
		assertTrue(d.isShowing());
		d.findViewById(R.id.create_acc_cancel).performClick();

		Dialog link = signUpOption(a, R.id.signup_rg_2);
		type(link, R.id.link_acc_pw, "pw");
		assertEquals("Please type your Login Name.", next(link, R.id.link_acc_next));
		// Three characters is one under the minimum, and the next value has 26 letters, one over
		// the maximum.
		type(link, R.id.link_acc_login, "abc");
		assertEquals("Login Name must contain at least 4 chars.", next(link, R.id.link_acc_next));
		type(link, R.id.link_acc_login, "abcdefghijklmnopqrstuvwxyz");
		assertEquals("Login Name must contain at most 25 chars.", next(link, R.id.link_acc_next));
		// Filling from the phone id gives a login that passes, since the next refusal concerns the
		// password.
		link.findViewById(R.id.link_acc_fill_imei).performClick();
		type(link, R.id.link_acc_pw, "");
		assertEquals("Please type your password.", next(link, R.id.link_acc_next));
		link.findViewById(R.id.link_acc_cancel).performClick();

		Dialog forget = signUpOption(a, R.id.signup_rg_3);
		// With the email field left empty, the forgotten-account dialog gives the same email
		// refusal.
		assertEquals("Invaild Email.", next(forget, R.id.forget_acc_next));
	}

	@Test
	public void signUpMakesTheAccountOnceForAPhone() {
		// An empty email is accepted at sign-up.
		Dialog d = signUp(launch(ANN), "Ann", "pw", "pw", "");
		d.findViewById(R.id.create_acc_next).performClick();
		assertTrue(toasted("Welcome to Examplesoft!"));
		assertFalse(d.isShowing());

		// A second sign-up from the same phone id is refused, even with a new name and email.
		Dialog again = signUp(launch(ANN), "Ann 2", "pw", "pw", "ann@mail.test");
		again.findViewById(R.id.create_acc_next).performClick();
		assertTrue(toasted("Your phone is linked to an existed account. Please use 'Link my old account' option during Sign-up."));
	}

	@Test
	public void anOldAccountIsLinkedToThisPhoneAndFoundByEmail() {
		// Ann gets an email here so that Bob's forgotten-account request can find it.
		Dialog d = signUp(launch(ANN), "Ann", "pw1", "pw1", "ann@mail.test");
		d.findViewById(R.id.create_acc_next).performClick();
		assertTrue(until(() -> !d.isShowing()));

		MainActivity b = launch(BOB);
		Dialog forget = signUpOption(b, R.id.signup_rg_3);
		type(forget, R.id.forget_acc_email, "ann@mail.test");
		forget.findViewById(R.id.forget_acc_next).performClick();
		assertTrue(toasted("An email has been sent with your account info. Please check."));
		type(forget, R.id.forget_acc_email, "nobody@mail.test");
		forget.findViewById(R.id.forget_acc_next).performClick();
		assertTrue(toasted("Email not found in database. Please check your email again."));
		forget.dismiss();

		Dialog link = signUpOption(b, R.id.signup_rg_2);
		// Bob links by typing Ann's login, which is her phone id.
		type(link, R.id.link_acc_login, ANN);
		type(link, R.id.link_acc_pw, "wrong");
		link.findViewById(R.id.link_acc_next).performClick();
		assertTrue(toasted("Incorrect Login/PW combination."));
		type(link, R.id.link_acc_pw, "pw1");
		link.findViewById(R.id.link_acc_next).performClick();
		assertTrue(until(() -> !link.isShowing()));
		// Once linked, signing in from Bob's phone lands in Ann's account, as the bar's display
		// name shows.
		b.findViewById(R.id.login_button_view).performClick();
		assertTrue(until(() -> shown(b, R.id.gameroomlistview)));
		assertEquals("Ann", text(b, R.id.bar_dispname));
	}

	@Test
	public void signInShowsTheLobbyAndSignOutReturns() {
		MainActivity a = launch(ANN);
		signUpAndIn(a, "Ann 1", "secret");
		// The latest alert after sign-in is the "What's New" dialog.
		assertEquals("What's New", shadowTitle());
		assertEquals("Ann 1", text(a, R.id.bar_dispname));

		// Sign-out asks first; yes confirms it and the login view comes back.
		a.findViewById(R.id.bar_exit).performClick();
		yes();
		assertTrue(until(() -> shown(a, R.id.loginview)));
		assertFalse(shown(a, R.id.mainview));
	}

	private static String shadowTitle() {
		return org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void aWrongPasswordClearsTheSavedLogin() {
		DatabaseAdapter db = new DatabaseAdapter(RuntimeEnvironment.getApplication());
		db.open();
		db.insert(ANN, "not it", "3", "Ann");
		db.close();
		MainActivity a = launch(ANN);
		// The saved display name is shown on the login screen before any server reply.
		assertEquals("Ann", text(a, R.id.login_user_name));
		a.findViewById(R.id.login_button_view).performClick();
		assertTrue(toasted("Wrong LoginName and Password combination."));
		// After the refusal, the screen goes back to "Sign Up" and the saved row is deleted.
		assertEquals("Sign Up", text(a, R.id.login_user_name));
		db.open();
		assertEquals(0, db.getAll().getCount());
		db.close();
	}
}
