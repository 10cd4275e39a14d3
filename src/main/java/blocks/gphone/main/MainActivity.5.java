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
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import blocks.gphone.manager.Core;

import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;

public class MainActivity extends Activity implements MobclixAdViewListener {
    
    private View mLoginView;
    
    private Button mLoginBackBtn;
    private Button mLoginHelpBtn;
    private View loginButtonView_;
    private TextView mLoginServerOnlineTV;
    private ImageView mLoginServerStatusIV;
    private TextView mLoginServerInfoTV;
    private ImageView loginUserAvaIV_;
    private TextView loginUserNameTV_;
    
    private Dialog signupOptionDialog_;
    private RadioGroup signupOptionRG_;
    private Button signupOptionNextBtn_;
    private Button signupOptionCancelBtn_;

    private Dialog createAccountDialog_;
    private Dialog forgetAccountDialog_;
    
    private Dialog linkAccountDialog_;
    private EditText linkAccountLoginET_;
    private EditText linkAccountPWET_;
    private EditText linkAccountEmailET_;
    private Button linkAccountNextBtn_;
    private Button linkAccountCancelBtn_;
    private Button linkAccountFillIMEIBtn_;
    
    private Button mBarHelpBtn;
    private ImageView mBarAvatarIV;
    private TextView mBarDispNameTV;
    private Button mBarExitBtn;
    private Button mBarMailBtn;
    private Button mBarChatBtn;
    private Button mBarRoomBtn;
    
    private View tabView_;
    
    private Button tabLobbyBtn_;
    private Button tabFriendsBtn_;
    private Button tabOnlineBtn_;
    private Button tabProfileBtn_;
    private Button tabChatBtn_;

    String mLoginName;
    String mLoginPW;
    Core manager_;
    
    private View mainView_;
    
    private View mGameRoomListView;
    private GameRoomListAdapter mGameRoomListAdapter;
    private ListView mGameRoomLV;
    private Button mRoomMyRoomBtn;
    private Button mRoomCreateRoomBtn;
    private Button mRoomLeaveRoomBtn;
    private View adView_;
    private Button mRoomEmptyCreateRoomBtn;
    
    private MailAdapter mailAdapter_;
    
    
    private void initializeLinkAccountDialog() {
    	linkAccountDialog_ = new Dialog(this);
    	linkAccountDialog_.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	linkAccountDialog_.setContentView(R.layout.linkaccountdialog);
    	
    	linkAccountLoginET_ = (EditText)linkAccountDialog_.findViewById(R.id.link_acc_login);
    	linkAccountPWET_ = (EditText)linkAccountDialog_.findViewById(R.id.link_acc_pw);
    	linkAccountEmailET_ = (EditText)linkAccountDialog_.findViewById(R.id.link_acc_email);
    	
    	linkAccountNextBtn_ = (Button)linkAccountDialog_.findViewById(R.id.link_acc_next);
    	linkAccountNextBtn_.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View arg0) {
				// The checks short-circuit, so only the first failing field shows a toast and
				// later fields are not checked.
				if(
						MainActivity.this.checkLogin(linkAccountLoginET_.getText().toString()) &&
						MainActivity.this.checkPW(linkAccountPWET_.getText().toString(), linkAccountPWET_.getText().toString()) &&
						MainActivity.this.checkEmail(linkAccountEmailET_.getText().toString(), true)
				)
				{
		       		// The stored login name becomes the device IMEI, not the typed login, so later
		       		// sign-ins use the IMEI with this password. The password is kept as typed and
		       		// only passed through oneTimeEncrypt when sent.
		       		mLoginName = getIMEI(); 
		       		mLoginPW = linkAccountPWET_.getText().toString();
					showProgressDialog("Link Account", "Retrieving Account...");
					// The array order is fixed: typed login, encrypted password, email, IMEI, then
					// the constant "4". Reordering changes what the receiver reads in each slot.
					manager_.linkAccount(new String[]{
							linkAccountLoginET_.getText().toString(),
							oneTimeEncrypt(linkAccountPWET_.getText().toString()),
							linkAccountEmailET_.getText().toString(),
							getIMEI(),
							"4"
							});
				}
			}
    	});
    	
    	linkAccountCancelBtn_ = (Button)linkAccountDialog_.findViewById(R.id.link_acc_cancel);
    	linkAccountCancelBtn_.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View arg0) {
				linkAccountDialog_.dismiss();
				// Cancel returns to the sign-up options, so initializeSignupOptionDialog must have
				// run before this dialog can be cancelled.
				signupOptionDialog_.show();
			}
    	});
    	
    	linkAccountFillIMEIBtn_ = (Button)linkAccountDialog_.findViewById(R.id.link_acc_fill_imei);
    	linkAccountFillIMEIBtn_.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View arg0) {
				// This fills the login field with the IMEI, matching the name that will be stored
				// on success.
				linkAccountLoginET_.setText(getIMEI());
			}
    	});
    }
    
    private void initializeSignupOptionDialog() {
    	signupOptionDialog_ = new Dialog(this);
    	signupOptionDialog_.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	signupOptionDialog_.setContentView(R.layout.signupoptionsdialog);
    	
    	signupOptionNextBtn_ = (Button)signupOptionDialog_.findViewById(R.id.signup_next);
    	signupOptionNextBtn_.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View arg0) {
				// With no radio button checked the id matches no case, so no dialog opens, but the
				// options dialog is still dismissed below.
				switch (signupOptionRG_.getCheckedRadioButtonId()) {
				case R.id.signup_rg_1:
					// These dialogs must already be built. This method creates none of them.
					createAccountDialog_.show();
					break;
				case R.id.signup_rg_2:
					linkAccountDialog_.show();
					break;
				case R.id.signup_rg_3:
					forgetAccountDialog_.show();
					break;
				}
				signupOptionDialog_.dismiss();
			}
    	});
    	
    	signupOptionCancelBtn_ = (Button)signupOptionDialog_.findViewById(R.id.signup_cancel);
    	signupOptionCancelBtn_.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View arg0) {
				signupOptionDialog_.dismiss();
			}
    	});
    	
    	// This is assigned after the Next listener is set, which works because the listener reads
    	// it only on click. It must be set before the dialog is shown.
    	signupOptionRG_ = (RadioGroup)signupOptionDialog_.findViewById(R.id.signup_rg);
    	
    }
    
    private void showLogoutDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	// The dialog is not cancelable, so the user must pick yes or no, and only yes logs out.
    	builder.setTitle(resString(R.string.title_sign_out))
    	   .setMessage(resString(R.string.info_sign_out_or_not))
    	   .setCancelable(false)
    	   .setPositiveButton(resString(R.string.info_yes), new DialogInterface.OnClickListener() {
    	       public void onClick(DialogInterface dialog, int id) {
    	    	   logout();
    	       }
    	   })
    	   .setNegativeButton(resString(R.string.info_no), new DialogInterface.OnClickListener() {
    	       public void onClick(DialogInterface dialog, int id) {
    	        	dialog.cancel();
    	       }
    	   });
    	AlertDialog alert = builder.create();
    	alert.show();
    }
    private void initializeLoginView() {
    	mLoginView = findViewById(R.id.loginview);
    	loginButtonView_ = findViewById(R.id.login_button_view);
    	loginUserAvaIV_ = (ImageView)findViewById(R.id.login_user_ava);
    	loginUserNameTV_ = (TextView)findViewById(R.id.login_user_name);
    	

		loginButtonView_.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// no stored login yet: offer the sign-up options instead
				if (mLoginName.equals("")) {
					signupOptionDialog_.show();
					return;
				}
				showProgressDialog("Sign in", "Signing in...");
				// The password is encrypted at send time, so mLoginPW holds the plain text.
				manager_.Login(mLoginName, oneTimeEncrypt(mLoginPW));
			}});

    	mLoginServerOnlineTV = (TextView)findViewById(R.id.portalserveronline);
    	mLoginServerStatusIV = (ImageView)findViewById(R.id.portalserverstatus);
    	mLoginServerInfoTV = (TextView)findViewById(R.id.portalserverinfo);
    	mLoginBackBtn = (Button)findViewById(R.id.back_login);
    	mLoginBackBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Back closes the activity rather than returning to another view.
				finish();
			}
		});
    	mLoginHelpBtn = (Button)findViewById(R.id.help_login);
    	// The help button is hidden, and its listener does nothing.
    	mLoginHelpBtn.setVisibility(View.GONE);
    	mLoginHelpBtn.setOnClickListener(new View.OnClickListener(){

			public void onClick(View arg0) {
			}});
    }
    /**
     * Accepts 4 to 25 chars inclusive, for example "abcd" passes and "abc" fails. An empty string
     * gets its own message.
     */
    private boolean checkLogin(String s) {
	    if (s.equals("")) {
	        toastS("Please type your Login Name.");
	        return false;
	    }
	    if (s.length() < 4) {
	        toastS("Login Name must contain at least 4 chars.");
	        return false;
	    }
	    if (s.length() > 25) {
	        toastS("Login Name must contain at most 25 chars.");
	        return false;
	    }
	    return true;
	}
    /**
     * Accepts a non-empty password of at most 20 chars that equals pw2. The empty check comes
     * first, so an empty pw1 never reports a mismatch.
     */
    private boolean checkPW(String pw1, String pw2) {
	    if (pw1.equals("")) {
	        toastS("Please type your password.");
	        return false;
	    }
	    if (pw1.equals(pw2)) {
	        if (pw1.length() > 20) {
	            toastS("Password cannot be longer than 20 chars.");
	            return false;
	        } else {
	            return true;
	        }
	    } else {
	        toastS("Passwords do not match.");
	        return false;
	    }
	}
    /**
     * Accepts 1 to 10 chars of ASCII letters, digits and space only. "Bob 42" passes, while
     * "Bob_42" or any accented letter fails on the first bad char.
     */
    private boolean checkDisplayName(String disp) {
    	if (disp.equals("")) {
	        toastS("Please type your Display Name.");
	        return false;
	    }
    	if (disp.length() > 10) {
    		toastS("Display Name must contain at most 10 chars.");
	        return false;
    	}
    	// Each character is checked against four ranges, and one outside all of them rejects the
    	// whole name.
    	for (int i=0; i<disp.length(); i++) {
    		if(
    				!(disp.charAt(i) >= 'a' && disp.charAt(i) <= 'z') &&
    				!(disp.charAt(i) >= 'A' && disp.charAt(i) <= 'Z') &&
    				!(disp.charAt(i) == ' ') &&
    				!(disp.charAt(i) >= '0' && disp.charAt(i) <= '9')) {
    			toastS("Only English chars, Numbers and Space are allowed in Display Name.");
    			return false;
    		}
    	}
    	return true;
    }
    /**
     * When optional, an empty string is accepted. Otherwise the text only needs an "@" and a "."
     * anywhere, so "a.b@c" passes.
     */
    private boolean checkEmail(String email, boolean optional) {
	    if (optional) {
	        if (email.equals(""))
	            return true;
	    }
	    if (!email.contains("@")) {
	        toastS("Invaild Email.");
	        return false;
	    }
	    if (!email.contains(".")) {
	        toastS("Invaild Email.");
	        return false;
	    }
	    return true;
	}
    
    private void initializeMainView() {
    	mainView_ = findViewById(R.id.mainview);
    	
    	tabView_ = findViewById(R.id.tab_bar);
    	
    	tabLobbyBtn_ = (Button)findViewById(R.id.tab_lobby);
    	tabLobbyBtn_.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
        		// game rooms list
        		showView(12);
        	}}
    	);

    	tabFriendsBtn_ = (Button)findViewById(R.id.tab_friends);
    	tabFriendsBtn_.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
        		// Guests are refused the friends list with a toast.
        		if (manager_.getIsGuest())
        			toastS(resString(R.string.info_cannot_manage_friends_guest));
        		else
        			// friends list
        			showView(5);
        	}}
    	);

    	tabOnlineBtn_ = (Button)findViewById(R.id.tab_online);
    	tabOnlineBtn_.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
        		// online list
        		showView(11);
        	}}
    	);

    	tabProfileBtn_ = (Button)findViewById(R.id.tab_profile);
    	tabProfileBtn_.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
	        	// Guests are refused the profile view as well.
	        	if (manager_.getIsGuest())
	        		toastS(resString(R.string.info_cannot_profile_guest));
	        	else
	        		// profile
	        		showView(8);
        	}}
    	);
    	tabChatBtn_ = (Button)findViewById(R.id.tab_chat);
    	tabChatBtn_.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
        		// chat
        		showView(16);
        	}}
    	);
    }
    
	public void onSuccessfulLoad(MobclixAdView view) {
		// The ad view is made visible only after an ad loads. A failed load leaves it as it was.
		view.setVisibility(View.VISIBLE);
	}
	public void onFailedLoad(MobclixAdView view, int errorCode) {
	}
	public void onAdClick(MobclixAdView adView) {
	}
	public void onCustomAdTouchThrough(MobclixAdView adView, String string) {
	}
	public boolean onOpenAllocationLoad(MobclixAdView adView,int openAllocationCode) {
		// Returning false here leaves open allocation handling to the ad library.
		return false;
	}
	@Override
	public String keywords() {
		// keywords and query return the same list, so they must be changed together to stay
		// aligned.
		return "game,online,friend,social,chat,mail,fun,girl,boy,chess,tetris,checkers";
	}
	@Override
	public String query() {
		return "game,online,friend,social,chat,mail,fun,girl,boy,chess,tetris,checkers";
	}
	private MobclixMMABannerXLAdView mobclixAdView_;
	

    private void initializeAds() {
    	adView_ = findViewById(R.id.adview);
    	mobclixAdView_ = (MobclixMMABannerXLAdView)findViewById(R.id.mobclix_adview);
    }
    
    private void initializeBar() {
    	mBarAvatarIV = (ImageView)findViewById(R.id.bar_avatar);
    	mBarDispNameTV = (TextView)findViewById(R.id.bar_dispname);
    	mBarExitBtn = (Button)findViewById(R.id.bar_exit);
    	mBarExitBtn.setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v) {
    			onExit();
    		}
    	});
    	mBarHelpBtn = (Button)findViewById(R.id.bar_help);
    	mBarHelpBtn.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
        		// help
        		showView(10);
        	}}
    	);
    	mBarMailBtn = (Button)findViewById(R.id.bar_mail);
		mBarMailBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// mails are fetched only the first time
				if (mailAdapter_ == null) {
					showProgressDialog(resString(R.string.title_open_mail), resString(R.string.info_opening_mail));
					manager_.getMails();
				}
				// mail list
				showView(19);
			}
		});
		mBarChatBtn = (Button)findViewById(R.id.bar_chat);
		mBarChatBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// chat log
				showView(18);
			}
		});
		mBarRoomBtn = (Button)findViewById(R.id.bar_room);
		mBarRoomBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Without a current room, an alert is shown instead of the room view, so view 3 is
				// never opened with a null room.
				if (manager_.getRoom() == null) {
			    	AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			    	builder.setTitle(resString(R.string.title_not_in_room))
			    	   .setMessage(resString(R.string.info_not_in_room))
			    	   .setCancelable(false)
			    	   .setPositiveButton(resString(R.string.info_OK), new DialogInterface.OnClickListener() {
			    	       public void onClick(DialogInterface dialog, int id) {
			    	       }
			    	   });
			    	AlertDialog alert = builder.create();
			    	alert.show();
				}else
					// current room
					showView(3);
			}
		});
    }
    
    private void initializeGameRoomListView() {
    	mGameRoomListView = findViewById(R.id.gameroomlistview);
    	
    	mGameRoomListAdapter = new GameRoomListAdapter(this);

    	mGameRoomLV = (ListView)findViewById(R.id.groomlist);
    	mGameRoomLV.setAdapter(mGameRoomListAdapter);
    	mGameRoomLV.setOnItemClickListener(new ListView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) 
			{
				if (manager_.getRoom() != null) {
					// Tapping the room already joined just opens it. Any other room needs
					// confirmation, because joining leaves the current one.
					if (manager_.getRoom().getId().equals(mGameRoomListAdapter.getRoom(position).getId()))
						showView(3);
					else {
				    	AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				    	builder.setMessage(resString(R.string.info_exit_room_and_create_new))
				    	   .setCancelable(false)
				    	   .setPositiveButton(R.string.info_yes, new DialogInterface.OnClickListener() {
				    	       public void onClick(DialogInterface dialog, int id) {
				    	    	   // position is captured as final, so the join uses the row
				    	    	   // tapped, even if the list changed while the dialog was open.
				    	    	   joinGameRoom(position);
				    	       }
				    	   })
				    	   .setNegativeButton(R.string.info_no, new DialogInterface.OnClickListener() {
				    	       public void onClick(DialogInterface dialog, int id) {
				    	        	dialog.cancel();
				    	       }
				    	   });
				    	AlertDialog alert = builder.create();
				    	alert.show();
				    }
				} else
					joinGameRoom(position);
			}
    	});

    	mRoomMyRoomBtn = (Button)findViewById(R.id.groommyroom);
		mRoomMyRoomBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// This is the same null-room guard as the bar room button.
				if (manager_.getRoom() == null) {
			    	AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			    	builder.setTitle(resString(R.string.title_not_in_room))
			    	   .setMessage(resString(R.string.info_not_in_room))
			    	   .setCancelable(false)
			    	   .setPositiveButton(resString(R.string.info_OK), new DialogInterface.OnClickListener() {
			    	       public void onClick(DialogInterface dialog, int id) {
			    	       }
			    	   });
			    	AlertDialog alert = builder.create();
			    	alert.show();
				}else
					showView(3);
			}
		});
		
		mRoomCreateRoomBtn = (Button)findViewById(R.id.groomcreate);
		mRoomCreateRoomBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				createGameRoom();
			}
		});
		
		mRoomLeaveRoomBtn = (Button)findViewById(R.id.groomleave);
		mRoomLeaveRoomBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				leaveGameRoom();
			}
		});
		
		// The empty-list create button does the same as the normal create button.
		mRoomEmptyCreateRoomBtn = (Button)findViewById(R.id.groomemptycreate);
		mRoomEmptyCreateRoomBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				createGameRoom();
			}
		});
    }
   }
