package blocks.gphone.main;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import blocks.gphone.manager.ChatData;
import blocks.gphone.manager.Core;
import blocks.gphone.manager.UserInfo;
import com.mobclix.android.sdk.MobclixAdViewListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.TimerTask;

public class MainActivity extends Activity implements MobclixAdViewListener {

	private class uploadImgTask extends AsyncTask<File, Object, Bitmap> {
		@Override
		protected Bitmap doInBackground(File... params) {
			if (uploadLock) {
				this.cancel(true);
			}

			uploadLock = true;

			return uploadFile(params[0]);
		}

		@Override
		protected void onPostExecute(Bitmap bm) {

			if (bm != null) {

				// The cache key for an uploaded avatar is the user id plus 1000, as a string. For
				// example, id "42" is stored under "1042". A non-numeric id throws
				// NumberFormatException here, before the avatar update is sent.
				mIcons.put((Integer.parseInt(manager_.getUserInfo().getId()) + 1000) + "", bm);

				manager_.updateUserAvatar();
			} else {
				toastS(resString(R.string.info_error_upload_avatar));
			}

			// The lock is released only here, after the result has been handled.
			uploadLock = false;
			hideProgressDialog();
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(resString(R.string.title_upload_avatar), resString(R.string.info_uploading_avatar));
		}
	}

	private class downloadImgTask extends AsyncTask<String, Object, Bitmap> {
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

				// A failed download caches nothing and leaves the views as they were.
				mIcons.put(avatarId, bm);

				updateLocalProfile();
				updateGamePlayersView();
				refreshAdapters();
			}
		}
	}

	private class getImgTask extends AsyncTask<File, Object, Bitmap> {
		private FileItem item;

		public getImgTask(FileItem item, File imgFile) {
			this.item = item;
		}

		@Override
		protected Bitmap doInBackground(File... params) {
			return getThumbnail(params[0]);
		}

		@Override
		protected void onPostExecute(Bitmap bm) {
			// A null thumbnail is still set, which clears the item's icon.
			item.setIcon(bm);
			fileAdapter_.notifyDataSetChanged();
		}
	}

	private class PublicChatListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ChatData mChats;

		public PublicChatListAdapter(MainActivity context) {
			mInflater = LayoutInflater.from(context);
			// Building this adapter replaces the shared icon table with an empty one, so any icons
			// cached earlier are dropped.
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

				// Outside stage 16, a new public chat marks the chat tab as unread.
				if (stage_ != 16) {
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
			// The list shows the newest chat first, so the row index is mirrored. With 5 chats,
			// row 0 reads entry 4 and row 4 reads entry 0.
			int position = mChats.getSize() - 1 - pos;
			UserInfo user = null;

			synchronized (this) {

				// Entries with id "console" or "system" have no user behind them, so null is
				// returned for those rows.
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
				if (mChats.getIdAt(position).equals("console")) {
					v = mInflater.inflate(R.layout.singleconsolechat, null);
					TextView text = (TextView) v.findViewById(R.id.text);
					// Console rows escape the name and avatar fields but insert the chat field as
					// raw HTML. This lets it carry markup between the two bold parts.
					text.setText(Html.fromHtml("<small><b>" + TextUtils.htmlEncode(mChats.getDispNameAt(position)) + "</b>"
							+ mChats.getChatAt(position) + "<b>" + TextUtils.htmlEncode(mChats.getAvatarAt(position))
							+ "</b>.</small>"));

				} else if (mChats.getIdAt(position).equals("system")) {
					v = mInflater.inflate(R.layout.singleconsolechat, null);
					TextView text = (TextView) v.findViewById(R.id.text);
					// System rows pass both fields to Html.fromHtml unescaped.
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

		public void addConversation(String[] data) {
			synchronized (this) {
				// The first message from an unknown uid creates its user, adds it to the row order
				// and starts its counter at 0.
				if (users_.get(data[1]) == null) {
					UserInfo user = new UserInfo();

					user.setId(data[1]);
					user.SetDisplayName(data[2]);
					user.SetAvatar(data[3]);

					users_.put(data[1], user);
					ids_.add(data[1]);

					// This placeholder holds five empty strings, so getView can always read index
					// 0 and index 4 before any real chat arrives.
					lastChats_.put(data[1], new String[] {
							"", "", "", "", ""
					});
					unreadCounter_.put(data[1], 0);
				}

				// Messages whose display name is "!console" count as unread but never replace the
				// last-chat preview.
				if (!data[2].equals("!console")) {
					lastChats_.put(data[1], data.clone());
				}

				// A message is counted as unread unless the user is in stage 17 and is chatting
				// with that same uid. Any other case also switches the bar button to its unread
				// image.
				if (stage_ == 17 && privateChatWithUid_.equals(data[1])) {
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
		 * Adding a known user leaves its counter and preview as they are, but still refreshes the
		 * list.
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

				// An out-of-range position is logged and returns null instead of throwing.
				// getUserInfo and getSelectedUserId below behave the same way.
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

				// A position with no user yields a null view.
				if (user != null) {

					v = inflater_.inflate(R.layout.singleprivatechat, null);
					TextView text = (TextView) v.findViewById(R.id.private_text);
					ImageView icon = (ImageView) v.findViewById(R.id.private_icon);
					TextView name = (TextView) v.findViewById(R.id.private_name);
					TextView newCount = (TextView) v.findViewById(R.id.private_new_count);
					TextView update = (TextView) v.findViewById(R.id.private_update);

					icon.setImageBitmap(getIcon(user.GetAvatar()));
					name.setText(user.GetDisplayName());

					if (!chatData[0].equals("")) {

						// Previews longer than 12 characters are cut to 12 plus "...". A
						// 20-character message becomes 15 characters. The stored array is changed
						// in place, so the cut text persists.
						if (chatData[0].length() > 12) {
							chatData[0] = chatData[0].substring(0, 12) + "...";
						}

						text.setText("- " + chatData[0]);
						update.setText(chatData[4]);
					} else {
						text.setText(resString(R.string.info_no_whisper_chat_history));
						update.setText("");
					}

					// Every id in ids_ gets a counter when it is added, so this unboxing finds a
					// value for any listed user.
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
					// With no conversation for the current uid, the list is empty.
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

				// This matches getCount, which reports 0 rows when there is no conversation for
				// the current uid.
				if (chatData == null) {
					return null;
				}

				// Rows are mirrored here too, so the newest message comes first.
				int position = chatData.getSize() - p - 1;

				// Private console rows show the avatar field in bold, followed by the raw chat
				// HTML.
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

	private class RoomChatListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ChatData mChats;
		private int mUnread;

		public RoomChatListAdapter(MainActivity context) {
			mInflater = LayoutInflater.from(context);
			// Like the public chat adapter, this replaces the shared icon table with an empty one.
			mIcons = new Hashtable<String, Bitmap>();
			mChats = new ChatData();
			mUnread = 0;
		}

		public void addChat(String[] chat) {
			// Chats that arrive while the user is not in stage 6 add to the unread count.
			if (stage_ != 6) {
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

		public void setUserRank(String[] tokens) {
			clear();

			// tokens[0] is the user count and tokens[1] is the number of fields per user. Records
			// start at index 2.
			int nUsers = Integer.parseInt(tokens[0]);
			int features = Integer.parseInt(tokens[1]);
			for (int i = 0; i < nUsers; ++i) {
				// Each record starts at index i * features + 2. With 8 fields per user, user 0
				// starts at 2 and user 1 at 10. The reads below need features to be at least 8.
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

			// The win, loss, tie and total labels show the record's fields at offsets 2 to 5,
			// which are stored as id, login name, last login and rank.
			win.setText(resString(R.string.info_win) + ": " + u.getId());
			lose.setText(resString(R.string.info_loss) + ": " + u.GetLoginName());
			tie.setText(resString(R.string.info_tie) + ": " + u.GetLastLogin());
			total.setText(resString(R.string.info_total) + ": " + u.GetRank());

			return v;
		}
	}

	private class UpdateRestartTimerTask extends TimerTask {
		/**
		 * The countdown sends 15, 14 and so on down to 1, one value per run. After that, each run
		 * does nothing.
		 */
		private int remaining = 15;

		@Override
		public void run() {
			if (remaining > 0) {
				// The post-decrement sends the current value before lowering it.
				notifyHandler(39288, new String[] {
					remaining-- + ""
				});
			}
		}
	};

	private class UpdateFriendStatusTask extends TimerTask {
		@Override
		public void run() {
			// A refresh happens only while the user is in stage 5. Ticks in any other stage are
			// skipped.
			if (stage_ == 5) {
				notifyHandler(629112, null);
				manager_.updateFriendStatus();
			}
		}
	};

	private class UpdateGameRoomListTask extends TimerTask {
		@Override
		public void run() {
			// The room list refreshes only in stage 12.
			if (stage_ == 12) {
				notifyHandler(39315, null);
				manager_.UpdateGameRoomList();
			}
		}
	};

	private class UpdateOnlineUserListTask extends TimerTask {
		@Override
		public void run() {
			// The online user list refreshes only in stage 11.
			if (stage_ == 11) {
				notifyHandler(39313, null);
				manager_.UpdateOnlineUserList();
			}
		}
	};

	Core manager_;

	private FileItemAdapter fileAdapter_;
	private boolean uploadLock = false;
	private int stage_;
	private String privateChatWithUid_ = "";
	private Button tabChatBtn_;
	private Button mBarChatBtn;

	private Hashtable<String, Bitmap> mIcons;
}
