/*
 * Holds one mail's header fields, read state and body. The array constructor fills the header from
 * a received record, and the body is set later through setContent.
 */
package blocks.gphone.manager;

public class Mail {

	private String id_;
	private String fromDispName_;
	private String fromAvatar_;
	private String fromId_;
	private String title_;
	private String createTime_;
	private int state_;
	private String content_;

	/**
	 * Leaves every field null and the state 0, which is neither of the two states getState
	 * documents, until the setters fill them.
	 */
	public Mail() {
	}

	/**
	 * s: id, from display name, from avatar, from id, title, time, state.
	 */
	public Mail(String[] s) {
		id_ = s[0];
		fromDispName_ = s[1];
		fromAvatar_ = s[2];
		fromId_ = s[3];
		title_ = s[4];
		createTime_ = s[5];
		// Goes through setState(String), so a non-numeric state throws NumberFormatException; s
		// needs at least 7 entries.
		setState(s[6]);
	}

	public String getId() {
		return id_;
	}

	public void setId(String id) {
		id_ = id;
	}

	public String getFromDispName() {
		return fromDispName_;
	}

	public void setFromDispName(String fromDispName) {
		fromDispName_ = fromDispName;
	}

	public String getFromAvatar() {
		return fromAvatar_;
	}

	public void setFromAvatar(String fromAvatar) {
		fromAvatar_ = fromAvatar;
	}

	public String getFromId() {
		return fromId_;
	}

	public void setFromId(String fromId) {
		fromId_ = fromId;
	}

	public String getTitle() {
		return title_;
	}

	public void setTitle(String title) {
		title_ = title;
	}

	public String getCreateTime() {
		return createTime_;
	}

	public void setCreateTime(String createTime) {
		createTime_ = createTime;
	}

	/**
	 * 1 unread, 2 read.
	 */
	public int getState() {
		return state_;
	}

	public void setState(int state) {
		state_ = state;
	}

	public void setState(String state) {
		// Parses the state text, for example "2" to 2 for a read mail.
		state_ = Integer.parseInt(state);
	}

	/**
	 * Null until the content is loaded.
	 */
	public String getContent() {
		return content_;
	}

	public void setContent(String content) {
		content_ = content;
	}
}
