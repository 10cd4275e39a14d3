/*
 * Builds a game room from a flat field array as received. It keeps the player counts as strings
 * and parses only the password flag and the state.
 */
package blocks.gphone.manager;

import java.util.Arrays;

public class GameRoom {

	private String id_;
	private String name_;
	private String type_;
	private boolean hasPW_;
	private String currentPlayerNumber_;
	private String maxPlayerNumber_;
	private int state_;
	private UserInfo host_;

	/**
	 * f: id, name, type, "1" if it has a password, current and max player count, state, then the
	 * host's 8 user fields.
	 */
	public GameRoom(String[] f) {
		id_ = f[0];
		name_ = f[1];
		type_ = f[2];
		// Only the exact string "1" sets the flag.
		hasPW_ = f[3].equals("1");
		currentPlayerNumber_ = f[4];
		maxPlayerNumber_ = f[5];
		// A non-numeric state throws NumberFormatException out of the constructor.
		state_ = Integer.parseInt(f[6]);
		// Arrays.copyOfRange pads with nulls when f ends early, so a short array gives a host with
		// null fields rather than an exception.
		host_ = new UserInfo(Arrays.copyOfRange(f, 7, 7 + UserInfo.MEMBER_COUNT));
	}

	public String getId() {
		return id_;
	}

	public String getName() {
		return name_;
	}

	public String getType() {
		return type_;
	}

	public boolean hasPW() {
		return hasPW_;
	}

	public String getCurrentPlayerNumber() {
		return currentPlayerNumber_;
	}

	public String getMaxPlayerNumber() {
		return maxPlayerNumber_;
	}

	public UserInfo getHost() {
		return host_;
	}

	public int getState() {
		return state_;
	}

	public void setState(int state) {
		state_ = state;
	}
}
