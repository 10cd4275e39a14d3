/*
 * Checks small rules of the manager: chat history trimming, UserInfo cloning and rank names at
 * their edges.
 */
package blocks.gphone.manager;

import static org.junit.Assert.*;

import org.junit.Test;

public class ManagerRulesTest {

	@Test
	public void chatDataKeepsTheNewestRecords() {
		ChatData chats = new ChatData();
		for (int i = 0; i < Core.MAX_CHAT_RECORDS + 5; i++)
			chats.addChat(new String[] { "line " + i, "" + i, "name " + i, "ava", "12:0" + i });
		assertEquals(Core.MAX_CHAT_RECORDS, chats.getSize());
		assertEquals("line 5", chats.getChatAt(0));
	}

	@Test
	public void aCloneKeepsTheStateAndGroup() {
		UserInfo u = new UserInfo("7", "ann", "Ann", "3", "", "10", "1", "5", UserInfo.USER_STATE_GAMING, "2");
		UserInfo c = u.clone();
		assertEquals("Gaming", c.GetUserStateString());
		assertEquals("2", c.getGid());
	}

	@Test
	public void rankNamesAtTheirBounds() {
		// 24 and 25 fall on either side of the first step; 500000 and non-numeric text both give
		// "Level ??".
		assertEquals("Level 1", Core.GetRankName("24"));
		assertEquals("Level 2", Core.GetRankName("25"));
		assertEquals("Level 32", Core.GetRankName("499999"));
		assertEquals("Level ??", Core.GetRankName("500000"));
		assertEquals("Level ??", Core.GetRankName("many"));
	}
}
