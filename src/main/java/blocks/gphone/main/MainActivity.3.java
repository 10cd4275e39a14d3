package blocks.gphone.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import blocks.gphone.manager.Core;
import blocks.gphone.manager.GameRoom;
import com.mobclix.android.sdk.MobclixAdViewListener;
import java.util.Timer;

/**
 * Main screen that builds the room, password, statistics, poke and result dialogs and forwards the
 * user's choices to the Core manager.
 */
public class MainActivity extends Activity implements MobclixAdViewListener
{
	Handler handler_;

	/**
	 * Exposes the activity's handler so other code can post work to it.
	 */
	public Handler getHandler()
	{
		return handler_;
	}

	Core manager_; // manager of the program
	/**
	 * The Core manager receives this activity, and all room, password and poke requests go through
	 * it.
	 */
	private void initializeManager() { manager_ = new Core(this); }
	
	private EditText mProfileOldPWET, mProfileNewPWET, mProfileNewPWPWET; // change password dialog

	private Dialog mCreateRoomDialog; // create game room dialog
	private Button mCreateRoomBtn, mCancelCreateBtn;
	private EditText mCreateRoomNameET, mCreateRoomPWET;
	private CheckBox mCreateRoomTimedCB;

	private Dialog mJoinRoomDialog; // join room with password dialog
	private Button mJoinRoomBtn, mCancelJoinBtn;
	private EditText mJoinRoomPWET;
	
	private GameRoomListAdapter mGameRoomListAdapter;

	private ProgressDialog mProgressDialog; // progress dialog

	private void showProgressDialog(String title, String content)
	{
		// Dismiss any earlier progress dialog first so at most one is ever on screen.
		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
		}
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle(title);
		mProgressDialog.setMessage(content);
		// Not cancelable, so it stays until hideProgressDialog or the next showProgressDialog
		// replaces it.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.show();
	}

	private void hideProgressDialog()
	{
		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
		}
	}

	private void leaveGameRoom()
	{
		// A null room means the user is not in a room, so there is nothing to confirm leaving.
		if (manager_.getRoom() != null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(resString(R.string.info_exit_room_or_not)).setCancelable(false).setPositiveButton(
			   resString(R.string.info_yes), new DialogInterface.OnClickListener()
			   {
				   public void onClick(DialogInterface dialog, int id)
				   {
					   showProgressDialog(resString(R.string.title_leave_room), resString(R.string.info_leaving_room));
					   leaveGameRoomConfirmed();
				   }
			   }).setNegativeButton(resString(R.string.info_no), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(resString(R.string.info_not_in_room)).setCancelable(false).setPositiveButton(
			   resString(R.string.info_OK), new DialogInterface.OnClickListener()
			   {
				   // No action is needed because the dialog closes itself when its button is
				   // pressed.
				   public void onClick(DialogInterface dialog, int id)
				   {
				   }
			   });
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	private void leaveGameRoomConfirmed()
	{
		manager_.leaveGameRoom();
    }
	
	private void joinGameRoom(int position)
	{
		GameRoom room = mGameRoomListAdapter.getRoom(position);
		if (room != null)
		{
			// Player counts arrive as strings. Integer.parseInt throws NumberFormatException if
			// either is not a plain integer. A room at 4 of 4 counts as full.
			int current = Integer.parseInt(room.getCurrentPlayerNumber());
			int max = Integer.parseInt(room.getMaxPlayerNumber());
			if (current >= max) { toastS(resString(R.string.info_room_full)); }
			else
			{
				if (room.hasPW())
				{
					showJoinRoomDialog(room.getId());
				}
				else
				{
					showProgressDialog(resString(R.string.title_join_room), resString(R.string.info_joining_room));
					// Rooms without a password are joined with an empty password string.
					joinGameRoomConfirmed(room.getId(), "");
				}
			}
		}
	}

	private void joinGameRoomConfirmed(final String roomId, final String pw)
	{
		manager_.joinGameRoom(roomId, pw);
	}

	private void showJoinRoomDialog(String roomId)
	{
		createJoinRoomDialog(roomId);
		mJoinRoomDialog.show();
	}
	
	private void hideJoinRoomDialog() { mJoinRoomDialog.dismiss(); }
	
	private void createJoinRoomDialog(final String id)
	{
		// The dialog is rebuilt on every show, so it starts with an empty password field and
		// captures the room id for this join only.
		mJoinRoomDialog = new Dialog(this);
		mJoinRoomDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mJoinRoomDialog.setContentView(R.layout.joinroomdialog);

		mJoinRoomPWET = (EditText) mJoinRoomDialog.findViewById(R.id.djoinpassword);
		
		mJoinRoomBtn = (Button) mJoinRoomDialog.findViewById(R.id.djoinbutton);
		mJoinRoomBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Disabled so repeated taps cannot send the password more than once. Every
				// showJoinRoomDialog builds a new dialog, so the next one starts enabled.
				mJoinRoomBtn.setEnabled(false);
				String pw = mJoinRoomPWET.getText().toString();
				showProgressDialog(resString(R.string.title_join_room), resString(R.string.info_verifying_password));
				joinGameRoomConfirmed(id, pw);
			}
		});
		mCancelJoinBtn = (Button) mJoinRoomDialog.findViewById(R.id.dcancelbutton);
		mCancelJoinBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				mJoinRoomDialog.dismiss();
			}
		});
	}
	
	private void createGameRoomConfirmed(String roomName, String timeLimit, String password)
	{
		manager_.createGameRoom(roomName, timeLimit, password);
    }

	private void createGameRoom()
	{
		if (manager_.getRoom() != null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(resString(R.string.info_exit_room_and_create_new)).setCancelable(false).setPositiveButton(
			   resString(R.string.info_yes), new DialogInterface.OnClickListener()
			   {
				   public void onClick(DialogInterface dialog, int id)
				   {
					   // Leaving is only requested here, and the create dialog opens at once
					   // without waiting for the leave to finish or showing progress.
					   leaveGameRoomConfirmed();
					   showCreateRoomDialog();
				   }
			   }).setNegativeButton(resString(R.string.info_no), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		else { showCreateRoomDialog(); }
	}

	private void showCreateRoomDialog()
	{
		createCreateRoomDialog();
		mCreateRoomDialog.show();
	}

	private void hideCreateRoomDialog() { mCreateRoomDialog.dismiss(); }

	private void createCreateRoomDialog()
	{
		// The dialog is rebuilt on every show, so the fields start empty and the create button
		// starts enabled.
		mCreateRoomDialog = new Dialog(this);
		mCreateRoomDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mCreateRoomDialog.setContentView(R.layout.createroomdialog);
		
		mCreateRoomNameET = (EditText) mCreateRoomDialog.findViewById(R.id.droomname);
		mCreateRoomPWET = (EditText) mCreateRoomDialog.findViewById(R.id.droompassword);
		mCreateRoomTimedCB = (CheckBox) mCreateRoomDialog.findViewById(R.id.droomtimed);
		
		mCreateRoomBtn = (Button) mCreateRoomDialog.findViewById(R.id.droombutton);
		mCreateRoomBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The button is disabled so repeated taps cannot send several create requests.
				// Every rejection path turns it back on, and a later showCreateRoomDialog builds a
				// new dialog whose button starts enabled.
				mCreateRoomBtn.setEnabled(false);
				
				String roomName = mCreateRoomNameET.getText().toString();
				String password = mCreateRoomPWET.getText().toString();
				String timeLimit = "";
				
				// Length limits are checked before the character loop, so an over-long name gets
				// the length message even if it also has bad characters. A name of 18 characters
				// is accepted and 19 is rejected.
				if (roomName.length() > 18 || password.length() > 255)
				{
					toastS(resString(R.string.info_room_name_or_password_too_long));
					mCreateRoomBtn.setEnabled(true);
				}
				else
				{
					// room names may only contain letters, digits and spaces
					for (int i = 0; i < roomName.length(); ++i)
					{
						// Rejects any character outside ASCII a-z, 0-9, space and A-Z, so "Room 1"
						// passes but "Room_1" or an accented letter does not. An empty name skips
						// the loop and is sent as is.
						if (roomName.charAt(i) > 'z' || roomName.charAt(i) < 'a')
						{
							if (roomName.charAt(i) < '0' || roomName.charAt(i) > '9')
							{
								if (roomName.charAt(i) != ' ')
								{
									if (roomName.charAt(i) > 'Z' || roomName.charAt(i) < 'A')
									{
										toastS(resString(R.string.info_room_name_allowed_chars));
										// Re-enable the button before returning, or the user could
										// not retry after fixing the name.
										mCreateRoomBtn.setEnabled(true);
										return;
									}
								}
							}
						}
					}
					
					showProgressDialog(resString(R.string.title_create_room), resString(R.string.info_creating_room));
					createGameRoomConfirmed(roomName, timeLimit, password);
				}
			}
		});
		
		mCancelCreateBtn = (Button) mCreateRoomDialog.findViewById(R.id.dcancelbutton);
		mCancelCreateBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				mCreateRoomDialog.dismiss();
			}
		});
    }

	// match history dialog
	private Dialog matchHistoryDialog_;
	private TextView matchHistoryWinTV_, matchHistoryLossTV_, matchHistoryTieTV_;
	private Button matchHistoryOKBtn_;
	
	private void initializeMatchHistoryDialog()
	{
		matchHistoryDialog_ = new Dialog(this);
		matchHistoryDialog_.setContentView(R.layout.matchhistorydialog);
		matchHistoryDialog_.setTitle(resString(R.string.title_statistics));
		matchHistoryWinTV_ = (TextView)matchHistoryDialog_.findViewById(R.id.match_history_win);
		matchHistoryLossTV_ = (TextView)matchHistoryDialog_.findViewById(R.id.match_history_loss);
		matchHistoryTieTV_ = (TextView)matchHistoryDialog_.findViewById(R.id.match_history_tie);
		matchHistoryOKBtn_ = (Button)matchHistoryDialog_.findViewById(R.id.match_history_ok);
		matchHistoryOKBtn_.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				matchHistoryDialog_.dismiss();
			}
		});
	}
	
	private void showMatchHistoryDialog(String[] info)
	{
		// info must hold at least three entries in the order win, loss, tie, or this throws
		// ArrayIndexOutOfBoundsException.
		matchHistoryWinTV_.setText(resString(R.string.info_win) + ": "+info[0]);
		matchHistoryLossTV_.setText(resString(R.string.info_loss)+": "+info[1]);
		matchHistoryTieTV_.setText(resString(R.string.info_tie)+": "+info[2]);
		matchHistoryDialog_.show();
	}
	
	// change password dialog
	private Dialog changePWDialog_;
	private Button changePWSubmitBtn_, changePWCancelBtn_;
	
	private void initializeChangePWDialog()
	{
		changePWDialog_ = new Dialog(this);
		changePWDialog_.requestWindowFeature(Window.FEATURE_NO_TITLE);
		changePWDialog_.setContentView(R.layout.changepwdialog);
		mProfileOldPWET = (EditText)changePWDialog_.findViewById(R.id.change_pw_old);
		mProfileNewPWET = (EditText)changePWDialog_.findViewById(R.id.change_pw_new);
		mProfileNewPWPWET = (EditText)changePWDialog_.findViewById(R.id.change_pw_new2);
		changePWSubmitBtn_ = (Button)changePWDialog_.findViewById(R.id.change_pw_submit);
		changePWSubmitBtn_.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				String oldpw = mProfileOldPWET.getText().toString();
				// Only the old password must be non-empty. An empty new password passes when the
				// confirmation is also empty.
				if (oldpw.equals(""))
				{
					toastS(resString(R.string.info_change_pw_old_pw_empty));
					return;
				}
				String newpw = mProfileNewPWET.getText().toString();
				String newpwpw = mProfileNewPWPWET.getText().toString();
				if (!newpwpw.equals(newpw))
				{
					toastS(resString(R.string.info_change_pw_new_pw_not_match));
					return;
				}
				showProgressDialog(resString(R.string.title_change_pw), resString(R.string.info_changing_pw));
				// Both passwords go through oneTimeEncrypt before they are handed to the manager.
				manager_.changePassword(oneTimeEncrypt(oldpw), oneTimeEncrypt(newpw));
			}
		});
		changePWCancelBtn_ = (Button)changePWDialog_.findViewById(R.id.change_pw_cancel);
		changePWCancelBtn_.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				changePWDialog_.dismiss();
			}
		});
	}
	
	private void showChangePWDialog()
	{
		// The dialog is built once and reused, so the fields are cleared on each show to remove
		// earlier entries.
		mProfileOldPWET.setText("");
		mProfileNewPWET.setText("");
		mProfileNewPWPWET.setText("");
		changePWDialog_.show();
	}
	
	private Timer pokeQuit_;
	private Timer pokeTimerUpdate_;
	
	// poke dialog
	private Dialog pokeDialog_;
	private Button pokeYesBtn_, pokeNoBtn_;
	
	private void initializePokeDialog()
	{
		pokeDialog_ = new Dialog(this);
		pokeDialog_.setContentView(R.layout.pokedialog);
		pokeDialog_.setTitle(resString(R.string.title_poke));
		pokeYesBtn_ = (Button)pokeDialog_.findViewById(R.id.poke_yes);
		pokeYesBtn_.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Both poke timers are stopped before the dialog closes so they do not act after
				// the user has answered. Both must already be set when this runs.
				pokeTimerUpdate_.cancel();
				pokeQuit_.cancel();
				pokeDialog_.dismiss();
				// The poke id is carried as a String in the yes button's tag.
				manager_.pokeResponse((String) pokeYesBtn_.getTag(), "yes");
			}
		});
		pokeNoBtn_ = (Button)pokeDialog_.findViewById(R.id.poke_no);
		pokeNoBtn_.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Answering no means leaving the room, so the same confirmation as leaveGameRoom
				// is shown. The poke dialog itself stays open.
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setMessage(resString(R.string.info_exit_room_or_not)).setCancelable(false).setPositiveButton(
						resString(R.string.info_yes), new DialogInterface.OnClickListener()
						   {
							   public void onClick(DialogInterface dialog, int id)
							   {
								   showProgressDialog(resString(R.string.title_leave_room), resString(R.string.info_leaving_room));
								   leaveGameRoomConfirmed();
							   }
						   }).setNegativeButton(resString(R.string.info_no), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.cancel();
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
			}
		});
	}
	
	// game result dialog
	private Dialog gameResultDialog_;
	private TextView gameResultDescTV_, gameResultScoreTV_, gameResultCashTV_, gameResultItemTV_;
	private Button gameResultNewGameBtn_, gameResultLeaveBtn_;
	private Timer gameResultRestartTimer_, gameResultRestartUpdateTimer_;
	
	private void initializeGameResultDialog()
	{
		gameResultDialog_ = new Dialog(this);
		gameResultDialog_.setCancelable(false); // closed only through its buttons
		gameResultDialog_.setContentView(R.layout.gameresultdialog);
		gameResultDescTV_ = (TextView)gameResultDialog_.findViewById(R.id.result_desc);
		gameResultScoreTV_ = (TextView)gameResultDialog_.findViewById(R.id.result_score);
		gameResultCashTV_ = (TextView)gameResultDialog_.findViewById(R.id.result_cash);
		gameResultItemTV_ = (TextView)gameResultDialog_.findViewById(R.id.result_item);
		gameResultNewGameBtn_ = (Button)gameResultDialog_.findViewById(R.id.result_new_game);
		gameResultNewGameBtn_.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The restart timers may never have been started, so each is checked for null
				// before it is cancelled.
				if (gameResultRestartTimer_ != null)
				{
					gameResultRestartTimer_.cancel();
				}
				if (gameResultRestartUpdateTimer_ != null)
				{
					gameResultRestartUpdateTimer_.cancel();
				}
				gameResultDialog_.dismiss();
				// The player is marked ready to stay for the next game in this room.
				manager_.goReady();
				toastS(resString(R.string.info_stay_for_new_game));
			}
		});
		gameResultLeaveBtn_ = (Button)gameResultDialog_.findViewById(R.id.result_leave);
		gameResultLeaveBtn_.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Stop the same restart timers as the new-game button so neither fires after the
				// user leaves.
				if (gameResultRestartTimer_ != null)
				{
					gameResultRestartTimer_.cancel();
				}
				if (gameResultRestartUpdateTimer_ != null)
				{
					gameResultRestartUpdateTimer_.cancel();
				}
				gameResultDialog_.dismiss();
				// Leaving is sent directly without a confirmation prompt or a progress dialog.
				leaveGameRoomConfirmed();
			}
		});
	}
}
