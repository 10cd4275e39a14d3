package blocks.gphone.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import blocks.gphone.manager.Core;
import blocks.gphone.manager.UserInfo;
import blocks.gphone.ui.GameView;
import com.mobclix.android.sdk.MobclixAdViewListener;

import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

public class MainActivity extends Activity implements MobclixAdViewListener
{
	private View mainView_;
	private GameView gameView_;
	private View avatarPickerView_;

	private Dialog playerDialog_;

	Handler handler_;
	Core manager_;

    private ImageView playerAvaIV_;
    private TextView playerDispTV_;

    private FriendListAdapter friendAdapter_;
	private RoomChatListAdapter mRoomChatListAdapter;
	private PublicChatListAdapter mLobbyChatListAdapter;
	private OnlineUserListAdapter mOnlineUserListAdapter;
	private GameRoomListAdapter mGameRoomListAdapter;
	private PrivateChatListAdapter privateChatListAdapter_;
	private PrivateChatContentAdapter privateChatContentAdapter_;
	private MailAdapter mailAdapter_;
	
	// user avatar gallery
    private FileItemAdapter fileAdapter_;
    private ListView fileListView_;
    private File currentDirectory = new File("/");

    private UserInfo selectedFriend_;
	private UserInfo selectedPlayer_;

	private Hashtable<String, Bitmap> mIcons;

	private int stage_;

	private enum DISPLAYMODE
	{
		ABSOLUTE,
		RELATIVE
	}
	
	/***********************************************************************************
	 * User Interface Callbacks
	 ***********************************************************************************/

	// 创建菜单
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return onPrepareOptionsMenu(menu);
	}

	public boolean onPrepareOptionsMenu(Menu menu)
	{
		menu.clear();
		if (stage_ != 1 && stage_ != 4)
		{
			if (stage_ != 3)
			{
				menu.add(0, 1, 0, resString(R.string.menu_my_game)).setIcon(R.drawable.ic_menu_myplaces);
				menu.add(0, 2, 0, resString(R.string.menu_my_chats)).setIcon(R.drawable.ic_menu_start_conversation);
				menu.add(0, 3, 0, resString(R.string.menu_my_mails)).setIcon(R.drawable.ic_menu_send);
				menu.add(0, 4, 0, resString(R.string.menu_more_games)).setIcon(android.R.drawable.ic_menu_search);
				menu.add(0, 5, 0, resString(R.string.menu_about)).setIcon(android.R.drawable.ic_menu_help);
				menu.add(0, 6, 0, resString(R.string.menu_donate)).setIcon(R.drawable.donate);
			}
			else
			{
				menu.add(0, 7, 0, resString(R.string.menu_opp_menu)).setIcon(R.drawable.ic_menu_emoticons);
				menu.add(0, 9, 0, resString(R.string.menu_game_lobby)).setIcon(R.drawable.ic_menu_home);
				menu.add(0, 16, 0, resString(R.string.menu_about)).setIcon(android.R.drawable.ic_menu_help);
			}
		}
		return true; // 等于false菜单无法显示
	}
	
	public boolean onMenuItemSelected(int featureId, MenuItem item) 
	{
		switch (item.getItemId()) 
        {
    		case 1:  // 我的游戏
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
    				showView(3);
				return true;	
    			
    		case 2:  // 我的聊天
    			showView(18);
    			return true;

    		case 3:  // 我的邮件
    			showView(19);
                return true;
                
    		case 4: // 搜索
    			Intent viewIntent = new Intent("android.intent.action.VIEW",Uri.parse("http://market.android.com/search?q=pub:SamplePublisher"));
                startActivity(viewIntent);
                return true;
                
    		case 5:  // 关于
                showView(10);
                return true;

    		case 6:  // 捐赠
    			Intent viewIntent1 = new Intent("android.intent.action.VIEW",Uri.parse("http://donate.example/donate.html"));
                startActivity(viewIntent1);
                return true;

    		case 7: // 对手信息
    			if (manager_.getOpponentInfo() != null)
    			{
    				selectedPlayer_ = manager_.getOpponentInfo();

    				playerAvaIV_.setImageBitmap(getIcon(selectedPlayer_.GetAvatar()));
    				playerDispTV_.setText(selectedPlayer_.GetDisplayName() + " (" + selectedPlayer_.getId() + ")");

    				playerDialog_.show();
    			}
    			else
    				toastS(resString(R.string.info_opp_not_found));
    			return true;

    		case 9:  // 回到游戏大厅
    			showView(12);
    			return true;

    		case 16: // 关于
    			showView(10);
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
			toastS(resString(R.string.info_signing_out));
			manager_.Disconnect();
			manager_.logout();
		}

		// clear all dynamically changing information
		if (friendAdapter_ != null)
		{
			selectedFriend_ = null;
			selectedPlayer_ = null;
			friendAdapter_.clear();		
		}
		if (privateChatContentAdapter_ != null)
			privateChatContentAdapter_.clear();
		if (privateChatListAdapter_ != null)
			privateChatListAdapter_.clear();
		if (mailAdapter_ != null)
		{
			mailAdapter_.setMailOpeningPosition(-1);
			mailAdapter_.clear();
		}
		if (mLobbyChatListAdapter != null)
			mLobbyChatListAdapter.clear();
		if (mRoomChatListAdapter != null)
			mRoomChatListAdapter.clear();
		if (mIcons != null)
			mIcons.clear();
		clearNewMailView();

		showView(1);
	}

	private void onExit()
	{
		switch (stage_)
		{
			case 1: // Login
				finish();
				break;
			case 3: // Game Screen
				showView(12); // Return to Home screen
				break;
			case 4:
				showView(1);
				break;
			case 12: // Home Screen
				// exit?
				showLogoutDialog();
				break;
			case 17:
				showView(18);
				break;
			default:
				if (manager_.getRoom() != null && manager_.getRoom().getState() == 12293)
					showView(3); // Game Room
				else
					showView(12); // Home Screen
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
		try
		{
			int coin = Integer.parseInt(n);
			if (coin <= 0)
			{
				goldTV.setText("0");
				silverTV.setText("0");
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
		try
		{
			int coin = Integer.parseInt(n);
			if (coin <= 0)
			{
				goldTV.setText("0");
				silverTV.setText("0");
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
		String pass = sb.toString();
		return pass;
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
		if (stage_ == 3 && gameView_.handleKeyDown(keyCode))
		{
			handled = true;
		}
		else
		{
			switch (keyCode) 
			{
				// Hardware Back Button Pressed
				case KeyEvent.KEYCODE_BACK:
					onExit();
					break;
			}
		}

		if (handled)
    	{
    		return true;
    	}
		else
		{
			return super.onKeyUp(keyCode, event);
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

	/**
	 * onLowMemory
	 */
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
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
    	avatarPickerView_ = (View)findViewById(R.id.user_avatar_view);
    	fileListView_     = (ListView) findViewById(R.id.pic_list_view);
    	fileAdapter_      = new FileItemAdapter(this);
    	fileListView_.setAdapter(fileAdapter_);
    	fileListView_.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
    		public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) 
    		{
    			int selectionRowID = (int) position;
    			File selectedFile = null;
    			FileItemAdapter f = (FileItemAdapter) parent.getAdapter();
    			String selectedFileString = ((FileItem) f.getItem(selectionRowID)).getText();
    			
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
    						selectedFile = new File( getCurrentDicectory().getAbsolutePath()+
    							((FileItem) f.getItem(selectionRowID)).getText());
    						break;
    				}
    				
    				if (selectedFile != null) 
    				{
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
    	
    	fileAdapter_.browseToRoot();
    }
    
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

			newBmp = Bitmap.createScaledBitmap(originalBmp, 50, 50, false);
			bitmap = newBmp;
		} catch (Exception e)
		{
			// fall back to the blank picture
			InputStream bmpStream = this.getResources().openRawResource(R.drawable.blank);
			Bitmap originalBmp1 = BitmapFactory.decodeStream(bmpStream);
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
			bitmap = originalBmp1;
		}
		return bitmap;
	}

	/**
	 * Get the avatar bitmap for an avatar id, caching it
	 */
	public Bitmap getIcon(String ava)
	{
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
						new downloadImgTask(ava).execute((String[]) null);
					}
					else
					{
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
	
	// background async task to load icons
	private class getImgTask extends AsyncTask<File, Object, Bitmap> 
	{
		FileItem item;
		
	 	public getImgTask(FileItem item, File dir) 
	 	{
	 		this.item = item;
	 	}

		protected Bitmap doInBackground(File... params) 
		{ 
		 	return getThumbnail(params[0]); 
		} 

		protected void onPostExecute(Bitmap result) 
		{ 
	 		item.setIcon(result);
	 		fileAdapter_.notifyDataSetChanged();
		} 
	}
	
	// background async task to download avatars
    private class downloadImgTask extends AsyncTask<String, Object, Bitmap> 
    { 
    	private String avatarId;
    	
    	public downloadImgTask(String id)
    	{
    		avatarId = id;
    	}
    	
    	protected void onPostExecute(Bitmap pic) 
    	{ 
    		if (pic != null)
    		{
    			mIcons.put(avatarId, pic);
    			updateLocalProfile();
    			updateGamePlayersView();
    			refreshAdapters();
    		}
    	} 

    	protected Bitmap doInBackground(String... s) 
    	{ 
    		return downloadImg(avatarId);
    	}
    }
}
