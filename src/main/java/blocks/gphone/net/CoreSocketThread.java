package blocks.gphone.net;

import blocks.gphone.debug.D;
import blocks.gphone.manager.Core;

import ding.commons.Msg;
import ding.commons.MsgDict;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * CoreSocketThread is a class to encapsulate the low-level socket 
 * connect and disconnect operation, and holds the basic functionalities
 * such as read/send messages from/to the server.
 *
 */
public class CoreSocketThread extends Thread {
	private ObjectOutputStream out_; // the OutputStream
	private ObjectInputStream in_; // the InputStream
	private Socket socket_; // the main comm socket
	/**
	 * Both the read thread (acknowledgements) and SendThread write to out_, so whole writes are
	 * serialized here to keep two objects from interleaving on the stream.
	 */
	private Object sendLock = new Object(); // sync object for writing
	private Core core_; // the core object to get notified upon Msg reception
	/**
	 * Entries before sendIndex_ were written but are not yet confirmed. Entries from sendIndex_ on
	 * are still unsent. Both this list and sendIndex_ are guarded by the msgList_ monitor.
	 */
	private LinkedList<Msg> msgList_ = null; // store the msg to be sent to the
												// server
	private boolean isRunning_ = false; // status flag for the thread
	private boolean isMsgIdResyncInProgress_ = false; // flag for message ID
														// syncing
	private MsgId readMsgId_ = new MsgId(0); // id of the msg just read
	private MsgId sendMsgId_ = new MsgId(0); // id of the next msg to be sent
	private int sendIndex_ = 0; // pointing of the index of next to be sent Msg

	/**
	 * Constructor
	 * 
	 * @param aCore
	 *            The Core object, for notification upon Msg receiption
	 */
	public CoreSocketThread(Core aCore) {
		// assign
		msgList_ = new LinkedList<Msg>();
		isRunning_ = true;
		core_ = aCore;
	}

	/**
	 * Initialize the ObjectInputStream, ObjectOutputStream and the inner main
	 * comm Socket
	 */
	public boolean initializeSocket() {
		boolean result = false;
		try {
			// initialize the socket extenal connections
			socket_ = new Socket();
			// Connect gives up after 5000 ms rather than blocking indefinitely.
			socket_.connect(new InetSocketAddress(Core.SERVER_URL, Core.GAME_SERVER_PORT), 5000);
			// initialize the IO
			out_ = new ObjectOutputStream(socket_.getOutputStream());
			in_ = new ObjectInputStream(socket_.getInputStream());

			result = true;

		} catch (Exception ex) {
			ex.printStackTrace();
			result = false;
			try {
				socket_.close();
			} catch (IOException e) {
			}
		}

		return result;
	}

	/**
	 * Start up the threads for Msg receive and send
	 */
	public void startup() {
		// kick off the send thread
		(new SendThread()).start();

		// start the socket thread itself
		start();
	}

	/**
	 * The method that starts the Socket only, won't start the send and read
	 * threads
	 */
	public boolean startupWithNoSendReadThread() {
		return initializeSocket();
	}

	/**
	 * Call this method to initialize and start the Msg Send thread.
	 */
	public void startSendThread() {
		// kick off the SendThread
		(new SendThread()).start();
	}

	/**
	 * The core thread method, responsible for reading messages from the server
	 * and notify the core.
	 */
	@Override
	public void run() {
		Msg inMsg = null;
		int correctReadCount = 0;
		while (isRunning_) {
			try {
				// read the Msg, block if non exists
				inMsg = (Msg) in_.readObject();
				D.i("Read:", Core.getMsgContent(inMsg));

				// notify the Core about the incoming new message
				if (inMsg.GetId() == -1) {
					core_.notifyHandler(inMsg);
				} else {
					// In-order message. Every 21st one triggers an acknowledgement of type "1"
					// carrying the id just read, sent before readMsgId_ advances.
					if (inMsg.GetId() == readMsgId_.getId()) {
						isMsgIdResyncInProgress_ = false;

						// send correct read count to server
						if (++correctReadCount > 20) {
							Msg outMsg = new Msg(MsgDict.C_LAST_CORRECT_SEND_ID, 
									new String[] {
									readMsgId_.getId() + "", "1" });
							
							// agreed read msg id is just for syn purpose
							outMsg.SetId(-1);
							doSend(outMsg);
							correctReadCount = 0;
						}

						// increase the read Msg next expected ID
						readMsgId_.next();
						core_.notifyHandler(inMsg);
					}
					else if (inMsg.GetId() > readMsgId_.getId() || 
							(inMsg.GetId() < 499 && readMsgId_.getId() > 499)) {
						// Only one type "0" resync request goes out until an in-order message
						// clears the flag.
						if (!isMsgIdResyncInProgress_) {
							isMsgIdResyncInProgress_ = true;

							Msg outMsg = new Msg(
									MsgDict.C_LAST_CORRECT_SEND_ID, 
									new String[] {readMsgId_.getId() + "", "0" });
							// agreed read msg id is just for syn purpose
							outMsg.SetId(-1);
							doSend(outMsg);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();

				// in case of error, close all the connections
				D.i("DC Detected!", "ReadThread");

				// notify the Core to close itself
				shutdownSelf();
			}
		}
	}

	/**
	 * Method to force the read thread read the next msg. This is supposed to be
	 * called before the thread is started A time out value is used to prevent
	 * blocking
	 */
	public Msg readSpecificMsgOrTimeout(int msgType, int timevalue_ms) {
		// Must be called before run() starts, or two readers would share in_. A message of another
		// type is consumed and lost, and null is returned.
		Msg m = null;
		try {
			socket_.setSoTimeout(timevalue_ms);
			m = (Msg) in_.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Restores the infinite timeout the read loop relies on, whether or not the read
			// succeeded.
			socket_.setSoTimeout(0);
		} catch (SocketException e) {
			e.printStackTrace();
		}

		if (m == null || m.GetType() != msgType) {
			return null;
		}

		return m;
	}

	/**
	 * This is the method to be called by the thread itself to close the Core
	 * and write back messages to the server
	 */
	public synchronized void shutdownSelf() {
		// Synchronized together with the isRunning_ check, so when both threads detect the
		// disconnect, only one runs the shutdown.
		if (isRunning_) {
			isRunning_ = false;
			
			// wake up the send thread blocked on the lock
			synchronized (msgList_) {
				// SendThread wakes, sees isRunning_ false and exits.
				msgList_.notify();
			}

			// close the opened streams
			try {
				out_.close();
				in_.close();
				socket_.close();
			} catch (Exception ex) {
				try {
					socket_.close();
				} catch (Exception e) {
				}
			}

			// in case the client logged out or is not running
			// shutdown correctly
			if (core_ == null || 
					!core_.getIsRunning() || !core_.getIsAuthenticated()) {
				disconnect();
			} else {	
			    // notify the Core to do the reconnect
                core_.reconnectSocket();
			}
		}
	}

	/**
	 * Method to confirm the last msg the server has received. The SendThread
	 * then should remove the msg prior to this one from msgList
	 * 
	 * @param sentMsgId
	 *            The id of the last Msg the server has received correctly
	 */
	public void confirmLastCorrectSendId(int sentMsgId, int type) {
		// type 1 is the periodic confirmation and type 0 the resync after a mismatch. Only written
		// entries (below sendIndex_) are searched. If no id matches, the connection is dropped.
		D.i("confirmLastCorrectSendId" + 
		    (type == 1 ? "REGULAR" : "DISMATCH"), "STARTED===============");
		synchronized (msgList_) {
			D.i("ConfirmLastCorrectSendId MySendId:" + sendMsgId_.getId()
					+ " LastSendId:" + sentMsgId, "SendIndex:" + sendIndex_);

			// empty list, remove nothing
			if (msgList_.size() == 0) {
				sendIndex_ = 0;
				return;
			}

			// head msg is already the confirmed one, so nothing to remove
			if (sendIndex_ == 0) {
				if (msgList_.get(sendIndex_).GetId() == sentMsgId)
					return;
			}

			Msg correctSentMsg = null;
			int i = sendIndex_ - 1;
			// find the last msg just sent
			for (; i >= 0; --i) {
				D.i("ConfirmLastCorrectSendId:" + i, Core
						.getMsgContent(msgList_.get(i)));
				if (msgList_.get(i).GetId() == sentMsgId) {
					correctSentMsg = msgList_.get(i);
					break;
				}
			}

			if (correctSentMsg == null) {
				D.e("ConfirmLastCorrectSendId:", "Msg with id not found");
				disconnect();
				return;
			}

			// remove all the msg prior to it
			Msg tempHead = msgList_.getFirst();
			// The confirmed message stays at the head, and everything before it is removed.
			while (tempHead != correctSentMsg) {
				msgList_.removeFirst();
				tempHead = msgList_.getFirst();
			}

			if (type == 0) {
				// DISMATCH
				sendIndex_ = 0;
			} else if (type == 1) {
				// REGULAR
				sendIndex_ = sendIndex_ - i;
			}

			D.i("ConfirmLastCorrectSendId NewSendIndex", sendIndex_ + "");
		}
		D.i("confirmLastCorrectSendId", "FINISHED===============");
	}

	/**
	 * The public method to queue up the message to be sent. The SendThread will
	 * then take the Msg and write it to yhe server
	 * 
	 * @param newObj
	 *            The Msg to be sent
	 */
	public void add(Msg newObj) {
		if (msgList_ != null) {
			synchronized (msgList_) {
				// The id is assigned under the same lock as the append, so ids in the list are
				// consecutive in list order, wrapping after 999.
				newObj.SetId(sendMsgId_.getId());
				sendMsgId_.next();

				// add the msg to be sent to the end of the link list
				msgList_.addLast(newObj);

				// wake up the SendThread for sending the Msg
				msgList_.notify();
			}
		}
	}

	/**
	 * The method used by SendThread and the read thread to send the Msg out
	 * through the OuputStream
	 * 
	 * @param newObj
	 *            The Msg object to be sent to the server
	 */
	public void doSend(Msg newObj) throws Exception {
		// send the msg to the server using the persistent OutputStream
		synchronized (sendLock) {
			out_.writeObject(newObj);
			out_.flush();
			// Clears the stream's table of written objects. Without this, a resent or changed Msg
			// would go out as a back-reference to its earlier state, and the table would keep
			// growing.
			out_.reset();
		}
	}

	/**
	 * DEBUG method to test DC on a single I/O stream
	 * 
	 * @param channelName
	 *            Can be "in", "out" or "socket"
	 */
	public void testDC(String channelName) {
		// Closing any one of these makes the next read or write fail and runs the normal
		// disconnect path.
		if (channelName.equals("in")) {
			try {
				in_.close();
			} catch (IOException e) {
			}
		} else if (channelName.equals("out")) {
			try {
				out_.close();
			} catch (IOException e) {
			}
		} else if (channelName.equals("socket")) {
			try {
				socket_.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * The method when the developer wants to tear down the server connection.
	 * This is called when the user close the application and will request the
	 * server to log out the user.
	 */
	public void disconnect() {
		// log out through the core and tear down the connection
		// to the server
		if (core_ != null) {
			core_.logout();
		}

		// remove the reference
		core_ = null;

		if (isRunning_) {
			isRunning_ = false;

			// notify the SendThread to stop polling from the msgList_
			if (msgList_ != null) {
				synchronized (msgList_) {
					msgList_.notify();
					msgList_.clear();
				}
			}

			// close the connection
			try {
				out_.reset();
				in_.close();
				out_.close();
				socket_.close();
			} catch (Exception ex) {
				try {
					socket_.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Return true when the WG is connected to the server
	 * 
	 * @return TRUE for connection established and in working, FALSE otherwise
	 */
	public boolean isRunning() {
		return isRunning_;
	}

	/**
	 * Get the IP of this Socket, in case the developer wants
	 * 
	 * @return A the IP address of the remote server
	 */
	public String getIP() {
		return socket_.getInetAddress().getHostAddress();
	}

	/**
	 * Method to dump the msg list to be sent when at failover time.
	 * 
	 * @param aList
	 *            The new messaage list to be used
	 * @param aIndex
	 *            The new sendIndex to be used
	 */
	public void msgList(LinkedList<Msg> aList, int aIndex) {
		D.i("msgList", "STARTED=========");
		synchronized (msgList_) {
			// The list is refilled in place, not replaced, because both threads synchronize on
			// this object.
			msgList_.clear();
			Iterator<Msg> i = aList.iterator();
			Msg toAdd = null;
			while (i.hasNext()) {
				toAdd = i.next();
				msgList_.add(toAdd);
				D.i(Core.getMsgContent(toAdd), "ADDED");
			}
			sendIndex_ = aIndex;
			D.i("msgList", "FINISHED=========");
		}
	}

	/**
	 * Method to save the msg list for failover.
	 * 
	 * @return A copy of current Core msgList
	 */
	public LinkedList<Msg> copyMsgList() {
		D.i("copyMsgList", "STARTED=========");
		LinkedList<Msg> result = new LinkedList<Msg>();
		Msg tempMsg = null;
		synchronized (msgList_) {
			Iterator<Msg> i = msgList_.iterator();
			while (i.hasNext()) {
				tempMsg = i.next();
				result.add(tempMsg);
				D.i(Core.getMsgContent(tempMsg), "RESERVED");
			}
		}
		D.i("copyMsgList", "FINISHED=========");
		return result;
	}

	/**
	 * Method to clean up the msg list when DC occurs and 
	 * the msg id mismatches
	 * 
	 * @param lastCorrectSentMsgId The msg id the server 
	 *        confirmed being sent from the client correctly
	 */
	public void cleanMsgList(int lastCorrectSentMsgId) {
		// Renumbers from the confirmed id. For example, ids [7,8,9,10] with 8 confirmed: 7 is
		// dropped and 8 keeps 8. If 9 is a dropped type, 10 becomes 9 and sendMsgId_ becomes 10.
		// If no id matches, the list empties and sendMsgId_ is set to lastCorrectSentMsgId.
		// sendIndex_ is not changed.
		D.i("cleanMsgList", "STARTED=========");
		synchronized (msgList_) {
			D.i("cleanMsgList", "EXPECT SENT ID:" + lastCorrectSentMsgId);
			D.i("cleanMsgList", "MsgList Size:" + msgList_.size());

			// fill in the id from the last correct sent msg id
			MsgId fillInSendMsgId = new MsgId(lastCorrectSentMsgId);

			// the new list of Msg to be used
			LinkedList<Msg> newMsgList = new LinkedList<Msg>();
			Iterator<Msg> i = msgList_.iterator();
			
			// the boolean value to indicate the new head is set
			boolean hasFound = false;
			
			// the examining Msg
			Msg tempMsg = null;
			while (i.hasNext()) {
				tempMsg = i.next();
				D.i("cleanMsgList:Examining", 
						Core.getMsgContent(tempMsg) + "----");
				if (!hasFound) {
					if (tempMsg != null && 
							tempMsg.GetId() == lastCorrectSentMsgId) {
						D.i("cleanMsgList:New Head", Core.getMsgContent(tempMsg));
						tempMsg.SetId(fillInSendMsgId.getId());
						fillInSendMsgId.next();
						newMsgList.add(tempMsg);
						hasFound = true;
					} else {
						continue;
					}
				} else {
					// these msg types are dropped instead of being resent
					switch (tempMsg.GetType()) {
					case MsgDict.C_GET_ITEM_LIST_INFO:
					case MsgDict.C_GET_ONLINE_USER_LIST:
					case MsgDict.C_GET_GAME_ROOM_LIST:
					case MsgDict.C_PUBLIC_CHAT:
					case MsgDict.C_INGAME_CHAT:
					case MsgDict.C_WHISPER_CHAT:
					case MsgDict.C_CHANGE_SCORE:
					case MsgDict.C_CHANGE_CASH:
					case MsgDict.C_USE_EMO:
					case MsgDict.C_UPDATE_GAME_BOARD:
						D.i("cleanMsgList:Remove", Core.getMsgContent(tempMsg));
						continue;
					default:
						D.i("cleanMsgList:Change", Core.getMsgContent(tempMsg));
						tempMsg.SetId(fillInSendMsgId.getId());
						D.i("cleanMsgList:To", Core.getMsgContent(tempMsg));
						fillInSendMsgId.next();
						newMsgList.add(tempMsg);
						D.i("cleanMsgList:Add", Core.getMsgContent(tempMsg));
						break;
					}
				}
			}

			sendMsgId_.setId(fillInSendMsgId.getId());
			msgList_.clear();
			i = newMsgList.iterator();
			while (i.hasNext()) {
				msgList_.add(i.next());
			}
			D.i("cleanMsgList", "MsgList Size:" + msgList_.size());
		}
		D.i("cleanMsgList", "FINISHED=========");
	}

	/**
	 * Dump the msg id counter when DC is detected
	 * 
	 * @param read
	 *            The current read msg id
	 * @param send
	 *            The current send msg id
	 */
	public void msgId(int read, int send) {
		// Values are stored without checking the 0..999 range.
		readMsgId_.setId(read);
		sendMsgId_.setId(send);
	}

	/**
	 * Get the next expected read message id The Message with that ID is
	 * expected
	 */
	public int getReadMsgId() {
		return readMsgId_.getId();
	}

	/**
	 * Get the next Msg ID to be used.
	 */
	public int getSendMsgId() {
		return sendMsgId_.getId();
	}

	/**
	 * Get the current sendIndex.
	 */
	public int getSendIndex() {
		synchronized (msgList_) {
			return sendIndex_;
		}
	}

	/**
	 * Method to set the new Core in case a fail over happens.
	 * 
	 * @param aCore
	 *            The new Core running on the new device
	 */
	public void core(Core aCore) {
		core_ = aCore;
	}
	
	/**
	 * The SendThread for sending outgoing Msgs to the server
	 *
	 */
	private class SendThread extends Thread {
		@Override
		public void run() {
			Msg msgToSend;
			while (isRunning_) {
				msgToSend = null;
				synchronized (msgList_) {
					// A loop rather than a single wait, so a spurious wakeup cannot send past the
					// end of the list.
					while (msgList_.size() <= sendIndex_ && isRunning_) {
						try {
							msgList_.wait();
						} catch (InterruptedException ex) {
						}
					}

					// After a shutdown wakeup the list may hold no unsent entry, so the failed get
					// yields null instead of ending the thread. sendIndex_ advances before the
					// write. A failed write leaves the message counted as sent until a
					// confirmation resets the index.
					try {
						msgToSend = msgList_.get(sendIndex_);
						++sendIndex_;
					} catch (Exception ex) {
						msgToSend = null;
					}
				}

				// try to send the msg to the server
				if (msgToSend != null) {
					// Written outside the msgList_ lock, so add() is not blocked by network I/O.
					try {
						doSend(msgToSend);
						D.i("Send:" + Core.getMsgContent(msgToSend),
								"SendIndex:" + sendIndex_);
					} catch (Exception e) {
						// in case of error write, we treat it as an DC
						D.i("DC Detected!", "SendThread");
						shutdownSelf();
					}
				}
			}
		}
	}
}
