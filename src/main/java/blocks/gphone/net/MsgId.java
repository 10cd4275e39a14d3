package blocks.gphone.net;

/**
 * MsgId class is designed to maintain the socket Msg ID and keep it within 0..999.
 * The main Socket uses this class to keep track of the sequence of Msgs sent
 * from/to the server. 
 *
 */
public class MsgId {
	/** Maximum message ID */
	public static final int MAX = 999;
	
	/** Current message ID */
	private int id_ = 0;
	
	/** Constructor */
	public MsgId(int id) {
		id_ = id;
	}
	
	/** Get the current message ID */
	public int getId() {
		return id_;
	}
	
	/** Set the current message ID */
	public void setId(int aId) {
		id_ = aId;
	}
	
	/** Move to the next message ID, wrapping to 0 after MAX */
	public void next() {
		++id_;
		if (id_ > MAX) {
			id_ = 0;
		}
	}
}
