/*
 * Checks the profile screen, avatar upload, help page, options menu and image file browser of a
 * launched MainActivity. Most tests sign a user in, drive views by id with the click and put
 * helpers, then assert on toasts, shown views or the manager's cached user info. Avatar images are
 * compared as bitmaps, which is why the class runs with native graphics. The file browser is
 * walked with pick(), which matches row text either as given or with a leading "/". The options
 * menu is read through menu(), a space-joined list of item ids, and triggered with select().
 */
package blocks.gphone.main;

import static blocks.gphone.main.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Issue 5: profile, avatars, help and the options menu against the stand-in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends StandInTest {
	/**
	 * Same order as the more array in the first test, so index i pairs a field with its value.
	 */
	private static final int[] MORE = { R.id.profileemail, R.id.profiletelephone, R.id.profileaddress,
			R.id.profilecity, R.id.profilezip, R.id.profilecountry };

	@Test
	public void profileLoadsUpdatesAndChangesPassword() {
		MainActivity a = launch("511111111111111");
		signUpAndIn(a, "Ann", "secret");
		click(a, R.id.tab_profile);
		Gallery g = a.findViewById(R.id.profileava);
		// Position 3 of the gallery must show the ava0003 resource.
		assertTrue(icon(g.getAdapter().getView(3, null, g))
				.sameAs(BitmapFactory.decodeResource(a.getResources(), R.drawable.ava0003)));
		// a recycled cell shows the avatar of its new position
		assertTrue(icon(g.getAdapter().getView(5, g.getAdapter().getView(3, null, g), g))
				.sameAs(BitmapFactory.decodeResource(a.getResources(), R.drawable.ava0005)));
		// Eleven characters, one over the ten allowed, so the update is refused.
		put(a, R.id.profilename, "Eleven char");
		click(a, R.id.profileinfoupdatebtn);
		assertTrue(toasted("Display Name must contain at most 10 chars."));
		put(a, R.id.profilename, "Annie");
		((RadioButton) a.findViewById(R.id.radio_own)).setChecked(true);
		click(a, R.id.profileinfoupdatebtn);
		assertTrue(toasted(a.getString(R.string.info_choose_avatar_pic)) && shown(a, R.id.user_avatar_view));

		click(a, R.id.tab_profile);
		((RadioButton) a.findViewById(R.id.radio_sys)).setChecked(true);
		// Selecting gallery entry 3 is what makes the saved avatar "3", checked after the
		// relaunch.
		g.setSelection(3);
		String[] more = { "a@b.c", "555", "1 Road", "Town", "999", "Land" };
		for (int i = 0; i < 6; i++)
			put(a, MORE[i], more[i]);
		click(a, R.id.profileinfoupdatebtn);
		assertTrue(toasted("Update Successfully."));
		assertEquals("Annie", text(a, R.id.bar_dispname));
		assertEquals("a@b.c", a.manager_.getUserInfoMore().getEmail());
		// Clearing the fields before reloading proves the values come back from the server, not
		// from the old text.
		for (int id : MORE)
			put(a, id, "");
		click(a, R.id.profileinfobtn);
		assertTrue(until(() -> text(a, R.id.profilecountry).equals("Land")));
		for (int i = 0; i < 6; i++)
			assertEquals(more[i], text(a, MORE[i]));

		// Checked in order: empty old password, new passwords that do not match, wrong old
		// password, then the valid change.
		changePassword(a, "", "", "");
		assertTrue(toasted(a.getString(R.string.info_change_pw_old_pw_empty)));
		changePassword(a, "secret", "new1", "new2");
		assertTrue(toasted(a.getString(R.string.info_change_pw_new_pw_not_match)));
		changePassword(a, "wrong", "new1", "new1");
		assertTrue(toasted(a.getString(R.string.info_password_not_changed)));
		changePassword(a, "secret", "new1", "new1");
		assertTrue(toasted(a.getString(R.string.info_password_changed)));
		signOutAndIn(a); // the new password is the login now
		signOut(a);

		// The same IMEI reopens with the saved display name and avatar, and login needs no typing.
		MainActivity again = launch("511111111111111");
		assertEquals("Annie", text(again, R.id.login_user_name));
		assertEquals("3", again.manager_.getUserInfo().GetAvatar());
		again.findViewById(R.id.login_button_view).performClick();
		assertTrue(until(() -> shown(again, R.id.gameroomlistview)));
	}

	@Test
	public void guestIsRefusedTheProfile() {
		// Login "0" is the guest account, which the profile tab refuses.
		MainActivity a = launch("0");
		signUpAndIn(a, "Guest", "pw");
		click(a, R.id.tab_profile);
		assertTrue(toasted(a.getString(R.string.info_cannot_profile_guest)));
		assertFalse(shown(a, R.id.profileview));
	}

	@Test
	public void uploadedAvatarReachesOtherClients() throws Exception {
		new File("/sdcard").mkdirs(); // the device's sdcard, where the upload writes its thumbnail
		File dir = new File(Environment.getExternalStorageDirectory(), "pics");
		dir.mkdirs();
		picture(new File(dir, "red.png"), 120, 80, Color.RED);
		picture(new File(dir, "blue.png"), 80, 120, Color.BLUE);
		MainActivity b = launch("522222222222222");
		signUpAndIn(b, "Bob", "pw");
		b.deleteDatabase("blocks"); // the other phone has no saved login
		MainActivity a = launch("511111111111111");
		signUpAndIn(a, "Ann", "pw");
		// After an upload the avatar value is the user id plus 1000; for id 7 it would be "1007".
		String ava = "" + (Integer.parseInt(a.manager_.getUserInfo().getId()) + 1000);
		click(a, R.id.tab_profile);
		click(a, R.id.user_ava);
		assertTrue(shown(a, R.id.user_avatar_view));
		// Clicks each path component in turn to descend from the root into the pics folder.
		for (Path p : dir.toPath())
			pick(a, p.toString());
		pick(a, "red.png");
		assertTrue(until(() -> ava.equals(a.manager_.getUserInfo().GetAvatar())));
		assertEquals(Color.RED, icon(a.findViewById(R.id.bar_avatar)).getPixel(0, 0));

		click(b, R.id.tab_online);
		assertTrue(until(() -> colourOf(b, "Ann") == Color.RED));
		Bitmap got = icon(row(b, "Ann").findViewById(R.id.guserimg));
		// The other client gets a 60 by 60 thumbnail even though the source was 120 by 80.
		assertTrue(got.getWidth() == 60 && got.getHeight() == 60);
		// A second upload must replace what Bob sees, from red to blue.
		pick(a, "blue.png");
		assertTrue(until(() -> colourOf(b, "Ann") == Color.BLUE));
	}

	@Test
	public void helpAboutAndOptionsMenu() throws Exception {
		MainActivity a = launch("511111111111111");
		// Before sign-in the options menu has no items.
		assertEquals("", menu(a));
		signUpAndIn(a, "Ann", "pw");
		click(a, R.id.bar_help);
		assertTrue(shown(a, R.id.aboutview) && text(a, R.id.abouttext).contains("Blocks Online 1.0"));

		// Once signed in the menu holds ids 1 to 6; after joining a room it changes to 7, 10, 9
		// and 16.
		assertEquals("1 2 3 4 5 6", menu(a));
		select(a, 1);
		assertEquals(a.getString(R.string.info_not_in_room),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		select(a, 2);
		assertTrue(shown(a, R.id.privatechatlistview));
		select(a, 3);
		assertTrue(shown(a, R.id.mail_view));
		select(a, 5);
		assertTrue(shown(a, R.id.aboutview));
		select(a, 4);
		assertEquals("market.android.com", shadowOf(a).getNextStartedActivity().getData().getHost());
		select(a, 6);
		assertEquals("donate.example", shadowOf(a).getNextStartedActivity().getData().getHost());

		RoomTest.create(a, R.id.groomemptycreate, "Room", "");
		assertTrue(until(() -> a.manager_.getRoom() != null));
		select(a, 1);
		assertTrue(shown(a, R.id.groomgameview));
		assertEquals("7 10 9 16", menu(a));
		select(a, 7);
		// With no opponent in the room yet, item 7 gives a toast instead of the player dialog.
		assertTrue(toasted(a.getString(R.string.info_opp_not_found)));
		select(a, 16);
		assertTrue(shown(a, R.id.aboutview));
		select(a, 9);
		assertTrue(shown(a, R.id.gameroomlistview));

		// an opponent on a raw socket joins the room
		RawClient.signIn("9", "Opp").send(4133, a.manager_.getRoom().getId(), "");
		// Once the raw client has joined, item 7 opens the player dialog showing Opp.
		assertTrue(until(() -> a.manager_.getOpponentInfo() != null));
		select(a, 7);
		Dialog p = ShadowDialog.getLatestDialog();
		assertTrue(p.isShowing() && ((TextView) p.findViewById(R.id.player_dispname)).getText().toString().startsWith("Opp"));
	}

	@Test
	public void fileBrowserListsImagesAndFoldersByRelativeName() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "listing");
		new File(dir, "sub").mkdirs();
		for (String n : new String[] { "a.png", "b.jpeg", "c.gif", "d.txt" })
			new File(dir, n).createNewFile();
		MainActivity a = launch("511111111111111");
		String up = a.getString(R.string.up_one_level);
		// At the root, rows are plain names with no up row.
		assertTrue(rows(a).contains(dir.toPath().getName(0).toString()));
		assertFalse(rows(a).contains(up));
		for (Path p : dir.toPath())
			pick(a, p.toString());
		// Below the root, the list shows the current directory row and the up row first, then the
		// images and the folder with a leading "/". d.txt is left out.
		assertEquals(List.of(a.getString(R.string.current_dir), up, "/a.png", "/b.jpeg", "/c.gif", "/sub"), rows(a));
		pick(a, up);
		// Going up sets the title to the parent directory's path.
		assertEquals(dir.getParent(), a.getTitle().toString());
		assertTrue(rows(a).contains("/listing"));
	}

	private static void click(MainActivity a, int id) {
		a.findViewById(id).performClick();
	}

	private static void put(MainActivity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static Bitmap icon(View v) {
		return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
	}

	/**
	 * Fills the newest dialog, which is the one the change-password button has just opened.
	 */
	private static void changePassword(MainActivity a, String old, String pw, String pw2) {
		click(a, R.id.profilechangepw);
		Dialog d = ShadowDialog.getLatestDialog();
		type(d, R.id.change_pw_old, old);
		type(d, R.id.change_pw_new, pw);
		type(d, R.id.change_pw_new2, pw2);
		d.findViewById(R.id.change_pw_submit).performClick();
	}

	/**
	 * Writes a solid PNG of one colour so any pixel identifies the picture once it is shown.
	 */
	private static void picture(File f, int w, int h, int colour) throws Exception {
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bm.eraseColor(colour);
		try (FileOutputStream out = new FileOutputStream(f)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The picker's row texts. */
	private static List<String> rows(MainActivity a) {
		Adapter ad = ((ListView) a.findViewById(R.id.pic_list_view)).getAdapter();
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < ad.getCount(); i++)
			r.add(((FileItem) ad.getItem(i)).getText());
		return r;
	}

	/** Taps the picker's row of this name (shown with a leading "/" below the root). */
	private static void pick(MainActivity a, String name) {
		List<String> r = rows(a);
		// Tries the name as given first, then with a leading "/", because rows below the root are
		// prefixed.
		int i = r.indexOf(name) >= 0 ? r.indexOf(name) : r.indexOf("/" + name);
		assertTrue(name, i >= 0);
		((ListView) a.findViewById(R.id.pic_list_view)).performItemClick(null, i, i);
	}

	/** The online list's row showing this display name. */
	private static View row(MainActivity a, String name) {
		// Builds each row view from the adapter; returns null when no row shows the name.
		ListView l = a.findViewById(R.id.onlinelist);
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			View v = l.getAdapter().getView(i, null, l);
			if (name.equals(((TextView) v.findViewById(R.id.gusername)).getText().toString()))
				return v;
		}
		return null;
	}

	private static int colourOf(MainActivity a, String name) {
		View v = row(a, name);
		// Yields 0 when the row is absent; that never equals RED or BLUE, so callers keep polling.
		return v == null ? 0 : icon(v.findViewById(R.id.guserimg)).getPixel(0, 0);
	}

	/**
	 * Item ids joined by spaces; an empty menu gives "".
	 */
	private static String menu(MainActivity a) {
		RoboMenu m = new RoboMenu(a);
		a.onPrepareOptionsMenu(m);
		String s = "";
		for (int i = 0; i < m.size(); i++)
			s += " " + m.getItem(i).getItemId();
		return s.trim();
	}

	private static void select(MainActivity a, int id) {
		// Calls the handler with a bare item of this id, so it works even when the item is not in
		// the current menu.
		a.onMenuItemSelected(0, new RoboMenuItem(id));
	}
}
