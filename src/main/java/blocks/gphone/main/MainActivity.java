/*
 * Runs the client's single activity. Every screen is a child view of one layout, and showView
 * shows one of them by stage code and records it in stage_, which the timers, adapters and back
 * key read. Buttons and dialogs call the Core manager, and the replies are handled as messages in
 * handler_'s switch, which updates lists, dialogs and the game view on the main thread. Three
 * timers refresh the room, online and friend lists by queuing a clean message before each request,
 * so entries that are not resent drop out or go offline. initializeUI needs handler_ and manager_
 * built first.
 */
package blocks.gphone.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import blocks.gphone.debug.D;
import blocks.gphone.manager.ChatData;
import blocks.gphone.manager.Core;
import blocks.gphone.manager.GameRoom;
import blocks.gphone.manager.ItemInfoMore;
import blocks.gphone.manager.Mail;
import blocks.gphone.manager.UserInfo;
import blocks.gphone.ui.GameView;
import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;
import ding.commons.MsgDict;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Main screen that builds the room, password, statistics, poke and result dialogs and forwards the
 * user's choices to the Core manager.
 *
 * Screen controller for the client: builds each sub-view's widgets and listeners, and routes user
 * actions to the Core manager. Sub-views are switched by the numeric codes passed to showView.
 */
public class MainActivity extends Activity implements MobclixAdViewListener
{
	/////////////////////////////Account Panel//////////////////////////////////////////////////
	private class AvaGalleryAdapter extends BaseAdapter
	{
		/**
		 * Gallery adapter for the bundled avatars. Position n maps to avatar id "n", so positions
		 * 0 to 100 load the drawables ava0000 to ava0100 through getIcon and its cache. A drawable
		 * that is missing shows as the default picture.
		 */
		private Context mContext;
		public AvaGalleryAdapter( MainActivity c )
		{
			mContext = c;
		}

		public int getCount()
		{
			// MAX_AVA_ID bounds the gallery, so a bundled avatar appears only if its number is
			// below this count.
			return MAX_AVA_ID;
		}

		public Object getItem( int position )
		{
			// The position is turned into the avatar id string. For example, 42 becomes "42",
			// which getIcon pads to the drawable name ava0042.
			return getIcon(""+position);
		}

		public long getItemId( int position )
		{
			return position;
		}



		public View getView( int position, View convertView, ViewGroup parent )
		{
			ImageView i;

			// A fresh ImageView is given a 110 by 60 gallery cell and centred scaling. A recycled
			// view keeps those settings and only gets the new bitmap below.
			if( convertView == null )
			{
				i = new ImageView(mContext);

				i.setScaleType(ImageView.ScaleType.FIT_CENTER);
				i.setLayoutParams(new Gallery.LayoutParams( 110, 60));
			}
			else
			{
				i = (ImageView)convertView;
			}
			// a new or a recycled ImageView gets the bitmap for this position
			i.setImageBitmap((Bitmap) this.getItem( position ));
			return i;
		}
	}


	// Options Menu
	public static final int QUIT = 0;
	/**
	 * Result codes matched against the parsed second field of an S_END_MATCH reply to pick the
	 * result dialog's title and text. They are read in a different switch from the MENU ids, so
	 * the equal values do not clash.
	 */
	public static final int WIN = 1;
	public static final int LOSE = 2;
	public static final int TIE = 3;
	public static final int QUICK_WIN = 4;
	/**
	 * Option menu item ids. onPrepareOptionsMenu adds items with these ids and onMenuItemSelected
	 * switches on the same values, so both places must change together.
	 */
	public static final int MENU_ROOM = 1;
	public static final int MENU_PRIVATE_CHAT = 2;
	public static final int MENU_MAIL = 3;
	public static final int MENU_MORE_GAME = 4;
	public static final int MENU_DONATE = 6;

	public static final int MENU_HELP = 5;
	public static final int MENU_GAME_OPP = 7;
	public static final int MENU_GAME_ADD_FRIEND = 8;
	public static final int MENU_GAME_LOBBY = 9;
	public static final int MENU_GAME_HELP = 16;

	/**
	 * Screen codes in the 0x0100xx range. Of these, only SHOW_GAME_CHAT, SHOW_ROOM_LIST,
	 * SHOW_TOAST_S and SHOW_TOAST_L have cases in handler_, so the others do nothing when posted.
	 */
	public static final int SHOW_LOGIN = 0x010000;
	public static final int SHOW_PORTAL = 0x010001;
	public static final int SHOW_PROFILE = 0x010002;
	public static final int SHOW_PROFILE_INFO = 0x010003;
	public static final int SHOW_PROFILE_ITEM = 0x010004;
	public static final int SHOW_ROOM = 0x010005;
	public static final int SHOW_GAME = 0x010006;
	public static final int SHOW_GAME_CHAT = 0x010007;
	public static final int SHOW_ABOUT = 0x010008;
	public static final int SHOW_ROOM_LIST = 0x010009;
	public static final int SHOW_USER_LIST = 0x01000A;
	public static final int SHOW_REGISTER = 0x01000B;
	public static final int SHOW_PROGRESS = 0x01000E;
	public static final int SHOW_PROGRESS2 = 0x01001E;
	public static final int SHOW_OFFLINE_GAME = 0x01000F;
	public static final int SHOW_USER_RANK = 0x010010;
	public static final int SHOW_LOBBY_CHAT = 0x010011;	

	public static final int SHOW_TOAST_S = 0x010012;
	public static final int SHOW_TOAST_L = 0x010013;
	public static final int SHOW_GAME_HELP = 0x010014;
	/**
	 * Internal message codes posted to handler_ alongside the MsgDict codes. They share one
	 * switch, and Java rejects duplicate constant case labels, so a new code must not equal any
	 * MsgDict value used there.
	 */
	public static final int UPDATE_REBIND=0x9976;
	public static final int GAMEPLAY_CHECK=0x9979;
	public static final int POKE_TIMER_UPDATE=0x9977;
	public static final int UPDATE_GAME_RESTART_TIMER=0x9978;
	public static final int REPORT_OFFLINE_GAME_RESULT=0x9980;
	public static final int UPDATE_OFFLINE_GAME_PENDING_PUT=0x9989;
	public static final int CLEAN_ONLINE_USER_LIST=0x9991;
	public static final int CLEAN_FRIEND_LIST=0x99978;
	public static final int CLEAN_ROOM_MEMBER_LIST=0x9992;
	public static final int CLEAN_ROOM_LIST = 0x9993;
	public static final int UPDATE_OFFLINE_GAME_CONFIRM_PUT= 0x9990;
	public static final int UPDATE_ONLINE_GAME_PENDING_PUT=0x9998;
	public static final int UPDATE_GAME_VIEW1=0x9999;
	public static final int DOING_AI_MOVE = 0x9996;
	public static final int DONE_AI_MOVE = 0x9997;

	private static final int MAX_AVA_COUNT = 1000;
	private static final int MAX_AVA_ID = 101;
	
	
	//image stuff:
	private static final String USER_AVATAR_URL = Core.AVATAR_SERVER + "user_avatar/";
	/**
	 * Uploaded avatars are fetched as USER_AVATAR_URL + id + this suffix. For example, id 1025 is
	 * read from user_avatar/1025.png on the avatar server in downloadImg.
	 */
	private static final String USER_AVATAR_POSTFIX = ".png";

	private static final int USER_AVATAR_WIDTH = 60;

	// stage
	private static final int STAGE_GAME = 3;
	/**
	 * Stage codes kept in stage_. showView maps each code to its sub-view, and the timer tasks,
	 * adapters, options menu and back key all branch on the current value.
	 */
	private static final int STAGE_LOGIN = 1;
	private static final int STAGE_REGISTER = 4;
	private static final int STAGE_FRIEND_LIST = 5;
	private static final int STAGE_GAME_CHAT = 6;
	private static final int STAGE_RESULT = 7;
	private static final int STAGE_PROFILE_INFO = 8;
	private static final int STAGE_PROFILE_ITEM = 9;
	private static final int STAGE_ABOUT = 10;
	private static final int STAGE_ONLINE_PLAYER_LIST = 11;
	private static final int STAGE_GAME_LOBBY = 12;
	private static final int STAGE_USER_RANK = 15;
	private static final int STAGE_PUBLIC_CHAT = 16;

	private static final int STAGE_PRIVATE_CHAT_CONTENT = 17;
	private static final int STAGE_PRIVATE_CHAT_LIST = 18;
	private static final int STAGE_MAIL_LIST = 19;
	private static final int STAGE_NEW_MAIL = 20;
	private static final int STAGE_AVATAR_PICKER=23;

	// objects
	Core manager_; // manager of the program
	/**
	 * Banner ad view found in the main layout. initializeAds registers this activity as its
	 * listener.
	 */
	private MobclixMMABannerXLAdView mobclixAdView_;
	private View adView_;

	// game view
	private GameView gameView_;

	// Indications
	String mAvaId;
	/**
	 * The saved login, loaded from the local database in initializeUI and written back by
	 * saveLogin. An empty mLoginName means there is no account yet, and the login button then
	 * opens the sign-up options instead of signing in.
	 */
	String mDispName; //Used by sign up
	String mLoginName; //Used by sign up
	String mLoginPW; //Used by sign up

	// Adapters
	private FriendListAdapter friendAdapter_;
	/**
	 * Avatar bitmaps keyed by avatar id. getIcon fills the cache lazily, finished downloads and
	 * uploads add to it, and logout and onLowMemory empty it so avatars are loaded again.
	 */
	private Hashtable<String, Bitmap> mIcons;
	private GameRoomListAdapter mGameRoomListAdapter;
	private OnlineUserListAdapter mOnlineUserListAdapter;
	private UserRankListAdapter mUserRankListAdapter;
	private MailAdapter mailAdapter_;

	/** CONTENT_PORTAL */
	private View mLoginView;// LoginView
	private View loginButtonView_;
	private ImageView loginUserAvaIV_;
	private TextView loginUserNameTV_;
	private TextView mLoginServerInfoTV;
	private TextView mLoginServerOnlineTV;
	private ImageView mLoginServerStatusIV;
	private Button mLoginHelpBtn;
	private Button mLoginBackBtn;
	private View mainView_;
	private ListView mUserRankLV;
	private Button mUserRankByScoreBtn;
	private Button mUserRankByCashBtn;
	private Button mUserRankDailyBtn;
	private Button mUserRankWeeklyBtn;
	private Button mUserRankMonthlyBtn;
	private Button mUserRankYearlyBtn;
	private View mUserRankView;

	/** MENU_ROOM */
	private View mGameRoomListView;
	private ListView mGameRoomLV;
	private Button mRoomEmptyCreateRoomBtn;
	/**
	 * Periodic refresh timers started in initializeUI. Each task does nothing unless its list is
	 * the current stage, so they cost little while other screens are shown.
	 */
	private Timer mUpdateGameRoomListTask;

	/** Room */
	private Button mRoomChatBackBtn;
	private Button mRoomLeaveRoomBtn;
	private Button mRoomMyRoomBtn;
	private Button mRoomCreateRoomBtn;

	// in game
	private View mRoomGameView;

	// in game chat view
	private View mRoomChatView;
	private RoomChatListAdapter mRoomChatListAdapter;
	private Button mRoomChatSendBtn;
	private EditText mRoomChatET;
	private ListView mRoomChatLV;

	// Globby
	private PublicChatListAdapter mLobbyChatListAdapter;
	// lobby chat
	private View mLobbyChatView;
	private Button mLobbyChatSendBtn;
	private EditText mLobbyChatET;
	private ListView mLobbyChatLV;

	// online users view
	private View mOnlineUserView;
	private ListView mOnlineUserLV;
	private Timer mUpdateOnlineUserListTask;

	// top bar and login user
	private ImageView mBarAvatarIV;
	private TextView mBarDispNameTV;
	private Button mBarExitBtn;
	private Button mBarRoomBtn;
	private Button mBarMailBtn;
	private Button mBarChatBtn;
	private Button mBarHelpBtn;

	// profile view
	private View mProfileView;
	private Button mProfileInfoBtn;
	private Button mProfileRankBtn;
	private View mProfileInfoView;
	private ImageView mProfileUserAvaIV;
	private Gallery mProfileAvaGallery;
	private AvaGalleryAdapter mAvaAdapter;
	private RadioGroup mAvatarRadioGroup;
	private EditText mProfileNameET;
	private EditText mProfileTelET;
	private EditText mProfileEmailET;
	private EditText mProfileAddET;
	private EditText mProfileZipET;
	private EditText mProfileCityET;
	private EditText mProfileCountryET;
	private EditText mProfileOldPWET; // change password dialog
	private EditText mProfileNewPWET; // change password dialog
	private EditText mProfileNewPWPWET; // change password dialog
	private Button mProfileChangePWBtn;
	private Button mProfileUpdateInfoBtn;

	/** Tab */
	private View tabView_;
	private Button tabChatBtn_;
	private Button tabFriendsBtn_;
	private Button tabLobbyBtn_;
	private Button tabOnlineBtn_;
	private Button tabProfileBtn_;

	// friend view
	private View friendListView_;
	private ListView friendLV_;
	private Timer updateFriendStatusTask_;

	// Message List Screen
	private ListView mailLV_;
	/**
	 * True after the first full mail request. The bar's mail button checks it so the list is
	 * downloaded once per session.
	 */
	private boolean mailsFetched_;
	private Button mailShowBtn_;
	private Button mailRemoveAllBtn_;

	// mail (inbox) view
	private View mailView_;

	// newmail view
	private View newMailView_;
	private ImageView newMailToAvatarIV_;
	private TextView newMailToNameTV_;
	private EditText newMailTitleET_;
	private EditText newMailContentET_;
	private Button newMailSendBtn_;
	private Button newMailDiscardBtn_;
	/**
	 * Recipient id of the mail being written. createMail sets it and sendMailConfirmed reads it,
	 * and clearing the form leaves it in place.
	 */
	private String newMailToId_ = "";

	// private chat list view
	private View privateChatListView_;
	private PrivateChatListAdapter privateChatListAdapter_;
	private ListView privateChatLV_;

	// Private Chat Dialog
	private Button privateChatContentSendBtn_;
	private EditText privateChatContentET_;

	// private chat content view
	private View privateChatContentView_;
	private ListView privateChatContentLV_;
	private PrivateChatContentAdapter privateChatContentAdapter_;
	private Button privateChatBackBtn_;
	private String privateChatWithUid_ = ""; //id of the player picked for private chat

	// help & about view
	private View helpAboutView_;
	private TextView mAboutTV;
	private TextView mAbout2TV;
	private Button mDonateBtn;

	// user avatar gallery
	private FileItemAdapter fileAdapter_ = null;
	private ListView fileListView_;
	private View avatarPickerView_;
	/**
	 * Directory shown in the avatar file browser. It starts at the file-system root and changes
	 * only through setCurrentDicectory, which browseTo calls when it enters a directory.
	 */
	private File currentDirectory = new File("/");
	/**
	 * Set while an avatar upload runs. A second uploadImgTask started meanwhile sees it and
	 * cancels itself, and the first task's onPostExecute clears it.
	 */
	private boolean uploadLock = false;

	// player / friend list item click callbacks
	private AdapterView.OnItemClickListener playerOnItemClickListener_;
	private AdapterView.OnItemClickListener friendOnItemClickListener_;

	private UserInfo selectedFriend_; //for friend dialog
	private UserInfo selectedPlayer_; //for player dialog

	// Dialogs
	private ProgressDialog mProgressDialog; // progress dialog

	/**
	 * The join and create dialogs are rebuilt every time they open, so these widget fields always
	 * point at the latest dialog's views.
	 */
	private Dialog mJoinRoomDialog; // join room with password dialog
	private EditText mJoinRoomPWET;
	private Button mJoinRoomBtn;
	private Button mCancelJoinBtn;

	private Dialog mCreateRoomDialog; // create game room dialog
	private EditText mCreateRoomNameET;
	private EditText mCreateRoomPWET;
	private CheckBox mCreateRoomTimedCB;
	private Button mCreateRoomBtn;
	private Button mCancelCreateBtn;

	/** Login Dialog */
	private Button forgetAccountCancelBtn_;
	private Dialog forgetAccountDialog_;
	private EditText forgetAccountEmailET_;
	private Button forgetAccountNextBtn_;
	private Dialog linkAccountDialog_;
	private EditText linkAccountEmailET_;
	private EditText linkAccountLoginET_;
	private EditText linkAccountPWET_;
	private Button linkAccountCancelBtn_;
	private Button linkAccountNextBtn_;
	private Button linkAccountFillIMEIBtn_;
	private Dialog createAccountDialog_;
	private EditText createAccountDispNameET_;
	private EditText createAccountEmailET_;
	private EditText createAccountPWET_;
	private EditText createAccountPW2ET_;
	private Button createAccountCancelBtn_;
	private Button createAccountNextBtn_;
	private Dialog signupOptionDialog_;
	private Button signupOptionCancelBtn_;
	private Button signupOptionNextBtn_;
	private RadioGroup signupOptionRG_;

	// change password dialog
	private Dialog changePWDialog_;
	private Button changePWCancelBtn_;
	private Button changePWSubmitBtn_;

	/** Profile match history Dialog */
	private TextView matchHistoryWinTV_;
	private TextView matchHistoryLossTV_;
	private TextView matchHistoryTieTV_;
	private Button matchHistoryOKBtn_;

	// match history dialog
	private Dialog matchHistoryDialog_;

	/** Menu Dialog */
	private Dialog friendDialog_;
	private ImageView friendAvaIV_;
	private TextView friendDispTV_;
	private Button friendCancelBtn_;
	private Button friendPrivateChatBtn_;
	private Button friendRequestGameBtn_;
	private Button friendSendMailBtn_;
	private Button friendViewMatchHistoryBtn_;
	private Button friendRemoveFriendsBtn_;
	private Dialog playerDialog_;
	private ImageView playerAvaIV_;
	private TextView playerDispTV_;
	private Button playerCancelBtn_;
	private Button playerPrivateChatBtn_;
	private Button playerSendMailBtn_;
	private Button playerAddFriendsBtn_;
	private Button playerRequestGameBtn_;
	private Button playerMuteBtn_;
	private Button playerViewMatchHistoryBtn_;
	private Button playerSuspendBtn_;

	// poke dialog
	private Dialog pokeDialog_;
	private Button pokeYesBtn_;
	private Button pokeNoBtn_;
	/**
	 * Poke timers. pokeTimerUpdate_ relabels the no button every second, and pokeQuit_ leaves the
	 * room when time runs out. Both are created anew for each poke and cancelled by either answer.
	 */
	private Timer pokeQuit_;
	private Timer pokeTimerUpdate_;

	// game result dialog
	private Dialog gameResultDialog_;

	// Handles
	private TextView gameResultDescTV_;
	private TextView gameResultCashTV_;
	private TextView gameResultItemTV_;
	private TextView gameResultScoreTV_;
	private Button gameResultNewGameBtn_;
	private Button gameResultLeaveBtn_;
	/**
	 * Restart timers created for each finished match. The update timer counts down on the leave
	 * button and the restart timer leaves the room. The result dialog's buttons cancel both.
	 */
	private Timer gameResultRestartTimer_;
	private Timer gameResultRestartUpdateTimer_;

	/**
	 * Current ranking type and range. They are empty until a rank button is first pressed, and
	 * then fall back to score and day.
	 */
	private String mRankType = "";
	private String mRankRange = "";

	/**
	 * Stage currently shown. Only showView writes it, but it is read both on the main thread and
	 * from the Timer threads of the update tasks.
	 */
	private int stage_;

	// handler
	Handler handler_;

	/**
	 * Vibrator service used for the buzz when a game starts.
	 */
	private Vibrator vbrator_;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The title bar must be turned off before setContentView, because Android refuses
		// requestWindowFeature once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The hardware volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		setContentView(R.layout.main);

		// Order matters. initializeUI hands handler_ to the game view and reads the saved login
		// through manager_, so both must exist before it runs.
		initializeHandler();
		initializeManager();
		initializeUI();
		vbrator_ = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

		// show login screen
		showView(STAGE_LOGIN);
	}

	/**
	 * Builds every screen and dialog, starts the list timers, fills the login view from the saved
	 * login and asks the info server for its status.
	 */
	private void initializeUI() {
		// The main view and the bar are found first, because adapters created later change the bar
		// and tab buttons' backgrounds when mail or chat arrives.
		initializeMainView();
		initializeBar();
		initializeAds();
		// the dialogs that go back to the sign-up options need it built first
		initializeSignupOptionDialog();
		initializeCreateAccountDialog();
		initializeLinkAccountDialog();
		initializeForgetAccountDialog();
		initializeLoginView();
		initializeMatchHistoryDialog();
		initializeChangePWDialog();
		initializePokeDialog();
		initializeGameResultDialog();
		// the click listeners before the lists that use them
		initializePlayerOnItemClickListener();
		initializeFriendOnItemClickListener();
		initializeGameRoomListView();
		initializeMailListView();
		initializeNewMailView();
		initializePublicChatView();
		initializePrivateChatContentView();
		initializePrivateChatListView();
		initializeFriendListView();
		initializeOnlinePlayersView();
		initializeProfileView();
		initializeUserRankView();
		initializeGameView();
		initializeGameChatView();
		initializeAboutView();
		initializeUserAvatarView();
		// The avatar gallery gets its adapter only here, after initializeProfileView has looked up
		// mProfileAvaGallery.
		mAvaAdapter = new AvaGalleryAdapter(this);
		mProfileAvaGallery.setAdapter(mAvaAdapter);

		// Each list timer waits one full period before its first run. showView also runs the same
		// task directly when its stage opens, so the list is requested at once.
		mUpdateGameRoomListTask = new Timer();
		mUpdateGameRoomListTask.schedule(new UpdateGameRoomListTask(), Core.UPDATE_ROOM_LIST_TIMER, Core.UPDATE_ROOM_LIST_TIMER);
		mUpdateOnlineUserListTask = new Timer();
		mUpdateOnlineUserListTask.schedule(new UpdateOnlineUserListTask(), Core.UPDATE_ONLINE_PLAYER_TIMER, Core.UPDATE_ONLINE_PLAYER_TIMER);
		updateFriendStatusTask_ = new Timer();
		updateFriendStatusTask_.schedule(new UpdateFriendStatusTask(), Core.UPDATE_FRIENDS_STATUS_TIMER, Core.UPDATE_FRIENDS_STATUS_TIMER);

		// the saved login, if any
		mLoginName = "";
		mLoginPW = "";
		mAvaId = "";
		mDispName = "";
		// Only the first stored row is read. Columns 1 to 4 hold login name, password, avatar id
		// and display name, in the order saveLogin passes them to dbInsert.
		manager_.dbOpen();
		Cursor c = manager_.dbGetAll();
		if (c.moveToFirst()) {
			mLoginName = c.getString(1);
			mLoginPW = c.getString(2);
			mAvaId = c.getString(3);
			mDispName = c.getString(4);
		}
		c.close();
		manager_.dbClose();
		// Seeds the manager's user info with the saved avatar id before any sign-in has happened.
		manager_.getUserInfo().SetAvatar(mAvaId);
		// With no saved login the label reads Sign Up. In that case the login button opens the
		// sign-up options rather than sending a login.
		loginUserNameTV_.setText(mLoginName.equals("") ? "Sign Up" : mDispName);
		loginUserAvaIV_.setImageBitmap(getIcon(mAvaId));

		// Asks for the server's status. The login screen's status icon and texts are filled later
		// by the S_SERVER_INFO and C_CONNECTION_ERROR_INFO_SERVER cases in handler_.
		manager_.GetServerInfo();
	}

	/**
	 * The ranking screen of the profile: each button sets the ranking's type or range and asks for
	 * it again.
	 */
	private void initializeUserRankView() {
		mUserRankView = findViewById(R.id.userranklistview);
		mUserRankLV = (ListView) findViewById(R.id.userranklist);
		mUserRankListAdapter = new UserRankListAdapter(this);
		mUserRankLV.setAdapter(mUserRankListAdapter);
		// Type buttons pass only a type and range buttons only a range. One press therefore keeps
		// the other half of the previous choice.
		mUserRankByScoreBtn = initializeRankButton(R.id.userrankbyscore, "score", null);
		mUserRankByCashBtn = initializeRankButton(R.id.userrankbycash, "cash", null);
		mUserRankDailyBtn = initializeRankButton(R.id.userrankdaily, null, "day");
		mUserRankWeeklyBtn = initializeRankButton(R.id.userrankweekly, null, "week");
		mUserRankMonthlyBtn = initializeRankButton(R.id.userrankmonthly, null, "month");
		mUserRankYearlyBtn = initializeRankButton(R.id.userrankyearly, null, "year");
	}

	/**
	 * Wires one rank button. A null type or range leaves the current value unchanged when the
	 * button is pressed.
	 */
	private Button initializeRankButton(int id, final String type, final String range) {
		Button b = (Button) findViewById(id);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (type != null)
					mRankType = type;
				if (range != null)
					mRankRange = range;
				// Before the first choice both values are empty and fall back to score and day.
				// For example, pressing Weekly first requests range week with type score.
				if (mRankType.equals(""))
					mRankType = "score";
				if (mRankRange.equals(""))
					mRankRange = "day";
				showProgressDialog(resString(R.string.title_load_scoreboard), resString(R.string.info_loading_scoreboard));
				// The reply arrives as S_GET_USER_RANK, which hides this progress dialog and
				// refills mUserRankListAdapter.
				manager_.getUserRank(mRankRange, mRankType);
			}
		});
		return b;
	}

	private void initializeHandler() {
		// The handler is created on the main thread in onCreate, so handleMessage runs there
		// whichever thread sent the message.
		handler_ = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// An exception in any case, such as a short array or a value that is not a number,
				// is printed and dropped. It ends only that message, not the handler.
				try {
					switch (msg.what) {
					// Reply fields 0 to 5 are email, telephone, address, city, zip and country,
					// copied into the profile form in that order.
					case MsgDict.S_GET_MORE_USER_INFO:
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

					case MsgDict.S_UPDATE_USER_INFO:
						// obj[0] is pass or fail. On pass the manager confirms the data that
						// updateProfileInfo stored with setTempUserInfoMoreData, and the local
						// login row is rewritten. On fail, obj[1] is the message shown.
						hideProgressDialog();
						userInfoMore_ = (String[]) msg.obj;
						if (userInfoMore_[0].equals("pass")) {
							manager_.confirmUserInfoMoreUpdate();
							manager_.dbOpen();
							manager_.dbUpdate();
							manager_.dbClose();
							toastS("Update Successfully.");
						} else if (userInfoMore_[0].equals("fail")) {
							toastS(userInfoMore_[1]);
						}
						break;

					// Lobby lines are stamped with the current time before they are listed.
					case MsgDict.S_PUBLIC_CHAT:
						addLobbyChat((String[]) msg.obj);
						break;

					// Posted by UpdateFriendStatusTask before it asks for fresh statuses. Friends
					// not updated since the previous pass are shown as offline.
					case CLEAN_FRIEND_LIST:
						friendAdapter_.clean();
						break;

					// Replaces the whole friend list from one flat reply. setFriendList describes
					// the layout.
					case MsgDict.S_GET_FRIEND_LIST:
						friendAdapter_.setFriendList((String[]) msg.obj);
						break;

					// Status updates are applied only while the friend list is on screen. Entering
					// that stage runs a refresh, so updates dropped meanwhile are requested again.
					case MsgDict.S_UPDATE_FRIEND_LIST:
						if (stage_ == STAGE_FRIEND_LIST)
							friendAdapter_.updateFriend((String[]) msg.obj);
						break;

					// A server-side disconnect only logs the manager out. The screen shown is not
					// changed here.
					case MsgDict.S_DISCONNECT_FROM_CLIENT:
						manager_.logout();
						break;

					// obj[0] "ban" carries the suspension length in minutes in obj[1]. Any other
					// failure wipes the saved login, so the login screen returns to its Sign Up
					// state.
					case MsgDict.S_AUTHENTICATION_FAILED:
						String[] loginResult = (String[]) msg.obj;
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

					case MsgDict.S_AUTHENTICATION_PASSED:
						manager_.UpdateAuthenticatedUserInfo((String[]) msg.obj);
						manager_.setIsAuthenticated(true);
						manager_.setRoom(null);

						// obj[1] equal to "0" marks a guest. Several buttons check this flag to
						// refuse friends, mail, profile editing and avatar upload.
						if (((String[]) msg.obj)[1].equals("0"))
							manager_.setIsGuest(true);
						else
							manager_.setIsGuest(false);

						// Rooms from an earlier session are cleared before the lobby opens and
						// refills the list.
						if (mGameRoomListAdapter != null)
							mGameRoomListAdapter.clear();

						updateLocalProfile();
						// Credentials are saved only after the server accepted them, together with
						// the avatar and name just received.
						saveLogin();
						hideProgressDialog();
						showView(STAGE_GAME_LOBBY);
						// A fixed notice is shown after every successful sign-in. Its only button
						// closes it.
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

					// Refreshes the stored info for this player and the bar's avatar and name.
					case MsgDict.S_GET_USER_INFO:
						manager_.UpdateAuthenticatedUserInfo((String[]) msg.obj);
						updateLocalProfile();
						updateGamePlayersView();
						break;

					// Rooms arrive one message per room and are kept only while the lobby is
					// shown. The first arrival swaps the empty-lobby create button for the list.
					case MsgDict.S_GET_GAME_ROOM_LIST:
						if (stage_ == STAGE_GAME_LOBBY) {
							if (mRoomEmptyCreateRoomBtn.isShown()) {
								mRoomEmptyCreateRoomBtn.setVisibility(View.GONE);
								mGameRoomLV.setVisibility(View.VISIBLE);
							}
							mGameRoomListAdapter.addRoom(new GameRoom((String[]) msg.obj));
						}
						break;

					// Users arrive one message per user and are kept only while the online list is
					// shown.
					case MsgDict.S_GET_ONLINE_USER_LIST:
						if (stage_ == STAGE_ONLINE_PLAYER_LIST) {
							mOnlineUserListAdapter.addUser((String[]) msg.obj);
						}
						break;

					// obj[0] is the side assigned to this player. The board is reset before the
					// game view is shown and started.
					case MsgDict.S_START_GAME:
						gameView_.setSide(Integer.parseInt(((String[]) msg.obj)[0]));
						gameView_.resetGame();
						manager_.getUserInfo().SetUserState(UserInfo.USER_STATE_GAMING);
						// onExit compares the room state with 12293 to send the back key to the
						// board, and S_END_MATCH sets 12288 when the match ends.
						manager_.getRoom().setState(12293);
						toastS("Game Starting!");
						updateGamePlayersView();
						showView(STAGE_GAME);
						gameView_.start();
						// Element 0 stays 0, so the vibrator starts at once and runs three 500 ms
						// pulses with 300 ms pauses between them. A repeat index of -1 plays the
						// pattern only once.
						long pattern[] = new long[7];
						pattern[1] = 500;
						pattern[2] = 300;
						pattern[3] = 500;
						pattern[4] = 300;
						pattern[5] = 500;
						pattern[6] = 300;
						vbrator_.vibrate(pattern, -1);
						break;

					// The game view is told the game ended and is redrawn first, so the final
					// board shows behind the result dialog.
					case MsgDict.S_END_MATCH:
						gameView_.gameOver();
						gameView_.bringToFront();
						gameView_.invalidate();
						gameResultNewGameBtn_.setVisibility(View.VISIBLE);
						String[] dataS = (String[]) msg.obj;
						String gameState = dataS[0];
						// dataS[0] says how the match ended (over, quit or surrender). dataS[1] is
						// a result code compared with WIN, QUICK_WIN, LOSE, TIE and QUIT.
						int result = Integer.parseInt(dataS[1]);

						if (result == WIN) {
							gameResultDialog_.setTitle(resString(R.string.title_victory));
							gameResultDescTV_.setText(resString(R.string.info_win_game));
						} else if (result == QUICK_WIN) {
							gameResultDialog_.setTitle(resString(R.string.title_victory));
							gameResultDescTV_.setText(resString(R.string.info_win_game_quick));
						} else if (result == LOSE) {
							gameResultDialog_.setTitle(resString(R.string.title_try_again));
							gameResultDescTV_.setText(resString(R.string.info_lose_game));
						} else if (result == TIE) {
							gameResultDialog_.setTitle(resString(R.string.title_draw));
							gameResultDescTV_.setText(resString(R.string.info_draw_game));
						} else if (result == QUIT) {
							gameResultDialog_.setTitle(resString(R.string.title_try_again));
							gameResultDescTV_.setText(resString(R.string.info_quit_game));
						}

						// For over, the leave button counts down from RESTART_TIME_OUT starting
						// half a second later. After RESTART_TIME_OUT seconds GameRestartTask
						// closes the dialog and leaves the room, unless a button cancels the
						// timers first. With 10, for example, the label shows 10 at 0.5 s and 1 at
						// 9.5 s.
						if (gameState.equals("over")) {
							toastS(resString(R.string.info_game_over));
							gameResultRestartUpdateTimer_ = new Timer();
							gameResultRestartUpdateTimer_.schedule(new UpdateRestartTimerTask(), 500, 1000);
							gameResultRestartTimer_ = new Timer();
							gameResultRestartTimer_.schedule(new GameRestartTask(), Core.RESTART_TIME_OUT * 1000);
							notifyHandler(MsgDict.S_CONSOLE_INFO, new String[] { resString(R.string.info_game_over),
									"console", "", "" });
						} else if (gameState.equals("quit")) {
							// A quit returns this player to the lobby. The player who quit gets no
							// new-game button, while a winner whose opponent quit gets the same
							// countdown as a normal end.
							showView(STAGE_GAME_LOBBY);
							if (result == QUIT) {
								notifyHandler(MsgDict.S_CONSOLE_INFO, new String[] {
										resString(R.string.console_have_quitted), "console",
										resString(R.string.console_you), "" });
								gameResultNewGameBtn_.setVisibility(View.GONE);
							} else if (result == WIN || result == QUICK_WIN) {
								gameResultRestartUpdateTimer_ = new Timer();
								gameResultRestartUpdateTimer_.schedule(new UpdateRestartTimerTask(), 500, 1000);
								gameResultRestartTimer_ = new Timer();
								gameResultRestartTimer_.schedule(new GameRestartTask(), Core.RESTART_TIME_OUT * 1000);
								toastS(resString(R.string.info_opp_quitted));
								notifyHandler(MsgDict.S_CONSOLE_INFO, new String[] {
										resString(R.string.console_has_quitted), "console",
										manager_.getOpponentInfo().GetDisplayName(), "" });
								gameResultDescTV_.append(" " + resString(R.string.info_opp_quitted));
							}
						} else if (dataS[0].equals("surrender")) {
							toastS(resString(R.string.info_game_over));
							gameResultRestartUpdateTimer_ = new Timer();
							gameResultRestartUpdateTimer_.schedule(new UpdateRestartTimerTask(), 500, 1000);
							gameResultRestartTimer_ = new Timer();
							gameResultRestartTimer_.schedule(new GameRestartTask(), Core.RESTART_TIME_OUT * 1000);
							if (result == LOSE) {
								notifyHandler(MsgDict.S_CONSOLE_INFO, new String[] {
										resString(R.string.console_have_surrendered), "console",
										resString(R.string.console_you), "" });
								gameResultDescTV_.append(" " + resString(R.string.info_you_surrendered));
							} else if (result == WIN || result == QUICK_WIN) {
								notifyHandler(MsgDict.S_CONSOLE_INFO, new String[] {
										resString(R.string.console_has_surrendered), "console",
										manager_.getOpponentInfo().GetDisplayName(), "" });
								gameResultDescTV_.append(" " + resString(R.string.info_opp_surrendered));
							}
						}
						// Whatever the ending, the player goes back to pending and the room state
						// to 12288 before the dialog opens.
						manager_.getUserInfo().SetUserState(UserInfo.USER_STATE_PENDING);

						manager_.getRoom().setState(12288);
						gameResultDialog_.show();
						break;

					case MsgDict.S_DATA_CHANGE_ON_END_MATCH:
						// Score and coin changes get an explicit sign
						String[] changes = (String[]) msg.obj;
						if (!changes[0].startsWith("-"))
							changes[0] = "+" + changes[0];
						// For example, obj {"15", "-20"} becomes Score:(+15) and Coin:(-20). A
						// change of zero shows as (+0).
						String scoreChange = "(" + changes[0] + ")";
						if (!changes[1].startsWith("-"))
							changes[1] = "+" + changes[1];
						String cashChange = "(" + changes[1] + ")";
						gameResultScoreTV_.setText(resString(R.string.info_score) + ":" + scoreChange);
						gameResultCashTV_.setText(resString(R.string.info_coin) + ":" + cashChange);
						if (changes.length > 2)
							gameResultItemTV_.setText(resString(R.string.info_item) + ":\n" + changes[3]);
						else
							gameResultItemTV_.setText(resString(R.string.info_no_item_reward));
						break;

					// The empty-lobby button is shown only when nothing was listed before this
					// pass. clean then removes the rooms that the last refresh did not resend.
					case CLEAN_ROOM_LIST:
						if (mGameRoomListAdapter.getCount() == 0)
							mRoomEmptyCreateRoomBtn.setVisibility(View.VISIBLE);
						mGameRoomListAdapter.clean();
						break;

					// On success obj[0] is "success" and the rest describes the room. The copy
					// shifts every field down by one, so {success, id, name, ...} becomes {id,
					// name, ..., null}, with the last slot left null.
					case MsgDict.S_JOIN_GAME_ROOM:
						if (((String[]) msg.obj)[0].equals("success")) {
							String[] info = new String[((String[]) msg.obj).length];
							for (int i = 1; i < ((String[]) msg.obj).length; i++) {
								info[i - 1] = ((String[]) msg.obj)[i];
							}
							GameRoom newRoom = new GameRoom(info);
							manager_.setRoom(newRoom);
							manager_.getUserInfo().SetUserState(UserInfo.USER_STATE_PENDING);
							manager_.setOpponentInfo(null);
							gameView_.resetGame();
							updateGamePlayersView();
							// The join dialog exists only for password rooms. On failure its
							// button is re-enabled so the user can retry with another password.
							if (mJoinRoomDialog != null && mJoinRoomDialog.isShowing())
								hideJoinRoomDialog();
						} else {
							toastS(((String[]) msg.obj)[0]);
							if (mJoinRoomDialog != null && mJoinRoomDialog.isShowing())
								mJoinRoomBtn.setEnabled(true);
						}
						hideProgressDialog();
						break;

					// A keep-alive from the server, answered at once through the manager.
					case MsgDict.S_ACTIVE:
						D.i("Active", "Read");
						manager_.responseActive();
						break;

					case MsgDict.S_CREATE_GAME_ROOM:
						D.i("Create Room", "");
						// obj[1] "fail" means no room was made, and the create button disabled on
						// click is enabled again. Otherwise the reply itself becomes the current
						// room, and this player joins it as pending with no opponent.
						if (((String[]) msg.obj)[1].equals("fail")) {
							hideProgressDialog();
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
							manager_.getUserInfo().SetUserState(UserInfo.USER_STATE_PENDING);
							manager_.setOpponentInfo(null);
							gameView_.resetGame();
							updateGamePlayersView();
							hideProgressDialog();
						}
						break;

					// Losing the game server ends the session. logout clears every list and shows
					// the login view.
					case MsgDict.C_CONNECTION_ERROR_GAME_SERVER:
						if (msg.obj != null)
							toastS(((String[]) msg.obj)[0]);
						hideProgressDialog();
						logout();
						showView(STAGE_LOGIN);
						break;

					case MsgDict.C_CONNECTION_ERROR_INFO_SERVER:
						mLoginServerStatusIV.setImageResource(R.drawable.portal_server_status_down);
						mLoginServerInfoTV.setText(resString(R.string.info_server_in_maintain));
						mLoginServerOnlineTV.setText(resString(R.string.info_offline));
						break;

					case MsgDict.S_SERVER_INFO:

						// obj[1] is the status text and obj[2] the state. Anything but "off" shows
						// the good icon, but the online label changes only for exactly "on" or
						// "off".
						String serverInfo = ((String[]) msg.obj)[1];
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

					// Room chat lines get the time stamp and go to the room chat list.
					case MsgDict.S_INGAME_CHAT:
						addRoomChat((String[]) msg.obj);
						break;

					// Console notes, including those this activity posts itself, are listed in the
					// lobby chat.
					case MsgDict.S_CONSOLE_INFO:
						addLobbyChat((String[]) msg.obj);
						break;

					// obj[0] is the player id and obj[1] the new score. Any id other than this
					// player's is applied to the stored opponent.
					case MsgDict.S_CHANGE_SCORE:
						String newScore = ((String[]) msg.obj)[1];
						String score_playerId = ((String[]) msg.obj)[0];
						if (manager_.getUserInfo().getId().equals(score_playerId))
							manager_.getUserInfo().SetScore(newScore);
						else
							manager_.getOpponentInfo().SetScore(newScore);
						updateGamePlayersView();
						break;

					case MsgDict.S_CHANGE_CASH:
						String newCash = ((String[]) msg.obj)[1];
						String cash_playerId = ((String[]) msg.obj)[0];
						if (manager_.getUserInfo().getId().equals(cash_playerId))
							manager_.getUserInfo().SetCash(newCash);
						else
							manager_.getOpponentInfo().SetCash(newCash);

						updateGamePlayersView();
						break;

					// On pass, the new avatar id is the user id plus 1000, so user 25 gets "1025",
					// the same key uploadImgTask cached and the file name uploadFile sent. On
					// update, obj[1] is an avatar id whose cached bitmap is dropped so that the
					// next getIcon downloads it again.
					case MsgDict.S_UPDATE_USER_AVATAR:
						if (((String[]) msg.obj)[0].equals("pass")) {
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

					// Private lines are stamped with the time and go to both private chat
					// adapters.
					case MsgDict.S_WHISPER_CHAT:
						addWhisperChat((String[]) msg.obj);
						break;

					// Both head replies add one mail each. Heads whose id is already listed are
					// skipped.
					case MsgDict.S_GET_UNREAD_MAIL_HEAD:
					case MsgDict.S_GET_ALL_MAIL_HEAD:
							mailAdapter_.addMailHead((String[]) msg.obj);
						break;

					// A full list replaces the adapter's contents. On error the user is sent back
					// to the lobby.
					case MsgDict.S_GET_MAILS:
						String[] mail = (String[]) msg.obj;
						if (mail[0].equals("error")) {
							toastS("Error on Getting Mails!");
							showView(STAGE_GAME_LOBBY);
						} else {
							mailAdapter_.addMails(mail);
						}
						hideProgressDialog();
						break;

					case MsgDict.S_GET_MAIL_CONTENT:
						mail = (String[]) msg.obj;
						if (mail[0].equals("error")) {
							toastS("Error on Getting Mail!");
						} else {
							mailAdapter_.addMailContent(mail);
						}
						hideProgressDialog();
						break;

					case MsgDict.S_ADD_MAIL:
						mail = (String[]) msg.obj;
						if (mail[0].equals("error")) {
							toastS("Error on Sending Mail!");
						} else if (mail[0].equals("sent")) {
							toastS("Mail Sent");
							clearNewMailView();
							showView(STAGE_MAIL_LIST);
						}
						hideProgressDialog();
						break;

					// The row removed is the one at getMailOpeningPosition, not one picked by an
					// id from the reply. The open position must therefore still point at the
					// deleted mail.
					case MsgDict.S_REMOVE_MAIL:
						mail = (String[]) msg.obj;
						if (mail[0].equals("error")) {
							toastS("Error on Removing Mail!");
						} else if (mail[0].equals("removed")) {
							mailAdapter_.removeMail(mailAdapter_.getMailOpeningPosition());
							toastS("Mail Removed");
						}
						hideProgressDialog();
						break;

					// Pushed mails go to the top of the list and count as unread.
					case MsgDict.S_PUSH_MAIL:
						mail = (String[]) msg.obj;
						if (!mail[0].equals("error")) {
							toastS("You received a new mail.");
							mailAdapter_.pushMail(mail);
						}
						break;
						
					// obj[1] is the power-up number handed to the game view. The confirm case
					// below calls the confirmed variant instead.
					case MsgDict.S_USE_ITEM:
						int powerup = Integer.parseInt(((String[]) msg.obj)[1]);
						gameView_.onReceivePowerUp(powerup);
						break;
						
					case MsgDict.S_USE_ITEM_CONFIRM:
						powerup = Integer.parseInt(((String[]) msg.obj)[1]);
						gameView_.onReceivePowerUpConfirmed(powerup);
						break;
						
					// The whole reply is passed to the game view, which updates the board from it.
					case MsgDict.S_UPDATE_GAME_BOARD:
						gameView_.serverUpdate((String[]) msg.obj);
						break;

					// Shows a fixed notice that only its OK button closes.
					case GAMEPLAY_CHECK:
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

					// obj[8] "0" forces an update with a dialog that cannot be cancelled and has
					// only an Update button. Otherwise obj[7] "0" offers an optional update with a
					// Later button. Update opens the publisher's app-store search.
					case MsgDict.S_CONNECT_TO_CLIENT:
						if (msg.obj != null) {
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

					// Only a quit ending gets a toast here. Over and any other value are ignored.
					case MsgDict.C_END_MATCH:
						if (!((String[]) msg.obj)[0].equals("over")) {
							if (((String[]) msg.obj)[0].equals("quit")) {
								toastS(resString(R.string.info_quit_game));
							}
						}
						break;

					// One friend per message, appended to the end of the list.
					case MsgDict.S_GET_FRIEND:
						friendAdapter_.addFriend(new UserInfo((String[]) msg.obj));
						break;

					// Posted by the player dialog and the mail view so that the manager call runs
					// from the handler. The reply is S_ADD_FRIEND.
					case MsgDict.C_ADD_FRIEND:
						manager_.addFriend((String) msg.obj);
						break;

					// obj[0] is error or existed on failure. Otherwise the array is the new
					// friend's data and becomes a new row.
					case MsgDict.S_ADD_FRIEND:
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

					// The friend removed is selectedFriend_, so it must still be set when the
					// reply arrives. The friend dialog's cancel button clears it.
					case MsgDict.S_REMOVE_FRIEND:
						String removeReply = ((String[]) msg.obj)[0];
						if (removeReply.equals("no")) {
							toastS(resString(R.string.info_friend_not_found));
						} else if (removeReply.equals("removed")) {
							friendAdapter_.removeFriend(selectedFriend_.getId());
							toastS(resString(R.string.info_friend_removed));
						} else if (removeReply.equals("error")) {
							toastS(resString(R.string.info_friend_remove_error));
						}
						hideProgressDialog();
						break;

					// Info carrying this player's own id is ignored, so only the other side is
					// stored as the opponent.
					case MsgDict.S_GET_OPPONENT_INFO:
						if (!((String[]) msg.obj)[0].equals(manager_.getUserInfo().getId())) {
							manager_.setOpponentInfo(new UserInfo((String[]) msg.obj));
							updateGamePlayersView();
						}
						break;

					// Uses selectedFriend_ as it is when the message is handled, which was set by
					// the click on the friend row.
					case MsgDict.C_REMOVE_FRIEND:
						manager_.removeFriend(selectedFriend_.getId());
						break;

					// On user exists the pending credentials are cleared. On user created they
					// stay in mLoginName and mLoginPW, so the login button then signs in with the
					// IMEI and that password.
					case MsgDict.S_SIGN_UP:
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

					// exist means the phone already has an account. The login field is filled with
					// the IMEI so the user can retry with that account's password.
					case MsgDict.S_LINK_ACCOUNT:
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
							linkAccountLoginET_.setText(getIMEI());
						}
						hideProgressDialog();

						break;

					// obj[0] done, failed, not found or error picks the toast. The recovery dialog
					// stays open in every case.
					case MsgDict.S_RECOVER_ACCOUNT:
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

					// On pass, the new password typed in the dialog becomes mLoginPW and is saved.
					// The dialog closes whatever the answer.
					case MsgDict.S_CHANGE_PASSWORD:
						hideProgressDialog();
						string = ((String[]) msg.obj)[0];
						if (string.equals("pass")) {
							toastS(resString(R.string.info_password_changed));
							mLoginPW = mProfileNewPWET.getText().toString();
							saveLogin();
						} else if (string.equals("fail")) {
							toastS(resString(R.string.info_password_not_changed));
						}
						if (changePWDialog_.isShowing()) {
							changePWDialog_.dismiss();
						}
						break;

					// Both moderation replies report failed when this user lacks the right, or
					// done when the action was applied.
					case MsgDict.S_MUTE_PLAYER:
						if (((String[]) msg.obj)[0].equals("failed")) {
							toastS("You don't have the privilege to do that.");
						} else if (((String[]) msg.obj)[0].equals("done")) {
							toastS("User Muted!");
						}
						break;

					case MsgDict.S_SUSPEND_PLAYER:
						if (((String[]) msg.obj)[0].equals("failed")) {
							toastS("You don't have the privilege to do that.");
						} else if (((String[]) msg.obj)[0].equals("done")) {
							toastS("User Suspended!");
						}
						break;

					// Both fields are parsed as ints and handed to the manager. A value that is
					// not a number is caught by the handler's catch.
					case MsgDict.S_LAST_CORRECT_SEND_ID:
						String[] sendConfirm = (String[]) msg.obj;
						int sendId = Integer.parseInt(sendConfirm[0]);
						int sendFlag = Integer.parseInt(sendConfirm[1]);
						manager_.confirmLastCorrectSendId(sendId, sendFlag);
						break;

					case MsgDict.S_TOAST_L:
						toastS(((String[]) msg.obj)[0]);
						break;

					case MsgDict.S_TOAST_S:
						toastS(((String[]) msg.obj)[0]);
						break;

					case SHOW_TOAST_L:
						toastL(((String[]) msg.obj)[0]);
						break;

					case SHOW_TOAST_S:
						toastS(((String[]) msg.obj)[0]);
						break;

					case SHOW_GAME_CHAT:
						showView(STAGE_GAME_CHAT);
						break;

					case SHOW_ROOM_LIST:
						showView(STAGE_GAME_LOBBY);
						break;

					// obj[0] is the id of whoever left. When it is this player, the room is
					// cleared and the lobby shown. When it is the opponent, the opponent is
					// cleared and the lobby is shown as well.
					case MsgDict.S_LEAVE_GAME_ROOM:
						if (((String[]) msg.obj)[0].equals(manager_.getUserInfo().getId())) {
							manager_.setRoom(null);
							manager_.getUserInfo().SetUserState(UserInfo.USER_STATE_ONLINE);
							hideProgressDialog();
							toastS(resString(R.string.info_leave_room_done));
							notifyHandler(MsgDict.S_CONSOLE_INFO, new String[] {
									" " + resString(R.string.console_have_left_game_room), "console",
									resString(R.string.console_you), "" });
							hideProgressDialog();
							showView(STAGE_GAME_LOBBY);
						} else {
							if (manager_.getOpponentInfo() != null
									&& ((String[]) msg.obj)[0].equals(manager_.getOpponentInfo().getId())) {
								manager_.setOpponentInfo(null);
								toastS(resString(R.string.info_opp_leave_game_room));
								updateGamePlayersView();
								showView(STAGE_GAME_LOBBY);
							}
						}
						break;

					case MsgDict.S_GET_USER_RANK:
						hideProgressDialog();
						mUserRankListAdapter.setUserRank((String[]) msg.obj);
						break;

					// A server broadcast shown in a modal dialog that only its OK button closes.
					case MsgDict.S_SYSTEM_ALERT:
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

					// obj[0] black, white or tie is turned into a localized sentence. Any other
					// value is shown as it came.
					case REPORT_OFFLINE_GAME_RESULT:
						String result_string = ((String[]) msg.obj)[0];

						if (result_string.equals("black"))
							result_string = resString(R.string.info_black_won);
						else if (result_string.equals("white"))
							result_string = resString(R.string.info_white_won);
						else if (result_string.equals("tie"))
							result_string = resString(R.string.info_draw);

						builder = new AlertDialog.Builder(MainActivity.this);
						builder.setTitle(resString(R.string.title_offline_game_result)).setMessage(result_string)
								.setCancelable(false).setPositiveButton(resString(R.string.info_OK), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
									}
								});
						AlertDialog myAlertResult = builder.create();
						myAlertResult.show();
						break;

					// Posted by UpdateOnlineUserListTask before each request for the online list.
					case CLEAN_ONLINE_USER_LIST:
						mOnlineUserListAdapter.clean();
						break;

					// obj holds win, loss and tie counts, or obj[0] error when there is no
					// history.
					case MsgDict.S_GET_USER_MATCH_INFO:
						hideProgressDialog();
						String[] info = (String[]) msg.obj;
						if (info[0].equals("error")) {
							toastS(resString(R.string.info_no_match_history));
						} else {
							showMatchHistoryDialog(info);
						}
						break;

					case MsgDict.S_POKE:
						// The poker's id goes in the yes button's tag for pokeResponse.
						pokeYesBtn_.setTag(((String[]) msg.obj)[0]);
						pokeDialog_.show();
						// The countdown starts at once and repeats every second. pokeQuit_ fires
						// after POKE_TIME_OUT seconds unless a button cancels both timers.
						pokeTimerUpdate_ = new Timer();
						pokeTimerUpdate_.schedule(new PokeTimerUpdateTask(), 0, 1000);
						pokeQuit_ = new Timer();
						pokeQuit_.schedule(new PokeQuitTask(), Core.POKE_TIME_OUT * 1000);
						break;

					// obj[0] is the seconds left, appended to the no label before a closing
					// bracket.
					case POKE_TIMER_UPDATE:
						pokeNoBtn_.setText(resString(R.string.info_poke_quit_timed) + ((String[]) msg.obj)[0] + ")");
						break;

					// obj[0] is the seconds left from UpdateRestartTimerTask, shown in the leave
					// button's label.
					case UPDATE_GAME_RESTART_TIMER:
						gameResultLeaveBtn_.setText(resString(R.string.info_leave_room_timed) + ((String[]) msg.obj)[0] + ")");
						break;

					case DONE_AI_MOVE:
						toastS(resString(R.string.info_time_out_ai_used));
						break;

					// Both codes only redraw the board.
					case UPDATE_ONLINE_GAME_PENDING_PUT:
					case UPDATE_GAME_VIEW1:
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
	
	////////////////////////////////Timer Task//////////////////////////////////////////////
	private class GameRestartTask extends TimerTask {
		/**
		 * Fires RESTART_TIME_OUT seconds after a match ends unless a result button cancelled it.
		 * It closes the result dialog and leaves the room.
		 */
		@Override
		public void run() {
			gameResultDialog_.dismiss();
			leaveGameRoomConfirmed();
		}
	}

	// Posts the seconds left before the room is left automatically.
	private class UpdateRestartTimerTask extends TimerTask {
		private int remaining = Core.RESTART_TIME_OUT;

		@Override
		public void run() {
			// Posts "3", "2", "1" for a timeout of 3, then posts nothing more. The timer itself
			// keeps running until a result button cancels it.
			if (remaining > 0) {
				notifyHandler(UPDATE_GAME_RESTART_TIMER, new String[] {
					remaining-- + ""
				});
			}
		}
	};

	/**
	 * Gives other classes the handler that runs on the main thread.
	 */
	public Handler getHandler()
	{
		return handler_;
	}

	private void initializeManager() { manager_ = new Core(this); }

	/**
	 * Any progress dialog already open is closed first, so at most one is shown. It cannot be
	 * cancelled, so every request that opens one needs a reply case that calls hideProgressDialog.
	 */
	private void showProgressDialog(String title, String content)
	{
		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
		}
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle(title);
		mProgressDialog.setMessage(content);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.show();
	}

	/**
	 * Does nothing if no progress dialog was ever created. Dismissing one that is already closed
	 * has no effect.
	 */
	private void hideProgressDialog()
	{
		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Asks before leaving. Without a room it only explains that the player is not in one.
	 */
	private void leaveGameRoom()
	{
		if (manager_.getRoom() != null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(resString(R.string.info_exit_room_or_not)).setCancelable(false).setPositiveButton(
			   resString(R.string.info_yes), new DialogInterface.OnClickListener()
			   {
				   public void onClick(DialogInterface dialog, int id)
				   {
					   // The S_LEAVE_GAME_ROOM reply hides this progress dialog.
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
				   public void onClick(DialogInterface dialog, int id)
				   {
				   }
			   });
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * The one place where leaving reaches the manager. The confirm dialog, the result buttons, the
	 * poke answers and timeout, and the restart task all go through it.
	 */
	private void leaveGameRoomConfirmed()
	{
		manager_.leaveGameRoom();
    }
	
	/**
	 * Capacity comes from the room's string counts, so 2 of 2 is full. Password rooms open the
	 * password dialog, and the others join at once with an empty password.
	 */
	private void joinGameRoom(int position)
	{
		GameRoom room = mGameRoomListAdapter.getRoom(position);
		if (room != null)
		{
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
					joinGameRoomConfirmed(room.getId(), "");
				}
			}
		}
	}

	/**
	 * The S_JOIN_GAME_ROOM reply ends the progress dialog and either stores the room or shows the
	 * error.
	 */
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
	
	/**
	 * Builds a fresh dialog for the chosen room. The room id is captured by the join button's
	 * listener.
	 */
	private void createJoinRoomDialog(final String id)
	{
		mJoinRoomDialog = new Dialog(this);
		mJoinRoomDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mJoinRoomDialog.setContentView(R.layout.joinroomdialog);

		mJoinRoomPWET = (EditText) mJoinRoomDialog.findViewById(R.id.djoinpassword);
		
		mJoinRoomBtn = (Button) mJoinRoomDialog.findViewById(R.id.djoinbutton);
		mJoinRoomBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Disabled to stop repeat taps until the reply arrives. A failed join enables it
				// again.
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

	/**
	 * When already in a room, the user must agree to leave it before the create dialog opens. The
	 * leave request and the dialog happen together, without waiting for the leave reply.
	 */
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

	/**
	 * Built anew each time, so the form always starts empty.
	 */
	private void createCreateRoomDialog()
	{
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
				// Stays disabled until a validation failure or a failed reply enables it again.
				// Success closes the dialog instead.
				mCreateRoomBtn.setEnabled(false);
				
				String roomName = mCreateRoomNameET.getText().toString();
				String password = mCreateRoomPWET.getText().toString();
				String timeLimit = "";
				
				// Names over 18 chars or passwords over 255 chars are refused locally, before
				// anything is sent.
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
						// A char is refused only when it is not a to z, not 0 to 9, not a space
						// and not A to Z. For example, "Room 1" passes and "Room_1" fails at the
						// underscore. An empty name passes the loop.
						if (roomName.charAt(i) > 'z' || roomName.charAt(i) < 'a')
						{
							if (roomName.charAt(i) < '0' || roomName.charAt(i) > '9')
							{
								if (roomName.charAt(i) != ' ')
								{
									if (roomName.charAt(i) > 'Z' || roomName.charAt(i) < 'A')
									{
										toastS(resString(R.string.info_room_name_allowed_chars));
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
	
	/**
	 * Built once and reused. showMatchHistoryDialog refills its three counts before each show.
	 */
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
		matchHistoryWinTV_.setText(resString(R.string.info_win) + ": "+info[0]);
		matchHistoryLossTV_.setText(resString(R.string.info_loss)+": "+info[1]);
		matchHistoryTieTV_.setText(resString(R.string.info_tie)+": "+info[2]);
		matchHistoryDialog_.show();
	}
	
	/**
	 * Built once. showChangePWDialog clears its fields every time it opens.
	 */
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
				// The old password must not be empty and the two new entries must match. Both
				// passwords are sent hashed by oneTimeEncrypt, the same way Login sends the stored
				// one.
				String oldpw = mProfileOldPWET.getText().toString();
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
		mProfileOldPWET.setText("");
		mProfileNewPWET.setText("");
		mProfileNewPWPWET.setText("");
		changePWDialog_.show();
	}
	
	/**
	 * Built once and shown again for each S_POKE.
	 */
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
				// Stops both poke timers before answering yes, so the timeout no longer leaves the
				// room.
				pokeTimerUpdate_.cancel();
				pokeQuit_.cancel();
				pokeDialog_.dismiss();
				manager_.pokeResponse((String) pokeYesBtn_.getTag(), "yes");
			}
		});
		pokeNoBtn_ = (Button)pokeDialog_.findViewById(R.id.poke_no);
		pokeNoBtn_.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Answering no means leaving the room, so the same confirmation as leaveGameRoom
				// is shown. The poke dialog stays open until the user leaves through it.
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setMessage(resString(R.string.info_exit_room_or_not)).setCancelable(false).setPositiveButton(
						resString(R.string.info_yes), new DialogInterface.OnClickListener()
						   {
							   public void onClick(DialogInterface dialog, int id)
							   {
								   pokeTimerUpdate_.cancel();
								   pokeQuit_.cancel();
								   pokeDialog_.dismiss();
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
	
	/**
	 * Built once. S_END_MATCH sets its title and description, and S_DATA_CHANGE_ON_END_MATCH sets
	 * its score, coin and item lines.
	 */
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
				// The timers exist only after a match that started a countdown, hence the null
				// checks. Cancelling them keeps GameRestartTask from leaving the room afterwards.
				if (gameResultRestartTimer_ != null)
				{
					gameResultRestartTimer_.cancel();
				}
				if (gameResultRestartUpdateTimer_ != null)
				{
					gameResultRestartUpdateTimer_.cancel();
				}
				gameResultDialog_.dismiss();
				// Staying tells the manager this player is ready for the next game.
				manager_.goReady();
				toastS(resString(R.string.info_stay_for_new_game));
			}
		});
		gameResultLeaveBtn_ = (Button)gameResultDialog_.findViewById(R.id.result_leave);
		gameResultLeaveBtn_.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (gameResultRestartTimer_ != null)
				{
					gameResultRestartTimer_.cancel();
				}
				if (gameResultRestartUpdateTimer_ != null)
				{
					gameResultRestartUpdateTimer_.cancel();
				}
				gameResultDialog_.dismiss();
				leaveGameRoomConfirmed();
			}
		});
	}
	
	/**
	 * Dialog for a player picked from the online list, the lobby chat or the game menu. Every
	 * button acts on selectedPlayer_.
	 */
	private void initializePlayerDialog() {
		playerDialog_ = new Dialog(this);
		playerDialog_.requestWindowFeature(Window.FEATURE_NO_TITLE);
		playerDialog_.setContentView(R.layout.playerdialog);

		playerAvaIV_ = (ImageView) playerDialog_.findViewById(R.id.player_avatar);
		playerDispTV_ = (TextView) playerDialog_.findViewById(R.id.player_dispname);

		//make player dialog private chat button work
		playerPrivateChatBtn_ = (Button) playerDialog_.findViewById(R.id.player_private_chat);
		playerPrivateChatBtn_.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Opening a chat adds the player to the conversation list if new and switches
				// straight to that conversation.
				if(selectedPlayer_.getId().equals(manager_.getUserInfo().getId())){
					toastS(resString(R.string.info_cannot_chat_self));
				}
				else{
					privateChatWithUid_ = selectedPlayer_.getId();

					privateChatListAdapter_.addConversation(selectedPlayer_);
					showView(STAGE_PRIVATE_CHAT_CONTENT);

					playerDialog_.dismiss();
				}

			}});


		//make player dialog add friend button work
		playerAddFriendsBtn_ = (Button) playerDialog_.findViewById(R.id.player_add_friend);
		playerAddFriendsBtn_.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Guests cannot add friends, and nobody can add themselves or a player whose id
				// contains "g".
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
					// Sent through the handler's C_ADD_FRIEND case rather than calling the manager
					// directly.
					notifyHandler(MsgDict.C_ADD_FRIEND, selectedPlayer_.getId());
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

				// Confirms first, then sends the player id with the value 30. S_MUTE_PLAYER
				// reports done or failed.
				final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setMessage("Mute " + selectedPlayer_.GetDisplayName() + " ?")
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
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
				playerDialog_.dismiss();

			}});


		//make player dialog suspend button work
		playerSuspendBtn_ = (Button) playerDialog_.findViewById(R.id.player_suspend);
		playerSuspendBtn_.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Same flow as mute, with the value 60. S_SUSPEND_PLAYER reports the outcome.
				final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setMessage("Suspend " + selectedPlayer_.GetDisplayName() + " ?")
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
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
				// Ids containing "g" get no history request. Other ids open a progress dialog that
				// S_GET_USER_MATCH_INFO closes.
				if(selectedPlayer_.getId().contains("g")){
					toastS(resString(R.string.info_guest_no_match_history));
				}
				else{
					showProgressDialog(resString(R.string.title_load_statistics), resString(R.string.info_loading_statistics));
					manager_.getMatchHistory(Core.GAME_ID, selectedPlayer_.getId());
					playerDialog_.dismiss();
				}

			}});

		//send mail button work
		playerSendMailBtn_ = (Button) playerDialog_.findViewById(R.id.player_send_mail);
		playerSendMailBtn_.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Guests cannot send mail, and ids containing "g" cannot receive it. Otherwise the
				// new-mail view opens addressed to this player with an empty title and body.
				if (manager_.getIsGuest()){
					toastS(resString(R.string.info_guest_cannot_send_mail));
				}
				else if(selectedPlayer_.getId().contains("g")){
					toastS(resString(R.string.info_guest_cannot_receive_mail));
				}
				else{
					playerDialog_.dismiss();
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
				selectedPlayer_ = null; //must clear so there's no other player on stale
			}

		});
	}

	/**
	 * Builds the player dialog first, because the listener fills its avatar and name before
	 * showing it.
	 */
	private void initializePlayerOnItemClickListener() {
		initializePlayerDialog();

		playerOnItemClickListener_ = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {    		
				// Adapters return null for rows that are not players, such as console and system
				// lines in the lobby chat, and clicks on those rows do nothing.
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


	/**
	 * Dialog for a row of the friend list. Every button acts on selectedFriend_.
	 */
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
					friendDialog_.dismiss();
					privateChatWithUid_ = selectedFriend_.getId();
					privateChatListAdapter_.addConversation(selectedFriend_);
					showView(STAGE_PRIVATE_CHAT_CONTENT);

					friendDialog_.dismiss();
				}
			}
		});


		//make friend dialog remove friend button work
		friendRemoveFriendsBtn_ = (Button) friendDialog_.findViewById(R.id.friend_remove_friend);
		friendRemoveFriendsBtn_.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Guests are refused first. Entries whose login name is "0" are then refused with
				// the guest message, and only after that does the confirmation appear.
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
							// The handler's C_REMOVE_FRIEND case sends the request for
							// selectedFriend_, and its S_REMOVE_FRIEND reply removes the row.
							notifyHandler(MsgDict.C_REMOVE_FRIEND, null);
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
					manager_.getMatchHistory(Core.GAME_ID, selectedFriend_.getId());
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
				selectedFriend_ = null; //must clear so there's no other player on stale
			}
		});
	}

	/**
	 * Builds the friend dialog first, because the listener fills its avatar and name before
	 * showing it.
	 */
	private void initializeFriendOnItemClickListener() {
		initializeFriendDialog();

		friendOnItemClickListener_ = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {    		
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
	 * Sign-up form. A new account is keyed to this phone's IMEI rather than a chosen login name.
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

					// The checks run in order and each shows its own toast, so only the first
					// failing field is reported. An empty email passes because it is optional.
					showProgressDialog("Sign up", "Signing up...");
					// mLoginName and mLoginPW hold the new credentials, so the login button and
					// saveLogin can use them once the server answers.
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
				// Cancel goes back to the sign-up options rather than to the login screen. The
				// link and recovery dialogs do the same.
				createAccountDialog_.dismiss();
				signupOptionDialog_.show();
			}
		});
	}

	/**
	 * Account recovery form. A required email goes to the manager, and S_RECOVER_ACCOUNT reports
	 * whether a mail went out.
	 */
	private void initializeForgetAccountDialog() {
		forgetAccountDialog_ = new Dialog(this);
		forgetAccountDialog_.requestWindowFeature(Window.FEATURE_NO_TITLE);
		forgetAccountDialog_.setContentView(R.layout.forgetaccountdialog);

		forgetAccountEmailET_ = (EditText) forgetAccountDialog_.findViewById(R.id.forget_acc_email);

		forgetAccountNextBtn_ = (Button) forgetAccountDialog_.findViewById(R.id.forget_acc_next);
		forgetAccountNextBtn_.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// false makes the email required, so an empty field fails with the invalid-email
				// toast.
				if (checkEmail(forgetAccountEmailET_.getText().toString(), false)){
					showProgressDialog("Account Retrieval", "Sending request...");
					manager_.recoverAccount(new String[]{forgetAccountEmailET_.getText().toString()});
				}
			}
		});

		forgetAccountCancelBtn_ = (Button) forgetAccountDialog_.findViewById(R.id.forget_acc_cancel);
		forgetAccountCancelBtn_.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				forgetAccountDialog_.dismiss();
				signupOptionDialog_.show();
			}
		});
	}
    
    
    /**
     * Links this phone to an existing account. The typed login and hashed password identify the
     * account, and the IMEI is sent alongside.
     */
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
				// The login must be 4 to 25 chars. The password is checked against itself, so only
				// emptiness and the 20-char limit apply, and the email may be empty.
				if(
						MainActivity.this.checkLogin(linkAccountLoginET_.getText().toString()) &&
						MainActivity.this.checkPW(linkAccountPWET_.getText().toString(), linkAccountPWET_.getText().toString()) &&
						MainActivity.this.checkEmail(linkAccountEmailET_.getText().toString(), true)
				)
				{
		       		// Afterwards this phone signs in with its IMEI as login name and the typed
		       		// password.
		       		mLoginName = getIMEI(); 
		       		mLoginPW = linkAccountPWET_.getText().toString();
					showProgressDialog("Link Account", "Retrieving Account...");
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
				signupOptionDialog_.show();
			}
    	});
    	
    	// Fills the login field with this phone's IMEI.
    	linkAccountFillIMEIBtn_ = (Button)linkAccountDialog_.findViewById(R.id.link_acc_fill_imei);
    	linkAccountFillIMEIBtn_.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View arg0) {
				linkAccountLoginET_.setText(getIMEI());
			}
    	});
    }
    
    /**
     * Entry point of sign-up. The radio choice opens the create, link or recover dialog, and all
     * three return here on cancel.
     */
    private void initializeSignupOptionDialog() {
    	signupOptionDialog_ = new Dialog(this);
    	signupOptionDialog_.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	signupOptionDialog_.setContentView(R.layout.signupoptionsdialog);
    	
    	signupOptionNextBtn_ = (Button)signupOptionDialog_.findViewById(R.id.signup_next);
    	signupOptionNextBtn_.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View arg0) {
				// With no radio button checked, no case matches and the options dialog still
				// closes.
				switch (signupOptionRG_.getCheckedRadioButtonId()) {
				case R.id.signup_rg_1:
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
    	
    	// Looked up after the listeners are set. The next button reads it only when clicked, so
    	// the order is harmless.
    	signupOptionRG_ = (RadioGroup)signupOptionDialog_.findViewById(R.id.signup_rg);
    	
    }
    
    /**
     * Confirms sign-out. Yes runs logout, which also shows the login view.
     */
    private void showLogoutDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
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
    /**
     * Login screen. One tappable area signs in with the saved login or starts sign-up, and
     * handler_ fills the server status views.
     */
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
				// The stored password is hashed on every attempt. The reply is
				// S_AUTHENTICATION_PASSED or S_AUTHENTICATION_FAILED, and both hide the progress
				// dialog.
				manager_.Login(mLoginName, oneTimeEncrypt(mLoginPW));
			}});

    	mLoginServerOnlineTV = (TextView)findViewById(R.id.portalserveronline);
    	mLoginServerStatusIV = (ImageView)findViewById(R.id.portalserverstatus);
    	mLoginServerInfoTV = (TextView)findViewById(R.id.portalserverinfo);
    	mLoginBackBtn = (Button)findViewById(R.id.back_login);
    	mLoginBackBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Back on the login screen closes the activity.
				finish();
			}
		});
    	mLoginHelpBtn = (Button)findViewById(R.id.help_login);
    	// The help button is hidden, and its listener takes no action.
    	mLoginHelpBtn.setVisibility(View.GONE);
    	mLoginHelpBtn.setOnClickListener(new View.OnClickListener(){

			public void onClick(View arg0) {
			}});
    }
    /**
     * Accepts 4 to 25 chars, so "abc" fails and "abcd" passes. Each failure shows its own toast
     * and returns false.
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
     * Requires a non-empty first password, equal to the second and at most 20 chars. Length is
     * checked only after the match, so a mismatch is reported first.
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
     * Allows 1 to 10 chars from A to Z, a to z, 0 to 9 and space. For example, "Bob 99" passes and
     * "Bob_99" fails at the underscore.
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
     * optional lets an empty string through. Otherwise the only test is that some "@" and some "."
     * appear anywhere, so "a.b@c" passes and "ab@c" fails.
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
    
    /**
     * Tab bar. Each tab switches stage, and the friends and profile tabs refuse guests.
     */
    private void initializeMainView() {
    	mainView_ = findViewById(R.id.mainview);
    	
    	tabView_ = findViewById(R.id.tab_bar);
    	
    	tabLobbyBtn_ = (Button)findViewById(R.id.tab_lobby);
    	tabLobbyBtn_.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
        		// game rooms list
        		showView(STAGE_GAME_LOBBY);
        	}}
    	);

    	tabFriendsBtn_ = (Button)findViewById(R.id.tab_friends);
    	tabFriendsBtn_.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
        		if (manager_.getIsGuest())
        			toastS(resString(R.string.info_cannot_manage_friends_guest));
        		else
        			// friends list
        			showView(STAGE_FRIEND_LIST);
        	}}
    	);

    	tabOnlineBtn_ = (Button)findViewById(R.id.tab_online);
    	tabOnlineBtn_.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
        		// online list
        		showView(STAGE_ONLINE_PLAYER_LIST);
        	}}
    	);

    	tabProfileBtn_ = (Button)findViewById(R.id.tab_profile);
    	tabProfileBtn_.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
	        	if (manager_.getIsGuest())
	        		toastS(resString(R.string.info_cannot_profile_guest));
	        	else
	        		// profile
	        		showView(STAGE_PROFILE_INFO);
        	}}
    	);
    	tabChatBtn_ = (Button)findViewById(R.id.tab_chat);
    	tabChatBtn_.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
        		// chat
        		showView(STAGE_PUBLIC_CHAT);
        	}}
    	);
    }
    
	/**
	 * Ad view callbacks. The ad is made visible only after it loads, and the other callbacks take
	 * no action.
	 */
	public void onSuccessfulLoad(MobclixAdView view) {
		view.setVisibility(View.VISIBLE);
	}
	public void onFailedLoad(MobclixAdView view, int errorCode) {
	}
	public void onAdClick(MobclixAdView adView) {
	}
	public void onCustomAdTouchThrough(MobclixAdView adView, String string) {
	}
	public boolean onOpenAllocationLoad(MobclixAdView adView,int openAllocationCode) {
		return false;
	}
	/**
	 * Targeting words handed to the ad library. keywords and query return the same list.
	 */
	@Override
	public String keywords() {
		return "game,online,friend,social,chat,mail,fun,girl,boy,chess,tetris,checkers";
	}
	@Override
	public String query() {
		return "game,online,friend,social,chat,mail,fun,girl,boy,chess,tetris,checkers";
	}
	

    /**
     * The activity registers itself as the ad listener, which is why it implements
     * MobclixAdViewListener.
     */
    private void initializeAds() {
    	adView_ = findViewById(R.id.adview);
    	mobclixAdView_ = (MobclixMMABannerXLAdView)findViewById(R.id.mobclix_adview);
    	mobclixAdView_.addMobclixAdViewListener(this);
    }
    
    /**
     * Top bar. Exit acts like the back key, help opens the about view, and the mail, chat and room
     * buttons open their screens.
     */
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
        		showView(STAGE_ABOUT);
        	}}
    	);
    	mBarMailBtn = (Button)findViewById(R.id.bar_mail);
		mBarMailBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// mails are fetched only the first time
				if (!mailsFetched_) {
					mailsFetched_ = true;
					showProgressDialog(resString(R.string.title_open_mail), resString(R.string.info_opening_mail));
					manager_.getMails();
				}
				// mail list
				showView(STAGE_MAIL_LIST);
			}
		});
		mBarChatBtn = (Button)findViewById(R.id.bar_chat);
		mBarChatBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// chat log
				showView(STAGE_PRIVATE_CHAT_LIST);
			}
		});
		mBarRoomBtn = (Button)findViewById(R.id.bar_room);
		mBarRoomBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Opens the board only when manager_ holds a room. Otherwise a dialog explains
				// that the player is not in one.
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
					showView(STAGE_GAME);
			}
		});
    }
    
    /**
     * Lobby list. Tapping a room joins it, with a confirmation when already in another room. The
     * buttons create a room, leave one, or return to the current one.
     */
    private void initializeGameRoomListView() {
    	mGameRoomListView = findViewById(R.id.gameroomlistview);
    	
    	mGameRoomListAdapter = new GameRoomListAdapter(this);

    	mGameRoomLV = (ListView)findViewById(R.id.groomlist);
    	mGameRoomLV.setAdapter(mGameRoomListAdapter);
    	mGameRoomLV.setOnItemClickListener(new ListView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) 
			{
				// Tapping the player's own room just opens the board. Another room asks first and
				// then calls joinGameRoom, which sends the join without leaving the current room.
				if (manager_.getRoom() != null) {
					if (manager_.getRoom().getId().equals(mGameRoomListAdapter.getRoom(position).getId()))
						showView(STAGE_GAME);
					else {
				    	AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				    	builder.setMessage(resString(R.string.info_exit_room_and_create_new))
				    	   .setCancelable(false)
				    	   .setPositiveButton(R.string.info_yes, new DialogInterface.OnClickListener() {
				    	       public void onClick(DialogInterface dialog, int id) {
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
					showView(STAGE_GAME);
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
		
		// Shown in place of the list when the lobby is empty. handler_ switches between the two.
		mRoomEmptyCreateRoomBtn = (Button)findViewById(R.id.groomemptycreate);
		mRoomEmptyCreateRoomBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				createGameRoom();
			}
		});
    }	
	
	/**
	 * Mail list. Tapping a row opens or closes its details, fetches the body the first time, and
	 * marks an unread mail read locally.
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
				// The open row is kept by position in the adapter so that getView shows its
				// details again after redraws. -1 means no row is open.
				if (mailDetailView.isShown()) {
					mailDetailView.setVisibility(View.GONE);
					mailAdapter_.setMailOpeningPosition(-1);
				} else {
					Mail mail = mailAdapter_.getMail(position);
					// A null content means only the head is known. S_GET_MAIL_CONTENT fills it in
					// and closes the progress dialog.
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
				// Requests every head. Each arrives as S_GET_ALL_MAIL_HEAD, and ids already listed
				// are skipped.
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
										// The local list is emptied at once, without waiting for a
										// server reply.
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
	
	/**
	 * New-mail form. createMail fills the recipient and texts before it is shown. Send asks before
	 * sending an untitled mail, and discard asks before clearing.
	 */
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
										clearNewMailView();
										showView(STAGE_MAIL_LIST);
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
	 * The S_ADD_MAIL reply closes the progress dialog. When the mail was sent, it also clears the
	 * form and returns to the mail list.
	 */
	private void sendMailConfirmed(){
		showProgressDialog(resString(R.string.title_send_mail), 
				resString(R.string.info_sending_mail));
		manager_.addMail(newMailToId_, newMailTitleET_.getText().toString(), 
				newMailContentET_.getText().toString());
	}
	
	/**
	 * Used for new mails and replies. The recipient id stays in newMailToId_ until the next call.
	 */
	private void createMail(String toId, String toDispName, String toAvatar,
			String title, String content) {		
		newMailToAvatarIV_.setImageBitmap(getIcon(toAvatar));
		newMailToNameTV_.setText(toDispName);
		newMailToId_ = toId;
		newMailTitleET_.setText(title);
		newMailContentET_.setText(content);
		showView(STAGE_NEW_MAIL);
	}
	
	/**
	 * Only the title and body are cleared. The recipient stays until createMail is called again.
	 */
	private void clearNewMailView() {
		newMailContentET_.setText("");
		newMailTitleET_.setText("");
	}
	
	/**
	 * Lobby chat. Trimmed, non-empty text is sent, and rows that are players open the player
	 * dialog through the shared listener.
	 */
	private void initializePublicChatView() {
		mLobbyChatView = findViewById(R.id.globbychatview);
		mLobbyChatET = (EditText) findViewById(R.id.globbychatinput);
		mLobbyChatSendBtn = (Button) findViewById(R.id.globbysendbutton);
		mLobbyChatSendBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String s = mLobbyChatET.getText().toString().trim();
				if (!s.equals("")) {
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
		// The copy is one element longer, so a four-field message becomes five with a time such as
		// 14:05 at the end.
		String[] chatTime = new String[chat.length + 1];
		for (int i = 0; i < chat.length; i++) {
			chatTime[i] = chat[i];
		}
		chatTime[chat.length] = getNowString();
		mLobbyChatListAdapter.addChat(chatTime);
	}
		
	/**
	 * Conversation view. It shows and sends to privateChatWithUid_, and back returns to the
	 * conversation list.
	 */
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
				showView(STAGE_PRIVATE_CHAT_LIST);				
			}
		});
		privateChatContentSendBtn_ = (Button) findViewById(R.id.privatechatsendbutton);
		privateChatContentSendBtn_.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String s = privateChatContentET_.getText().toString().trim();
				if (!s.equals("")) {
					// Sent to privateChatWithUid_, the partner chosen from the list or from a
					// dialog.
					manager_.sendPrivateChat(s, privateChatWithUid_);
					privateChatContentET_.setText("");
				}
			}
		});
	}
	
	/**
	 * Conversation list. Tapping a row selects that partner, clears its unread count and opens the
	 * conversation.
	 */
	private void initializePrivateChatListView(){
		privateChatListView_ = findViewById(R.id.privatechatlistview);
		privateChatLV_ = (ListView) findViewById(R.id.privatechatlist);
		privateChatListAdapter_ = new PrivateChatListAdapter(this);
		privateChatLV_.setAdapter(privateChatListAdapter_);
		privateChatLV_
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {		
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {						
						privateChatWithUid_ = ((PrivateChatListAdapter)parent.getAdapter()).getSelectedUserId(position);
						if (privateChatWithUid_!=null){							
							privateChatListAdapter_.clearUnreadCounter(privateChatWithUid_);
							// The content adapter reads privateChatWithUid_ on every draw, so it
							// is refreshed after the partner changes.
							privateChatContentAdapter_.notifyDataSetChanged();
							showView(STAGE_PRIVATE_CHAT_CONTENT);							
						}
					}
				});
	}
	
	/**
	 * Stamps the time as the last field, then adds the line to the per-partner history and to the
	 * conversation list. The list counts it as unread unless that conversation is open.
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
	
	/**
	 * Friend rows open the friend dialog.
	 */
	private void initializeFriendListView() {		
		friendListView_ = findViewById(R.id.friendlistview);
		friendLV_ = (ListView)findViewById(R.id.friendlist);
		friendAdapter_ = new FriendListAdapter(this);
		friendLV_.setAdapter(friendAdapter_);
		friendLV_.setOnItemClickListener(friendOnItemClickListener_);
	}

	/**
	 * Online rows open the player dialog, the same dialog used by the lobby chat.
	 */
	private void initializeOnlinePlayersView() {
		mOnlineUserView = findViewById(R.id.onlinelistview);
		mOnlineUserListAdapter = new OnlineUserListAdapter(this);

		mOnlineUserLV = (ListView) findViewById(R.id.onlinelist);
		mOnlineUserLV.setAdapter(mOnlineUserListAdapter);
		mOnlineUserLV.setOnItemClickListener(playerOnItemClickListener_);
	}
	
	/**
	 * Profile screen. It holds the info form, the avatar picker link and the change-password
	 * button, and two buttons switch between the info and ranking panels.
	 */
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
				showView(STAGE_AVATAR_PICKER);							
			}
		});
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
				showView(STAGE_PROFILE_INFO);				
			}
		});
		mProfileRankBtn = (Button)findViewById(R.id.profilerankbtn);
		mProfileRankBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showView(STAGE_USER_RANK);				
			}
		});		
	}
	
	/**
	 * The profile is sent only with a valid display name. Which avatar id is sent depends on the
	 * radio choice.
	 */
	private void updateProfileInfo() {		
		String disp = mProfileNameET.getText().toString();
		if (checkDisplayName(disp)) {
			String ava = manager_.getUserInfo().GetAvatar();
			// An own picture is accepted only when the current avatar id is longer than 3 chars,
			// as the ids of uploaded pictures (user id plus 1000) are. Otherwise the picker opens.
			if (mAvatarRadioGroup.getCheckedRadioButtonId() == R.id.radio_own) {
				if (ava.length() <= 3) {
					toastS(resString(R.string.info_choose_avatar_pic));
					showView(STAGE_AVATAR_PICKER);
					return;
				}
			} else if (mAvatarRadioGroup.getCheckedRadioButtonId() == R.id.radio_sys) {
				// For a system avatar the gallery position becomes the avatar id, so position 7 is
				// sent as "7".
				ava = ""
						+ mProfileAvaGallery.getSelectedItemPosition();
			}
			String email = mProfileEmailET.getText().toString();
			String tel = mProfileTelET.getText().toString();
			String add = mProfileAddET.getText().toString();
			String city = mProfileCityET.getText().toString();
			String zip = mProfileZipET.getText().toString();
			String country = mProfileCountryET.getText().toString();
			// Field order is avatar, name, email, telephone, address, city, zip and country. The
			// same array is kept with setTempUserInfoMoreData until S_UPDATE_USER_INFO answers.
			String[] info = new String[] { ava, disp, email, tel, add, city,
					zip, country };
			showProgressDialog(resString(R.string.title_update_profile), 
					resString(R.string.info_updating_profile));
			manager_.UpdateUserInfoMore(info);	
			manager_.setTempUserInfoMoreData(info);
		}
	}
	
	/** Saves the login that signed in, with the user's avatar and display name. */
	private void saveLogin() {
		// Only one saved login is kept: every row is deleted before the insert.
		manager_.dbOpen();
		manager_.dbDeleteAll();
		manager_.dbInsert(mLoginName, mLoginPW, manager_.getUserInfo().GetAvatar(), manager_.getUserInfo()
				.GetDisplayName());
		manager_.dbClose();
	}

	/**
	 * Refreshes the bar's avatar and name from the manager's user info. The login avatar follows,
	 * and the profile avatar too, but only for ids longer than 3 chars.
	 */
	private void updateLocalProfile() {
		// "999" uses the system drawable directly, without getIcon.
		if (manager_.getUserInfo().GetAvatar().equals("999")) {
			mBarAvatarIV.setImageResource(R.drawable.ava_sys);
		} else {
			Bitmap ava = getIcon(manager_.getUserInfo()
					.GetAvatar());
			mBarAvatarIV.setImageBitmap(ava);
			loginUserAvaIV_.setImageBitmap(ava);
			if (manager_.getUserInfo().GetAvatar().length() > 3) {
				mProfileUserAvaIV.setImageBitmap(ava);
			}
		}
		mBarDispNameTV.setText(manager_.getUserInfo().GetDisplayName());
	}
   
	/**
	 * The game view gets the manager and the main-thread handler so it can reach both.
	 */
	private void initializeGameView() {
		gameView_ = (GameView) findViewById(R.id.gameview);
		gameView_.setManager(manager_);
		gameView_.setHandler(handler_);
		mRoomGameView = findViewById(R.id.groomgameview);
	}

	private void updateGamePlayersView() {

	}

	/**
	 * Room chat. Non-empty text is sent, and back returns to the board.
	 */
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
				showView(STAGE_GAME);
			}
		});
	}

	/**
	 * Same time stamping as addLobbyChat, for the room chat.
	 */
	private void addRoomChat(String[] chat) {
		String[] chatTime = new String[chat.length + 1];
		for (int i = 0; i < chat.length; i++) {
			chatTime[i] = chat[i];
		}
		chatTime[chat.length] = getNowString();

		mRoomChatListAdapter.addChat(chatTime);
	}

	/**
	 * About screen. The donate button opens the donation page in a browser, and both texts are
	 * built from HTML, with the version taken from the manager.
	 */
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
	
	/***********************************************************************************
	 * User Interface Callbacks
	 ***********************************************************************************/

	// 创建菜单
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Builds the menu the same way as every later prepare call, which rebuilds it from the
		// current stage.
		return onPrepareOptionsMenu(menu);
	}

	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Cleared and refilled each time the menu opens. It is empty on the login and register
		// stages, holds the general items elsewhere, and holds the game items while the board is
		// shown.
		menu.clear();
		if (stage_ != STAGE_LOGIN && stage_ != STAGE_REGISTER)
		{
			if (stage_ != STAGE_GAME)
			{
				menu.add(0, MENU_ROOM, 0, resString(R.string.menu_my_game)).setIcon(R.drawable.ic_menu_myplaces);
				menu.add(0, MENU_PRIVATE_CHAT, 0, resString(R.string.menu_my_chats)).setIcon(R.drawable.ic_menu_start_conversation);
				menu.add(0, MENU_MAIL, 0, resString(R.string.menu_my_mails)).setIcon(R.drawable.ic_menu_send);
				menu.add(0, MENU_MORE_GAME, 0, resString(R.string.menu_more_games)).setIcon(android.R.drawable.ic_menu_search);
				menu.add(0, MENU_HELP, 0, resString(R.string.menu_about)).setIcon(android.R.drawable.ic_menu_help);
				menu.add(0, MENU_DONATE, 0, resString(R.string.menu_donate)).setIcon(R.drawable.donate);
			}
			else
			{
				menu.add(0, MENU_GAME_OPP, 0, resString(R.string.menu_opp_menu)).setIcon(R.drawable.ic_menu_emoticons);
				// Id 10 has no named constant. case 10 in onMenuItemSelected handles it.
				menu.add(0, 10, 0, resString(R.string.label_chat)).setIcon(R.drawable.ic_menu_start_conversation);
				menu.add(0, MENU_GAME_LOBBY, 0, resString(R.string.menu_game_lobby)).setIcon(R.drawable.ic_menu_home);
				menu.add(0, MENU_GAME_HELP, 0, resString(R.string.menu_about)).setIcon(android.R.drawable.ic_menu_help);
			}
		}
		return true; // 等于false菜单无法显示
	}
	
	/**
	 * Returns true for handled items. Unknown ids return false so the framework can handle them.
	 */
	public boolean onMenuItemSelected(int featureId, MenuItem item) 
	{
		switch (item.getItemId()) 
        {
    		case MENU_ROOM:  // 我的游戏
    			if (manager_.getRoom() == null) // not in a room
    			{
    				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
    				builder.setTitle(resString(R.string.title_not_in_room)).
    					setMessage(resString(R.string.info_not_in_room)).setCancelable(false).
    					setPositiveButton(resString(R.string.info_OK),	new DialogInterface.OnClickListener() 
    					{
    						public void onClick(DialogInterface dialog, int id) {}
    					});
    				AlertDialog alert = builder.create();
    				alert.show();
    			}
    			else
    				showView(STAGE_GAME);
				return true;	
    			
    		case MENU_PRIVATE_CHAT:  // 我的聊天
    			showView(STAGE_PRIVATE_CHAT_LIST);
    			return true;

    		case MENU_MAIL:  // 我的邮件
    			showView(STAGE_MAIL_LIST);
                return true;
                
    		case MENU_MORE_GAME: // 搜索
    			Intent viewIntent = new Intent("android.intent.action.VIEW",Uri.parse("http://market.android.com/search?q=pub:SamplePublisher"));
                startActivity(viewIntent);
                return true;
                
    		case MENU_HELP:  // 关于
                showView(STAGE_ABOUT);
                return true;

    		case MENU_DONATE:  // 捐赠
    			Intent viewIntent1 = new Intent("android.intent.action.VIEW",Uri.parse("http://donate.example/donate.html"));
                startActivity(viewIntent1);
                return true;

    		case MENU_GAME_OPP: // 对手信息
    			if (manager_.getOpponentInfo() != null)
    			{
    				// The opponent becomes selectedPlayer_, so the same player dialog acts on
    				// them.
    				selectedPlayer_ = manager_.getOpponentInfo();

    				playerAvaIV_.setImageBitmap(getIcon(selectedPlayer_.GetAvatar()));
    				playerDispTV_.setText(selectedPlayer_.GetDisplayName() + " (" + selectedPlayer_.getId() + ")");

    				playerDialog_.show();
    			}
    			else
    				toastS(resString(R.string.info_opp_not_found));
    			return true;

    		case 10: // the room's chat
    			// Goes through handler_'s SHOW_GAME_CHAT case, which opens the room chat.
    			notifyHandler(SHOW_GAME_CHAT, null);
    			return true;

    		case MENU_GAME_LOBBY:  // 回到游戏大厅
    			showView(STAGE_GAME_LOBBY);
    			return true;

    		case MENU_GAME_HELP: // 关于
    			showView(STAGE_ABOUT);
    			return true;

            default:
            	return false;
        }
	}
	
	/***********************************************************************************
	 * Screen Detection Callbacks
	 ***********************************************************************************/

	private boolean isSmall320()
	{
		// Height bands of mainView_ in pixels: up to 420, 421 to 500, 501 to 810 and 811 to 860.
		// getHeight gives useful values only after layout.
		return mainView_.getHeight() <= 420;
	}

	private boolean isNormal480()
	{
		return (mainView_.getHeight() > 420 && mainView_.getHeight() <= 500);
	}

	private boolean isLarge800()
	{
		return (mainView_.getHeight() > 500 && mainView_.getHeight() <= 810);
	}

	private boolean isLarge854()
	{
		return (mainView_.getHeight() > 810 && mainView_.getHeight() <= 860);
	}

	/***********************************************************************************
	 * Event Handler Callbacks
	 ***********************************************************************************/

	private void logout()
	{
		// logout
		if (manager_.getIsAuthenticated())
		{
			// Only an authenticated session is disconnected. The local clearing below runs either
			// way.
			toastS(resString(R.string.info_signing_out));
			manager_.Disconnect();
			manager_.logout();
		}

		// clear all dynamically changing information
		if (friendAdapter_ != null)
		{
			// The selections are cleared along with the friend list, so no dialog acts on a user
			// from the old session.
			selectedFriend_ = null;
			selectedPlayer_ = null;
			friendAdapter_.clear();		
		}
		if (privateChatContentAdapter_ != null)
			privateChatContentAdapter_.clear();
		if (privateChatListAdapter_ != null)
			privateChatListAdapter_.clear();
		// Closing the open row first keeps getView from expanding a position that no longer
		// exists. mailsFetched_ is reset so the next session loads mails again.
		if (mailAdapter_ != null)
		{
			mailAdapter_.setMailOpeningPosition(-1);
			mailAdapter_.clear();
			mailsFetched_ = false;
		}
		if (mLobbyChatListAdapter != null)
			mLobbyChatListAdapter.clear();
		if (mRoomChatListAdapter != null)
			mRoomChatListAdapter.clear();
		// The avatar cache is emptied so the next session loads its avatars again.
		if (mIcons != null)
			mIcons.clear();
		clearNewMailView();

		showView(STAGE_LOGIN);
	}

	/**
	 * Shows the one sub-view of a stage, with the bar and tabs outside the login view, and does
	 * what entering that stage asks.
	 */
	private void showView(int stage)
	{
		stage_ = stage;
		boolean login = stage == STAGE_LOGIN;
		mLoginView.setVisibility(login ? View.VISIBLE : View.GONE);
		mainView_.setVisibility(login ? View.GONE : View.VISIBLE);
		// views and stages are parallel arrays, and views[i] is shown only when stages[i] is the
		// stage. An entry added to one array needs its partner at the same index in the other.
		View[] views = { mGameRoomListView, friendListView_, mRoomChatView, mProfileView, helpAboutView_,
				mOnlineUserView, mLobbyChatView, privateChatContentView_, privateChatListView_, mailView_,
				newMailView_, avatarPickerView_ };
		int[] stages = { STAGE_GAME_LOBBY, STAGE_FRIEND_LIST, STAGE_GAME_CHAT, STAGE_PROFILE_INFO, STAGE_ABOUT,
				STAGE_ONLINE_PLAYER_LIST, STAGE_PUBLIC_CHAT, STAGE_PRIVATE_CHAT_CONTENT, STAGE_PRIVATE_CHAT_LIST,
				STAGE_MAIL_LIST, STAGE_NEW_MAIL, STAGE_AVATAR_PICKER };
		for (int i = 0; i < views.length; i++)
			views[i].setVisibility(stages[i] == stage || (stage == STAGE_USER_RANK && views[i] == mProfileView)
					? View.VISIBLE : View.GONE);
		// the game view stays laid out (GameView builds its bitmaps when it is sized)
		mRoomGameView.setVisibility(stage == STAGE_GAME ? View.VISIBLE : View.INVISIBLE);
		// The profile's two panels: info shows for STAGE_PROFILE_INFO and the ranking for
		// STAGE_USER_RANK, while the loop above keeps mProfileView visible for both.
		mProfileInfoView.setVisibility(stage == STAGE_PROFILE_INFO ? View.VISIBLE : View.GONE);
		mUserRankView.setVisibility(stage == STAGE_USER_RANK ? View.VISIBLE : View.GONE);

		// Entry actions. List stages run their update task at once, the chat and mail stages reset
		// their button images or unread count, the profile asks for its details, and the ranking
		// presses the score button.
		switch (stage)
		{
			case STAGE_FRIEND_LIST:
				new UpdateFriendStatusTask().run();
				break;
			case STAGE_GAME_CHAT:
				mRoomChatListAdapter.resetUnread();
				break;
			case STAGE_PROFILE_INFO:
				manager_.GetMoreUserInfo();
				break;
			case STAGE_USER_RANK:
				mUserRankByScoreBtn.performClick();
				break;
			case STAGE_ONLINE_PLAYER_LIST:
				new UpdateOnlineUserListTask().run();
				break;
			case STAGE_GAME_LOBBY:
				new UpdateGameRoomListTask().run();
				break;
			case STAGE_PUBLIC_CHAT:
				tabChatBtn_.setBackgroundResource(R.drawable.tab_chat_btn);
				break;
			case STAGE_PRIVATE_CHAT_LIST:
				mBarChatBtn.setBackgroundResource(R.drawable.bar_chat_btn);
				break;
			case STAGE_MAIL_LIST:
				mBarMailBtn.setBackgroundResource(R.drawable.bar_mail_btn);
				break;
		}
	}

	/**
	 * Back-key and exit-button navigation by stage. Only the login screen closes the activity, and
	 * only the lobby offers sign-out.
	 */
	private void onExit()
	{
		switch (stage_)
		{
			case STAGE_LOGIN: // Login
				finish();
				break;
			case STAGE_GAME: // Game Screen
				showView(STAGE_GAME_LOBBY); // Return to Home screen
				break;
			case STAGE_REGISTER:
				showView(STAGE_LOGIN);
				break;
			case STAGE_GAME_LOBBY: // Home Screen
				// exit?
				showLogoutDialog();
				break;
			case STAGE_PRIVATE_CHAT_CONTENT:
				showView(STAGE_PRIVATE_CHAT_LIST);
				break;
			default:
				// Any other screen returns to the board while a game is running (room state 12293,
				// set on S_START_GAME), and to the lobby otherwise.
				if (manager_.getRoom() != null && manager_.getRoom().getState() == 12293)
					showView(STAGE_GAME); // Game Room
				else
					showView(STAGE_GAME_LOBBY); // Home Screen
				break;
		}
	}

	/***********************************************************************************
	 * Handler Utility
	 ***********************************************************************************/

	/**
	 * Post a message to the handler
	 * 
	 * @param what
	 * @param obj
	 */
	public void notifyHandler(int what, Object obj)
	{
		// Fills a new Message and queues it on handler_. It runs later on the main thread, after
		// any messages already queued.
		Message m = new Message();
		m.what = what;
		m.obj = obj;
		handler_.sendMessage(m);
	}

	/**
	 * Post a message to the handler
	 * 
	 * @param m
	 */
	public void notifyHandler(Message m)
	{
		handler_.sendMessage(m);
	}

	/**
	 * change the color of the text in the in the text view
	 * 
	 */
	public void convertClassText(int itemClass, TextView name)
	{
		// Maps item classes 1 to 6 to a text colour, so 3 gives #009900. Any other value is black.
		switch (itemClass)
		{
			case 1: // grey
				name.setTextColor(Color.GRAY);
				break;
			case 2: // black
				name.setTextColor(Color.parseColor("#000000"));
				break;
			case 3: // green
				name.setTextColor(Color.parseColor("#009900"));
				break;
			case 4: // blue
				name.setTextColor(Color.parseColor("#0000cc"));
				break;
			case 5: // purple
				name.setTextColor(Color.parseColor("#cc00cc"));
				break;
			case 6: // orange
				name.setTextColor(Color.parseColor("#cc3300"));
				break;
			default: // black
				name.setTextColor(Color.BLACK);
				break;
		}
	}

	/**
	 * Display Purpose Method: change layout for coin
	 * 
	 * @param n
	 *            String to be converted
	 */
	public void convertCoinLayout(String n, TextView goldTV, TextView silverTV)
	{
		// Splits a coin count into gold (hundreds) and silver (last two digits). For example, 1234
		// gives 12 and 34, and 5 gives 0 and 05. Zero or less shows 0 and 0, and a value that is
		// not a number leaves both views unchanged.
		try
		{
			int coin = Integer.parseInt(n);
			if (coin <= 0)
			{
				goldTV.setText("0");
				silverTV.setText("0");
				return;
			}
			if (coin >= 100)
				goldTV.setText(coin / 100 + "");
			else
				goldTV.setText("0");
			silverTV.setText(String.format("%02d", (coin % 100)));
		} catch (NumberFormatException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Display Purpose Method: change layout for coin with a plus sign
	 * 
	 * @param n
	 *            String to be converted
	 */
	private void convertCoinLayoutWithPlus(String n, TextView goldTV, TextView silverTV)
	{
		// Same split with a plus sign before gold, so 1234 gives +12 and 34, and 50 gives +0 and
		// 50. Zero or less shows a plain 0 and 0.
		try
		{
			int coin = Integer.parseInt(n);
			if (coin <= 0)
			{
				goldTV.setText("0");
				silverTV.setText("0");
				return;
			}
			if (coin >= 100)
				goldTV.setText("+" + (coin / 100));
			else
				goldTV.setText("+0");

			silverTV.setText(String.format("%02d", (coin % 100)));
		} catch (NumberFormatException e)
		{
			e.printStackTrace();
		}
	}

	/***********************************************************************************
	 * Security Utility Functions
	 ***********************************************************************************/

	/**
	 * One time password encryption
	 * 
	 * @param password
	 */
	public String oneTimeEncrypt(String password)
	{
		// Hashes the password plus a fixed suffix with SHA and writes each digest byte in base 36,
		// with a leading 0 only for bytes below 0x10. So 0x0a becomes 0a, 0x10 becomes g and 0xff
		// becomes 73, and the output length varies. If SHA is unavailable, the suffixed text
		// itself is returned.
		password = password + "PASSWORD_SALT_PLACEHOLDER";
		byte[] plainText = password.getBytes();

		MessageDigest md = null;
		try
		{
			md = MessageDigest.getInstance("SHA");
		} catch (NoSuchAlgorithmException e1)
		{
			return password;
		}
		md.reset();
		md.update(plainText);
		byte[] encodedPassword = md.digest();
		
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < encodedPassword.length; i++)
		{
			if ((encodedPassword[i] & 0xff) < 0x10)
				sb.append("0");

			sb.append(Long.toString(encodedPassword[i] & 0xff, 36));
		}
		return sb.toString();
	}

	/***********************************************************************************
	 * Multi-Purpose Utility Functions
	 ***********************************************************************************/

	/**
	 * Sleep the current thread
	 * 
	 * @param s
	 *            milliseconds to sleep
	 */
	public void pause(int s)
	{
		// Blocks the calling thread. On interrupt it prints the trace and returns early.
		try
		{
			Thread.sleep(s);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Handle Resume
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Handle Pause
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		// Leaving the activity before sign-in finishes it rather than keeping it paused.
		if (!manager_.getIsAuthenticated())
		{
			finish();
		}

	}

	/**
	 * Clean Up On Exit
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A signed-in session is disconnected and logged out. Otherwise a connection the manager
		// still runs is closed.
		if (manager_.getIsAuthenticated())
		{
			manager_.Disconnect();
			manager_.logout();
		}
		else if (manager_.getIsRunning())
		{
			manager_.Disconnect();
		}
	}

	/**
	 * Handle Activity Save
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	/**
	 * Handles configuration changes
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Handle UI Events
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;
		// In game the board gets the key first. Only keys it does not take fall through to the
		// back handling.
		if (stage_ == STAGE_GAME && gameView_.handleKeyDown(keyCode))
		{
			handled = true;
		}
		else
		{
			switch (keyCode) 
			{
				// Hardware Back Button Pressed
				case KeyEvent.KEYCODE_BACK:
					// Back never goes straight to the system. onExit decides, and only the login
					// screen finishes.
					onExit();
					handled = true;
					break;
			}
		}

		if (handled)
    	{
    		return true;
    	}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Helper to create a small black text view
	 * 
	 * @return
	 */
	public View makeView()
	{
		TextView t = new TextView(this);
		t.setTextSize(13f);
		t.setTextColor(Color.BLACK);
		return t;
	}

	/**
	 * Retrieve local resources
	 * 
	 * @param id
	 * @return
	 */
	public String resString(int id)
	{
		return getResources().getString(id);
	}

	public void toastS(String s)
	{
		Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
	}

	public void toastL(String s)
	{
		Toast.makeText(this, s, Toast.LENGTH_LONG).show();
	}

	/**
	 * The time shown beside a chat line
	 */
	private String getNowString()
	{
		// 24-hour hours and minutes, such as 14:05, in the device's default time zone.
		return new SimpleDateFormat("HH:mm").format(new Date());
	}

	/**
	 * onLowMemory
	 */
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		// Drops cached avatars and file thumbnails and empties the room and online lists. The next
		// refresh or scroll loads them again.
		mIcons.clear();
		fileAdapter_.gc();
		mOnlineUserListAdapter.clear();
		mGameRoomListAdapter.clear();
	}
	
    /***********************************************************************************
     * User Avatar
     ***********************************************************************************/

    /**
	 * Avatar picker
	 */
    private void initializeUserAvatarView()
    {
    	// The picker starts at the root. Tapping a directory enters it, and tapping an image
    	// uploads it.
    	avatarPickerView_ = findViewById(R.id.user_avatar_view);
    	fileListView_     = (ListView) findViewById(R.id.pic_list_view);
    	fileAdapter_      = new FileItemAdapter(this);
    	fileListView_.setAdapter(fileAdapter_);
    	fileListView_.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
    		public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) 
    		{
    			int selectionRowID = position;
    			File selectedFile = null;
    			FileItemAdapter f = (FileItemAdapter) parent.getAdapter();
    			String selectedFileString = ((FileItem) f.getItem(selectionRowID)).getText();
    			
    			// The first rows are navigation entries recognised by their text. Every other row
    			// is a directory or an image file.
    			if (selectedFileString.equals(getString(R.string.current_dir))) 
    			{
    				// refresh
    				f.refresh();
    			} 
    			else if (selectedFileString.equals(getString(R.string.up_one_level))) 
    			{
    				f.upOneLevel();
    			} 
    			else 
    			{
    				switch (f.displayMode) 
    				{
    					case ABSOLUTE:
    						selectedFile = new File(((FileItem) f.getItem(selectionRowID)).getText());
    						break;
    					case RELATIVE:
    						// In relative mode a row's text is the path after the current
    						// directory, so joining the two gives the full path. For example,
    						// /sdcard plus /a.png gives /sdcard/a.png, and at the root / plus
    						// sdcard gives /sdcard.
    						selectedFile = new File( getCurrentDicectory().getAbsolutePath()+
    							((FileItem) f.getItem(selectionRowID)).getText());
    						break;
    				}
    				
    				if (selectedFile != null) 
    				{
    					// browseTo enters a directory or uploads a file.
    					f.browseTo(selectedFile);
    				}
    			}
    		}
    	});
    	
    	fileListView_.setOnScrollListener(new AbsListView.OnScrollListener() {
    		
    		public void onScrollStateChanged(AbsListView view, int scrollState)
    		{
    		    switch (scrollState) 
				{
		    		// When scrolling stops, each visible image row without a thumbnail starts one
		    		// background load. The flag is set first, so a row is loaded only once until
		    		// gc resets it.
		    		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
		    			int first = fileListView_.getFirstVisiblePosition();
		    	        int last = fileListView_.getLastVisiblePosition();
		    			for (int i = first; i <= last; i++) 
		    			{
		    		    	FileItem fileItem = (FileItem) fileAdapter_.getItem(i);
		    		    	
		    		    	if (fileItem != null) 
		    		    	{
		        		    	File file = new File(getCurrentDicectory() + fileItem.getText());
		        		    	if( !fileItem.isIconUpdated() && file.isFile() ) 
		        		    	{
		        		    		fileItem.setIconUpdated(true);
		        		    		new getImgTask(fileItem, getCurrentDicectory()).execute( file );
		        		    	}
		    				}
		    			}
		    			break;
				}
    		}
    		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
    		{
    		}
    	});
    	
    	// Fills the list with the root's entries at start-up.
    	fileAdapter_.browseToRoot();
    }
    
    /**
     * Used by the click and scroll listeners and by browseTo to build full paths from relative row
     * texts.
     */
    public File getCurrentDicectory() 
    {
    	synchronized (currentDirectory)
		{
        	return currentDirectory;
		}
    }

    private void setCurrentDicectory(File dir) 
    {
    	synchronized (currentDirectory)
		{
        	currentDirectory = dir;
		}
    }

	/** 大图片也能正确显示 */
	private Bitmap getThumbnail(File f)
	{
		BitmapFactory.Options options;
		Bitmap originalBmp, newBmp;
		Bitmap bitmap = null;
		try
		{
			options = new BitmapFactory.Options();
			
			// The sample size grows with file size. A 50,000-byte file decodes at half width and
			// height, and one over 800,000 bytes at 1/32, before scaling to 50 by 50.
			if (f.length() < 20000) // 20k
			{
	            options.inSampleSize = 1;
			}
			else if (f.length() < 80000) // 80k
			{
	            options.inSampleSize = 2;
			}
			else if (f.length() < 160000) // 160k
			{
	            options.inSampleSize = 4;
			}
			else if (f.length() < 300000) // 300k
			{
	            options.inSampleSize = 8;
			}
			else if (f.length() < 800000) // 800k
			{
	            options.inSampleSize = 16;
			}
			else
			{
	            options.inSampleSize = 32;
			}
			
			originalBmp = BitmapFactory.decodeFile(f.getAbsolutePath(), options);

			// A null decode makes this call throw, and the catch turns that into the blank
			// picture.
			newBmp = Bitmap.createScaledBitmap(originalBmp, 50, 50, false);
			bitmap = newBmp;
		} catch (Exception e)
		{
			// fall back to the blank picture
			InputStream bmpStream = this.getResources().openRawResource(R.drawable.blank);
			Bitmap originalBmp1 = BitmapFactory.decodeStream(bmpStream);
			try {
				bmpStream.close();
			} catch (IOException ioe) {
			}
			bitmap = originalBmp1;
		}
		return bitmap;
	}
	
	/** 大图片也能正确显示 */
	@SuppressWarnings("unused")
	private Bitmap getSquareThumbnail(File f)
	{
		BitmapFactory.Options options;
		Bitmap originalBmp, newBmp;
		Bitmap bitmap = null;
		try
		{
			options = new BitmapFactory.Options();
			
			if (f.length() < 20000) // 20k
			{
	            options.inSampleSize = 1;
			}
			else if (f.length() < 80000) // 80k
			{
	            options.inSampleSize = 2;
			}
			else if (f.length() < 160000) // 160k
			{
	            options.inSampleSize = 4;
			}
			else if (f.length() < 300000) // 300k
			{
	            options.inSampleSize = 8;
			}
			else if (f.length() < 800000) // 800k
			{
	            options.inSampleSize = 16;
			}
			else
			{
	            options.inSampleSize = 32;
			}
			
			// Decoded with the same sample sizes as getThumbnail. The centred square is then
			// scaled to 60 by 60, so a 400 by 300 image keeps x from 50 to 350.
			originalBmp = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
			int w = originalBmp.getWidth();
			int h = originalBmp.getHeight();
			
			// crop the centre square before scaling
			if (w > h)
				newBmp = Bitmap.createScaledBitmap(
					Bitmap.createBitmap(originalBmp, (w-h)/2, 0, h, h), 60, 60, false);
			else
				newBmp = Bitmap.createScaledBitmap(
					Bitmap.createBitmap(originalBmp, 0, (h-w)/2, w, w), 60, 60, false);

			bitmap = newBmp;
		} catch (Exception e)
		{
			// fall back to the blank picture
			InputStream bmpStream = this.getResources().openRawResource(R.drawable.blank);
			Bitmap originalBmp1 = BitmapFactory.decodeStream(bmpStream);
			try {
				bmpStream.close();
			} catch (IOException ioe) {
			}
			bitmap = originalBmp1;
		}
		return bitmap;
	}

	/**
	 * Get the avatar bitmap for an avatar id, caching it
	 */
	public Bitmap getIcon(String ava)
	{
		// Lookup order: the cache first. Then "999" gives the system picture and "" the default,
		// both cached. Ids longer than 3 chars start a download and return the default uncached.
		// Shorter ids load drawable ava plus the id padded to four digits, so "7" gives ava0007.
		if (mIcons == null)
			mIcons = new Hashtable<String, Bitmap>();

		Bitmap icon = mIcons.get(ava);
		if (icon == null)
		{
			if (ava.equals("999")) // system avatar
			{
				Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ava_sys);
				mIcons.put(ava, b);
			}
			else if (ava.equals(""))
			{
				Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.defaultava);
				mIcons.put(ava, b);
			}
			else
			{
				try
				{
					Bitmap b;
					// short ids are bundled drawables, longer ids are downloaded in the background
					if (ava.length() > 3)
					{
						b = null;
						// The download task caches the bitmap when it arrives and refreshes the
						// views, so the row shows the default until then. Every call made before
						// that starts another download.
						new downloadImgTask(ava).execute((String[]) null);
					}
					else
					{
						// A missing drawable or an id that is not a number throws here, and the
						// default picture is returned without caching.
						b = BitmapFactory.decodeResource(getResources(),
							R.drawable.class.getField("ava" + String.format("%04d", Integer.parseInt(ava))).getInt(null));
					}
					if (b == null)
					{
						icon = BitmapFactory.decodeResource(getResources(), R.drawable.defaultava);
						return icon;
					}
					mIcons.put(ava, b);
				} catch (Exception e)
				{
					icon = BitmapFactory.decodeResource(getResources(), R.drawable.defaultava);
					return icon;
				}
			}
			icon = mIcons.get(ava);
		}
		return icon;
	}

	////////////////////////////////////////Http upload////////////////////////////////////////////////
	// background async task to load icons
	private class getImgTask extends AsyncTask<File, Object, Bitmap>{
		
		/**
		 * Loads one file's 50 by 50 thumbnail off the main thread. It sets the thumbnail on the
		 * row and redraws the list on the main thread.
		 */
		private FileItem item;
		
		public getImgTask(FileItem i, File dir){
			this.item = i;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			item.setIcon(result);
			fileAdapter_.notifyDataSetChanged();
		}
		@Override
		protected Bitmap doInBackground(File... params) {
			return getThumbnail(params[0]);
		}
	}

	// background async task to download avatars
	private class downloadImgTask extends AsyncTask<String, Object, Bitmap> {
		/**
		 * Downloads one uploaded avatar. A null result is not cached, so a later getIcon tries
		 * again.
		 */
		private String avatarId;

		public downloadImgTask(String id) {
			avatarId = id;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			return downloadImg(avatarId);
		}

		@Override
		protected void onPostExecute(Bitmap bm) {

			if (bm != null) {

				mIcons.put(avatarId, bm);

				// Redraws the views that may show this avatar.
				updateLocalProfile();
				updateGamePlayersView();
				refreshAdapters();
			}
		}
	}
	
	

	private Bitmap downloadImg(String fileName){
		// Sends a GET for USER_AVATAR_URL + id + .png. A missing body or any error aborts the
		// request and returns null, and the client is shut down either way.
		Bitmap b = null;
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(USER_AVATAR_URL + fileName + USER_AVATAR_POSTFIX);
		try{
		    HttpResponse response = httpclient.execute(httpget);
		    HttpEntity entity = response.getEntity();
		    if (entity != null) {
		        InputStream instream = entity.getContent();
		        b = BitmapFactory.decodeStream(instream);
		        instream.close();
		    }
		    else {
		        httpget.abort();
		        b = null;
		    }
		}
		catch(Exception e){
			httpget.abort();
			b = null;
		}
		httpclient.getConnectionManager().shutdown();
		return b;
	}
	
	private Bitmap uploadFile(File f){
		// Writes a 60 by 60 PNG of the picked image to /sdcard as the user id plus 1000, so user
		// 25 writes 1025.png. It then posts the file as form field uploadedfile to
		// AVATAR_SERVER_UPLOAD and deletes it.
		int uid = Integer.parseInt(manager_.getUserInfo().getId());
		Bitmap pic = null;
		try {
			FileOutputStream outStream = new FileOutputStream("/sdcard/"+(uid+1000)+".png");
			pic = getSquareThumbnail(f);
			pic.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			outStream.flush();
			outStream.close();
			HttpClient client = new DefaultHttpClient();
			httpPostFileUpload(client,"/sdcard/"+(uid+1000)+".png",Core.AVATAR_SERVER_UPLOAD,"uploadedfile");
			File tmp = new File("/sdcard/"+(uid+1000)+".png");
			if(tmp.exists()){
				tmp.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
			pic=null;
		}
		// Any exception returns null, which uploadImgTask reports as an upload error.
		return pic;
	}
	
	/**
	 * Sends one file as a multipart part named inputNameAttr, with the Expect: 100-continue header
	 * turned off. Request errors are printed and not rethrown, and the client is shut down in the
	 * finally block.
	 */
	public void httpPostFileUpload(HttpClient client, String filePath, String uploadUri,String inputNameAttr) throws ClientProtocolException, IOException{
		HttpPost request = new HttpPost(uploadUri);
        MultipartEntity form = new MultipartEntity();
        client.getParams().setBooleanParameter("http.protocol.expect-continue", false);
        File file = new File(filePath);
        form.addPart(inputNameAttr, new FileBody(file));
        request.setEntity(form);
        try {
            client.execute(request);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return;
        } catch (IOException ee) {
            ee.printStackTrace();
            return;
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
	
	/**
	 * Device id from the telephony service. A null or empty value becomes "".
	 */
	private String getIMEI() {
		String imei = ((TelephonyManager) getSystemService("phone")).getDeviceId();
		return TextUtils.isEmpty(imei) ? "" : imei;
	}
	
	
	////////////////////////////////////File Broswer/////////////////////////////////////////////
	private enum DISPLAYMODE
	{
		ABSOLUTE,
		RELATIVE
	}
	
	/**
	 * Rows of the current directory for the avatar picker: navigation rows, then subdirectories
	 * and image files. Each list access is synchronized on fileItems.
	 */
	public class FileItemAdapter extends BaseAdapter{
		
		protected static final int SUB_ACTIVITY_REQUEST_CODE = 1337;
		private List<FileItem> fileItems = new ArrayList<FileItem>();
	    /**
	     * Fixed to RELATIVE, so rows hold paths relative to the current directory and the activity
	     * title shows the full path.
	     */
	    private final DISPLAYMODE displayMode = DISPLAYMODE.RELATIVE;
	    private Context mContext;
	    
		public FileItemAdapter(Context context) {
			this.mContext = context;
		}
		
		private void browseToRoot() {
			browseTo(new File("/"));
		}
		
		private void refresh() {
			browseTo(currentDirectory);
		}
		
		/**
		 * At the root getParent is null, so nothing happens.
		 */
		private void upOneLevel(){
			if(getCurrentDicectory().getParent() != null)
				this.browseTo(getCurrentDicectory().getParentFile());
		}
		
		private void browseTo(final File aDirectory){
			// The activity title shows the path being opened, even when it is a file about to be
			// uploaded.
			if (this.displayMode == DISPLAYMODE.RELATIVE)
				MainActivity.this.setTitle(aDirectory.getAbsolutePath());
			
			if (aDirectory.isDirectory()){
		
			MainActivity.this.setCurrentDicectory(aDirectory);
			fill(aDirectory.listFiles());
			// Starts thumbnails for the visible rows plus 15 more, because the scroll listener
			// loads only after scrolling stops. getItem returns null past the end, so the extra
			// positions are skipped.
			int first = fileListView_.getFirstVisiblePosition();
			int last = fileListView_.getLastVisiblePosition()+15;
			for(int i = first; i <= last; i++){
				FileItem fileItem = (FileItem) fileAdapter_.getItem(i);
				if(fileItem!=null){
					final File file = new File(getCurrentDicectory() + fileItem.getText());
					if (!fileItem.isIconUpdated()&&file.isFile())
					{
						fileItem.setIconUpdated(true);
						new getImgTask(fileItem, getCurrentDicectory()).execute(file);
					}
				}
			}	
			}
			else{
				// Guests cannot upload. For everyone else uploadImgTask runs, unless an upload is
				// already in progress.
				if(manager_.getIsGuest()){
					toastS(resString(R.string.info_cannot_upload_avatar_guest));
				}
				else{
					new uploadImgTask().execute(aDirectory);
				}
			}
		}
		
		/**
		 * Rebuilds the rows: the current-dir entry, up-one-level unless at the root, then folders
		 * and files whose names end with one of the image endings. Other files are skipped. A null
		 * array from listFiles leaves only the navigation rows.
		 */
		private void fill(File[] files) {
			this.clear();
			
			addItem(new FileItem(getString(R.string.current_dir), getResources().getDrawable(R.drawable.local)));
			
			if(getCurrentDicectory().getParent() != null)
				this.addItem(new FileItem(getString(R.string.up_one_level), getResources().getDrawable(R.drawable.uponelevel)));
			
			Drawable currentIcon = null;
			 
			if(files != null){
				for (File currentFile : files) {
					if (currentFile.isDirectory()) {
						currentIcon = getResources().getDrawable(R.drawable.folder);
					} 
					else {
						String fileName = currentFile.getName();
						if (checkEndsWithInStringArray(fileName, getResources().getStringArray(R.array.fileEndingImage))) 
							currentIcon = getResources().getDrawable(R.drawable.image);
						else
							continue;
					}
					
					switch (this.displayMode) {
						case ABSOLUTE:
							this.addItem(new FileItem(currentFile.getPath(), currentIcon));
							break;
						case RELATIVE:
							int currentPathStringLenght = getCurrentDicectory().getAbsolutePath().length();
							this.addItem(new FileItem(currentFile.getAbsolutePath().substring(currentPathStringLenght), currentIcon));
							break;
					}
				}
				// The order comes from FileItem's own comparison, and the sort covers the
				// navigation rows too.
				this.sort();
			}
			this.notifyDataSetChanged();
		}
		
		private boolean checkEndsWithInStringArray(String checkItsEnd, String[] fileEndings) {
			for (String aEnd : fileEndings){
				if (checkItsEnd.endsWith(aEnd))
					return true;
			}
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			FileItemView btv;
			
			// Recycled rows get the new text and icon, and new rows are built from the item.
			if (convertView == null) {
				btv = new FileItemView(mContext, (FileItem)(getItem(position)));
							
			} else { // Reuse/Overwrite the view passed assuming it is of the right type
				btv = (FileItemView) convertView;
				btv.setText(((FileItem) (getItem(position))).getText());
				btv.setIcon(((FileItem) (getItem(position))).getIcon());
			}
			
			return btv;
		}
		
		public void addItem(FileItem f)
		{
			synchronized(fileItems) {
				fileItems.add(f);
			}
		}
		
		@Override
		public int getCount() {
			synchronized(fileItems) {
				return fileItems.size();
			}
		}

		@Override
		public Object getItem(int position) {
			synchronized(fileItems) {
				return (position<fileItems.size()) ? fileItems.get(position) : null;
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void clear() {
			synchronized(fileItems) {
				fileItems.clear();
			}
		}
		
		/**
		 * Frees thumbnails under memory pressure and resets their flags, so scrolling loads them
		 * again.
		 */
		public void gc()
		{
			synchronized(fileItems) {
				for (FileItem i : fileItems) {
					if (null != i) {
						i.setIconUpdated(false);
						i.clearIcon();
					}
				}
			}
		}
		
		public void sort()
		{
			synchronized(fileItems) {
				Collections.sort(fileItems);
			}
		}
	}
	/////////////////////////////////Friend List///////////////////////////////////////////////////
	private class FriendListAdapter extends BaseAdapter
	{
		/**
		 * Friends are keyed by id. ids_ gives the row order, and updatedFlags_ marks who was
		 * refreshed since the last clean. All three change together under the adapter's lock.
		 */
		private Hashtable<String, UserInfo> friends_;
		private LayoutInflater inflater_;
		private ArrayList<String> ids_;
		private ArrayList<Boolean> updatedFlags_;
		
		public FriendListAdapter(MainActivity context)
		{
			inflater_ = context.getLayoutInflater();

			friends_ = new Hashtable<String, UserInfo>();
			ids_ = new ArrayList<String>();
			updatedFlags_ = new ArrayList<Boolean>();
		}
		
		public int getCount()
		{
			synchronized(this) {
				return ids_.size();
			}
		}
		
		public Object getItem(int position)
		{
			synchronized(this) {
				try {
					// A position past the end prints the trace and returns null, so getView draws
					// nothing for it.
					return friends_.get(ids_.get(position));
				}
				catch(IndexOutOfBoundsException e) {
					e.printStackTrace();
					return null;
				}
			}
		}
		
		public long getItemId(int position)
		{
			return position;
		}
		
		/**
		 * s[0] is the friend id. Unknown ids are ignored, and known ones take the new state and
		 * are marked refreshed.
		 */
		public void updateFriend(String []s)
		{
			synchronized(this) {
				String id = s[0];
				UserInfo user = friends_.get(id);
	
				if (null != user) {
					int pos = ids_.indexOf(id);
					user.UpdateWithState(s);
					updatedFlags_.set(pos, true);
				}
				notifyDataSetChanged();
			}
		}
		
		public void removeFriend(String uid)
		{
			synchronized(this) {
				int pos = ids_.indexOf(uid);
				updatedFlags_.remove(pos);
				ids_.remove(pos);
				friends_.remove(uid);
				notifyDataSetChanged();
			}
		}
		
		public void addFriend(UserInfo user)
		{
			synchronized(this) {
				ids_.add(user.getId());
				updatedFlags_.add(false);
				friends_.put(user.getId(), user);
				notifyDataSetChanged();
			}
		}
		
		/**
		 * friends[0] is the count and friends[1] the fields per friend. Friend i starts at 2 + i
		 * times fields, with id, login, name, avatar, last login, score, rank and cash at offsets
		 * 0 to 7, so with 8 fields the second friend starts at 10. All friends start offline until
		 * status updates arrive.
		 */
		public void setFriendList(String []friends)
		{
			synchronized(this) {
				clear();
				int friendCount = Integer.parseInt(friends[0]);
				int featureCount = Integer.parseInt(friends[1]);
				for (int i = 0; i < friendCount; ++i) {
					int offset = 2 + i * featureCount;
					UserInfo user = new UserInfo();
					user.SetAvatar(friends[offset+3]);
					user.SetDisplayName(friends[offset+2]);
					user.SetScore(friends[offset+5]);
					user.SetCash(friends[offset+7]);
					user.setId(friends[offset]);
					user.SetLoginName(friends[offset+1]);
					user.SetLastLogin(friends[offset+4]);
					user.SetRank(friends[offset+6]);
					user.SetUserState(UserInfo.USER_STATE_OFFLINE);
					friends_.put(user.getId(), user);
					ids_.add(user.getId());
					updatedFlags_.add(false);
				}
				notifyDataSetChanged();
			}
		}
		
		public void clear()
		{
			synchronized(this) {
				friends_.clear();
				updatedFlags_.clear();
				ids_.clear();
				notifyDataSetChanged();
			}
		}
		
		/**
		 * Marks every friend not refreshed since the previous pass as offline, and resets the
		 * flags of the rest. Friends are never removed here.
		 */
		public void clean()
		{
			synchronized(this) {
				int size = ids_.size();
				for (int i = 0; i < size; ++i) {
					Boolean flag = updatedFlags_.get(i);
					if (null == flag)
						return;
					
					if (!flag)
						((UserInfo)getItem(i)).SetUserState(UserInfo.USER_STATE_OFFLINE);
					else
						updatedFlags_.set(i, false);
				}
				notifyDataSetChanged();
			}
		}
		
		/**
		 * Inflates a new row on each call. The status icon is offline, or one of gid_1 to gid_6
		 * from the friend's gid. Any error leaves the row partly filled.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			synchronized(this) {
				View v = null;
				UserInfo user = (UserInfo)getItem(position);
				if (null != user) {
					v = inflater_.inflate(R.layout.singleuser, null);
					// Fill in control
					ImageView avatar = (ImageView) v.findViewById(R.id.guserimg);
					TextView name = (TextView) v.findViewById(R.id.gusername);
					TextView score = (TextView) v.findViewById(R.id.guserscore);
					TextView gold = (TextView) v.findViewById(R.id.gusergold);
					TextView silver = (TextView) v.findViewById(R.id.gusersilver);
					ImageView state_v = (ImageView) v.findViewById(R.id.guserstate);
					TextView rank = (TextView) v.findViewById(R.id.guserrank);
	
					try{
						avatar.setImageBitmap(getIcon(user.GetAvatar()));
						name.setText(user.GetDisplayName());
						score.setText(resString(R.string.info_score) +": "+ user.GetScore());
						String rankName = Core.GetRankName(user.GetScore());
						rank.setText("{"+ rankName+"}");
						convertCoinLayout(user.GetCash(), gold, silver);
	
						if(user.GetUserState() == UserInfo.USER_STATE_OFFLINE)
							state_v.setImageResource(R.drawable.offline);
						else 
						{
							String gid = user.getGid();
							if(gid!=null){
								if(gid.equals("1"))
									state_v.setImageResource(R.drawable.gid_1);
								else if(gid.equals("2"))
									state_v.setImageResource(R.drawable.gid_2);
								else if(gid.equals("3"))
									state_v.setImageResource(R.drawable.gid_3);
								else if(gid.equals("4"))
									state_v.setImageResource(R.drawable.gid_4);
								else if(gid.equals("5"))
									state_v.setImageResource(R.drawable.gid_5);
								else if(gid.equals("6"))
									state_v.setImageResource(R.drawable.gid_6);
							}
						}
					}catch(Exception e){}
				}
				return v;
			}
		}
	}

	
/**
 * Only the adapter of the current stage is redrawn; other stages are left as they are.
 */
private void refreshAdapters(){
	switch(stage_)
	{
	case STAGE_FRIEND_LIST:
		friendAdapter_.notifyDataSetChanged();
		break;
	case STAGE_GAME_CHAT:
		mRoomChatListAdapter.notifyDataSetChanged();
		break;
	case STAGE_ONLINE_PLAYER_LIST:
		mOnlineUserListAdapter.notifyDataSetChanged();
		break;
	case STAGE_USER_RANK:
		mUserRankListAdapter.notifyDataSetChanged();
		break;
	case STAGE_PUBLIC_CHAT:
		mLobbyChatListAdapter.notifyDataSetChanged();
		break;
	case STAGE_PRIVATE_CHAT_CONTENT:
		privateChatContentAdapter_.notifyDataSetChanged();
		break;
	case STAGE_PRIVATE_CHAT_LIST:
		privateChatListAdapter_.notifyDataSetChanged();
		break;
	}
	
}

	/**
	 * Rooms are keyed by id. mIds gives the row order, and mUpdatedFlags marks rooms resent since
	 * the last clean. Every method locks on mRooms.
	 */
	private class GameRoomListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private ArrayList<String> mIds;
		private Hashtable<String, GameRoom> mRooms;
		private ArrayList<Boolean> mUpdatedFlags;

		public GameRoomListAdapter(MainActivity v) {
			mInflater = v.getLayoutInflater();
			mIds = new ArrayList<String>();
			mRooms = new Hashtable<String, GameRoom>();
			mUpdatedFlags = new ArrayList<Boolean>();
		}

		public int getCount() {
			synchronized (mRooms) {
				return mRooms.size();
			}
		}

		public Object getItem(int position) {

			synchronized (mRooms) {
				try {
					String id = mIds.get(position);
					return mRooms.get(id);
				} catch (Exception e) {
					return null;
				}
			}
		}

		/**
		 * Same lookup as getItem, but typed. A bad position returns null, which joinGameRoom and
		 * getView both check.
		 */
		public GameRoom getRoom(int position) {

			synchronized (mRooms) {
				try {
					String id = mIds.get(position);
					return mRooms.get(id);
				} catch (Exception e) {
					return null;
				}
			}
		}

		/**
		 * Adding an id that is already listed replaces the room and marks it refreshed without
		 * moving its row.
		 */
		public void addRoom(GameRoom r) {
			synchronized (mRooms) {
				mRooms.put(r.getId(), r);
				int i = mIds.indexOf(r.getId());
				if (i == -1) {
					mIds.add(r.getId());
					mUpdatedFlags.add(true);
				} else {
					mUpdatedFlags.set(i, true);
				}
			}
			notifyDataSetChanged();
		}

		// Drops rooms that were not refreshed since the last pass and
		// resets the flags of the others.
		public void clean() {

			synchronized (mRooms) {
				int s = mUpdatedFlags.size();
				// Removing a room shifts the later rows down, so i and s step back to visit the
				// next room at the same index. For example, flags [true, false, true] end as
				// [false, false] with the middle room gone.
				for (int i = 0; i < s; i++) {
					try {
						Boolean t = mUpdatedFlags.get(i);
						if (t != null) {

							if (!t) {
								mRooms.remove(mIds.get(i));
								mIds.remove(i);
								mUpdatedFlags.remove(i);
								i--;
								s--;
							} else {
								mUpdatedFlags.set(i, false);
							}
						} else {
							// A null flag or any exception stops the pass without the final
							// redraw.
							return;
						}
					} catch (Exception e) {
						return;
					}
				}
			}
			notifyDataSetChanged();
		}

		public void clear() {

			synchronized (mRooms) {
				mRooms.clear();
				mIds.clear();
				mUpdatedFlags.clear();
			}
			notifyDataSetChanged();
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a new row for each valid room. For a null room the recycled view is returned
		 * unchanged.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			GameRoom room = getRoom(position);

			if (room != null) {
				convertView = mInflater.inflate(R.layout.singleroom, null);
				TextView name = (TextView) convertView
						.findViewById(R.id.groomname);
				TextView type = (TextView) convertView
						.findViewById(R.id.groomtype);

				TextView host = (TextView) convertView
						.findViewById(R.id.groomhost);

				ImageView lock = (ImageView) convertView
						.findViewById(R.id.groomlockimg);
				ImageView p1 = (ImageView) convertView
						.findViewById(R.id.groomimg);

				ImageView p2 = (ImageView) convertView
						.findViewById(R.id.groomimg2);

				type.setText(room.getType());

				name.setText(room.getName());

				if (room.hasPW()) {
					lock.setImageResource(R.drawable.lock);
				} else {
					lock.setImageResource(R.drawable.blank);
				}

				host.setText(room.getHost().GetDisplayName());

				// The two seat icons show how many players are in the room: none, one, or two or
				// more.
				int c = Integer.parseInt(room.getCurrentPlayerNumber());
				if (c == 0) {
					p1.setImageResource(R.drawable.room_no_person);

					p2.setImageResource(R.drawable.room_no_person);
				} else if (c == 1) {
					p1.setImageResource(R.drawable.room_has_person);
					p2.setImageResource(R.drawable.room_no_person);
				} else if (c >= 2) {
					p1.setImageResource(R.drawable.room_has_person);
					p2.setImageResource(R.drawable.room_has_person);
				}
			}
			return convertView;
		}
	}

	/**
	 * Rows showing an item's count and name in its class colour, with its value split into gold
	 * and silver.
	 */
	private class ItemListAdapter extends BaseAdapter {

		private ArrayList<ItemInfoMore> mItems;
		private LayoutInflater mInflater;

		public ItemListAdapter(MainActivity context) {

			mInflater = LayoutInflater.from(context);
			mItems = new ArrayList<ItemInfoMore>();
		}

		public void addItem(ItemInfoMore i) {

			mItems.add(i);
			notifyDataSetChanged();
		}

		public void clear() {
			mItems.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View mv = mInflater.inflate(R.layout.singleitem, null);

			TextView name = (TextView) mv.findViewById(R.id.itemlistname);
			TextView gold = (TextView) mv.findViewById(R.id.itemlistgold);
			TextView silver = (TextView) mv.findViewById(R.id.itemlistsilver);

			name.setText("" + mItems.get(position).getCount() + " x "
					+ mItems.get(position).getName());

			convertClassText(mItems.get(position).getItemClass(), name);
			convertCoinLayout(mItems.get(position).getValue(), gold, silver);
			return mv;
		}

	}

	/**
	 * Mails are keyed by id, with ids_ giving the row order, plus the open row's position and an
	 * unread counter. Every change locks on the adapter.
	 */
	private class MailAdapter extends BaseAdapter {

		private ArrayList<String> ids_;
		private Hashtable<String, Mail> mails_;
		private LayoutInflater inflater_;
		private int mailOpeningPosition_;
		private int unReadMailCount_;

		public MailAdapter(Activity context) {

			inflater_ = context.getLayoutInflater();
			ids_ = new ArrayList<String>();
			mails_ = new Hashtable<String, Mail>();
			mailOpeningPosition_ = -1;
			unReadMailCount_ = 0;
		}

		/**
		 * The unread count never drops below zero.
		 */
		public void readOne() {
			synchronized (this) {
				if (unReadMailCount_ > 0) {
					unReadMailCount_--;
				}
			}
		}

		public void getOne() {
			synchronized (this) {
				unReadMailCount_++;
			}
		}

		public int getMailOpeningPosition() {
			synchronized (this) {
				return mailOpeningPosition_;
			}
		}

		public void setMailOpeningPosition(int position) {
			synchronized (this) {
				mailOpeningPosition_ = position;
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			synchronized (this) {
				return (ids_ == null ? 0 : ids_.size());
			}
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		public Mail getMail(int position) {

			synchronized (this) {
				try {
					return mails_.get(ids_.get(position));
				} catch (IndexOutOfBoundsException ioobe) {
					return null;
				}

			}
		}

		/**
		 * clips[0] is the mail id. A head already listed is left alone, and a new unread one
		 * switches the bar mail button to its unread image.
		 */
		public void addMailHead(String[] clips) {
			synchronized (this) {
				Mail mail = mails_.get(clips[0]);
				if (mail == null) {
					Mail newMail = new Mail(clips);
					mails_.put(newMail.getId(), newMail);
					ids_.add(newMail.getId());

					if (newMail.getState() == 1) {
						mBarMailBtn
								.setBackgroundResource(R.drawable.bar_mail_unread_btn);
					}

				}
				notifyDataSetChanged();
			}
		}

		public void addMailContent(String[] clips) {
			// id;content
			synchronized (this) {
				Mail mail = mails_.get(clips[0]);
				if (mail != null) {
					mail.setContent(clips[1]);
					notifyDataSetChanged();
				}
			}
		}

		/**
		 * Any exception, such as a position of -1, is printed, and the list is just redrawn.
		 */
		public void removeMail(int position) {

			synchronized (this) {
				try {
					String id = ids_.get(position);
					mails_.remove(id);
					ids_.remove(position);
					setMailOpeningPosition(-1);
				} catch (Exception e) {
					e.printStackTrace();
				}
				notifyDataSetChanged();
			}
		}

		public void removeAllMail() {

			synchronized (this) {
				try {
					mails_.clear();
					ids_.clear();
					setMailOpeningPosition(-1);
				} catch (Exception e) {
					e.printStackTrace();
				}
				notifyDataSetChanged();
			}
		}

		public void clear() {
			synchronized (this) {
				mails_.clear();
				ids_.clear();
				notifyDataSetChanged();
			}
		}

		/**
		 * Replaces the list with s[0] mails of s[1] fields each, starting at index 2. With 3 mails
		 * of 7 fields, indexes 2 to 8, 9 to 15 and 16 to 22 give id, sender name, sender avatar,
		 * sender id, title, time and state.
		 */
		public void addMails(String[] s) {
			synchronized (this) {
				clear();

				// s[0] is the mail count, s[1] the number of fields per mail
				int mail_num = Integer.parseInt(s[0]);
				int feature_num = Integer.parseInt(s[1]);

				for (int i = 0; i < mail_num; i++) {
					int index = 2 + i * feature_num;
					
					Mail mail = new Mail();
					mail.setId(s[index + 0]);
					mail.setFromDispName(s[index + 1]);
					mail.setFromAvatar(s[index + 2]);
					mail.setFromId(s[index + 3]);
					mail.setTitle(s[index + 4]);
					mail.setCreateTime(s[index + 5]);
					mail.setState(s[index + 6]);

					if (mail.getState() == 1) {
						mBarMailBtn
								.setBackgroundResource(R.drawable.bar_mail_unread_btn);
					}

					mails_.put(mail.getId(), mail);
					ids_.add(mail.getId());
				}
				notifyDataSetChanged();
			}
		}

		/**
		 * A pushed mail goes to row 0 and adds one to the unread count. The open position is reset
		 * because every row index shifts by one.
		 */
		public void pushMail(String[] s) {
			synchronized (this) {

				Mail mail = new Mail(s);
				if (mail.getState() == 1) {
					mBarMailBtn
							.setBackgroundResource(R.drawable.bar_mail_unread_btn);
				}
				mails_.put(mail.getId(), mail);
				ids_.add(0, mail.getId());
				getOne();

				setMailOpeningPosition(-1);
				notifyDataSetChanged();
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a new row on each call. The reply, add-friend and delete buttons find their
		 * mail through the view tag.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			View mv = inflater_.inflate(R.layout.singlemail, null);

			final Mail mail = getMail(position);

			ImageView readIV = (ImageView) mv.findViewById(R.id.mail_read);

			TextView titleTV = (TextView) mv.findViewById(R.id.mail_title);

			TextView fromTV = (TextView) mv.findViewById(R.id.mail_from);
			TextView dateTV = (TextView) mv.findViewById(R.id.mail_date);
			TextView contentTV = (TextView) mv.findViewById(R.id.mail_content);

			View mailDetailView = mv.findViewById(R.id.mail_detail);

			Button replyBtn = (Button) mv.findViewById(R.id.mail_reply);
			Button friendBtn = (Button) mv.findViewById(R.id.mail_add_friend);
			Button deleteBtn = (Button) mv.findViewById(R.id.mail_delete);

			contentTV.setTag(mail);
			contentTV.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});

			replyBtn.setTag(mail);
			replyBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Mail mail = (Mail) v.getTag();
					// Reply opens the new-mail view addressed to the sender, with RE: before the
					// original title.
					createMail(mail.getFromId(), mail.getFromDispName(),
							mail.getFromAvatar(), "RE: " + mail.getTitle(), "");
				}
			});

			friendBtn.setTag(mail);
			friendBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Mail mail = (Mail) v.getTag();

					if (mail.getFromId().equals(
							manager_.getUserInfo().getId())) {
						toastS("You cannot add yourself as friend.");
					} else {
						notifyHandler(MsgDict.C_ADD_FRIEND, mail.getFromId());
						showProgressDialog("Adding", "Adding Friend...");
					}

				}
			});

			deleteBtn.setTag(mail);
			deleteBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final Mail mail = (Mail) v.getTag();
					AlertDialog.Builder builder = new AlertDialog.Builder(
							MainActivity.this);

					builder.setTitle("Deleting")
							.setMessage("Do you want to delete this mail?")
							.setCancelable(false)
							.setPositiveButton("Yes",
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog, int id) {

											showProgressDialog("Deleting",
													"Deleting Mail...");
											// The S_REMOVE_MAIL reply removes the row at the open
											// position.
											manager_.removeMail(mail.getId());
										}
									})
							.setNegativeButton("No",
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				}
			});

			if (mail != null) {
				if (mail.getState() == 2) {
					readIV.setImageResource(R.drawable.mail_read);
				} else if (mail.getState() == 1) {
					readIV.setImageResource(R.drawable.mail_unread);
				}

				titleTV.setText(mail.getTitle());

				fromTV.setText("From: " + mail.getFromDispName());
				dateTV.setText(mail.getCreateTime());

				if (mail.getContent() != null) {
					contentTV.setText(mail.getContent());
				} else {
					contentTV.setText("Loading...");
				}

				// Details show only for the row whose position matches the open one.
				if (position == mailAdapter_.getMailOpeningPosition()) {
					mailDetailView.setVisibility(View.VISIBLE);

				} else {
					mailDetailView.setVisibility(View.GONE);
				}
			}
			return mv;
		}
	}

	/**
	 * Online users follow the same id, order and refreshed-flag scheme as the room list, but lock
	 * on the adapter itself.
	 */
	private class OnlineUserListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private ArrayList<String> mIds;
		private Hashtable<String, UserInfo> mPlayers;
		private ArrayList<Boolean> mUpdatedFlags;

		public OnlineUserListAdapter(MainActivity v) {
			mInflater = v.getLayoutInflater();
			mPlayers = new Hashtable<String, UserInfo>();
			mIds = new ArrayList<String>();
			mUpdatedFlags = new ArrayList<Boolean>();
		}

		public int getCount() {
			synchronized (this) {
				return mPlayers.size();
			}
		}

		public Object getItem(int position) {
			synchronized (this) {
				String id = mIds.get(position);
				return mPlayers.get(id);
			}
		}

		public UserInfo getUser(int position) {
			synchronized (this) {
				String id = mIds.get(position);
				return mPlayers.get(id);
			}
		}

		/**
		 * response holds ten fields, passed in order to UserInfo, with the ninth parsed as a
		 * number. An id already listed is replaced in place and marked refreshed.
		 */
		public void addUser(String[] response) {

			synchronized (this) {

				UserInfo user = new UserInfo(response[0], response[1],
						response[2], response[3], response[4], response[5],
						response[6], response[7], Integer
								.parseInt(response[8]), response[9]);

				mPlayers.put(user.getId(), user);

				int i = mIds.indexOf(user.getId());

				if (i == -1) {
					mIds.add(user.getId());
					mUpdatedFlags.add(true);
				} else {
					mUpdatedFlags.set(i, true);
				}
				notifyDataSetChanged();
			}
		}

		public long getItemId(int position) {
			return position;
		}

		public void clear() {
			synchronized (this) {
				mPlayers.clear();
				mIds.clear();
				mUpdatedFlags.clear();

				notifyDataSetChanged();
			}
		}

		// Drops users that were not refreshed since the last pass and
		// resets the flags of the others.
		public void clean() {

			// Same sweep as GameRoomListAdapter.clean: users not refreshed are removed, and the
			// rest are reset for the next pass.
			synchronized (this) {
				int s = mUpdatedFlags.size();
				for (int i = 0; i < s; i++) {

					Boolean t = mUpdatedFlags.get(i);
					if (t != null) {

						if (!t) {
							mPlayers.remove(mIds.get(i));
							mIds.remove(i);
							mUpdatedFlags.remove(i);
							i--;
							s--;
						} else {
							mUpdatedFlags.set(i, false);
						}
					} else {
						return;
					}
				}
				notifyDataSetChanged();
			}
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			synchronized (this) {
				UserInfo info = getUser(position);

				convertView = mInflater.inflate(R.layout.singleuser, null);

				ImageView gavatar = (ImageView) convertView
						.findViewById(R.id.guserimg);
				TextView gdispname = (TextView) convertView
						.findViewById(R.id.gusername);

				TextView gscore = (TextView) convertView
						.findViewById(R.id.guserscore);

				TextView ggold = (TextView) convertView
						.findViewById(R.id.gusergold);

				TextView gsilver = (TextView) convertView
						.findViewById(R.id.gusersilver);

				ImageView gstate = (ImageView) convertView
						.findViewById(R.id.guserstate);

				TextView grank = (TextView) convertView
						.findViewById(R.id.guserrank);

				gavatar.setImageBitmap(getIcon(info.GetAvatar()));

				// This player's own row shows the console_you string between >> and << instead of
				// a name.
				if (info.getId().equals(manager_.getUserInfo().getId())) {
					gdispname.setText(">>" + resString(R.string.console_you)
							+ "<<");
				} else {
					gdispname.setText(info.GetDisplayName());
				}

				gscore.setText(""
						+ resString(R.string.info_score)
						+ ": "
						+ info.GetScore());

				grank.setText("{" + Core.GetRankName(info.GetScore()) + "}");

				convertCoinLayout(info.GetCash(), ggold, gsilver);

				if (info.GetUserState() == UserInfo.USER_STATE_OFFLINE) {
					gstate.setImageResource(R.drawable.offline);
				} else if (info.getGid().equals("1")) {
					gstate.setImageResource(R.drawable.gid_1);
				} else if (info.getGid().equals("2")) {
					gstate.setImageResource(R.drawable.gid_2);
				} else if (info.getGid().equals("3")) {
					gstate.setImageResource(R.drawable.gid_3);
				} else if (info.getGid().equals("4")) {
					gstate.setImageResource(R.drawable.gid_4);
				} else if (info.getGid().equals("5")) {
					gstate.setImageResource(R.drawable.gid_5);
				} else if (info.getGid().equals("6")) {
					gstate.setImageResource(R.drawable.gid_6);
				}

				return convertView;
			}
		}
	}

	

	/**
	 * Posts the seconds left once a second, from POKE_TIME_OUT down to 1, and then posts nothing
	 * more.
	 */
	private class PokeTimerUpdateTask extends TimerTask {

		private int secondsLeft = Core.POKE_TIME_OUT;

		@Override
		public void run() {
			if (secondsLeft > 0) {
				notifyHandler(POKE_TIMER_UPDATE, new String[] { ""
						+ secondsLeft-- });
			}
		}
	}

	/**
	 * Runs POKE_TIME_OUT seconds after the poke unless an answer cancelled it. It posts a note
	 * that this player failed the poke, closes the dialog and leaves the room.
	 */
	private class PokeQuitTask extends TimerTask {
		@Override
		public void run() {
			notifyHandler(
					4416,
					new String[] { resString(R.string.console_failed_poke),
							"console", resString(R.string.console_you), "" });
			pokeDialog_.dismiss();
			leaveGameRoomConfirmed();
		}
	}

	/**
	 * Shows a progress dialog and uploads the picked file on a worker thread. On success it caches
	 * the thumbnail under the user id plus 1000 and tells the manager the avatar changed.
	 */
	private class uploadImgTask extends AsyncTask<File, Object, Bitmap> {
		@Override
		protected Bitmap doInBackground(File... params) {
			// A second upload started while one runs cancels itself and returns null. A cancelled
			// AsyncTask gets onCancelled instead of onPostExecute, so only the first task clears
			// the lock.
			if (uploadLock) {
				this.cancel(true);
				return null;
			}

			uploadLock = true;

			return uploadFile(params[0]);
		}

		@Override
		protected void onPostExecute(Bitmap bm) {

			if (bm != null) {

				// Cached under the same id that S_UPDATE_USER_AVATAR later assigns, so the new
				// picture shows without a download.
				mIcons.put((Integer.parseInt(manager_.getUserInfo().getId()) + 1000) + "", bm);

				manager_.updateUserAvatar();
			} else {
				toastS(resString(R.string.info_error_upload_avatar));
			}

			uploadLock = false;
			hideProgressDialog();
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(resString(R.string.title_upload_avatar), resString(R.string.info_uploading_avatar));
		}
	}

	/**
	 * Lobby chat lines kept in a ChatData and shown newest first. A new line marks the chat tab
	 * unread unless the lobby chat is on screen.
	 */
	private class PublicChatListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ChatData mChats;

		public PublicChatListAdapter(MainActivity context) {
			mInflater = LayoutInflater.from(context);
			mIcons = new Hashtable<String, Bitmap>();
			mChats = new ChatData();
		}

		@Override
		public long getItemId(int position) {
			synchronized (this) {
				return position;
			}
		}

		public void clear() {
			synchronized (this) {
				mChats.clear();
				notifyDataSetChanged();
			}
		}

		public void addChat(String[] chat) {

			synchronized (this) {
				mChats.addChat(chat);

				if (stage_ != STAGE_PUBLIC_CHAT) {
					tabChatBtn_.setBackgroundResource(R.drawable.tab_chat_unread_btn);
				}

				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			synchronized (this) {
				return mChats.getSize();
			}
		}

		@Override
		public Object getItem(int pos) {
			// Row pos maps to index size - 1 - pos, so with 5 lines row 0 is index 4, the latest.
			int position = mChats.getSize() - 1 - pos;
			UserInfo user = null;

			synchronized (this) {

				// Console and system lines are not players, so they return null.
				if (!mChats.getIdAt(position).equals("console") && !mChats.getIdAt(position).equals("system")) {
					user = new UserInfo();
					user.SetAvatar(mChats.getAvatarAt(position));
					user.SetDisplayName(mChats.getDispNameAt(position));
					user.setId(mChats.getIdAt(position));

				}
				return user;
			}
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			synchronized (this) {
				int position = mChats.getSize() - pos - 1;

				View v = null;
				// Three layouts: console lines in small print, system lines as a bold name and
				// text, and player lines with escaped name, text and time beside the avatar.
				if (mChats.getIdAt(position).equals("console")) {
					v = mInflater.inflate(R.layout.singleconsolechat, null);
					TextView text = (TextView) v.findViewById(R.id.text);
					text.setText(Html.fromHtml("<small><b>" + TextUtils.htmlEncode(mChats.getDispNameAt(position)) + "</b>"
							+ mChats.getChatAt(position) + "<b>" + TextUtils.htmlEncode(mChats.getAvatarAt(position))
							+ "</b>.</small>"));

				} else if (mChats.getIdAt(position).equals("system")) {
					v = mInflater.inflate(R.layout.singleconsolechat, null);
					TextView text = (TextView) v.findViewById(R.id.text);
					text.setText(Html.fromHtml("<b>" + mChats.getDispNameAt(position) + "</b>: "
							+ mChats.getChatAt(position)));
				} else {
					v = mInflater.inflate(R.layout.singlechat, null);
					TextView text = (TextView) v.findViewById(R.id.text);
					ImageView icon = (ImageView) v.findViewById(R.id.icon);

					text.setText(Html.fromHtml("<b>" + TextUtils.htmlEncode(mChats.getDispNameAt(position)) + "</b>: "
							+ TextUtils.htmlEncode(mChats.getChatAt(position)) + "<br/>" + "<small>"
							+ TextUtils.htmlEncode(mChats.getTimeAt(position)) + "</small>"));
					icon.setImageBitmap(getIcon(mChats.getAvatarAt(position)));
				}

				return v;
			}

		}
	}

	/**
	 * One row per chat partner, in order of first contact, each with its last line and an unread
	 * count.
	 */
	private class PrivateChatListAdapter extends BaseAdapter {
		private LayoutInflater inflater_;
		private Hashtable<String, UserInfo> users_;
		private Hashtable<String, String[]> lastChats_;
		private ArrayList<String> ids_;
		private Hashtable<String, Integer> unreadCounter_;

		public PrivateChatListAdapter(MainActivity context) {
			inflater_ = context.getLayoutInflater();
			users_ = new Hashtable<String, UserInfo>();
			lastChats_ = new Hashtable<String, String[]>();
			ids_ = new ArrayList<String>();
			unreadCounter_ = new Hashtable<String, Integer>();
		}

		/**
		 * data[1] is the partner id, data[2] the name and data[3] the avatar. A new partner gets
		 * an empty last line and a count of zero.
		 */
		public void addConversation(String[] data) {
			synchronized (this) {
				if (users_.get(data[1]) == null) {
					UserInfo user = new UserInfo();

					user.setId(data[1]);
					user.SetDisplayName(data[2]);
					user.SetAvatar(data[3]);

					users_.put(data[1], user);
					ids_.add(data[1]);

					lastChats_.put(data[1], new String[] {
							"", "", "", "", ""
					});
					unreadCounter_.put(data[1], 0);
				}

				// Lines whose name field is !console do not replace the last line shown.
				if (!data[2].equals("!console")) {
					lastChats_.put(data[1], data.clone());
				}

				// The count rises and the bar chat button turns unread, unless this partner's
				// conversation is the one open.
				if (stage_ == STAGE_PRIVATE_CHAT_CONTENT && privateChatWithUid_.equals(data[1])) {
					unreadCounter_.put(data[1], 0);
				} else {
					unreadCounter_.put(data[1], unreadCounter_.get(data[1]) + 1);
					mBarChatBtn.setBackgroundResource(R.drawable.bar_chat_unread_btn);
				}

				notifyDataSetChanged();
			}
		}

		public void clearUnreadCounter(String uid) {
			synchronized (this) {
				unreadCounter_.put(uid, 0);
				notifyDataSetChanged();

			}
		}

		/**
		 * Adds a partner picked from a dialog without counting anything as unread.
		 */
		public void addConversation(UserInfo newUser) {
			synchronized (this) {
				if (users_.get(newUser.getId()) == null) {
					users_.put(newUser.getId(), newUser);
					ids_.add(newUser.getId());
					unreadCounter_.put(newUser.getId(), 0);
					lastChats_.put(newUser.getId(), new String[] {
						"", "", "", "", ""
					});
				}

				notifyDataSetChanged();
			}
		}

		public void clear() {
			synchronized (this) {
				users_.clear();
				lastChats_.clear();
				ids_.clear();
				unreadCounter_.clear();
				notifyDataSetChanged();
			}
		}

		public String[] getChatData(int position) {

			synchronized (this) {

				String[] chatData = null;

				try {
					chatData = lastChats_.get(ids_.get(position));
				} catch (Exception e) {
					e.printStackTrace();
				}

				return chatData;
			}
		}

		public UserInfo getUserInfo(int position) {
			synchronized (this) {

				UserInfo info = null;

				try {
					info = users_.get(ids_.get(position));
				} catch (Exception e) {
					e.printStackTrace();
				}

				return info;
			}
		}

		@Override
		public int getCount() {
			synchronized (this) {
				return ids_.size();
			}
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		/**
		 * Returns null for a bad position, which the list's click listener checks.
		 */
		public String getSelectedUserId(int position) {
			synchronized (this) {

				String userId = null;

				try {
					userId = ids_.get(position);
				} catch (Exception e) {
					e.printStackTrace();
				}

				return userId;
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			synchronized (this) {

				View v = null;
				String chatData[] = getChatData(position);
				UserInfo user = getUserInfo(position);

				if (user != null) {

					v = inflater_.inflate(R.layout.singleprivatechat, null);
					TextView text = (TextView) v.findViewById(R.id.private_text);
					ImageView icon = (ImageView) v.findViewById(R.id.private_icon);
					TextView name = (TextView) v.findViewById(R.id.private_name);
					TextView newCount = (TextView) v.findViewById(R.id.private_new_count);
					TextView update = (TextView) v.findViewById(R.id.private_update);

					icon.setImageBitmap(getIcon(user.GetAvatar()));
					name.setText(user.GetDisplayName());

					// An empty text means no line yet. Longer lines are cut to 12 chars plus ...,
					// so "hello there friend" shows as "- hello there ...". Element 4 is shown as
					// the time.
					if (!chatData[0].equals("")) {

						if (chatData[0].length() > 12) {
							chatData[0] = chatData[0].substring(0, 12) + "...";
						}

						text.setText("- " + chatData[0]);
						update.setText(chatData[4]);
					} else {
						text.setText(resString(R.string.info_no_whisper_chat_history));
						update.setText("");
					}

					if (unreadCounter_.get(user.getId()) == 0) {
						newCount.setText("(0)");
					} else {
						newCount.setText(Html.fromHtml("<b>(" + unreadCounter_.get(user.getId()) + ")</b>"));
					}

				}

				return v;
			}

		}
	}

	/**
	 * One ChatData per partner id taken from chat[1]. Only privateChatWithUid_'s history is shown,
	 * newest first.
	 */
	private class PrivateChatContentAdapter extends BaseAdapter {
		private LayoutInflater inflater_;
		private Hashtable<String, ChatData> chats_;

		public PrivateChatContentAdapter(MainActivity context) {
			inflater_ = context.getLayoutInflater();
			chats_ = new Hashtable<String, ChatData>();
		}

		public void addChat(String[] chat) {
			synchronized (this) {
				if (chats_.get(chat[1]) == null) {
					chats_.put(chat[1], new ChatData());
				}

				chats_.get(chat[1]).addChat(chat);

				notifyDataSetChanged();
			}
		}

		public void clear() {
			synchronized (this) {
				chats_.clear();
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			synchronized (this) {
				try {
					// No history yet for the chosen partner shows an empty list.
					if (chats_.get(privateChatWithUid_) == null) {
						return 0;
					} else {
						return chats_.get(privateChatWithUid_).getSize();
					}
				} catch (Exception e) {
					e.printStackTrace();
					return 0;
				}
			}
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int p, View convertView, ViewGroup parent) {
			synchronized (this) {

				View v = null;
				ChatData chatData = chats_.get(privateChatWithUid_);

				if (chatData == null) {
					return null;
				}

				int position = chatData.getSize() - p - 1;

				// Lines whose name is !console are drawn as a small console note, and the rest as
				// a chat row with an avatar.
				if (chatData.getDispNameAt(position).equals("!console")) {
					v = inflater_.inflate(R.layout.singleconsolechat, null);
					TextView text = (TextView) v.findViewById(R.id.text);
					text.setText(Html.fromHtml("<small><b>" + TextUtils.htmlEncode(chatData.getAvatarAt(position)) + "</b>"
							+ chatData.getChatAt(position) + ".</small>"));

				} else {
					v = inflater_.inflate(R.layout.singlechat, null);
					TextView text = (TextView) v.findViewById(R.id.text);
					ImageView icon = (ImageView) v.findViewById(R.id.icon);

					text.setText(Html.fromHtml("<b>" + TextUtils.htmlEncode(chatData.getDispNameAt(position)) + "</b>: "
							+ TextUtils.htmlEncode(chatData.getChatAt(position)) + "<br/>" + "<small>"
							+ TextUtils.htmlEncode(chatData.getTimeAt(position)) + "</small>"));
					icon.setImageBitmap(getIcon(chatData.getAvatarAt(position)));
				}

				return v;
			}
		}
	}

	/**
	 * Room chat lines shown newest first. mUnread counts lines that arrived while the room chat
	 * was not on screen, and resets when it opens or is cleared.
	 */
	private class RoomChatListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ChatData mChats;
		private int mUnread;

		public RoomChatListAdapter(MainActivity context) {
			mInflater = LayoutInflater.from(context);
			mIcons = new Hashtable<String, Bitmap>();
			mChats = new ChatData();
			mUnread = 0;
		}

		public void addChat(String[] chat) {
			if (stage_ != STAGE_GAME_CHAT) {
				++mUnread;
			}
			mChats.addChat(chat);
			notifyDataSetChanged();
		}

		public void resetUnread() {
			mUnread = 0;
		}

		public void clear() {
			mChats.clear();
			mUnread = 0;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mChats.getSize();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int p, View convertView, ViewGroup parent) {
			// Reversed index as in the lobby chat, so row 0 is the last line added.
			int position = mChats.getSize() - p - 1;

			View v = null;
			if (mChats.getIdAt(position).equals("console")) {
				v = mInflater.inflate(R.layout.singleconsolechat, null);
				TextView text = (TextView) v.findViewById(R.id.text);
				text.setText(Html.fromHtml("<small><b>" + TextUtils.htmlEncode(mChats.getDispNameAt(position)) + "</b>"
						+ mChats.getChatAt(position) + "<b>" + TextUtils.htmlEncode(mChats.getAvatarAt(position))
						+ "</b>.</small>"));

			} else if (mChats.getIdAt(position).equals("system")) {
				v = mInflater.inflate(R.layout.singleconsolechat, null);
				TextView text = (TextView) v.findViewById(R.id.text);
				text.setText(Html.fromHtml("<b>" + mChats.getDispNameAt(position) + "</b>: "
						+ mChats.getChatAt(position)));
			} else {
				v = mInflater.inflate(R.layout.singlechat, null);
				TextView text = (TextView) v.findViewById(R.id.text);
				ImageView icon = (ImageView) v.findViewById(R.id.icon);

				text.setText(Html.fromHtml("<b>" + TextUtils.htmlEncode(mChats.getDispNameAt(position)) + "</b>: "
						+ TextUtils.htmlEncode(mChats.getChatAt(position)) + "<br/>" + "<small>"
						+ TextUtils.htmlEncode(mChats.getTimeAt(position)) + "</small>"));
				icon.setImageBitmap(getIcon(mChats.getAvatarAt(position)));
			}

			return v;
		}
	}

	/**
	 * Ranking rows built from one flat S_GET_USER_RANK reply. The number shown is the position
	 * plus one.
	 */
	private class UserRankListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<UserInfo> mUserRank;

		public UserRankListAdapter(MainActivity v) {
			mInflater = v.getLayoutInflater();
			mUserRank = new ArrayList<UserInfo>();
		}

		@Override
		public int getCount() {
			return mUserRank.size();
		}

		@Override
		public Object getItem(int position) {
			return mUserRank.get(position);
		}

		public void clear() {
			mUserRank.clear();
		}

		/**
		 * tokens[0] users of tokens[1] fields each, starting at index 2, so with 8 fields user 1
		 * starts at 10. Offsets 0 to 7 give score, cash, id, login name, last login, rank, avatar
		 * and name.
		 */
		public void setUserRank(String[] tokens) {
			clear();

			int nUsers = Integer.parseInt(tokens[0]);
			int features = Integer.parseInt(tokens[1]);
			for (int i = 0; i < nUsers; ++i) {
				int off = i * features + 2;
				UserInfo u = new UserInfo();

				u.SetAvatar(tokens[off + 6]);
				u.SetDisplayName(tokens[off + 7]);
				u.SetScore(tokens[off + 0]);
				u.SetCash(tokens[off + 1]);
				u.setId(tokens[off + 2]);
				u.SetLoginName(tokens[off + 3]);
				u.SetLastLogin(tokens[off + 4]);
				u.SetRank(tokens[off + 5]);

				mUserRank.add(u);
			}
			notifyDataSetChanged();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			UserInfo u = (UserInfo) getItem(position);

			View v = mInflater.inflate(R.layout.singlerankuser, null);
			TextView tv;
			ImageView iv;

			tv = (TextView) v.findViewById(R.id.granknumber);
			iv = (ImageView) v.findViewById(R.id.grankuserimg);
			TextView name = (TextView) v.findViewById(R.id.grankusername);
			TextView score = (TextView) v.findViewById(R.id.grankuserscore);
			TextView gold = (TextView) v.findViewById(R.id.grankusergold);
			TextView silver = (TextView) v.findViewById(R.id.grankusersilver);
			TextView rank = (TextView) v.findViewById(R.id.grankuserrank);
			TextView win = (TextView) v.findViewById(R.id.grankuserwin);
			TextView lose = (TextView) v.findViewById(R.id.grankuserlose);
			TextView tie = (TextView) v.findViewById(R.id.grankusertie);
			TextView total = (TextView) v.findViewById(R.id.grankusertotal);

			tv.setText((position + 1) + "");
			iv.setImageBitmap(getIcon(u.GetAvatar()));
			name.setText(u.GetDisplayName());
			score.setText(Html.fromHtml("<small>" + resString(R.string.info_score) + ": </small>" + "<b>"
					+ "+" + u.GetScore() + "</b>"));

			rank.setText("+{" + Core.GetRankName(u.GetScore()) + "}");

			convertCoinLayoutWithPlus(u.GetCash(), gold, silver);

			win.setText(resString(R.string.info_win) + ": " + u.getId());
			lose.setText(resString(R.string.info_loss) + ": " + u.GetLoginName());
			tie.setText(resString(R.string.info_tie) + ": " + u.GetLastLogin());
			total.setText(resString(R.string.info_total) + ": " + u.GetRank());

			return v;
		}
	}

	/**
	 * Runs on the timer thread or directly from showView, and acts only on the friend list stage.
	 * Stale statuses are cleared through the handler before new ones are requested.
	 */
	private class UpdateFriendStatusTask extends TimerTask {
		@Override
		public void run() {
			if (stage_ == STAGE_FRIEND_LIST) {
				notifyHandler(CLEAN_FRIEND_LIST, null);
				manager_.updateFriendStatus();
			}
		}
	};

	private class UpdateGameRoomListTask extends TimerTask {
		@Override
		public void run() {
			if (stage_ == STAGE_GAME_LOBBY) {
				// The clean is queued before the request goes out, so the sweep runs ahead of the
				// replies that mark rooms as refreshed again.
				notifyHandler(CLEAN_ROOM_LIST, null);
				manager_.UpdateGameRoomList();
			}
		}
	};

	private class UpdateOnlineUserListTask extends TimerTask {
		@Override
		public void run() {
			// Same pattern for the online list: clean first, then ask for the current users.
			if (stage_ == STAGE_ONLINE_PLAYER_LIST) {
				notifyHandler(CLEAN_ONLINE_USER_LIST, null);
				manager_.UpdateOnlineUserList();
			}
		}
	};
}
