package blocks.gphone.manager;

import java.util.ArrayList;

/**
 * Chat records, oldest first, each {text, user id, display name, avatar, time}; keeps at most
 * Core.MAX_CHAT_RECORDS.
 */
public class ChatData {

	private ArrayList<String[]> chats_ = new ArrayList<String[]>();

	public void addChat(String[] chat) {
		chats_.add(chat);
		// Drops the oldest record once over the cap: with a cap of N, the add that makes N + 1
		// removes index 0.
		if (chats_.size() > Core.MAX_CHAT_RECORDS) {
			chats_.remove(0);
		}
	}

	public void clear() {
		chats_.clear();
	}

	public int getSize() {
		return chats_.size();
	}

	public String getChatAt(int i) {
		// Indexes follow the record layout above; a shorter array throws.
		return chats_.get(i)[0];
	}

	public String getIdAt(int i) {
		return chats_.get(i)[1];
	}

	public String getDispNameAt(int i) {
		return chats_.get(i)[2];
	}

	public String getAvatarAt(int i) {
		return chats_.get(i)[3];
	}

	public String getTimeAt(int i) {
		return chats_.get(i)[4];
	}
}
