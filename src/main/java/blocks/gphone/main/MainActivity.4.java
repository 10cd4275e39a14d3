package blocks.gphone.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import blocks.gphone.manager.Core;
import blocks.gphone.manager.UserInfo;
import com.mobclix.android.sdk.MobclixAdViewListener;

public class MainActivity extends Activity implements MobclixAdViewListener {

	Core manager_;

	private Dialog playerDialog_;
	private Button playerPrivateChatBtn_;
	private Button playerAddFriendsBtn_;
	private Button playerRequestGameBtn_;
	private Button playerMuteBtn_;
	private Button playerSuspendBtn_;
	private Button playerSendMailBtn_;
	private Button playerViewMatchHistoryBtn_;
	private Button playerCancelBtn_;
	private ImageView playerAvaIV_;
	private TextView playerDispTV_;

	private Dialog friendDialog_;
	private Button friendPrivateChatBtn_;
	private Button friendRemoveFriendsBtn_;
	private Button friendRequestGameBtn_;
	private Button friendViewMatchHistoryBtn_;
	private Button friendSendMailBtn_;
	private Button friendCancelBtn_;
	private ImageView friendAvaIV_;
	private TextView friendDispTV_;

	private Dialog signupOptionDialog_;

	private Dialog createAccountDialog_;
	private EditText createAccountDispNameET_;
	private EditText createAccountPWET_;
	private EditText createAccountPW2ET_;
	private EditText createAccountEmailET_;
	private Button createAccountNextBtn_;
	private Button createAccountCancelBtn_;

	private Dialog forgetAccountDialog_;
	private EditText forgetAccountEmailET_;
	private Button forgetAccountNextBtn_;
	private Button forgetAccountCancelBtn_;

	String mLoginName; //Used by sign up
	String mLoginPW; //Used by sign up
	String mDispName; //Used by sign up

	private AdapterView.OnItemClickListener playerOnItemClickListener_;
	private UserInfo selectedPlayer_; //for player dialog

	private String privateChatWithUid_ = ""; //id of the player picked for private chat
	private PrivateChatListAdapter privateChatListAdapter_;

	private AdapterView.OnItemClickListener friendOnItemClickListener_;
	private UserInfo selectedFriend_; //for friend dialog
	
	/**
	 * Builds the untitled player dialog and wires every button once. The listeners read
	 * selectedPlayer_ at click time, not at build time.
	 */
	private void initializePlayerDialog() {
		playerDialog_ = new Dialog(this);
		// The window feature must be requested before setContentView, otherwise Android throws an
		// error.
		playerDialog_.requestWindowFeature(Window.FEATURE_NO_TITLE);
		playerDialog_.setContentView(R.layout.playerdialog);

		playerAvaIV_ = (ImageView) playerDialog_.findViewById(R.id.player_avatar);
		playerDispTV_ = (TextView) playerDialog_.findViewById(R.id.player_dispname);

		//make player dialog private chat button work
		playerPrivateChatBtn_ = (Button) playerDialog_.findViewById(R.id.player_private_chat);
		playerPrivateChatBtn_.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Compares by id, so opening a chat with your own entry is refused even when the
				// display name differs. The dialog stays open in that case.
				if(selectedPlayer_.getId().equals(manager_.getUserInfo().getId())){
					toastS(resString(R.string.info_cannot_chat_self));
				}
				else{
					// The target id is stored before the conversation is added and view 17 is
					// shown, so that view can read which player to chat with.
					privateChatWithUid_ = selectedPlayer_.getId();

					privateChatListAdapter_.addConversation(selectedPlayer_);
					showView(17);

					playerDialog_.dismiss();
				}

			}});


		//make player dialog add friend button work
		playerAddFriendsBtn_ = (Button) playerDialog_.findViewById(R.id.player_add_friend);
		playerAddFriendsBtn_.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (manager_.getIsGuest()){
					toastS(resString(R.string.info_guest_cannot_add_friend));
				}
				else if(selectedPlayer_.getId().equals(manager_.getUserInfo().getId())){
					toastS(resString(R.string.info_cannot_add_self_friend));
				}
				else if(selectedPlayer_.getId().contains("g")){
					toastS(resString(R.string.info_cannot_add_guest_friend));
				}
				else{
					showProgressDialog(resString(R.string.title_add_friend), resString(R.string.info_adding_friend));
					// The id travels with message 4435. The progress dialog shown first is
					// expected to be closed by whatever handles the reply.
					notifyHandler(4435, selectedPlayer_.getId());
					playerDialog_.dismiss();
				}

			}});


		//make player dialog request game button work
		playerRequestGameBtn_ = (Button) playerDialog_.findViewById(R.id.player_request_game);
		playerRequestGameBtn_.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// not implemented

			}});


		//make player dialog mute button work
		playerMuteBtn_ = (Button) playerDialog_.findViewById(R.id.player_mute);
		playerMuteBtn_.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setMessage("Mute " + selectedPlayer_.GetDisplayName() + " ?")
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The id and duration string are passed together in one array. The "30" is
						// sent as is, and the action runs only after Yes is pressed.
						manager_.mute(new String[]{selectedPlayer_.getId(), "30"});
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

				final AlertDialog alert = builder.create();
				alert.show();
				// The player dialog closes as soon as the confirmation appears, but
				// selectedPlayer_ is kept, so the Yes handler still reads the chosen player.
				playerDialog_.dismiss();

			}});


		//make player dialog suspend button work
		playerSuspendBtn_ = (Button) playerDialog_.findViewById(R.id.player_suspend);
		playerSuspendBtn_.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setMessage("Suspend " + selectedPlayer_.GetDisplayName() + " ?")
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Same pattern as mute: the id plus "60" is sent only on Yes, and the
						// selection is left in place for this callback.
						manager_.suspend(new String[]{selectedPlayer_.getId(), "60"});
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

				final AlertDialog alert = builder.create();
				alert.show();
				playerDialog_.dismiss();

			}});



		//viewing a players match history
		playerViewMatchHistoryBtn_ = (Button) playerDialog_.findViewById(R.id.player_match_history);
		playerViewMatchHistoryBtn_.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Guest ids (containing "g") have no match history, so no request is sent and the
				// dialog stays open.
				if(selectedPlayer_.getId().contains("g")){
					toastS(resString(R.string.info_guest_no_match_history));
				}
				else{
					showProgressDialog(resString(R.string.title_load_statistics), resString(R.string.info_loading_statistics));
					// The "4" is passed unchanged alongside the chosen id, and the progress dialog
					// stays up until the result arrives.
					manager_.getMatchHistory("4", selectedPlayer_.getId());
					playerDialog_.dismiss();
				}

			}});

		//send mail button work
		playerSendMailBtn_ = (Button) playerDialog_.findViewById(R.id.player_send_mail);
		playerSendMailBtn_.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (manager_.getIsGuest()){
					toastS(resString(R.string.info_guest_cannot_send_mail));
				}
				else if(selectedPlayer_.getId().contains("g")){
					toastS(resString(R.string.info_guest_cannot_receive_mail));
				}
				else{
					playerDialog_.dismiss();
					// The last two empty strings are passed as is. The dialog is dismissed before
					// the mail view opens.
					createMail(
							selectedPlayer_.getId(),
							selectedPlayer_.GetDisplayName(),
							selectedPlayer_.GetAvatar(),
							"",
					"");
				}
			}

		});


		//make player dialog cancel button work
		playerCancelBtn_ = (Button) playerDialog_.findViewById(R.id.player_cancel);
		playerCancelBtn_.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				playerDialog_.dismiss();
				// Clearing the selection here means the next list tap must set it again before any
				// button reads it; every button handler dereferences selectedPlayer_ without a
				// null check.
				selectedPlayer_ = null; //must clear so there's no other player on stale
			}

		});
	}

	/**
	 * The dialog is built before the listener that shows it, so a tap can never reach a null
	 * playerDialog_.
	 */
	private void initializePlayerOnItemClickListener() {
		initializePlayerDialog();

		playerOnItemClickListener_ = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {    		
				// The adapter item is cast straight to UserInfo, so any adapter given this
				// listener must hold UserInfo items. A null item leaves the dialog closed.
				selectedPlayer_ = (UserInfo)parent.getAdapter().getItem(position);

				if (selectedPlayer_ != null) {

					playerAvaIV_.setImageBitmap(getIcon(selectedPlayer_.GetAvatar()));

					//Set the text for the player dialog
					playerDispTV_.setText(selectedPlayer_.GetDisplayName() + " (" + selectedPlayer_.getId() + ")");

					//open the playerDialog
					playerDialog_.show();

				}
			}
		};
	}


	private void initializeFriendDialog() {
		friendDialog_ = new Dialog(this);
		friendDialog_.requestWindowFeature(Window.FEATURE_NO_TITLE);
		friendDialog_.setContentView(R.layout.frienddialog);

		friendAvaIV_ = (ImageView) friendDialog_.findViewById(R.id.friend_avatar);
		friendDispTV_ = (TextView) friendDialog_.findViewById(R.id.friend_dispname);

		//make friend dialog private chat button work
		friendPrivateChatBtn_ = (Button) friendDialog_.findViewById(R.id.friend_private_chat);
		friendPrivateChatBtn_.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if(selectedFriend_.getId().equals(manager_.getUserInfo().getId())){
					toastS(resString(R.string.info_cannot_chat_self));
				}
				else{
					// The dialog is dismissed both before and after switching views. The second
					// dismiss has no further effect on an already dismissed dialog.
					friendDialog_.dismiss();
					privateChatWithUid_ = selectedFriend_.getId();
					privateChatListAdapter_.addConversation(selectedFriend_);
					showView(17);

					friendDialog_.dismiss();
				}
			}
		});


		//make friend dialog remove friend button work
		friendRemoveFriendsBtn_ = (Button) friendDialog_.findViewById(R.id.friend_remove_friend);
		friendRemoveFriendsBtn_.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (manager_.getIsGuest()){
					toastS(resString(R.string.info_guest_cannot_remove_friend));    				
				}
				else if (selectedFriend_.GetLoginName().equals("0")){
					toastS(resString(R.string.info_guest_not_in_friends));    				
				}
				else{
					final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setMessage(resString(R.string.info_remove_friend_or_not_preceding) + selectedFriend_.GetDisplayName() + resString(R.string.info_remove_friend_or_not_posterior))
					.setCancelable(false)
					.setPositiveButton(resString(R.string.info_yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							showProgressDialog(resString(R.string.title_remove_friend), resString(R.string.info_removing_friend));
							// No id is passed with 4432, so whatever handles it must take the
							// friend from state held elsewhere. The friend dialog is closed only
							// after Yes is pressed.
							notifyHandler(4432, null);
							friendDialog_.dismiss();    							
						}
					})
					.setNegativeButton(resString(R.string.info_no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

					final AlertDialog alert = builder.create();
					alert.show();
				}

			}});

		//make friend dialog request game button work
		friendRequestGameBtn_ = (Button) friendDialog_.findViewById(R.id.friend_request_game);
		friendRequestGameBtn_.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// not implemented

			}});

		//viewing a players match history
		friendViewMatchHistoryBtn_ = (Button) friendDialog_.findViewById(R.id.friend_match_history);
		friendViewMatchHistoryBtn_.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if(selectedFriend_.getId().contains("g")){
					toastS(resString(R.string.info_guest_no_match_history));
				}
				else{
					showProgressDialog(resString(R.string.title_load_statistics), resString(R.string.info_loading_statistics));
					manager_.getMatchHistory("4", selectedFriend_.getId());
					friendDialog_.dismiss();
				}

			}});

		//send mail button work
		friendSendMailBtn_ = (Button) friendDialog_.findViewById(R.id.friend_send_mail);
		friendSendMailBtn_.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (manager_.getIsGuest()){
					toastS(resString(R.string.info_guest_cannot_send_mail));
				}
				else if (selectedFriend_.GetLoginName().equals("0")){
					toastS(resString(R.string.info_guest_cannot_receive_mail));
				}
				else{
					friendDialog_.dismiss();
					createMail(
							selectedFriend_.getId(),
							selectedFriend_.GetDisplayName(),
							selectedFriend_.GetAvatar(),
							"",
					"");
				}
			}

		});

		//make friend dialog cancel button work
		friendCancelBtn_ = (Button) friendDialog_.findViewById(R.id.friend_cancel);
		friendCancelBtn_.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				friendDialog_.dismiss();
				// Same rule as the player dialog: the friend buttons read selectedFriend_ without
				// a null check, so it must be set by a list tap before the dialog is shown.
				selectedFriend_ = null; //must clear so there's no other player on stale
			}
		});
	}

	/**
	 * The friend dialog is built before its listener, for the same reason as the player dialog.
	 */
	private void initializeFriendOnItemClickListener() {
		initializeFriendDialog();

		friendOnItemClickListener_ = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {    		
				// Same contract as the player list: items must be UserInfo, and a null item opens
				// nothing.
				selectedFriend_ = (UserInfo)parent.getAdapter().getItem(position);

				if (selectedFriend_ != null) {        			

					friendAvaIV_.setImageBitmap(getIcon(selectedFriend_.GetAvatar()));

					//Set the text for the friend dialog
					friendDispTV_.setText(selectedFriend_.GetDisplayName() + " (" + selectedFriend_.getId() + ")");

					//open the friendDialog
					friendDialog_.show();    			
				}
			}
		};
	}

	/**
	 * All field references are taken once here. The Next button reads their current text on every
	 * click.
	 */
	private void initializeCreateAccountDialog() {
		createAccountDialog_ = new Dialog(this);
		createAccountDialog_.requestWindowFeature(Window.FEATURE_NO_TITLE);
		createAccountDialog_.setContentView(R.layout.createaccountdialog);

		createAccountDispNameET_ = (EditText) createAccountDialog_.findViewById(R.id.create_acc_disp);
		createAccountPWET_ = (EditText) createAccountDialog_.findViewById(R.id.create_acc_pw);
		createAccountPW2ET_ = (EditText) createAccountDialog_.findViewById(R.id.create_acc_pw2);
		createAccountEmailET_ = (EditText) createAccountDialog_.findViewById(R.id.create_acc_email);

		createAccountNextBtn_ = (Button) createAccountDialog_.findViewById(R.id.create_acc_next);
		createAccountNextBtn_.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// check user's given stuff
				if (checkDisplayName(createAccountDispNameET_.getText().toString()) &&
						checkPW(createAccountPWET_.getText().toString(), createAccountPW2ET_.getText().toString()) &&
						checkEmail(createAccountEmailET_.getText().toString(), true)){

					showProgressDialog("Sign up", "Signing up...");
					// The device IMEI serves as the login name. These three fields keep the
					// submitted values for use once the sign up reply arrives.
					mLoginName = getIMEI();
					mLoginPW = createAccountPWET_.getText().toString();
					mDispName = createAccountDispNameET_.getText().toString();

					// ID = iMEI, PW = onetimeencrypt pw, Display = playername
					manager_.Signup(new String[]{getIMEI(), oneTimeEncrypt(createAccountPWET_.getText().toString()), createAccountDispNameET_.getText().toString(), createAccountEmailET_.getText().toString(), "4"});
				}
			}
		});


		createAccountCancelBtn_ = (Button) createAccountDialog_.findViewById(R.id.create_acc_cancel);
		createAccountCancelBtn_.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Cancel returns to the sign up options rather than just closing, so
				// signupOptionDialog_ must already be built before this button can be pressed.
				createAccountDialog_.dismiss();
				signupOptionDialog_.show();
			}
		});
	}

	private void initializeForgetAccountDialog() {
		forgetAccountDialog_ = new Dialog(this);
		forgetAccountDialog_.requestWindowFeature(Window.FEATURE_NO_TITLE);
		forgetAccountDialog_.setContentView(R.layout.forgetaccountdialog);

		forgetAccountEmailET_ = (EditText) forgetAccountDialog_.findViewById(R.id.forget_acc_email);

		forgetAccountNextBtn_ = (Button) forgetAccountDialog_.findViewById(R.id.forget_acc_next);
		forgetAccountNextBtn_.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The second argument here is false, while the sign up form passes true, so the
				// email check behaves differently between sign up and recovery.
				if (checkEmail(forgetAccountEmailET_.getText().toString(), false)){
					showProgressDialog("Account Retrieval", "Sending request...");
					manager_.recoverAccount(new String[]{forgetAccountEmailET_.getText().toString()});
				}
			}
		});

		forgetAccountCancelBtn_ = (Button) forgetAccountDialog_.findViewById(R.id.forget_acc_cancel);
		forgetAccountCancelBtn_.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Like the create-account cancel, this goes back to the options dialog, which must
				// exist by then.
				forgetAccountDialog_.dismiss();
				signupOptionDialog_.show();
			}
		});
	}

}
