package blocks.gphone.main;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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
import blocks.gphone.manager.Core;
import blocks.gphone.manager.UserInfo;
import blocks.gphone.ui.GameView;
import com.mobclix.android.sdk.MobclixAdViewListener;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;

import java.io.File;
import java.util.Hashtable;
import java.util.Timer;

public class MainActivity extends Activity implements MobclixAdViewListener
{
	/**
	 * Adapter for the avatar picker gallery, with one image cell per avatar id.
	 */
	private class AvaGalleryAdapter extends BaseAdapter
	{
		private Context mContext;
		/**
		 * The activity is kept as the Context for the ImageViews this adapter creates.
		 */
		public AvaGalleryAdapter( MainActivity c )
		{
			mContext = c;
		}

		public int getCount()
		{
			// The gallery always shows exactly MAX_AVA_ID entries, positions 0 to 100, whatever
			// the icon table holds.
			return MAX_AVA_ID;
		}

		public Object getItem( int position )
		{
			// Avatar icons are keyed by the decimal string of their position, so position 7 looks
			// up "7".
			return getIcon(""+position);
		}

		public long getItemId( int position )
		{
			return position;
		}



		/**
		 * The Gallery hands back an old view in convertView for reuse; only a null convertView
		 * causes a new ImageView to be created.
		 */
		public View getView( int position, View convertView, ViewGroup parent )
		{
			ImageView i;

			if( convertView == null )
			{
				i = new ImageView(mContext);

				// Each new ImageView gets its bitmap from getIcon for this position; a recycled
				// convertView is returned as-is, so it keeps the image it was first built with.
				i.setImageBitmap((Bitmap) this.getItem( position ));
				i.setScaleType(ImageView.ScaleType.FIT_CENTER);
				// Every gallery cell is fixed at 110 by 60 pixels, and FIT_CENTER scales each
				// avatar to fit inside it without cropping.
				i.setLayoutParams(new Gallery.LayoutParams( 110, 60));
			}
			else
			{
				i = (ImageView)convertView;
			}
			return i;
		}
	}


	// Options Menu
	public static final int QUIT = 0;
	/**
	 * Game result codes; they share values 1 to 4 with the MENU_ constants, so a code is only
	 * meaningful together with the place it is used.
	 */
	public static final int WIN = 1;
	public static final int LOSE = 2;
	public static final int TIE = 3;
	public static final int QUICK_WIN = 4;
	/**
	 * Option menu ids; MENU_HELP is 5 and MENU_DONATE is 6, so the numbers do not follow the order
	 * they are declared in.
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
	 * Handler message codes for screen changes all sit in the 0x0100xx range, apart from the
	 * progress variants 0x01000E and 0x01001E.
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
	 * Update and cleanup message codes sit near 0x99xx; CLEAN_FRIEND_LIST is 0x99978, five hex
	 * digits, so it falls outside that range but still does not collide with any other code here.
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
	/**
	 * Number of selectable avatar ids; it is also the gallery count, so raising it requires an
	 * icon for each new id.
	 */
	private static final int MAX_AVA_ID = 101;
	
	
	//image stuff:
	private static final String USER_AVATAR_URL = "http://avatar-host.example/user_avatar/";
	private static final String USER_AVATAR_POSTFIX = ".png";

	/**
	 * Pixel width used for user avatar images.
	 */
	private static final int USER_AVATAR_WIDTH = 60;

	// stage
	private static final int STAGE_GAME = 3;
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
	Core manager_;
	private GameView gameView_;
	private MobclixMMABannerXLAdView mobclixAdView_;
	private ProgressDialog mProgressDialog;
	String mAvaId;
	String mDispName;
	String mLoginName;
	String mLoginPW;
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
	private UserRankListAdapter mUserRankListAdapter;
	private Button mUserRankByScoreBtn;
	private Button mUserRankByCashBtn;
	private Button mUserRankDailyBtn;
	private Button mUserRankWeeklyBtn;
	private Button mUserRankMonthlyBtn;
	private Button mUserRankYearlyBtn;
	private View mUserRankView;
	private Button mRoomEmptyCreateRoomBtn;

	/** MENU_ROOM */
	private View mGameRoomListView;
	private Button mJoinRoomBtn;
	private Button mCreateRoomBtn;
	private ListView mGameRoomLV;
	private Dialog mJoinRoomDialog;
	private EditText mJoinRoomPWET;
	private TextView mAboutTV;
	private TextView mAbout2TV;
	private Button mCancelJoinBtn;
	private Button mDonateBtn;
	private Timer mUpdateGameRoomListTask;
	private RoomChatListAdapter mRoomChatListAdapter;
	private GameRoomListAdapter mGameRoomListAdapter;

	private View mRoomGameView;
	private Dialog mCreateRoomDialog;
	private EditText mCreateRoomNameET;
	private EditText mCreateRoomPWET;
	private CheckBox mCreateRoomTimedCB;
	private Button mCancelCreateBtn;
	private PublicChatListAdapter mLobbyChatListAdapter;

	private ImageView mBarAvatarIV;
	private TextView mBarDispNameTV;
	private Button mBarExitBtn;
	private Button mBarRoomBtn;
	private Button mBarMailBtn;
	private Button mBarChatBtn;
	private Button mBarHelpBtn;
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
	private EditText mProfileOldPWET;
	private EditText mProfileNewPWET;
	private EditText mProfileNewPWPWET;
	private Button mProfileChangePWBtn;
	private Button mProfileUpdateInfoBtn;
	private View mProfileView;
	private Button mProfileInfoBtn;
	private Button mProfileRankBtn;
	private View mProfileInfoView;
	private Hashtable<String, Bitmap> mIcons;

	/** Room */
	private Button mRoomChatBackBtn;
	private Button mRoomLeaveRoomBtn;
	private Button mRoomMyRoomBtn;
	private Button mRoomCreateRoomBtn;
	private View mRoomChatView;
	private Button mRoomChatSendBtn;
	private EditText mRoomChatET;
	private ListView mRoomChatLV;
	private ListView mOnlineUserLV;
	private OnlineUserListAdapter mOnlineUserListAdapter;
	private View mOnlineUserView;
	private View adView_;
	// lobby chat
	private View mLobbyChatView;
	private Button mLobbyChatSendBtn;
	private EditText mLobbyChatET;
	private ListView mLobbyChatLV;

	private Timer mUpdateOnlineUserListTask;
	/** Login Dialog */
	private Button forgetAccountCancelBtn_;
	private Dialog forgetAccountDialog_;
	private EditText forgetAccountEmailET_;
	private Button forgetAccountNextBtn_;
	private Dialog changePWDialog_;
	private Button changePWCancelBtn_;
	private Button changePWSubmitBtn_;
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
	/** Tab */
	private View tabView_;
	private Button tabChatBtn_;
	private Button tabFriendsBtn_;
	private Button tabLobbyBtn_;
	private Button tabOnlineBtn_;
	private Button tabProfileBtn_;
	/** Menu Dialog */
	private View friendListView_;
	private View avatarPickerView_;
	private ImageView friendAvaIV_;
	private FriendListAdapter friendAdapter_;
	private TextView friendDispTV_;
	private Button friendCancelBtn_;
	private ListView friendLV_;
	private AdapterView.OnItemClickListener friendOnItemClickListener_;
	private Button friendPrivateChatBtn_;
	private Dialog friendDialog_;
	private Button friendRequestGameBtn_;
	private Button friendSendMailBtn_;
	private Button friendViewMatchHistoryBtn_;
	private Button friendRemoveFriendsBtn_;
	private Timer updateFriendStatusTask_;
	/** Profile match history Dialog */
	private TextView matchHistoryWinTV_;
	private TextView matchHistoryLossTV_;
	private TextView matchHistoryTieTV_;
	private Button matchHistoryOKBtn_;
	private Dialog matchHistoryDialog_;
	private View newMailView_;
	private ImageView newMailToAvatarIV_;
	private TextView newMailToNameTV_;
	private EditText newMailTitleET_;
	private EditText newMailContentET_;
	private Button newMailSendBtn_;
	private Button newMailDiscardBtn_;
	/**
	 * Starts as an empty string rather than null, so reading it before any recipient is chosen
	 * does not throw.
	 */
	private String newMailToId_ = "";
	private Button playerCancelBtn_;
	private TextView playerDispTV_;
	private ImageView playerAvaIV_;
	private Dialog playerDialog_;
	private AdapterView.OnItemClickListener playerOnItemClickListener_;
	private Button playerPrivateChatBtn_;
	private Button playerSendMailBtn_;
	private Button playerAddFriendsBtn_;
	private Button playerRequestGameBtn_;
	private Button playerMuteBtn_;
	private Button playerViewMatchHistoryBtn_;
	private Button playerSuspendBtn_;
	private Dialog pokeDialog_;
	private Button pokeYesBtn_;
	private Button pokeNoBtn_;
	private Timer pokeQuit_;
	private Timer pokeTimerUpdate_;
	private Dialog gameResultDialog_;
	private TextView gameResultDescTV_;
	private TextView gameResultCashTV_;
	private TextView gameResultItemTV_;
	private TextView gameResultScoreTV_;
	private Button gameResultNewGameBtn_;
	private Button gameResultLeaveBtn_;
	private Timer gameResultRestartTimer_;
	private Timer gameResultRestartUpdateTimer_;

	private FileItemAdapter fileAdapter_ = null;
	private ListView fileListView_;
	private View helpAboutView_;
	private UserInfo selectedFriend_;
	private UserInfo selectedPlayer_;
	// Message List Screen
	private ListView mailLV_;
	private MailAdapter mailAdapter_;
	private Button mailShowBtn_;
	private Button mailRemoveAllBtn_;
	private View mailView_;

	private Button privateChatBackBtn_;
	private View privateChatListView_;
	private PrivateChatListAdapter privateChatListAdapter_;
	private ListView privateChatLV_;
	// Private Chat Dialog
	private Button privateChatContentSendBtn_;
	private EditText privateChatContentET_;
	private View privateChatContentView_;
	private ListView privateChatContentLV_;
	private PrivateChatContentAdapter privateChatContentAdapter_;
	/**
	 * Empty until a private chat partner is picked; it holds the uid of the user in the open
	 * conversation.
	 */
	private String privateChatWithUid_ = "";

	/**
	 * Rank query type and range both start empty, before any ranking filter button is pressed.
	 */
	private String mRankType = "";
	private String mRankRange = "";

	/**
	 * Holds the STAGE_ value of the screen currently shown.
	 */
	private int stage_;

	// handler
	Handler handler_;

	/**
	 * The file list browser starts at the filesystem root.
	 */
	private File currentDirectory = new File("/");
	private boolean uploadLock = false;

	private Vibrator vbrator_;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView, otherwise Android throws
		// an exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Hardware volume keys adjust the media stream, which game sound plays on, rather than the
		// ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		setContentView(R.layout.main);

		// The handler is created before the manager, and the manager before the UI, so each later
		// step can rely on the earlier objects existing.
		initializeHandler();
		initializeManager();
		initializeUI();
		vbrator_ = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

		// show login screen
		showView(STAGE_LOGIN);
	}


}
