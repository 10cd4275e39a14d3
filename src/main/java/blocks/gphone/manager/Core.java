/*
 * Manages the client's game-server connection and session state, and turns UI requests into
 * protocol messages. Login, signup, account link and recovery each run on their own thread: they
 * open and start a CoreSocketThread, mark the session running and queue their first message. Most
 * public methods then queue one message through sendInOrder, which drops messages while no session
 * is running. ReconnectThread swaps in a new socket, carries over pending messages and ids, and
 * binds it to the server, while logout clears the session. Results reach the UI only through the
 * activity's Handler via notifyHandler, and the send, swap and logout paths hold the Core monitor.
 */
package blocks.gphone.manager;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import blocks.gphone.debug.D;
import blocks.gphone.main.DatabaseAdapter;
import blocks.gphone.main.MainActivity;
import blocks.gphone.net.CoreSocketThread;

import ding.commons.Msg;
import ding.commons.MsgDict;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Core {

	/**
	 * Latest counter-chat thread started by the *?*spam console command; *?*nospam stops it.
	 */
	private PublicChatterThread spamThread;
	private final Object reconnectLock_ = new Object(); // one reconnect at a time
	/**
	 * Acts only while a session is running, so repeated calls do nothing. Under the Core lock it
	 * clears authentication and tells the UI with a connection error carrying "Disconnected.". It
	 * then resets own and opponent info and the room, and disconnects the socket. ReconnectThread
	 * calls this after its last failed attempt, and the cleared isRunning_ flag also ends that
	 * loop.
	 */
	public void logout() {
		synchronized (this) {
			if (isRunning_) {
				isRunning_ = false;
				isAuthenticated_ = false;
				notifyHandler(
						MsgDict.C_CONNECTION_ERROR_GAME_SERVER,
						new String[] { "Disconnected." });
				myInfo_ = new UserInfo();
				myInfoMore_ = null;
				opponentInfo_ = new UserInfo();
				opponentInfoMore_ = null;
				myRoom_ = null;
				if (coreSocket_ != null) {
					coreSocket_.disconnect();
					coreSocket_ = null;
				}
			}
		}
	}

	/**
	 * The activity's Handler; every notification to the UI is posted here.
	 */
	private Handler handler_;

	private CoreSocketThread coreSocket_;

	private boolean isAuthenticated_;
	/**
	 * True from a successful connect in a login-style thread until logout; sendInOrder,
	 * sendNoOrder and ReconnectThread do nothing while it is false.
	 */
	private boolean isRunning_;
	private boolean isGuest_;
	
	private UserInfo myInfo_;
	private UserInfoMore myInfoMore_;
	/**
	 * Pending profile data held by setTempUserInfoMoreData until confirmUserInfoMoreUpdate applies
	 * it.
	 */
	private String[] tempUserInfoMore_;

	private DatabaseAdapter dbAdapter_;
	
	private GameRoom myRoom_;
	
	private boolean canDraw_;
	private boolean canPoke_;
	/**
	 * When false, responseActive sends nothing; the *?*inactive and *?*active console commands
	 * toggle it.
	 */
	private boolean isResponseActiveEnabled_ = true;
	/**
	 * Set only by the *?*lag and *?*nolag console commands; stays 0 otherwise.
	 */
	public int lag_ = 0;
	
	private UserInfo opponentInfo_;
	private UserInfoMore opponentInfoMore_;
	
	private PackageInfo packageInfo_;

	public void setRoom(GameRoom room) {
		myRoom_ = room;
	}
	
	public GameRoom getRoom() {
		return myRoom_;
	}

	public void setCanPoke(boolean canPoke_) {
		this.canPoke_ = canPoke_;
	}

	public boolean canPoke() {
		return canPoke_;
	}

	public String versionName() {
		return packageInfo_.versionName;
	}
	
	/**
	 * Takes the handler from the activity and builds the database adapter. If the package is not
	 * found, the stack trace is printed and packageInfo_ stays null; versionName and GetServerInfo
	 * both read it.
	 */
	public Core(MainActivity activity) {
		handler_ = activity.getHandler();
		dbAdapter_ = new DatabaseAdapter(activity);
		try {
			packageInfo_ = activity.getPackageManager()
					.getPackageInfo(PACKAGE_NAME, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		isAuthenticated_ = false;
		isRunning_ = false;
		coreSocket_ = null;
		isGuest_ = false;
		canPoke_ = true;
		canDraw_ = true;
		myInfo_ = new UserInfo();
	}

	/**
	 * Queues the message on the current socket, which sends queued messages in order. While no
	 * session runs or no socket is set, the message is dropped without notice.
	 */
	private void sendInOrder(Msg msg) {
		synchronized (this) {
			if (isRunning_ && coreSocket_ != null) {
				coreSocket_.add(msg);
			}
		}
	}

	/**
	 * Send a message immediately without proper ordering
	 * 
	 * @param msg
	 * @return the exception thrown while sending, or null
	 */
	private Exception sendNoOrder(Msg msg) {

		// Sends under the Core lock, so the socket cannot be swapped or cleared mid-send. A null
		// result also comes back when nothing was sent because no session is running.
		synchronized (this) {
			if (isRunning_ && coreSocket_ != null) {
				try {
					coreSocket_.doSend(msg);
				} catch (Exception e) {
					return e;
				}
			}
			return null;
		}

	}

	/**
	 * Delegates to the current socket, so coreSocket_ must be set when this is called.
	 */
	public void confirmLastCorrectSendId(int id, int msgType) {
		coreSocket_.confirmLastCorrectSendId(id, msgType);
	}

	/**
	 * Connects and starts a socket off the UI thread. It sets coreSocket_ and isRunning_ before
	 * queuing the signup fields, because sendInOrder drops the message until both are set. On
	 * failure the UI gets a busy error.
	 */
	private class SignupThread extends Thread {
		private String[] info;

		public SignupThread(String[] s) {
			info = s;
		}

		@Override
		public void run() {
			CoreSocketThread s = connectToServerAndStartup();
			if (s != null) {

				// get the socket
				coreSocket_ = s;
				isRunning_ = true;
				sendInOrder(new Msg(8208, info));

			} else {
				notifyHandler(MsgDict.C_CONNECTION_ERROR_GAME_SERVER, new String[] { "Server is busy. Please try again." });
			}
		}

	}

	/**
	 * Same connect sequence as SignupThread, sending the given fields as a type 4512 message.
	 */
	private class LinkAccountThread extends Thread {
		private String[] info;

		public LinkAccountThread(String[] s) {
			info = s;
		}

		@Override
		public void run() {
			CoreSocketThread s = connectToServerAndStartup();
			if (s != null) {

				// get the socket
				isRunning_ = true;
				coreSocket_ = s;

				sendInOrder(new Msg(4512, info));

			} else {
				notifyHandler(MsgDict.C_CONNECTION_ERROR_GAME_SERVER, new String[] { "Server is busy. Please try again." });
			}
		}

	}

	/**
	 * Same connect sequence as SignupThread, sending the given fields as a type 4515 message.
	 */
	private class RecoverAccountThread extends Thread {
		private String[] info;

		public RecoverAccountThread(String[] s) {
			info = s;
		}

		@Override
		public void run() {
			CoreSocketThread s = connectToServerAndStartup();
			if (s != null) {

				// get the socket
				isRunning_ = true;
				coreSocket_ = s;

				sendInOrder(new Msg(4515, info));

			} else {
				notifyHandler(MsgDict.C_CONNECTION_ERROR_GAME_SERVER, new String[] { "Server is busy. Please try again." });
			}
		}

	}

	/**
	 * Starts a new ReconnectThread on each call. reconnectLock_ makes concurrent threads run their
	 * loops one after another, and a thread that gets the lock later still runs its own attempts
	 * while the session is running.
	 */
	public void reconnectSocket() {
		ReconnectThread reconnectThread = new ReconnectThread();
		reconnectThread.start();
	}

	/**
	 * Ending and restart a new connection
	 * 
	 */
	public class ReconnectThread extends Thread {
		/**
		 * Attempt number shown in the toasts; the thread gives up after the fifth failed attempt.
		 */
		private int retry = 1;

		@Override
		public void run() {

			D.e("ReconnectThread", "STARTED============");
			// Leaves at once without a session. The while loop rechecks the flag on each attempt,
			// so a logout during retries ends the loop.
			if(!isRunning_) return;
			synchronized (reconnectLock_) {
				while (isRunning_) {

					notifyHandler(MsgDict.S_TOAST_S,
							new String[] { "Reconnecting...(" + retry + ")" });

					// Opens a socket without starting it, so pending state can be moved over and
					// the bind finished before the new socket starts.
					CoreSocketThread s = connectToServer();

					boolean failed = true;
					if (s != null) { 
						try {
							// The new socket takes a copy of the old one's pending messages and
							// its read and send ids, so queued messages are resent and numbering
							// continues.
							failed = false;

							// Redirect pending messages and ids from old socket to new
							// socket
							s.msgList(coreSocket_.copyMsgList(), 0);
							// redirect all message ids to new socket
							s.msgId(coreSocket_.getReadMsgId(),
									coreSocket_.getSendMsgId());
							// The swap happens under the Core lock, the same lock sendInOrder and
							// sendNoOrder use, and only while the session is still running. The
							// old socket is detached from this Core before it is disconnected.
							synchronized (Core.this) {
								if (isRunning_) {
									if (coreSocket_ != null) {
										coreSocket_.core(null);
										coreSocket_.disconnect();
									}

									coreSocket_ = s;
									coreSocket_.core(Core.this);

								}
							}

							// The bind message goes out directly rather than through the queue. It
							// carries the user id, the game id and the last read id, so the server
							// can match this socket to the session.
							Exception e = sendNoOrder(new Msg(
									MsgDict.C_BIND_COMMON_SOCKET, new String[] {
											myInfo_.getId(),
											GAME_ID,
											String.valueOf(coreSocket_
													.getReadMsgId()) }));
							if (e != null) {
								D.e("ReconnectThread",
										"Cant send C_BIND_SOCKET during reconnecting!");
								failed = true;
							} else {

								// Waits up to 5000 ms for the bind reply; a null reply counts as a
								// failed attempt.
								Msg r = coreSocket_
										.readSpecificMsgOrTimeout(
												MsgDict.S_BIND_COMMON_SOCKET,
												5000);

								if (r != null) {
									// On "done", index 1 is parsed as an int and passed to
									// cleanMsgList, so a reply of done and 12 gives
									// cleanMsgList(12). A reply that is neither "done" nor "fail"
									// leaves failed false.
									if (r.GetMsgStringAt(0).equals("done")) {

										D.e("ReconnectThread", "BIND_DONE received");

										// clean the messages that
										// server has received
										coreSocket_
												.cleanMsgList(Integer
														.parseInt(r
																.GetMsgStringAt(1)));

									} else if (r.GetMsgStringAt(0)
											.equals("fail")) {
										D.e("ReconnectThread",
												"BIND_FAIL received");
										failed = true;
									}
								} else {
									D.e("ReconnectThread",
											"Read timeout");
									failed = true;
								}

							}
						} catch (Exception e) {
								// Any exception marks the attempt failed, for example a null old
								// socket or a reply number that does not parse.
								e.printStackTrace();
								failed = true;
						}

						// a new socket that did not become the current one is closed
						if (failed && s != coreSocket_) {
							s.core(null);
							s.disconnect();
						}
					}
					
					// The new socket is started only here, after binding, and then the loop ends.
					if (!failed) {
						// connected
						D.e("ReconnectThread", "SUCEEDED on (" + retry + ")");

						notifyHandler(MsgDict.S_TOAST_S,
								new String[] { "Reconnected." });

						coreSocket_.startup();

						break;
					}

					D.e("ReconnectThread", "FAILED on (" + retry + ")");
					
					
					
					// Counts attempts 1 to 5; once retry passes 5, the user is told and logout
					// ends the session.
					retry++;
					if (retry > 5) {

						notifyHandler(MsgDict.S_TOAST_S,
								new String[] { "Failed to reconnect..." });
						logout();
						break;
					}

				}
			}
			D.e("ReconnectThread", "FINISHED============");
		}
	}

	/**
	 * Returns an initialised but unstarted socket, or null if initializeSocket fails;
	 * ReconnectThread starts it itself after binding.
	 */
	private CoreSocketThread connectToServer() {
		CoreSocketThread s = new CoreSocketThread(Core.this);

		if (s.initializeSocket()) {
			return s;
		} else {
			return null;
		}
	}

	/**
	 * Returns a started socket or null; the login, signup, link and recovery threads use it.
	 */
	private CoreSocketThread connectToServerAndStartup() {

		CoreSocketThread s = new CoreSocketThread(Core.this);
		s = s.initializeSocket() ? s : null;

		if (s != null) {
			s.startup();
			return s;
		} else {
			return null;
		}
	}

	public void Login() {
		Login("0", "0");
	}

	public void Login(String name, String pw) {

		LoginThread loginThread = new LoginThread(name, pw);
		loginThread.start();

	}

	/**
	 * Sends name, password and GAME_ID as the first message after connecting. It sets coreSocket_
	 * and isRunning_ before sending, as SignupThread does.
	 */
	private class LoginThread extends Thread {
		private String name;
		private String pw;

		public LoginThread(String n, String p) {
			name = n;
			pw = p;
		}

		@Override
		public void run() {
			CoreSocketThread s = connectToServerAndStartup();
			if (s != null) {

				// get the socket
				coreSocket_ = s;
				isRunning_ = true;
				sendInOrder(new Msg(1536, new String[] {
						name, pw, GAME_ID }));

			} else {
				notifyHandler(MsgDict.C_CONNECTION_ERROR_GAME_SERVER, new String[] { "Server is busy. Please try again." });
			}
		}
	}

	public void Signup(String[] s) {
		new SignupThread(s).start();
	}

	public void linkAccount(String[] s) {
		new LinkAccountThread(s).start();
	}
	
	public void recoverAccount(String[] s) {
		new RecoverAccountThread(s).start();
	}
	
	/**
	 * Uses a separate short-lived socket to the info port, with a 5000 ms connect timeout, and
	 * does not touch the session socket. It sends one request with GAME_NAME, an empty string and
	 * the app version, and forwards exactly two replies to the UI. It then sends a type 0 message
	 * with no strings before closing.
	 */
	public void GetServerInfo() {
		new Thread(new Runnable() {
			public void run() {
				Socket socket = new Socket();
				ObjectOutputStream outStream;
				ObjectInputStream inStream;
				try {
					socket.connect(new InetSocketAddress(SERVER_URL,
							INFO_SERVER_PORT), 5000);
					// The output stream is created first so that its serialization header goes
					// out, because ObjectInputStream's constructor blocks until it reads the
					// peer's header.
					outStream = new ObjectOutputStream(socket.getOutputStream());
					inStream = new ObjectInputStream(socket.getInputStream());

					outStream.writeObject(new Msg(1280, new String[] { GAME_NAME,
							"", "" + packageInfo_.versionName }));

					Msg msg = (Msg) inStream.readObject();
					notifyHandler(msg);
					msg = (Msg) inStream.readObject();
					notifyHandler(msg);

					// close socket
					outStream.writeObject(new Msg(0, null));
					outStream.flush();
					outStream.close();
					inStream.close();
					socket.close();

				} catch (Exception e) {
					// Any failure, including a read or cast error, closes the socket quietly and
					// tells the UI with a null payload.
					try {
						socket.close();
					} catch (Exception ex) {
					}
					notifyHandler(MsgDict.C_CONNECTION_ERROR_INFO_SERVER, null);
				}
			}
		}).start();
	}

	public void setIsAuthenticated(boolean b) {
		isAuthenticated_ = b;
	}

	public boolean getIsAuthenticated() {
		return isAuthenticated_;
	}

	public boolean getIsRunning() {
		return isRunning_;
	}

	// ---------- Send to server ----------

	// Public send methods for UI
	public void SendPublicChat(String s) {
		// Text starting with *?* is a local console command and is never sent; anything else is
		// queued as public chat. The command name starts at index 3.
		if (s.startsWith("*?*")) {
			if (s.substring(3).equals("spam")) {
				spamThread = new PublicChatterThread();
				spamThread.start();
			} else if (s.substring(3).equals("nospam")) {
				if(spamThread != null)
				spamThread.terminate();
			} else if (s.substring(3).equals("inactive")) {
				isResponseActiveEnabled_ = false;
			} else if (s.substring(3).equals("active")) {
				isResponseActiveEnabled_ = true;
			} else if (s.substring(3).startsWith("lag")) {
				// The number is read from index 7, one character past "lag", so "*?*lag 200" sets
				// lag_ to 200. A bare "*?*lag" or a non-number throws a RuntimeException that is
				// swallowed, which leaves lag_ as it was.
				try {
					lag_ = Integer.parseInt(s.substring(7));
				} catch (RuntimeException e) {
				}
				D.i("Console", "Lag for " + lag_);
			} else if (s.substring(3).equals("nolag")) {
				lag_ = 0;
				D.i("Console", "Lag for " + lag_);
			} else if (s.substring(3).equals("dcin")) {
				if(coreSocket_ != null)
				coreSocket_.testDC("in");
			} else if (s.substring(3).equals("dcout")) {
				if(coreSocket_ != null)
				coreSocket_.testDC("out");
			} else if (s.substring(3).equals("dcsocket")) {
				if(coreSocket_ != null)
				coreSocket_.testDC("out");
			} else if (s.substring(3).equals("test")) {
				createGameRoom("room", "", "");
			}
			
		} else {
			sendInOrder(new Msg(2560, new String[] { s }));
		}
	}

	/**
	 * Sends its counter as public chat about once a second, with values 0 through 100, so at most
	 * 101 messages. terminate stops it at the next loop check, after the current sleep.
	 */
	public class PublicChatterThread extends Thread {
		private int i = 0;
		private boolean enabled = true;

		@Override
		public void run() {
			while (enabled) {
				sendInOrder(new Msg(2560,
						new String[] { i + "" }));
				i++;
				if (i > 100)
					return;
				try {
					sleep(1000);
				} catch (Exception e) {

				}
			}
		}

		public void terminate() {
			enabled = false;
		}
	}

	public void GetMoreUserInfo() {
		sendInOrder(new Msg(2050, null));
	}

	public void GetItemList() {
		sendInOrder(new Msg(2052, null));
	}

	public void UpdateGameList() {
		sendInOrder(new Msg(3840, null));
	}

	public void UpdateUserInfoMore(String[] info) {
		sendInOrder(new Msg(2056, info));
	}

	public void mute(String[] info) {
		sendInOrder(new Msg(4518, info));
	}

	public void suspend(String[] info) {
		sendInOrder(new Msg(4520, info));
	}

	public void Disconnect() {
		sendInOrder(new Msg(256, null));
	}

	public void updateUserAvatar() {
		sendInOrder(new Msg(2083, null));
	}

	public void UpdateOnlineUserList() {
		sendInOrder(new Msg(2064, null));
	}

	public void SearchMatch() {
		// SearchMatch and StopSearchMatch are the only send methods here that check
		// authentication; the others rely on the running check in sendInOrder.
		if (getIsAuthenticated())
			sendInOrder(new Msg(3072,
					new String[] { GAME_ID }));
	}

	public void StopSearchMatch() {
		if (getIsAuthenticated())
			sendInOrder(new Msg(4097, null));
	}

	public void surrender(int myTurn) {
		sendInOrder(new Msg(4098, new String[] {
				"surrender", myTurn + "" }));
	}

	public void UpdateGameRoomList() {
		sendInOrder(new Msg(2080, null));
	}

	public void UpdateGameRoomMemberList(String roomId) {
		sendInOrder(new Msg(2069,
				new String[] { roomId }));
	}

	/**
	 * Applies the pending data from index 2 onward to the local profile only, without sending
	 * anything; a pending array of five entries passes its last three.
	 */
	public void confirmUserInfoMoreUpdate() {
		// the pending array starts with the avatar and display name; the email comes at [2]
		updateUserInfoMore(java.util.Arrays.copyOfRange(tempUserInfoMore_, 2, tempUserInfoMore_.length));
	}

	public void useItem(int type, int slot) {
		sendInOrder(new Msg(4485, new String[] { type
				+ "", slot + "" }));
	}

	public void useEmo(int type, int user1, int user2) {
		sendInOrder(new Msg(4488, new String[] { type + "",
				user1 + "", user2 + "" }));
	}

	public void poke(String userid) {
		sendInOrder(new Msg(4462, new String[] { userid, "poke" }));
	}
	public void pokeResponse(String userid, String response) {
		sendInOrder(new Msg(4462, new String[] { userid, "response", response }));		
	}
	
	public void sendRoomInvitation(String userid) {
		sendInOrder(new Msg(4384, new String[] { userid }));
	}

	public void createGameRoom(String name, String type, String password) {
		sendInOrder(new Msg(4128, new String[] { name, type, password }));
	}
	
	public void joinGameRoom(String roomId, String password) {
		sendInOrder(new Msg(4133, new String[] { roomId, password }));
	}
	
	public void leaveGameRoom() {
		sendInOrder(new Msg(4097, null));
	}
	
	public void changeScore(int d) {
		sendInOrder(new Msg(4454, new String[] { d + "" }));
	}
	
	public void changeCash(int d) {
		sendInOrder(new Msg(4456, new String[] { d + "" }));
	}
	
	public void getMails() {
		sendInOrder(new Msg(4441, null));
	}
	
	public void getAllMailHead() {
		sendInOrder(new Msg(4534, null));
	}
	
	public void getMailContent(String mailid) {
		sendInOrder(new Msg(4443, new String[] { mailid }));
	}
	
	public void addMail(String receiver_uid, String title, String content) {
		sendInOrder(new Msg(4445, new String[] { receiver_uid, title, content }));
	}
	
	public void removeMail(String mailid) {
		sendInOrder(new Msg(4447, new String[] { mailid }));
	}
	
	public void removeAllMail() {
		sendInOrder(new Msg(4530, null));
	}
	
	public void changePassword(String oldpw, String newpw) {
		sendInOrder(new Msg(4457, new String[] { oldpw, newpw }));
	}
	
	public void requestDraw() {
		sendInOrder(new Msg(4421, new String[] { "request" }));
	}
	
	public void acceptDraw() {
		sendInOrder(new Msg(4421, new String[] { "accept" }));
	}
	
	public void refuseDraw() {
		sendInOrder(new Msg(4421, new String[] { "refuse" }));
	}
	
	public void QuitGame() {
		sendInOrder(new Msg(4098, new String[]{"quit"}));
	}

	public void updateGameBoard(String[] move) {
		sendInOrder(new Msg(4506, move));
	}
	
	public void confirmPowerUp(int type, int params) {
		sendInOrder(new Msg(4540, new String[] { type + "", params + "" }));
	}
	
	public void endGame(int type) {
		sendInOrder(new Msg(4098, new String[] { "over", type + "" }));
	}
	
	public void clientPut(String[] move) {
		sendInOrder(new Msg(8194, move));
	}

	public void notifyNext(int type) {
		sendInOrder(new Msg(8201, new String[] { type + "" }));
	}
	
	public void getMatchHistory(String gameid, String userid) { 
		sendInOrder(new Msg(4498, new String[] { gameid, userid } ));
	} 
	
	public void getUserRank(String range, String type) {
		sendInOrder(new Msg(4400, new String[] { range, type }));
	}
	
	public void responseActive() {
		if(isResponseActiveEnabled_) {
			D.i("Active", "Sent");
			sendInOrder(new Msg(4465, null));
		}
	}
	
	public void goReady() {
		sendInOrder(new Msg(4144, null));
	}
	
	public void updateFriendStatus() {
		sendInOrder(new Msg(4428, null));
	}
	
	public void removeFriend(String uid) {
		sendInOrder(new Msg(4432, new String[] { uid }));
	}
	
	public void addFriend(String uid) {
		sendInOrder(new Msg(4435, new String[] { uid }));
	}

	public void waitForEnd() {
		sendInOrder(new Msg(4101, new String[] { }));
	}

	public void SendInGameChat(String data) {
		sendInOrder(new Msg(2564, new String[] { data }));
	}
	
	public void sendPublicChat(String data) {
		sendInOrder(new Msg(2560, new String[] { data }));
	}
	
	public void sendPrivateChat(String data, String friendid) {
		sendInOrder(new Msg(2816, new String[] { data, friendid }));
	}

	// Update User Info

	public void setOpponentInfo(UserInfo u) {
		opponentInfo_ = u;
	}

	public UserInfo getOpponentInfo() {
		return opponentInfo_;
	}

	public void setOpponentInfoMore(UserInfoMore u) {
		opponentInfoMore_ = u;
	}

	public UserInfoMore getOpponentInfoMore() {
		return opponentInfoMore_;
	}

	/**
	 * The first call builds the object from the array and then also applies the same array through
	 * update.
	 */
	public void updateUserInfoMore(String[] i) {
		if (myInfoMore_ == null)
			myInfoMore_ = new UserInfoMore(i);
		myInfoMore_.update(i);
	}

	public void setTempUserInfoMoreData(String[] i) {
		tempUserInfoMore_ = i;
	}

	public void UpdateAuthenticatedUserInfo(String[] info) {
		// info needs at least eight entries: indexes 0 to 7 are copied in order and the state is
		// set to online. The null check rebuilds the object if it is missing.
		if (myInfo_ == null)
			myInfo_ = new UserInfo();
		myInfo_.Update(info[0], info[1], info[2], info[3], info[4], info[5],
				info[6], info[7], UserInfo.USER_STATE_ONLINE);
	}

	public UserInfo getUserInfo() {
		return myInfo_;
	}

	public UserInfoMore getUserInfoMore() {
		return myInfoMore_;
	}

	public void setIsGuest(boolean b) {
		isGuest_ = b;
	}

	public boolean getIsGuest() {
		return isGuest_;
	}

	// DATABASE
	public void dbOpen() {
		dbAdapter_.open();
	}

	public void dbUpdate() {
		dbAdapter_.update(myInfo_);
	}

	public Cursor dbGetAll() {
		return dbAdapter_.getAll();
	}

	public void dbDeleteAll() {
		dbAdapter_.deleteAll();
	}

	public void dbInsert(String usid, String pwd, String avt, String uname) {
		dbAdapter_.insert(usid, pwd, avt, uname);
	}

	public void dbClose() {
		dbAdapter_.close();
	}

	/**
	 * Maps a numeric score string to a level using ascending thresholds, each bound exclusive. For
	 * example, "75" is not under 40 but is under 80, so it gives Level 3. Values of 500000 and
	 * above, and text that is not an int, give Level ??; negative values give Level 1.
	 */
	public static String GetRankName(String s) {
		try {
			int i = Integer.parseInt(s);
			if (i < 25)
				return "Level 1";
			else if (i < 40)
				return "Level 2";
			else if (i < 80)
				return "Level 3";
			else if (i < 140)
				return "Level 4";
			else if (i < 230)
				return "Level 5";
			else if (i < 365)
				return "Level 6";
			else if (i < 500)
				return "Level 7";
			else if (i < 700)
				return "Level 8";
			else if (i < 1000)
				return "Level 9";
			else if (i < 1500)
				return "Level 10";
			else if (i < 2200)
				return "Level 11";
			else if (i < 3000)
				return "Level 12";
			else if (i < 4000)
				return "Level 13";
			else if (i < 5500)
				return "Level 14";
			else if (i < 7700)
				return "Level 15";
			else if (i < 10000)
				return "Level 16";
			else if (i < 14000)
				return "Level 17";
			else if (i < 20000)
				return "Level 18";
			else if (i < 30000)
				return "Level 19";
			else if (i < 45000)
				return "Level 20";
			else if (i < 55000)
				return "Level 21";
			else if (i < 70000)
				return "Level 22";
			else if (i < 85000)
				return "Level 23";
			else if (i < 100000)
				return "Level 24";
			else if (i < 120000)
				return "Level 25";
			else if (i < 150000)
				return "Level 26";
			else if (i < 190000)
				return "Level 27";
			else if (i < 230000)
				return "Level 28";
			else if (i < 280000)
				return "Level 29";
			else if (i < 340000)
				return "Level 30";
			else if (i < 420000)
				return "Level 31";
			else if (i < 500000)
				return "Level 32";
			else
				return "Level ??";
		} catch (NumberFormatException e) {
			return "Level ??";
		}
	}

	/**
	 * Builds a fresh Message on each call, with type as what and data as obj, and posts it to the
	 * activity's handler.
	 */
	public void notifyHandler(int type, Object data) {
		Message m = new Message();
		m.what = type;
		m.obj = data;
		handler_.sendMessage(m);
	}

	public void notifyHandler(Msg msg) {
		handler_.sendMessage(msg2uiMsg(msg));
	}

	/**
	 * Maps a protocol message to a UI message: its type becomes what and its string array becomes
	 * obj.
	 */
	private Message msg2uiMsg(Msg msg) {
		Message m = new Message();
		m.what = msg.GetType();
		m.obj = msg.GetMsgStrings();
		return m;
	}

	/**
	 * Formats a log tag as [id.type.first string]; for id 7, type 2560 and first string hi it
	 * gives [7.2560.hi]. With no strings, or when reading the first one fails, the part after the
	 * second dot is empty, as in [7.2560.].
	 */
	public static String getMsgContent(Msg msg) {
		String result = "[" + msg.GetId() + "." + msg.GetType() + ".";
		if (msg.GetMsgStrings() != null) {
			try {
				result = result + msg.GetMsgStringAt(0);
			} catch (Exception e) {
				result = result + "";
			}
		}
		return result + "]";
	}

	// constants
	public static final int COMMON_SERVER_PORT = 13344;
	public static final int INFO_SERVER_PORT = 13343;
	public static final int GAME_SERVER_PORT = 13342;
	/**
	 * The package whose version the constructor reads for versionName and the server info request.
	 */
	public static final String PACKAGE_NAME = "blocks.gphone.main";
	public static final int MAX_AVA_ID = 101;
	/** The servers' host: the names below, or the one the system property blocks.server gives */
	private static final String SERVER_HOST = System.getProperty("blocks.server");
	/**
	 * When the property is set, the avatar URLs use its host with the common server port.
	 */
	public static final String AVATAR_SERVER = SERVER_HOST == null ? "http://avatars.example/"
			: "http://" + SERVER_HOST + ":" + COMMON_SERVER_PORT + "/";
	public static final String AVATAR_SERVER_UPLOAD = AVATAR_SERVER + "upload.php";
	public static final int MAX_CHAT_RECORDS = 20;
	
	public static final int UPDATE_ROOM_LIST_TIMER = 5000;
	public static final int UPDATE_ONLINE_PLAYER_TIMER = 30000;
	public static final int UPDATE_FRIENDS_STATUS_TIMER = 30000;

	public static final int POKE_TIME_OUT = 20;
	public static final int RESTART_TIME_OUT = 15;

	// UPDATE
	public static final String BUILD_DATE = "2010-09-19";
	public static final String NEWS_TEXT = 
			"1. Mail Management.\n" + 
			"2. Auto DC recovery. \n" + 
			"3. User is bound to phone. (No more Guests or creating spammer account)\n" + 
			"4. Officers can suspend or mute users.\n";

	// BLOCKS GPHONE
	public static final String GAME_ID = "4";
	public static final String GAME_NAME = "Blocks";
	/**
	 * The host that GetServerInfo connects to on the info port.
	 */
	public static final String SERVER_URL = SERVER_HOST == null ? "game-server.example" : SERVER_HOST;
	public static final int GAMEPLAY_TIMER = 59000;
	public static final int SCORE_PER_LINE = 1;
	public static final long UPDATE_ANIMATION_TIMER = 100;
	public static final int UPDATE_GAME_BOARD_TIMER = 5000;

}
