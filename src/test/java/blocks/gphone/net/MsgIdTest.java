/*
 * Checks that MsgId reaches MAX itself and wraps to 0 on the next step.
 */
package blocks.gphone.net;

import static org.junit.Assert.*;

import org.junit.Test;

public class MsgIdTest {

	@Test
	public void idWrapsToZeroAfterMax() {
		MsgId id = new MsgId(MsgId.MAX - 1);
		id.next();
		assertEquals(MsgId.MAX, id.getId());
		id.next();
		assertEquals(0, id.getId());
	}
}
