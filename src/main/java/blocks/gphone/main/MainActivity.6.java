package blocks.gphone.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import blocks.gphone.manager.Core;
import blocks.gphone.manager.Mail;
import blocks.gphone.ui.GameView;
import com.mobclix.android.sdk.MobclixAdViewListener;

/**
 * Screen controller for the client: builds each sub-view's widgets and listeners, and routes user
 * actions to the Core manager. Sub-views are switched by the numeric codes passed to showView.
 */
public class MainActivity extends Activity implements
	MobclixAdViewListener{

	Core manager_;
	Handler handler_;

	// top bar and login user
	private ImageView mBarAvatarIV;
	private TextView mBarDispNameTV;
	private ImageView loginUserAvaIV_;

	// Globby
	private View mLobbyChatView;
	private PublicChatListAdapter mLobbyChatListAdapter;
	private ListView mLobbyChatLV;
	private EditText mLobbyChatET;
	private Button mLobbyChatSendBtn;

	// friend view
	private FriendListAdapter friendAdapter_;
	private ListView friendLV_;
	private View friendListView_;
	
	// mail (inbox) view
	private View mailView_;
	private MailAdapter mailAdapter_;
	private ListView mailLV_;
	private Button mailShowBtn_;
	private Button mailRemoveAllBtn_;

	// newmail view
	private View newMailView_;
	private ImageView newMailToAvatarIV_;
	private TextView newMailToNameTV_;
	private EditText newMailTitleET_;
	private EditText newMailContentET_;
	private Button newMailSendBtn_;
	private Button newMailDiscardBtn_;
	private String newMailToId_ = "";

	// game view
	private GameView gameView_;

	// help & about view
	private View helpAboutView_;
	private TextView mAbout2TV;
	private TextView mAboutTV;
	private Button mDonateBtn;

	// online users view
	private View mOnlineUserView;	
	private OnlineUserListAdapter mOnlineUserListAdapter;
	private ListView mOnlineUserLV;

	// private chat list view
	private View privateChatListView_;
	private PrivateChatListAdapter privateChatListAdapter_;
	private ListView privateChatLV_;
	
	// private chat content view
	private View privateChatContentView_;
	private PrivateChatContentAdapter privateChatContentAdapter_;
	private ListView privateChatContentLV_;
	private EditText privateChatContentET_;
	private Button privateChatContentSendBtn_;
	private String privateChatWithUid_ = "";
	private Button privateChatBackBtn_;

	// in game chat view
	private View mRoomChatView;
	private RoomChatListAdapter mRoomChatListAdapter;
	private ListView mRoomChatLV;
	private EditText mRoomChatET;
	private Button mRoomChatSendBtn;
	private Button mRoomChatBackBtn;

	// in game
	private View mRoomGameView;
	
	// profile view
	private View mProfileView;
	private View mProfileInfoView;
	private Gallery mProfileAvaGallery;
	private RadioGroup mAvatarRadioGroup;
	private EditText mProfileNameET;
	private Button mProfileChangePWBtn;
	private EditText mProfileEmailET;
	private EditText mProfileTelET;
	private EditText mProfileAddET;
	private EditText mProfileCityET;
	private EditText mProfileZipET;
	private EditText mProfileCountryET;
	private Button mProfileUpdateInfoBtn;
	private Button mProfileInfoBtn;
	private ImageView mProfileUserAvaIV;
	private Button mProfileRankBtn;

	// player / friend list item click callbacks
	private AdapterView.OnItemClickListener playerOnItemClickListener_;
	private AdapterView.OnItemClickListener friendOnItemClickListener_;	
	
	/**
	 * Binds the inbox list, the show-all button and the remove-all confirmation. Tapping a row
	 * toggles its inline detail panel instead of opening a new screen.
	 */
	private void initializeMailListView() {
		mailView_ = findViewById(R.id.mail_view);
		mailAdapter_ = new MailAdapter(this);
		mailLV_ = (ListView)findViewById(R.id.mail_list);
		mailLV_.setAdapter(mailAdapter_);
		mailLV_.setOnItemClickListener(new AdapterView.OnItemClickListener() {	
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				final View mailDetailView = view.findViewById(R.id.mail_detail);
				// The adapter records which row is open; -1 means no row is open, so closing a row
				// must reset it.
				if (mailDetailView.isShown()) {
					mailDetailView.setVisibility(View.GONE);
					mailAdapter_.setMailOpeningPosition(-1);
				} else {
					Mail mail = mailAdapter_.getMail(position);
					// A null body means only the mail head has been loaded. The body is then
					// requested from the server, and the panel is still shown at once, behind the
					// progress dialog.
					if (mail.getContent() == null) {
						showProgressDialog("Opening...","Downloading Mail...");
						manager_.getMailContent(mail.getId());
					}
					// 1 = unread, 2 = read
					if (mail.getState() == 1) {
						mailAdapter_.readOne();
						mail.setState(2);
					}
					mailDetailView.setVisibility(View.VISIBLE);
					mailAdapter_.setMailOpeningPosition(position);
				}
			}			
		});
		
		mailShowBtn_ = (Button)findViewById(R.id.mail_show);
		mailShowBtn_.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				manager_.getAllMailHead();				
			}
		});
		
		mailRemoveAllBtn_ = (Button)findViewById(R.id.mail_remove_all);
		mailRemoveAllBtn_.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
						MainActivity.this);
				builder
						.setTitle("Confirm Remove All")
						.setMessage(
								"Are you sure to remove All Read and Unread mails?" +
								" (Note: Read mails may not be seen without clicking " +
								"Show All Mails button)")
						.setCancelable(false)
						.setPositiveButton("Remove All",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										// The server is asked to delete, and the local list is
										// emptied at once without waiting for a reply.
										manager_.removeAllMail();
										mailAdapter_.removeAllMail();										
									}
								})
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
									}
								});
				AlertDialog alert = builder.create();
				alert.show();			
				}
		});
	}
	
	private void initializeNewMailView() {		
		newMailView_ = findViewById(R.id.newmailview);
		newMailToAvatarIV_ = (ImageView)findViewById(R.id.newmail_to_ava);
		newMailToNameTV_ = (TextView)findViewById(R.id.newmail_to_name);
		newMailTitleET_ = (EditText)findViewById(R.id.newmail_title);
		newMailContentET_ = (EditText)findViewById(R.id.newmail_content);
		newMailSendBtn_ = (Button)findViewById(R.id.newmail_send);
		newMailSendBtn_.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty title is allowed but needs a confirmation. A title of only spaces is
				// not empty here and is sent without asking.
				if (newMailTitleET_.getText().toString().equals("")) {
					AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
							MainActivity.this);
					builder
							.setTitle(resString(R.string.title_send_mail))
							.setMessage(
									resString(R.string.info_send_mail_no_title_or_not))
							.setCancelable(false)
							.setPositiveButton(resString(R.string.info_send),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) {
											sendMailConfirmed();
										}
									})
							.setNegativeButton(resString(R.string.info_add_title),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) {
											dialog.cancel();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					sendMailConfirmed();			
				}
			}
		});
		newMailDiscardBtn_ = (Button)findViewById(R.id.newmail_discard);
		newMailDiscardBtn_.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
						MainActivity.this);
				builder
						.setTitle(resString(R.string.title_discard_mail))
						.setMessage(
								resString(R.string.info_discard_mail_or_not))
						.setCancelable(false)
						.setPositiveButton(resString(R.string.info_discard),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										// Clears only the title and body. The recipient stays in
										// newMailToId_ until the next createMail call replaces it.
										clearNewMailView();
										showView(19);
									}
								})
						.setNegativeButton(resString(R.string.info_not_discard),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();				
			}
		});
	}
	
	/**
	 * Sends to whatever recipient createMail last stored. Before the first createMail that is the
	 * empty string.
	 */
	private void sendMailConfirmed(){
		showProgressDialog(resString(R.string.title_send_mail), 
				resString(R.string.info_sending_mail));
		manager_.addMail(newMailToId_, newMailTitleET_.getText().toString(), 
				newMailContentET_.getText().toString());
	}
	
	/**
	 * Fills the compose screen and switches to it (view 20). Title and content may be prefilled,
	 * for example when replying.
	 */
	private void createMail(String toId, String toDispName, String toAvatar,
			String title, String content) {		
		newMailToAvatarIV_.setImageBitmap(getIcon(toAvatar));
		newMailToNameTV_.setText(toDispName);
		newMailToId_ = toId;
		newMailTitleET_.setText(title);
		newMailContentET_.setText(content);
		showView(20);
	}
	
	private void clearNewMailView() {
		newMailContentET_.setText("");
		newMailTitleET_.setText("");
	}
	
	private void initializePublicChatView() {
		mLobbyChatView = findViewById(R.id.globbychatview);
		mLobbyChatET = (EditText) findViewById(R.id.globbychatinput);
		mLobbyChatSendBtn = (Button) findViewById(R.id.globbysendbutton);
		mLobbyChatSendBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String s = mLobbyChatET.getText().toString();
				// The emptiness check runs before trimming, so input of only spaces is sent as an
				// empty string.
				if (!s.equals("")) {
					s = s.trim();
					manager_.SendPublicChat(s);
					mLobbyChatET.setText("");
				}
			}
		});

		mLobbyChatLV = (ListView) findViewById(R.id.globbychatlist);
		mLobbyChatLV.setOnItemClickListener(playerOnItemClickListener_);
		mLobbyChatListAdapter = new PublicChatListAdapter(this);
		mLobbyChatLV.setAdapter(mLobbyChatListAdapter);
	}

	// appends the current time to the chat entry
	private void addLobbyChat(String[] chat) {
		String[] chatTime = new String[chat.length + 1];
		for (int i = 0; i < chat.length; i++) {
			chatTime[i] = chat[i];
		}
		chatTime[chat.length] = getNowString();
		mLobbyChatListAdapter.addChat(chatTime);
	}
		
	private void initializePrivateChatContentView() {
		privateChatContentView_ = findViewById(R.id.privatechatcontentview);
		privateChatContentET_ = (EditText) findViewById(R.id.privatechatinput);
		privateChatContentLV_ = (ListView) findViewById(R.id.privatechatcontentlist);
		privateChatContentAdapter_ = new PrivateChatContentAdapter(this);
		privateChatContentLV_.setAdapter(privateChatContentAdapter_);
		privateChatBackBtn_ = (Button)findViewById(R.id.privatechatbackbtn);
		privateChatBackBtn_.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showView(18);				
			}
		});
		privateChatContentSendBtn_ = (Button) findViewById(R.id.privatechatsendbutton);
		privateChatContentSendBtn_.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String s = privateChatContentET_.getText().toString();
				if (!s.equals("")) {
					s = s.trim();
					// Goes to the conversation last picked in the private chat list. The initial
					// value is the empty string.
					manager_.sendPrivateChat(s, privateChatWithUid_);
					privateChatContentET_.setText("");
				}
			}
		});
	}
	
	private void initializePrivateChatListView(){
		privateChatListView_ = findViewById(R.id.privatechatlistview);
		privateChatLV_ = (ListView) findViewById(R.id.privatechatlist);
		privateChatListAdapter_ = new PrivateChatListAdapter(this);
		privateChatLV_.setAdapter(privateChatListAdapter_);
		privateChatLV_
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {		
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {						
						// The adapter may return null for a row with no user. The uid field is
						// overwritten even then, so a later send would target null.
						privateChatWithUid_ = ((PrivateChatListAdapter)parent.getAdapter()).getSelectedUserId(position);
						if (privateChatWithUid_!=null){							
							privateChatListAdapter_.clearUnreadCounter(privateChatWithUid_);
							// The content adapter is refreshed, not refilled, so it must filter
							// its rows by the newly selected uid on its own.
							privateChatContentAdapter_.notifyDataSetChanged();
							showView(17);							
						}
					}
				});
	}
	
	/**
	 * A whisper is stored in two places: the message list of the conversation, and the
	 * conversation list, which tracks last entries and unread counts.
	 */
	private void addWhisperChat(String[] chat) {
		String[] chatTime = new String[chat.length + 1];
		for (int i = 0; i < chat.length; i++) {
			chatTime[i] = chat[i];
		}
		chatTime[chat.length] = getNowString();		
		privateChatContentAdapter_.addChat(chatTime);
		privateChatListAdapter_.addConversation(chatTime);
	}
	
	private void initializeFriendListView() {		
		friendListView_ = findViewById(R.id.friendlistview);
		friendLV_ = (ListView)findViewById(R.id.friendlist);
		friendAdapter_ = new FriendListAdapter(this);
		friendLV_.setAdapter(friendAdapter_);
		friendLV_.setOnItemClickListener(friendOnItemClickListener_);
	}

	private void initializeOnlinePlayersView() {
		mOnlineUserView = findViewById(R.id.onlinelistview);
		mOnlineUserListAdapter = new OnlineUserListAdapter(this);

		mOnlineUserLV = (ListView) findViewById(R.id.onlinelist);
		mOnlineUserLV.setAdapter(mOnlineUserListAdapter);
		mOnlineUserLV.setOnItemClickListener(playerOnItemClickListener_);
	}
	
	private void initializeProfileView() {
		mProfileView = findViewById(R.id.profileview);
		mProfileInfoView = findViewById(R.id.profileinfoview);
		mProfileAvaGallery = (Gallery)findViewById(R.id.profileava);
		mAvatarRadioGroup = (RadioGroup)findViewById(R.id.ava_radio);
		mProfileNameET = (EditText)findViewById(R.id.profilename);
		mProfileChangePWBtn = (Button)findViewById(R.id.profilechangepw);		
		mProfileEmailET = (EditText)findViewById(R.id.profileemail);
		mProfileTelET = (EditText)findViewById(R.id.profiletelephone);
		mProfileAddET = (EditText)findViewById(R.id.profileaddress);
		mProfileCityET = (EditText)findViewById(R.id.profilecity);
		mProfileZipET = (EditText)findViewById(R.id.profilezip);
		mProfileCountryET = (EditText)findViewById(R.id.profilecountry);
		mProfileUpdateInfoBtn = (Button)findViewById(R.id.profileinfoupdatebtn);
		mProfileUpdateInfoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateProfileInfo();				
			}
		});
		mProfileUserAvaIV = (ImageView)findViewById(R.id.user_ava);		
		mProfileUserAvaIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showView(23);							
			}
		});
		// The same button is looked up a second time; only this lookup gets the listener.
		mProfileChangePWBtn = (Button)findViewById(R.id.profilechangepw);		
		mProfileChangePWBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showChangePWDialog();				
			}
		});
		mProfileInfoBtn = (Button)findViewById(R.id.profileinfobtn);
		mProfileInfoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showView(8);				
			}
		});
		mProfileRankBtn = (Button)findViewById(R.id.profilerankbtn);
		mProfileRankBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showView(15);				
			}
		});		
	}
	
	/**
	 * Builds the profile array in the order the server expects: avatar, display name, email,
	 * phone, address, city, zip, country. It is sent only when the display name passes
	 * checkDisplayName.
	 */
	private void updateProfileInfo() {		
		String disp = mProfileNameET.getText().toString();
		if (checkDisplayName(disp)) {
			String ava = manager_.getUserInfo().GetAvatar();
			// With "own picture" chosen, the avatar string must be longer than 3 characters.
			// Shorter values are the numeric codes for built-in avatars, so the user is sent to
			// the picker (view 23).
			if (mAvatarRadioGroup.getCheckedRadioButtonId() == R.id.radio_own) {
				if (ava.length() <= 3) {
					toastS(resString(R.string.info_choose_avatar_pic));
					showView(23);
					return;
				}
			} else if (mAvatarRadioGroup.getCheckedRadioButtonId() == R.id.radio_sys) {
				// A built-in avatar is stored as its gallery index in decimal text. For example,
				// the fourth image becomes "3".
				ava = ""
						+ mProfileAvaGallery.getSelectedItemPosition();
			}
			String email = mProfileEmailET.getText().toString();
			String tel = mProfileTelET.getText().toString();
			String add = mProfileAddET.getText().toString();
			String city = mProfileCityET.getText().toString();
			String zip = mProfileZipET.getText().toString();
			String country = mProfileCountryET.getText().toString();
			String[] info = new String[] { ava, disp, email, tel, add, city,
					zip, country };
			showProgressDialog(resString(R.string.title_update_profile), 
					resString(R.string.info_updating_profile));
			manager_.UpdateUserInfoMore(info);	
			// The same array is kept as pending data, so the local profile can be updated once the
			// server confirms.
			manager_.setTempUserInfoMoreData(info);
		}
	}
	
	private void updateLocalProfile() {
		// "999" selects the default system drawable instead of a decoded icon, and in that case
		// the other avatar views are left unchanged.
		if (manager_.getUserInfo().GetAvatar().equals("999")) {
			mBarAvatarIV.setImageResource(R.drawable.ava_sys);
		} else {
			Bitmap ava = getIcon(manager_.getUserInfo()
					.GetAvatar());
			mBarAvatarIV.setImageBitmap(ava);
			loginUserAvaIV_.setImageBitmap(ava);
			// Only custom pictures (code longer than 3 characters) replace the large profile
			// avatar, because built-in ones are chosen through the gallery.
			if (manager_.getUserInfo().GetAvatar().length() > 3) {
				mProfileUserAvaIV.setImageBitmap(ava);
			}
		}
		mBarDispNameTV.setText(manager_.getUserInfo().GetDisplayName());
	}
   
	/**
	 * The game view needs the manager and the UI handler before it can post state changes back to
	 * this activity.
	 */
	private void initializeGameView() {
		gameView_ = (GameView) findViewById(R.id.gameview);
		gameView_.setManager(manager_);
		gameView_.setHandler(handler_);
		mRoomGameView = findViewById(R.id.groomgameview);
	}

	private void updateGamePlayersView() {

	}

	private void initializeGameChatView() {
		mRoomChatView = findViewById(R.id.groomchatview);
		mRoomChatET = (EditText) findViewById(R.id.groomchatinput);
		mRoomChatLV = (ListView) findViewById(R.id.groomchatlist);
		mRoomChatListAdapter = new RoomChatListAdapter(this);
		mRoomChatLV.setAdapter(mRoomChatListAdapter);
		mRoomChatSendBtn = (Button) findViewById(R.id.groomsendbutton);
		mRoomChatSendBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String s = mRoomChatET.getText().toString();
				if (!s.equals("")) {
					s = s.trim();
					manager_.SendInGameChat(s);
					mRoomChatET.setText("");
				}
			}
		});
		
		mRoomChatBackBtn = (Button)findViewById(R.id.groombackbutton);
		mRoomChatBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showView(3);
			}
		});
	}

	private void addRoomChat(String[] chat) {
		String[] chatTime = new String[chat.length + 1];
		for (int i = 0; i < chat.length; i++) {
			chatTime[i] = chat[i];
		}
		chatTime[chat.length] = getNowString();

		mRoomChatListAdapter.addChat(chatTime);
	}

	private void initializeAboutView() {
		helpAboutView_ = findViewById(R.id.aboutview);		
		mAboutTV = (TextView)findViewById(R.id.abouttext);
		mAbout2TV = (TextView)findViewById(R.id.abouttext2);
		mDonateBtn = (Button)findViewById(R.id.donate);
		
		mDonateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent viewIntent = new Intent("android.intent.action.VIEW",
						Uri.parse("http://donate.example/donate.html"));
				startActivity(viewIntent);
			}
		});		
		// Html.fromHtml ignores the h1 tag's own line break handling, so explicit br tags set the
		// spacing. The version is read from the manager each time this runs.
		mAboutTV.setText(Html.fromHtml("<B><h1>Blocks Online " + manager_.versionName() + "</h1></b><br/>"
				+ "<b>Game Blog:</b><br/>http://blog.example<br/>"
				+ "<br/><B>My Contact Info</B><BR>"
				+ "Twitter: http://twitter.com/sampleuser<br>"
				+ "Facebook: http://www.facebook.com/sampleuser<br>"
				+ "Email: sampleuser@mail.example<br>"
				+ "<br><b>You can support Sample Studio By Donation</b><br/>"));
		mAbout2TV.setText(Html.fromHtml("<br>Thank you for choosing Sample Studio.<br>"
				+ "<BR>Sample Studio<br>" + "<BR>2010-09-19<br>" + "<BR>"));		
	}	
}
