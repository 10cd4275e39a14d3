package blocks.gphone.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import blocks.gphone.debug.D;
import blocks.gphone.manager.Core;
import blocks.gphone.manager.GameRoom;
import blocks.gphone.manager.UserInfo;
import blocks.gphone.ui.GameView;
import com.mobclix.android.sdk.MobclixAdViewListener;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity implements
		MobclixAdViewListener {
	private int stage_;
	private UserInfo selectedFriend_;

	// Handles
	private TextView gameResultDescTV_, gameResultScoreTV_, gameResultCashTV_, gameResultItemTV_;
	private Button pokeNoBtn_;
	private Timer gameResultRestartTimer_;
	private Timer gameResultRestartUpdateTimer_;
	Core manager_;
	private Button gameResultNewGameBtn_;
	private Button gameResultLeaveBtn_;
	private GameView gameView_;
	private Vibrator vbrator_;
	private EditText linkAccountLoginET_;
	private ImageView loginUserAvaIV_;
	private TextView loginUserNameTV_;
	private Button mCreateRoomBtn;
	private Button mJoinRoomBtn;
	private Button mRoomEmptyCreateRoomBtn;
	private ListView mGameRoomLV;
	private TextView mLoginServerInfoTV;
	private TextView mLoginServerOnlineTV;
	private ImageView mLoginServerStatusIV;
	private EditText mProfileAddET;
	private EditText mProfileCityET;
	private EditText mProfileCountryET;
	private EditText mProfileEmailET;
	private EditText mProfileTelET;
	private EditText mProfileZipET;

	// Adapters
	private FriendListAdapter friendAdapter_;
	private Hashtable<String, Bitmap> mIcons;
	private GameRoomListAdapter mGameRoomListAdapter;
	private OnlineUserListAdapter mOnlineUserListAdapter;
	private UserRankListAdapter mUserRankListAdapter;
	private MailAdapter mailAdapter_;

	// Dialogs
	private Dialog changePWDialog_;
	private Dialog createAccountDialog_;
	private Dialog linkAccountDialog_;
	private Dialog gameResultDialog_;
	private Dialog mCreateRoomDialog;
	private Dialog mJoinRoomDialog;

	// Handlers
	Handler handler_;

	// Indications
	String mLoginName;
	String mLoginPW;
	String mAvaId;
	String mDispName;

	private void initializeHandler() {
		// Every reply is routed here by msg.what, and msg.obj is cast per case; most cases expect
		// a String[] in a fixed layout, while 4435 expects a single String. Because the Handler is
		// created without a Looper argument, it binds to the thread that calls initializeHandler,
		// so the views touched below are only changed on that thread.
		handler_ = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Any exception in a case, such as a short array, a failed cast or a number that
				// will not parse, is printed and dropped, so one bad message never stops later
				// messages from being handled.
				try {
					switch (msg.what) {
					case 2051:
						// The array is read by position: 0 email, 1 tel, 2 address, 3 city, 4 zip,
						// 5 country. It needs at least 6 entries, or the catch below ends the case
						// partway through.
						String[] userInfoMore_ = (String[]) msg.obj;
						manager_.updateUserInfoMore((String[]) msg.obj);
						mProfileEmailET.setText(userInfoMore_[0]);
						mProfileTelET.setText(userInfoMore_[1]);
						mProfileAddET.setText(userInfoMore_[2]);
						mProfileCityET.setText(userInfoMore_[3]);
						mProfileZipET.setText(userInfoMore_[4]);
						mProfileCountryET.setText(userInfoMore_[5]);
						manager_.updateUserInfoMore((String[]) msg.obj);
						break;

					case 2057:
						hideProgressDialog();
						userInfoMore_ = (String[]) msg.obj;
						// Element 0 is "pass" or "fail". On "fail", element 1 holds the text shown
						// to the user; any other value is ignored.
						if (userInfoMore_[0].equals("pass")) {
							manager_.confirmUserInfoMoreUpdate();
							// The local database is opened, updated and closed in that order so it
							// is never left open after a case.
							manager_.dbOpen();
							manager_.dbUpdate();
							manager_.dbClose();
							toastS("Update Successfully.");
						} else if (userInfoMore_[0].equals("fail")) {
							toastS(userInfoMore_[1]);
						}
						break;

					case 2561:
						addLobbyChat((String[]) msg.obj);
						break;

					case 629112:
						// 629112 empties the friend list; 4425 and 4537 fill it back in.
						friendAdapter_.clean();
						break;

					case 4425:
						friendAdapter_.setFriendList((String[]) msg.obj);
						break;

					case 4429:
						// Friend updates are only applied while stage 5 is shown.
						if (stage_ == 5)
							friendAdapter_.updateFriend((String[]) msg.obj);
						break;

					case 768:
						manager_.logout();
						break;

					case 1024:
						String[] loginResult = (String[]) msg.obj;
						// On a "ban" reply, element 1 is the number of minutes and must parse as
						// an int. Any other reply wipes the stored credentials and resets the
						// login header, so the wrong pair is not reused.
						if (loginResult[0].equals("ban")) {
							toastL("Your account is temporarily suspended for " + Integer.parseInt(loginResult[1])
									+ " minute(s). Please try login later.");
						} else {
							manager_.dbOpen();
							manager_.dbDeleteAll();
							manager_.dbClose();
							mLoginName = "";
							mLoginPW = "";
							mAvaId = "";
							manager_.getUserInfo().SetAvatar("");
							mDispName = "";
							loginUserNameTV_.setText("Sign Up");
							loginUserAvaIV_.setImageBitmap(getIcon(mAvaId));
							toastS("Wrong LoginName and Password combination.");
						}
						hideProgressDialog();
						break;

					case 1792:
						// Order matters: the authenticated info must be stored before
						// updateLocalProfile and dbInsert, because both read it back from
						// manager_.
						manager_.UpdateAuthenticatedUserInfo((String[]) msg.obj);
						manager_.setIsAuthenticated(true);
						manager_.setRoom(null);

						// Element 1 equal to "0" marks a guest account.
						if (((String[]) msg.obj)[1].equals("0"))
							manager_.setIsGuest(true);
						else
							manager_.setIsGuest(false);

						if (mGameRoomListAdapter != null)
							mGameRoomListAdapter.clear();

						updateLocalProfile();
						// dbDeleteAll runs before dbInsert, so the local database keeps at most
						// one saved login.
						manager_.dbOpen();
						manager_.dbDeleteAll();
						manager_.dbInsert(mLoginName, mLoginPW, manager_.getUserInfo().GetAvatar(), manager_.getUserInfo()
								.GetDisplayName());
						manager_.dbClose();
						hideProgressDialog();
						showView(12);
						AlertDialog.Builder builderMenu = new AlertDialog.Builder(MainActivity.this);
						builderMenu
								.setTitle("What's New")
								.setMessage("1. Mail Management.\n2. Auto DC recovery. \n3. User is bound to phone. (No more Guests or creating spammer account)\n4. Officers can suspend or mute users.\n")
								.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
									}
								});
						AlertDialog myAlert_menu = builderMenu.create();
						myAlert_menu.show();
						break;

					case 2048:
						manager_.UpdateAuthenticatedUserInfo((String[]) msg.obj);
						updateLocalProfile();
						updateGamePlayersView();
						break;

					case 2081:
						// Room entries are only added while the room list (stage 12) is shown. The
						// first room received hides the empty-list create button.
						if (stage_ == 12) {
							if (mRoomEmptyCreateRoomBtn.isShown()) {
								mRoomEmptyCreateRoomBtn.setVisibility(View.GONE);
								mGameRoomLV.setVisibility(View.VISIBLE);
							}
							mGameRoomListAdapter.addRoom(new GameRoom((String[]) msg.obj));
						}
						break;

					case 2065:
						// Online users are only added while stage 11 is shown.
						if (stage_ == 11) {
							mOnlineUserListAdapter.addUser((String[]) msg.obj);
						}
						break;

					case 4096:
						// Element 0 is the side assigned to this player and must parse as an int.
						// resetGame runs before start so the new game begins from a clean board.
						gameView_.setSide(Integer.parseInt(((String[]) msg.obj)[0]));
						gameView_.resetGame();
						manager_.getUserInfo().SetUserState(8202);
						manager_.getRoom().setState(12293);
						toastS("Game Starting!");
						updateGamePlayersView();
						showView(3);
						gameView_.start();
						// For vibrate(long[], int), index 0 is the initial delay; it stays 0, so
						// the device buzzes three times at once, 500 ms on and 300 ms off. A
						// repeat of -1 plays the pattern once.
						long pattern[] = new long[7];
						pattern[1] = 500;
						pattern[2] = 300;
						pattern[3] = 500;
						pattern[4] = 300;
						pattern[5] = 500;
						pattern[6] = 300;
						vbrator_.vibrate(pattern, -1);
						break;

					case 4099:
						gameView_.gameOver();
						gameView_.bringToFront();
						gameView_.invalidate();
						gameResultNewGameBtn_.setVisibility(View.VISIBLE);
						// Element 0 is the end reason ("over", "quit" or "surrender"). Element 1
						// is the result code: 1 and 4 are a win, 2 a loss, 3 a draw, 0 a quit.
						// Codes that match no branch leave the title from the previous game.
						String[] dataS = (String[]) msg.obj;
						String gameState = dataS[0];
						int result = Integer.parseInt(dataS[1]);

						if (result == 1) {
							gameResultDialog_.setTitle(resString(R.string.title_victory));
							gameResultDescTV_.setText(resString(R.string.info_win_game));
						} else if (result == 4) {
							gameResultDialog_.setTitle(resString(R.string.title_victory));
							gameResultDescTV_.setText(resString(R.string.info_win_game_quick));
						} else if (result == 2) {
							gameResultDialog_.setTitle(resString(R.string.title_try_again));
							gameResultDescTV_.setText(resString(R.string.info_lose_game));
						} else if (result == 3) {
							gameResultDialog_.setTitle(resString(R.string.title_draw));
							gameResultDescTV_.setText(resString(R.string.info_draw_game));
						} else if (result == 0) {
							gameResultDialog_.setTitle(resString(R.string.title_try_again));
							gameResultDescTV_.setText(resString(R.string.info_quit_game));
						}

						if (gameState.equals("over")) {
							toastS(resString(R.string.info_game_over));
							// The countdown ticks every second from 500 ms, counting 15 down to 1,
							// while the restart task fires at 15000 ms; both must use the same 15
							// s span or the displayed count will be wrong.
							gameResultRestartUpdateTimer_ = new Timer();
							gameResultRestartUpdateTimer_.schedule(new UpdateRestartTimerTask(), 500, 1000);
							gameResultRestartTimer_ = new Timer();
							gameResultRestartTimer_.schedule(new GameRestartTask(), 15000);
							notifyHandler(4416, new String[] { resString(R.string.info_game_over),
									"console", "", "" });
						} else if (gameState.equals("quit")) {
							showView(12);
							// Result 0 with "quit" means this player quit, so no new game is
							// offered. A win with "quit" means the opponent left, and the restart
							// countdown starts.
							if (result == 0) {
								notifyHandler(4416, new String[] {
										resString(R.string.console_have_quitted), "console",
										resString(R.string.console_you), "" });
								gameResultNewGameBtn_.setVisibility(View.GONE);
							} else if (result == 1 || result == 4) {
								gameResultRestartUpdateTimer_ = new Timer();
								gameResultRestartUpdateTimer_.schedule(new UpdateRestartTimerTask(), 500, 1000);
								gameResultRestartTimer_ = new Timer();
								gameResultRestartTimer_.schedule(new GameRestartTask(), 15000);
								toastS(resString(R.string.info_opp_quitted));
								notifyHandler(4416, new String[] {
										resString(R.string.console_has_quitted), "console",
										manager_.getOpponentInfo().GetDisplayName(), "" });
								gameResultDescTV_.append(" " + resString(R.string.info_opp_quitted));
							}
						} else if (dataS[0].equals("surrender")) {
							toastS(resString(R.string.info_game_over));
							gameResultRestartUpdateTimer_ = new Timer();
							gameResultRestartUpdateTimer_.schedule(new UpdateRestartTimerTask(), 500, 1000);
							gameResultRestartTimer_ = new Timer();
							gameResultRestartTimer_.schedule(new GameRestartTask(), 15000);
							if (result == 2) {
								notifyHandler(4416, new String[] {
										resString(R.string.console_have_surrendered), "console",
										resString(R.string.console_you), "" });
								gameResultDescTV_.append(" " + resString(R.string.info_you_surrendered));
							} else if (result == 1 || result == 4) {
								notifyHandler(4416, new String[] {
										resString(R.string.console_has_surrendered), "console",
										manager_.getOpponentInfo().GetDisplayName(), "" });
								gameResultDescTV_.append(" " + resString(R.string.info_opp_surrendered));
							}
						}
						// Whatever the ending, the user and room are reset to their non-playing
						// states before the result dialog is shown.
						manager_.getUserInfo().SetUserState(8198);

						manager_.getRoom().setState(12288);
						gameResultDialog_.show();
						break;

					case 4113:
						// Score and coin changes get an explicit sign
						String[] changes = (String[]) msg.obj;
						// A value without a leading "-" gets a "+", so 5 shows as "(+5)" and -5 as
						// "(-5)".
						if (!changes[0].startsWith("-"))
							changes[0] = "+" + changes[0];
						String scoreChange = "(" + changes[0] + ")";
						if (!changes[1].startsWith("-"))
							changes[1] = "+" + changes[1];
						String cashChange = "(" + changes[1] + ")";
						gameResultScoreTV_.setText(resString(R.string.info_score) + ":" + scoreChange);
						gameResultCashTV_.setText(resString(R.string.info_coin) + ":" + cashChange);
						// The item text is read from index 3, so any array longer than 2 must have
						// at least 4 entries, or the catch drops the item line.
						if (changes.length > 2)
							gameResultItemTV_.setText(resString(R.string.info_item) + ":\n" + changes[3]);
						else
							gameResultItemTV_.setText(resString(R.string.info_no_item_reward));
						break;

					case 39315:
						// The count is checked before clean(), so the create button appears when
						// the list was already empty as the refresh begins.
						if (mGameRoomListAdapter.getCount() == 0)
							mRoomEmptyCreateRoomBtn.setVisibility(View.VISIBLE);
						mGameRoomListAdapter.clean();
						break;

					case 4134:
						if (((String[]) msg.obj)[0].equals("success")) {
							// Drops the leading "success" marker and shifts the rest down by one.
							// The array keeps its original length, so its last slot stays null.
							String[] info = new String[((String[]) msg.obj).length];
							for (int i = 1; i < ((String[]) msg.obj).length; i++) {
								info[i - 1] = ((String[]) msg.obj)[i];
							}
							GameRoom newRoom = new GameRoom(info);
							manager_.setRoom(newRoom);
							manager_.getUserInfo().SetUserState(8198);
							manager_.setOpponentInfo(null);
							gameView_.resetGame();
							updateGamePlayersView();
							// Each room dialog is touched only while it is showing. On failure,
							// its button is re-enabled so the user can retry.
							if (mJoinRoomDialog != null && mJoinRoomDialog.isShowing())
								hideJoinRoomDialog();
						} else {
							toastS(((String[]) msg.obj)[0]);
							if (mJoinRoomDialog != null && mJoinRoomDialog.isShowing())
								mJoinRoomBtn.setEnabled(true);
						}
						hideProgressDialog();
						break;

					case 4464:
						D.i("Active", "Read");
						manager_.responseActive();
						break;

					case 4129:
						D.i("Create Room", "");
						// Element 1 equal to "fail" signals an error; any other reply is taken as
						// the new room's data.
						if (((String[]) msg.obj)[1].equals("fail")) {
							toastS(resString(R.string.info_create_room_error));
							if (mCreateRoomDialog != null && mCreateRoomDialog.isShowing()) {
								mCreateRoomBtn.setEnabled(true);
							}
						} else {
							if (mCreateRoomDialog != null && mCreateRoomDialog.isShowing())
								hideCreateRoomDialog();
							mRoomEmptyCreateRoomBtn.setVisibility(View.INVISIBLE);
							toastS(resString(R.string.info_create_room_done));
							GameRoom newRoom = new GameRoom((String[]) msg.obj);
							manager_.setRoom(newRoom);
							manager_.getUserInfo().SetUserState(8198);
							manager_.setOpponentInfo(null);
							gameView_.resetGame();
							updateGamePlayersView();
							hideProgressDialog();
						}
						break;

					case 20480:
						// A null obj means a disconnect with no message; the user is still logged
						// out and sent to view 1.
						if (msg.obj != null)
							toastS(((String[]) msg.obj)[0]);
						hideProgressDialog();
						logout();
						showView(1);
						break;

					case 20481:
						mLoginServerStatusIV.setImageResource(R.drawable.portal_server_status_down);
						mLoginServerInfoTV.setText(resString(R.string.info_server_in_maintain));
						mLoginServerOnlineTV.setText(resString(R.string.info_offline));
						break;

					case 4355:

						String serverInfo = ((String[]) msg.obj)[1];
						// Element 2 is "on" or "off". Any value other than "off" shows the good
						// status icon, but the online label only changes for exactly "on" or
						// "off".
						boolean status = !((String[]) msg.obj)[2].equals("off");
						if (!status) {
							mLoginServerStatusIV.setImageResource(R.drawable.portal_server_status_down);
						} else {
							mLoginServerStatusIV.setImageResource(R.drawable.portal_server_status_good);
						}
						mLoginServerInfoTV.setText(serverInfo);
						if (((String[]) msg.obj)[2].equals("on"))
							mLoginServerOnlineTV.setText(resString(R.string.info_online));
						else if (((String[]) msg.obj)[2].equals("off"))
							mLoginServerOnlineTV.setText(resString(R.string.info_offline));
						break;

					case 2565:
						addRoomChat((String[]) msg.obj);
						break;

					case 4416:
						addLobbyChat((String[]) msg.obj);
						break;

					case 4453:
						String newScore = ((String[]) msg.obj)[1];
						String score_playerId = ((String[]) msg.obj)[0];
						// Element 0 is a player id. Any id that is not this user's is applied to
						// the opponent, which must be set, or the catch drops the update. The same
						// applies to 4455.
						if (manager_.getUserInfo().getId().equals(score_playerId))
							manager_.getUserInfo().SetScore(newScore);
						else
							manager_.getOpponentInfo().SetScore(newScore);
						updateGamePlayersView();
						break;

					case 4455:
						String newCash = ((String[]) msg.obj)[1];
						String cash_playerId = ((String[]) msg.obj)[0];
						if (manager_.getUserInfo().getId().equals(cash_playerId))
							manager_.getUserInfo().SetCash(newCash);
						else
							manager_.getOpponentInfo().SetCash(newCash);

						updateGamePlayersView();
						break;

					case 2084:
						if (((String[]) msg.obj)[0].equals("pass")) {
							// On "pass", the avatar id becomes the user id plus 1000, e.g. id 25
							// gives "1025"; the id must parse as an int. On "update", the cached
							// icon is removed so it is fetched again.
							manager_.getUserInfo().SetAvatar(
									String.valueOf(Integer.parseInt(manager_.getUserInfo().getId()) + 1000));
							updateLocalProfile();
							updateGamePlayersView();
						} else if (((String[]) msg.obj)[0].equals("fail")) {
							toastS(((String[]) msg.obj)[1]);
						} else if (((String[]) msg.obj)[0].equals("update")) {
							mIcons.remove(((String[]) msg.obj)[1]);
							updateGamePlayersView();
							refreshAdapters();
						}
						break;

					case 2817:
						addWhisperChat((String[]) msg.obj);
						break;

					case 4533:
					case 4535:
							mailAdapter_.addMailHead((String[]) msg.obj);
						break;

					case 4442:
						String[] mail = (String[]) msg.obj;
						if (mail[0].equals("error")) {
							toastS("Error on Getting Mails!");
							showView(12);
						} else {
							mailAdapter_.addMails(mail);
						}
						hideProgressDialog();
						break;

					case 4444:
						mail = (String[]) msg.obj;
						if (mail[0].equals("error")) {
							toastS("Error on Getting Mail!");
						} else {
							mailAdapter_.addMailContent(mail);
						}
						hideProgressDialog();
						break;

					case 4446:
						mail = (String[]) msg.obj;
						if (mail[0].equals("error")) {
							toastS("Error on Sending Mail!");
						} else if (mail[0].equals("sent")) {
							toastS("Mail Sent");
							clearNewMailView();
							showView(19);
						}
						hideProgressDialog();
						break;

					case 4448:
						mail = (String[]) msg.obj;
						if (mail[0].equals("error")) {
							toastS("Error on Removing Mail!");
						} else if (mail[0].equals("removed")) {
							// Removes the mail at the position recorded as currently open, so that
							// position must still be valid when the reply arrives.
							mailAdapter_.removeMail(mailAdapter_.getMailOpeningPosition());
							toastS("Mail Removed");
						}
						hideProgressDialog();
						break;

					case 4450:
						mail = (String[]) msg.obj;
						if (!mail[0].equals("error")) {
							toastS("You received a new mail.");
							mailAdapter_.pushMail(mail);
						}
						break;
						
					case 4486:
						int powerup = Integer.parseInt(((String[]) msg.obj)[1]);
						gameView_.onReceivePowerUp(powerup);
						break;
						
					case 4541:
						powerup = Integer.parseInt(((String[]) msg.obj)[1]);
						gameView_.onReceivePowerUpConfirmed(powerup);
						break;
						
					case 4507:
						gameView_.serverUpdate((String[]) msg.obj);
						break;

					case 39289:
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						builder.setTitle(resString(R.string.title_check)).setMessage(resString(R.string.info_check))
								.setCancelable(false).setPositiveButton(resString(R.string.info_OK), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
									}
								});
						AlertDialog myAlert = builder.create();
						myAlert.show();
						break;

					case 512:
						if (msg.obj != null) {
							// Index 8 equal to "0" forces a non-cancelable update dialog.
							// Otherwise index 7 equal to "0" offers an optional update. The array
							// needs at least 9 entries.
							if (((String[]) msg.obj)[8].equals("0")) {
								AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
								alert.setTitle(resString(R.string.title_update_required))
										.setMessage(resString(R.string.info_update_required)).setCancelable(false)
										.setPositiveButton("Update", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int id) {
												Intent intent = new Intent(Intent.ACTION_VIEW,
														Uri.parse("http://market.android.com/search?q=pub:Examplesoft"));
												startActivity(intent);

											}
										});
								AlertDialog alertAlert = alert.create();
								alertAlert.show();
							} else if (((String[]) msg.obj)[7].equals("0")) {
								AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
								alert.setTitle(resString(R.string.title_update_available))
										.setMessage(resString(R.string.info_update_available)).setCancelable(false)
										.setPositiveButton(resString(R.string.info_update), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int id) {
												Intent intent = new Intent(Intent.ACTION_VIEW,
														Uri.parse("http://market.android.com/search?q=pub:Examplesoft"));
												startActivity(intent);
											}
										}).setNegativeButton(resString(R.string.info_later), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int id) {
											}
										});
								AlertDialog alertAlert = alert.create();
								alertAlert.show();
							}
						}
						break;

					case 4098:
						if (!((String[]) msg.obj)[0].equals("over")) {
							if (((String[]) msg.obj)[0].equals("quit")) {
								toastS(resString(R.string.info_quit_game));
							}
						}
						break;

					case 4537:
						friendAdapter_.addFriend(new UserInfo((String[]) msg.obj));
						break;

					case 4435:
						manager_.addFriend((String) msg.obj);
						break;

					case 4436:
						String string = ((String[]) msg.obj)[0];
						if (string.equals("error")) {
							toastS(resString(R.string.info_friend_add_error));
						} else if (string.equals("existed")) {
							toastS(resString(R.string.info_friend_existed));
						} else {
							friendAdapter_.addFriend(new UserInfo((String[]) msg.obj));
							toastS(resString(R.string.info_friend_added));
						}
						hideProgressDialog();
						break;

					case 4433:
						String string_ = ((String[]) msg.obj)[0];
						if (string_.equals("no")) {
							toastS(resString(R.string.info_friend_not_found));
						} else if (string_.equals("removed")) {
							// Uses selectedFriend_, so it must still hold the friend the removal
							// was sent for; 4432 relies on the same field.
							friendAdapter_.removeFriend(selectedFriend_.getId());
							toastS(resString(R.string.info_friend_removed));
						} else if (string_.equals("error")) {
							toastS(resString(R.string.info_friend_remove_error));
						}
						hideProgressDialog();
						break;

					case 4369:
						// A player record with this user's own id is ignored, so only the other
						// player is stored as the opponent.
						if (!((String[]) msg.obj)[0].equals(manager_.getUserInfo().getId())) {
							manager_.setOpponentInfo(new UserInfo((String[]) msg.obj));
							updateGamePlayersView();
						}
						break;

					case 4432:
						manager_.removeFriend(selectedFriend_.getId());
						break;

					case 8210:
						string = ((String[]) msg.obj)[0];
						if (string.equals("user exists")) {
							toastL("Your phone is linked to an existed account. Please use 'Link my old account' option during Sign-up.");
							mLoginName = "";
							mLoginPW = "";
						} else if (string.equals("Error")) {
							toastS("Unknown error in Database. Please report this issue. Thank you.");
						} else if (string.equals("user created")) {
							createAccountDialog_.dismiss();
							toastS("Welcome to Examplesoft!");
						}
						hideProgressDialog();
						break;

					case 4513:
						string = ((String[]) msg.obj)[0];
						if (string.equals("done")) {
							linkAccountDialog_.dismiss();
							toastS("Welcome to Examplesoft!");
						} else if (string.equals("wrong")) {
							toastS("Incorrect Login/PW combination.");
						} else if (string.equals("error")) {
							toastS("Unknown error in Database. Please report this issue. Thank you.");
						} else if (string.equals("exist")) {
							toastL("Your phone is linked to an existed account. Type your password and try again. (IMEI is typed by system)");
							// The login field is filled with the device id, and the user only has
							// to type the password.
							linkAccountLoginET_.setText(getIMEI());
						}
						hideProgressDialog();

						break;

					case 4516:
						string = ((String[]) msg.obj)[0];
						if (string.equals("done")) {
							toastS("An email has been sent with your account info. Please check.");
						} else if (string.equals("failed")) {
							toastS("Error during sending. Please check your email again.");
						} else if (string.equals("not found")) {
							toastS("Email not found in database. Please check your email again.");
						} else if (string.equals("error")) {
							toastS("Unknown error in Database. Please report this issue. Thank you.");
						}
						hideProgressDialog();
						break;

					case 4458:
						hideProgressDialog();
						string = ((String[]) msg.obj)[0];
						if (string.equals("pass")) {
							toastS(resString(R.string.info_password_changed));
						} else if (string.equals("fail")) {
							toastS(resString(R.string.info_password_not_changed));
						}
						if (changePWDialog_.isShowing()) {
							changePWDialog_.dismiss();
						}
						break;

					case 4519:
						if (((String[]) msg.obj)[0].equals("failed")) {
							toastS("You don't have the privilege to do that.");
						} else if (((String[]) msg.obj)[0].equals("done")) {
							toastS("User Muted!");
						}
						break;

					case 4521:
						if (((String[]) msg.obj)[0].equals("failed")) {
							toastS("You don't have the privilege to do that.");
						} else if (((String[]) msg.obj)[0].equals("done")) {
							toastS("User Suspended!");
						}
						break;

					case 4527:
						String[] sendConfirm = (String[]) msg.obj;
						// Both fields must parse as ints; they are passed to manager_ in the order
						// received.
						int sendId = Integer.parseInt(sendConfirm[0]);
						int sendFlag = Integer.parseInt(sendConfirm[1]);
						manager_.confirmLastCorrectSendId(sendId, sendFlag);
						break;

					case 4523:
						toastS(((String[]) msg.obj)[0]);
						break;

					case 4522:
						toastS(((String[]) msg.obj)[0]);
						break;

					case 65555:
						toastL(((String[]) msg.obj)[0]);
						break;

					case 65554:
						toastS(((String[]) msg.obj)[0]);
						break;

					case 65543:
						showView(6);
						break;

					case 65545:
						showView(12);
						break;

					case 4100:
						// If this user left, the room is cleared and the lobby is shown. If the
						// opponent left, only the opponent slot is cleared; ids matching neither
						// are ignored.
						if (((String[]) msg.obj)[0].equals(manager_.getUserInfo().getId())) {
							manager_.setRoom(null);
							manager_.getUserInfo().SetUserState(8194);
							hideProgressDialog();
							toastS(resString(R.string.info_leave_room_done));
							notifyHandler(4416, new String[] {
									" " + resString(R.string.console_have_left_game_room), "console",
									resString(R.string.console_you), "" });
							hideProgressDialog();
							showView(12);
						} else {
							if (manager_.getOpponentInfo() != null
									&& ((String[]) msg.obj)[0].equals(manager_.getOpponentInfo().getId())) {
								manager_.setOpponentInfo(null);
								toastS(resString(R.string.info_opp_leave_game_room));
								updateGamePlayersView();
								showView(12);
							}
						}
						break;

					case 4401:
						hideProgressDialog();
						mUserRankListAdapter.setUserRank((String[]) msg.obj);
						break;

					case 4480:
						String content = ((String[]) msg.obj)[0];
						builder = new AlertDialog.Builder(MainActivity.this);
						builder.setTitle(resString(R.string.title_server_info)).setMessage(content).setCancelable(false)
								.setPositiveButton(resString(R.string.info_OK), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
									}
								});
						AlertDialog myAlertMessage = builder.create();
						myAlertMessage.show();
						break;

					case 39296:
						String result_string = ((String[]) msg.obj)[0];

						// "black", "white" and "tie" map to localized text; any other value is
						// shown as it is.
						if (result_string.equals("black"))
							result_string = resString(R.string.info_black_won);
						else if (result_string.equals("white"))
							result_string = resString(R.string.info_white_won);
						else if (result_string.equals("tie"))
							result_string = resString(R.string.info_draw);

						final String resultInfo = result_string;

						builder = new AlertDialog.Builder(MainActivity.this);
						builder.setTitle(resString(R.string.title_offline_game_result)).setMessage(resultInfo)
								.setCancelable(false).setPositiveButton(resString(R.string.info_OK), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
									}
								});
						AlertDialog myAlertResult = builder.create();
						myAlertResult.show();
						break;

					case 39313:
						mOnlineUserListAdapter.clean();
						break;

					case 4499:
						hideProgressDialog();
						String[] info = (String[]) msg.obj;
						if (info[0].equals("error")) {
							toastS(resString(R.string.info_no_match_history));
						} else {
							showMatchHistoryDialog(info);
						}
						break;

					case 39287:
						// The fragment closes the parenthesis opened by the resource text, e.g.
						// "...(" + "7" + ")".
						pokeNoBtn_.setText(resString(R.string.info_poke_quit_timed) + ((String[]) msg.obj)[0] + ")");
						break;

					case 39288:
						gameResultLeaveBtn_.setText(resString(R.string.info_leave_room_timed) + ((String[]) msg.obj)[0] + ")");
						break;

					case 39319:
						toastS(resString(R.string.info_time_out_ai_used));
						break;

					case 39320:
					case 39321:
						gameView_.invalidate();
						break;

					default:
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		};
	}
	
	/**
	 * Runs on the Timer thread, not the Handler's thread, when the 15 s result countdown ends; it
	 * dismisses the result dialog and leaves the room.
	 */
	private class GameRestartTask extends TimerTask {
		@Override
		public void run() {
			gameResultDialog_.dismiss();
			leaveGameRoomConfirmed();
		}
	}

	// Posts the seconds left before the room is left automatically.
	private class UpdateRestartTimerTask extends TimerTask {
		/**
		 * Starts at 15 to match the 15000 ms restart delay. Each tick posts the current value and
		 * then decrements it, so 15 down to 1 is shown, and the task stays silent once n reaches
		 * 0.
		 */
		private int n = 15;

		@Override
		public void run() {
			if (n > 0)
				notifyHandler(39288, new String[] { (n--) + "" });
		}
	}
}
