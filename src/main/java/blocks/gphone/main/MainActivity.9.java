package blocks.gphone.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import blocks.gphone.manager.Core;
import blocks.gphone.manager.GameRoom;
import blocks.gphone.manager.ItemInfoMore;
import blocks.gphone.manager.Mail;
import blocks.gphone.manager.UserInfo;
import com.mobclix.android.sdk.MobclixAdViewListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.TimerTask;

public class MainActivity extends Activity implements MobclixAdViewListener {

	Core manager_;
	private MailAdapter mailAdapter_;
	private Button mBarMailBtn;

	private Dialog pokeDialog_;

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

		/**
		 * The count is taken from the map. This matches mIds only while every id in mIds also has
		 * a map entry.
		 */
		public int getCount() {
			synchronized (mRooms) {
				return mRooms.size();
			}
		}

		/**
		 * An out-of-range position yields null instead of throwing.
		 */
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
		 * The map, the id list and the flag list are updated together under the lock so the three
		 * stay aligned by index.
		 */
		public void addRoom(GameRoom r) {
			synchronized (mRooms) {
				mRooms.put(r.getId(), r);
				// An existing id keeps its position in the list and is only re-flagged. A new id
				// is appended with a true flag so the next clean() keeps it.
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

			// The pass and its notification run under the same lock as addRoom, so a room cannot
			// be added between checking and removing a flag.
			synchronized (mRooms) {
				int s = mUpdatedFlags.size();
				for (int i = 0; i < s; i++) {
					try {
						Boolean t = mUpdatedFlags.get(i);
						if (t != null) {

							if (!t) {
								mRooms.remove(mIds.get(i));
								mIds.remove(i);
								mUpdatedFlags.remove(i);
								// Decrementing i re-examines the index that the next entry just
								// shifted into, and decrementing s keeps the bound equal to the
								// shrunken size. For example, with flags [false, true] the loop
								// removes index 0, then checks the old index 1 at index 0.
								i--;
								s--;
							} else {
								mUpdatedFlags.set(i, false);
							}
						} else {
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

		public View getView(int position, View convertView, ViewGroup parent) {
			GameRoom room = getRoom(position);

			// When no room exists at this position, the passed-in convertView is returned
			// unchanged.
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

				// The player count arrives as text, and a non-numeric value throws here. A
				// negative count leaves both images as inflated. Two or more players fill both
				// slots.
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

			// A new row is inflated on every call and convertView is never reused.
			View mv = mInflater.inflate(R.layout.singleitem, null);

			TextView name = (TextView) mv.findViewById(R.id.itemlistname);
			TextView gold = (TextView) mv.findViewById(R.id.itemlistgold);
			TextView silver = (TextView) mv.findViewById(R.id.itemlistsilver);

			// The displayed label is the count, then " x ", then the name, for example "3 x
			// Sword".
			name.setText("" + mItems.get(position).getCount() + " x "
					+ mItems.get(position).getName());

			convertClassText(mItems.get(position).getItemClass(), name);
			convertCoinLayout(mItems.get(position).getValue(), gold, silver);
			return mv;
		}

	}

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

		/**
		 * Only one mail row shows its detail at a time. A value of -1 means none is open.
		 */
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

		/**
		 * An out-of-range position gives null, and getView then leaves that row's views at their
		 * inflated defaults.
		 */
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
		 * clips[0] is the mail id. A head whose id is already present is ignored, but the list is
		 * still notified.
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

		/**
		 * Content for an id not in the list is dropped.
		 */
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
		 * Removal also shifts later positions, so the opened row is reset. setMailOpeningPosition
		 * locks on this as well, which is allowed because Java monitors are reentrant.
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
		 * This replaces the whole list. s[0] holds the mail count and s[1] the stride per mail,
		 * and the records start at s[2]. With a stride of 7, mail 0 spans s[2..8] and mail 1 spans
		 * s[9..15]. Seven fields are read per mail, so the stride must be at least 7, and the
		 * array must hold 2 + count * stride entries or the read throws.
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

					// State 1 sets the unread button. Nothing in this adapter resets the button to
					// the read look.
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
		 * New mail goes to the top of the list. Every existing position shifts by one, so the
		 * opened row is closed rather than left pointing at a different mail.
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
				// This counts toward the unread total. addMails and addMailHead do not add to it.
				getOne();

				setMailOpeningPosition(-1);
				notifyDataSetChanged();
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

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

			// Each button carries its own mail in its tag, so each click acts on the mail of the
			// row that was clicked, not on a captured position.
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
					// A reply prefills the sender as recipient, prefixes the title with "RE: ",
					// and starts with an empty body.
					createMail(mail.getFromId(), mail.getFromDispName(),
							mail.getFromAvatar(), "RE: " + mail.getTitle(), "");
				}
			});

			friendBtn.setTag(mail);
			friendBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Mail mail = (Mail) v.getTag();

					// Adding yourself as a friend is rejected locally, before any request or
					// progress dialog.
					if (mail.getFromId().equals(
							manager_.getUserInfo().getId())) {
						toastS("You cannot add yourself as friend.");
					} else {
						notifyHandler(4435, mail.getFromId());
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

					// Deletion requires confirmation. The dialog cannot be cancelled by touching
					// outside it, only by choosing Yes or No.
					builder.setTitle("Deleting")
							.setMessage("Do you want to delete this mail?")
							.setCancelable(false)
							.setPositiveButton("Yes",
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog, int id) {

											showProgressDialog("Deleting",
													"Deleting Mail...");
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

				// Null content means only the head has arrived so far. Its text is filled in later
				// through addMailContent.
				if (mail.getContent() != null) {
					contentTV.setText(mail.getContent());
				} else {
					contentTV.setText("Loading...");
				}

				if (position == mailAdapter_.getMailOpeningPosition()) {
					mailDetailView.setVisibility(View.VISIBLE);

				} else {
					mailDetailView.setVisibility(View.GONE);
				}
			}
			return mv;
		}
	}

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
		 * The response must hold at least 10 fields, and response[8] must parse as an integer.
		 */
		public void addUser(String[] response) {

			synchronized (this) {

				UserInfo user = new UserInfo(response[0], response[1],
						response[2], response[3], response[4], response[5],
						response[6], response[7], Integer
								.parseInt(response[8]), response[9]);

				mPlayers.put(user.getId(), user);

				// This follows the same mark-and-keep scheme as the room list: a new user is
				// appended with a true flag, and an existing user is re-flagged.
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

				// The current user's own row is shown with the localized "you" text between
				// markers instead of the display name.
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

				// The offline state takes precedence over the group icon. Any gid other than "1"
				// to "6" leaves the state image as inflated.
				if (info.GetUserState() == 8193) {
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
	 * The countdown sends 20, 19, and so on down to 1, one value per run, because the decrement
	 * happens after the value is read. After reaching zero it sends nothing further.
	 */
	private class PokeTimerUpdateTask extends TimerTask {

		private int secondsLeft = 20;

		@Override
		public void run() {
			if (secondsLeft > 0) {
				notifyHandler(39287, new String[] { ""
						+ secondsLeft-- });
			}
		}
	}

	/**
	 * When this runs, the failure is posted, the dialog is closed, and the room is left, in that
	 * order.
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
}
