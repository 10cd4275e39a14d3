package blocks.gphone.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import blocks.gphone.manager.Core;
import blocks.gphone.manager.UserInfo;
import com.mobclix.android.sdk.MobclixAdViewListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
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

public class MainActivity extends Activity implements MobclixAdViewListener
{
	private ListView fileListView_;
	
	private FriendListAdapter friendAdapter_;
	private PublicChatListAdapter mLobbyChatListAdapter;
	private PrivateChatListAdapter privateChatListAdapter_;
	private PrivateChatContentAdapter privateChatContentAdapter_;
	private OnlineUserListAdapter mOnlineUserListAdapter;
	private RoomChatListAdapter mRoomChatListAdapter;
	private UserRankListAdapter mUserRankListAdapter;
	private FileItemAdapter fileAdapter_;
	
	Core manager_;
	private int stage_;
	private Dialog gameResultDialog_;
	private File currentDirectory = new File("/");



	////////////////////////////////////////Http upload////////////////////////////////////////////////
	private class getImgTask extends AsyncTask<File, Object, Bitmap>{
		
		private FileItem item;
		
		/**
		 * The directory argument is not stored; only the item receives the result.
		 */
		public getImgTask(FileItem i, File dir){
			this.item = i;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			// Runs on the UI thread; a null bitmap from getThumbnail is passed on as is.
			item.setIcon(result);
			fileAdapter_.notifyDataSetChanged();
		}
		@Override
		protected Bitmap doInBackground(File... params) {
			return getThumbnail(params[0]);
		}
	}
	
	

	/**
	 * Returns null on any failure or when the response has no body. The body is decoded as a
	 * bitmap whatever the status code.
	 */
	private Bitmap downloadImg(String fileName){
		Bitmap b = null;
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet("http://avatars.example/app/user_avatar/"+fileName+".png");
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
		return b;
	}
	
	private Bitmap uploadFile(File f){
		// The user id must parse as an int; otherwise NumberFormatException escapes here, because
		// the try block opens only after this line.
		int uid = Integer.parseInt(manager_.getUserInfo().getId());
		Bitmap pic = null;
		try {
			// The square thumbnail is written to a temporary PNG named after the id plus 1000 (for
			// example id 42 gives "/sdcard/1042.png"). The upload reads it back and it is deleted
			// afterwards.
			FileOutputStream outStream = new FileOutputStream("/sdcard/"+(uid+1000)+".png");
			pic = getSquareThumbnail(f);
			pic.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			outStream.flush();
			outStream.close();
			HttpClient client = new DefaultHttpClient();
			// httpPostFileUpload catches its own transport errors and shuts the client down, so
			// the bitmap is still returned when the upload fails.
			httpPostFileUpload(client,"/sdcard/"+(uid+1000)+".png","http://avatars.example/app/upload.php","uploadedfile");
			File tmp = new File("/sdcard/"+(uid+1000)+".png");
			if(tmp.exists()){
				tmp.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
			pic=null;
		}
		return pic;
	}
	
	public void httpPostFileUpload(HttpClient client, String filePath, String uploadUri,String inputNameAttr) throws ClientProtocolException, IOException{
		HttpPost request = new HttpPost(uploadUri);
        MultipartEntity form = new MultipartEntity();
        // Turns off "Expect: 100-continue" so the multipart body is sent without waiting for an
        // interim server reply.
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
            // Runs on every path, so each client can serve only one request.
            client.getConnectionManager().shutdown();
        }
    }
	
	private String getIMEI() {
		String imei = ((TelephonyManager) getSystemService("phone")).getDeviceId();
		// Never returns null; a missing device id becomes "".
		return TextUtils.isEmpty(imei) ? "" : imei;
	}
	
	
	
	
	////////////////////////////////////File Broswer/////////////////////////////////////////////
	private enum DISPLAYMODE{ ABSOLUTE, RELATIVE; }
	
	
	public class FileItemAdapter extends BaseAdapter{
		
		protected static final int SUB_ACTIVITY_REQUEST_CODE = 1337;
		private List<FileItem> fileItems = new ArrayList<FileItem>();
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
		
		private void upOneLevel(){
			if(getCurrentDicectory().getParent() != null)
				this.browseTo(getCurrentDicectory().getParentFile());
		}
		
		private void browseTo(final File aDirectory){
			if (this.displayMode == DISPLAYMODE.RELATIVE)
				MainActivity.this.setTitle(aDirectory.getAbsolutePath());
			
			if (aDirectory.isDirectory()){
		
			MainActivity.this.setCurrentDicectory(aDirectory);
			fill(aDirectory.listFiles());
			int first = fileListView_.getFirstVisiblePosition();
			int last = fileListView_.getLastVisiblePosition()+15;
			// Scans the visible rows plus the 15 rows after them; getItem returns null past the
			// end, so a short list is handled. Each file row starts one thumbnail task, at most
			// once while its icon-updated flag stays set.
			for(int i = first; i <= last; i++){
				FileItem fileItem = (FileItem) fileAdapter_.getItem(i);
				if(fileItem!=null){
					// getText holds the path relative to the current directory, starting with the
					// separator (RELATIVE mode), so plain concatenation rebuilds the absolute
					// path.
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
				// Any path that is not a directory is treated as the chosen avatar image. Guests
				// only get a toast; other users start the upload in the background.
				if(manager_.getIsGuest()){
					toastS(resString(R.string.info_cannot_upload_avatar_guest));
				}
				else{
					new uploadImgTask().execute(aDirectory);
				}
			}
		}
		
		private void fill(File[] files) {
			this.clear();
			
			addItem(new FileItem(getString(R.string.current_dir), getResources().getDrawable(R.drawable.local)));
			
			if(getCurrentDicectory().getParent() != null)
				this.addItem(new FileItem(getString(R.string.up_one_level), getResources().getDrawable(R.drawable.uponelevel)));
			
			Drawable currentIcon = null;
			 
			// listFiles returns null for unreadable directories. The list then keeps only the
			// navigation rows.
			if(files != null){
				for (File currentFile : files) {
					if (currentFile.isDirectory()) {
						currentIcon = getResources().getDrawable(R.drawable.folder);
					} 
					else {
						String fileName = currentFile.getName();
						// Files are listed only when their name ends with one of the configured
						// image endings; all other files are skipped.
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
							// The relative name is the absolute path minus the current directory's
							// length. For example "/sdcard" (7 chars) and "/sdcard/a.png" give
							// "/a.png". At the root "/" only one char is cut, giving "sdcard" with
							// no leading slash.
							int currentPathStringLenght = getCurrentDicectory().getAbsolutePath().length();
							this.addItem(new FileItem(currentFile.getAbsolutePath().substring(currentPathStringLenght), currentIcon));
							break;
					}
				}
				// Sorting relies on FileItem's natural ordering and covers every row, including
				// the current-dir and up-one-level rows added first.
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
			
			if (convertView == null) {
				btv = new FileItemView(mContext, (FileItem)(getItem(position)));
							
			} else { // Reuse/Overwrite the view passed assuming it is of the right type
				// Reuse assumes every row view is a FileItemView; the icon is rebound along with
				// the text.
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
				// Out-of-range positions return null instead of throwing, which the prefetch loop
				// in browseTo relies on.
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
		 * Drops every cached icon and clears the flag, so the next browseTo loads the thumbnails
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
		 * s[0] is the user id. Updates for users not in the list are ignored, but observers are
		 * still notified.
		 */
		public void updateFriend(String []s)
		{
			synchronized(this) {
				String id = s[0];
				UserInfo user = friends_.get(id);
	
				if (null != user) {
					int pos = ids_.indexOf(id);
					user.UpdateWithState(s);
					// Marks the friend as seen since the last clean(), so that pass does not set
					// them offline.
					updatedFlags_.set(pos, true);
				}
				notifyDataSetChanged();
			}
		}
		
		/**
		 * The id must be present; indexOf returns -1 otherwise, and remove(-1) throws.
		 */
		public void removeFriend(String uid)
		{
			synchronized(this) {
				int pos = ids_.indexOf(uid);
				// ids_ and updatedFlags_ are parallel lists indexed by position, so both must
				// change together.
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
		 * Layout: [0]=friend count, [1]=fields per friend, then one record per friend starting at
		 * 2 + i*fields. For example, with 8 fields the second friend starts at index 10. Each
		 * record needs at least 8 fields (offsets 0..7).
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
					// 8193 is the state shown with the offline icon; every friend starts in it
					// until an update arrives.
					user.SetUserState(8193);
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
		 * Friends with no update since the last pass are set to 8193 and updated flags are reset.
		 * A null flag stops the pass without notifying.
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
						((UserInfo)getItem(i)).SetUserState(8193);
					else
						updatedFlags_.set(i, false);
				}
				notifyDataSetChanged();
			}
		}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			synchronized(this) {
				View v = null;
				UserInfo user = (UserInfo)getItem(position);
				if (null != user) {
					// A fresh view is inflated on every call and convertView is ignored. Rows with
					// no user return null.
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
	
						if(user.GetUserState() == 8193)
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
 * Only the adapter for the current stage_ is notified; other stage values do nothing.
 */
private void refreshAdapters(){
	switch(stage_)
	{
	case 5:
		friendAdapter_.notifyDataSetChanged();
		break;
	case 6:
		mRoomChatListAdapter.notifyDataSetChanged();
		break;
	case 11:
		mOnlineUserListAdapter.notifyDataSetChanged();
		break;
	case 15:
		mUserRankListAdapter.notifyDataSetChanged();
		break;
	case 16:
		mLobbyChatListAdapter.notifyDataSetChanged();
		break;
	case 17:
		privateChatContentAdapter_.notifyDataSetChanged();
		break;
	case 18:
		privateChatListAdapter_.notifyDataSetChanged();
		break;
	}
	
}

	
	////////////////////////////////Timer Task//////////////////////////////////////////////
	private class GameRestartTask extends TimerTask
	{
        public void run() 
        {
        	// TimerTask runs on a timer thread, not the UI thread.
        	gameResultDialog_.dismiss();
        	leaveGameRoomConfirmed();
        }
	}
	/////////////////////////////Account Panel//////////////////////////////////////////////////
	private class AvaGalleryAdapter extends BaseAdapter {
		private Context mContext;

		public AvaGalleryAdapter(MainActivity context)
		{
			mContext = context;
		}

		@Override
		public int getCount() {
			// Fixed avatar count: positions 0..100 map to icon names "0".."100".
			return 101;
		}

		@Override
		public Object getItem(int position) {
			return getIcon(""+position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView i;
			if (convertView == null) {
				convertView = new ImageView(mContext);
				i = (ImageView) convertView;
				
				i.setImageBitmap((Bitmap)getItem(position));
				i.setScaleType(ImageView.ScaleType.FIT_CENTER);
				i.setLayoutParams(new Gallery.LayoutParams(110, 60));
			} else { // Reuse the view passed assuming it is of the right type
				i = (ImageView) convertView;
			}
			return i;
		}
	}
	
	
}
