package blocks.gphone.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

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
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId(imei);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Idles the main looper until the condition holds, for at most 10 s. */
	public static boolean until(BooleanSupplier condition) {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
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
		if (!until(() -> !d.isShowing()))
			throw new AssertionError("sign-up: " + ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.login_button_view).performClick();
		if (!until(() -> shown(a, R.id.gameroomlistview)))
			throw new AssertionError("sign-in: " + ShadowToast.getTextOfLatestToast());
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
