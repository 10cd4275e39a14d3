package blocks.gphone.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part of running the app (NOTES): media info for MediaPlayer.create, the phone's
 * device id, and idling the main looper so that messages from other threads are handled.
 */
public class AppHost {

	public static MainActivity launch(String imei) {
		// Every data source gets an empty media info, so MediaPlayer.create in the app does not
		// fail under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		// Set before the activity is built, so its setup already sees this device id.
		phone(imei);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static void phone(String imei) {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId(imei);
	}

	/**
	 * Clients that share the app's database and phone: all are launched before any signs up (a
	 * saved login would be reused), then each signs up and in under its own device id.
	 */
	public static MainActivity[] players(String... names) {
		MainActivity[] a = new MainActivity[names.length];
		// Device ids 358000000000000, 358000000000001 and on: 15 digits for up to ten players.
		for (int i = 0; i < a.length; i++)
			a[i] = launch("35800000000000" + i);
		for (int i = 0; i < a.length; i++) {
			// The phone is shared, so its device id is set again right before each sign-up.
			phone("35800000000000" + i);
			signUpAndIn(a[i], names[i], "secret");
		}
		return a;
	}

	/** Idles the main looper until the condition holds, for at most 10 s. */
	public static boolean until(BooleanSupplier condition) {
		return until(10, condition);
	}

	public static boolean until(int seconds, BooleanSupplier condition) {
		// Checks 20 times a second: 10 s gives up to 200 idles, plus the time each idle takes.
		for (int i = 0; i < seconds * 20; i++) {
			// Pending messages are handled before the condition is tested.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt counts as the condition not met.
				return false;
			}
		}
		return false;
	}

	/** A private field, for state that the screen only draws. */
	public static Object field(Object o, String name) {
		try {
			// Looks only at the object's own class, not superclasses; a missing field fails the
			// test.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static boolean shown(MainActivity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Login view -> sign-up options -> the option with this id -> its dialog, shown. */
	public static Dialog signUpOption(MainActivity a, int option) {
		a.findViewById(R.id.login_button_view).performClick();
		// Each step takes the latest dialog, so no other dialog may open in between.
		Dialog options = ShadowDialog.getLatestDialog();
		((RadioButton) options.findViewById(option)).setChecked(true);
		options.findViewById(R.id.signup_next).performClick();
		return ShadowDialog.getLatestDialog();
	}

	public static void type(Dialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
	}

	public static boolean toasted(String text) {
		return until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Creates an account for this phone through the sign-up dialog, then signs in to the lobby. */
	public static void signUpAndIn(MainActivity a, String name, String pw) {
		Dialog d = signUpOption(a, R.id.signup_rg_1);
		type(d, R.id.create_acc_disp, name);
		type(d, R.id.create_acc_pw, pw);
		type(d, R.id.create_acc_pw2, pw);
		type(d, R.id.create_acc_email, "");
		d.findViewById(R.id.create_acc_next).performClick();
		// The dialog closing is the success signal; on failure the latest toast gives the reason.
		if (!until(() -> !d.isShowing()))
			throw new AssertionError("sign-up: " + ShadowToast.getTextOfLatestToast());
		// The same button now signs in with the account just made.
		a.findViewById(R.id.login_button_view).performClick();
		if (!until(() -> shown(a, R.id.gameroomlistview)))
			throw new AssertionError("sign-in: " + ShadowToast.getTextOfLatestToast());
	}

	/** A phone of its own beside others: a new activity that does not see their saved login, signed up and in. */
	public static MainActivity user(String imei, String name) {
		// Dropping the shared database removes any saved login, so this phone signs up fresh.
		RuntimeEnvironment.getApplication().deleteDatabase("blocks");
		MainActivity a = launch(imei);
		signUpAndIn(a, name, "secret");
		return a;
	}

	/** Signs out from the lobby and in again with the saved login. */
	public static void signOutAndIn(MainActivity a) {
		signOut(a);
		a.findViewById(R.id.login_button_view).performClick();
		if (!until(() -> shown(a, R.id.gameroomlistview)))
			throw new AssertionError("sign-in again: " + ShadowToast.getTextOfLatestToast());
	}

	public static void signOut(MainActivity a) {
		a.findViewById(R.id.tab_lobby).performClick();
		a.findViewById(R.id.bar_exit).performClick();
		// Confirms the exit dialog.
		yes();
		// Result ignored: not reaching the login view does not fail here.
		until(() -> shown(a, R.id.loginview));
	}

	/** The latest dialog's positive button. */
	public static void yes() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Sends a line through the lobby chat's input. */
	public static void chat(MainActivity a, String text) {
		((EditText) a.findViewById(R.id.globbychatinput)).setText(text);
		a.findViewById(R.id.globbysendbutton).performClick();
	}

	public static ListView list(MainActivity a, int id) {
		return (ListView) a.findViewById(id);
	}

	/** Row pos of the list as its adapter draws it now. */
	public static View row(MainActivity a, int list, int pos) {
		// A new view each call, with no view to reuse, so it reflects the adapter's data now
		// rather than the screen.
		return list(a, list).getAdapter().getView(pos, null, list(a, list));
	}

	public static void tap(MainActivity a, int list, int pos) {
		// Passes the position as the row id too.
		list(a, list).performItemClick(row(a, list, pos), pos, pos);
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	public static int colour(MainActivity a, int id) {
		// getCurrent resolves state-list backgrounds; the cast fails unless the current drawable
		// is a plain colour.
		return ((ColorDrawable) a.findViewById(id).getBackground().getCurrent()).getColor();
	}

	/** The lobby chat's rows as shown, newest first, one a line. */
	public static String lobbyChat(MainActivity a) {
		ListView lv = (ListView) a.findViewById(R.id.globbychatlist);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			s.append(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.text)).getText()).append('\n');
		return s.toString();
	}
}
