package blocks.gphone.net;

import static org.junit.Assert.*;

import blocks.gphone.manager.Core;

import ding.commons.Msg;

import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 6: the socket's message id bookkeeping. */
@RunWith(RobolectricTestRunner.class)
public class CoreSocketThreadTest {

	private static CoreSocketThread queued(int... types) {
		CoreSocketThread t = new CoreSocketThread(null);
		for (int type : types)
			t.add(new Msg(type, null));
		return t;
	}

	private static String list(CoreSocketThread t) {
		StringBuilder s = new StringBuilder();
		for (Msg m : t.copyMsgList())
			s.append(m.GetId()).append('.').append(m.GetType()).append(' ');
		return s.toString().trim();
	}

	@Test
	public void confirmDropsWhatTheServerHasAndMovesTheSendIndex() {
		CoreSocketThread t = queued(1, 2, 3, 4, 5);
		t.msgList(t.copyMsgList(), 4); // ids 0..3 sent
		t.confirmLastCorrectSendId(2, 1); // regular: keep sending after what was sent
		// Ids 0 and 1 are dropped; index 2 points at id 4, the first one not yet sent.
		assertEquals("2.3 3.4 4.5", list(t));
		assertEquals(2, t.getSendIndex());
		t.confirmLastCorrectSendId(3, 0); // mismatch: send again from the confirmed one
		// Index 0 sends id 3 again.
		assertEquals("3.4 4.5", list(t));
		assertEquals(0, t.getSendIndex());
		t.confirmLastCorrectSendId(9, 1); // unknown id: the socket gives up
		assertEquals("", list(t));
		assertFalse(t.isRunning());
	}

	@Test
	public void cleanKeepsFromTheServersIdDropsRepeatableTypesAndRenumbers() {
		CoreSocketThread t = queued(4128, 2560, 4133, 2080, 2564, 4506, 4097, 4454);
		// With server id 1, id 0 (4128) is dropped, the types 2080, 2564, 4506 and 4454 are
		// dropped, the three left are renumbered 1 to 3 and the next id is 4.
		t.cleanMsgList(1);
		assertEquals("1.2560 2.4133 3.4097", list(t));
		assertEquals(4, t.getSendMsgId());
	}

	/** The resync requests the socket sends when it reads these ids at this read id. */
	private static String resyncs(int read, int... ids) throws Exception {
		// Binds the client's own server address and port, so no other server can run here; this
		// class does not extend StandInTest.
		try (ServerSocket ss = new ServerSocket(Core.GAME_SERVER_PORT, 1, InetAddress.getByName(Core.SERVER_URL))) {
			CoreSocketThread t = new CoreSocketThread(null);
			Thread connect = new Thread(t::initializeSocket); // it waits for our stream header
			connect.start();
			try (Socket s = ss.accept()) {
				s.setSoTimeout(10000);
				ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
				// Writes our stream header, which initializeSocket needs before its input stream
				// can be built.
				out.flush();
				ObjectInputStream in = new ObjectInputStream(s.getInputStream());
				// The socket is set up before its read id is set and its reader starts.
				connect.join();
				t.msgId(read, 0);
				t.start();
				for (int id : ids) {
					Msg m = new Msg(2561, null);
					m.SetId(id);
					out.writeObject(m);
				}
				s.shutdownOutput(); // the socket reads them all, then closes
				String r = "";
				try {
					// The loop ends only with EOFException, once the socket has closed its output.
					for (Msg m;; r += m.GetId() + "." + m.GetType() + Arrays.toString(m.GetMsgStrings()))
						m = (Msg) in.readObject();
				} catch (EOFException e) {
				}
				return r;
			}
		}
	}

	@Test
	public void aMessageAheadOfTheReadIdAsksOnceForAResync() throws Exception {
		// 990 is behind 997, so no resync is sent.
		assertEquals("", resyncs(997, 990));
		// Two messages ahead still give one request, carrying the read id 997.
		assertEquals("-1.4526[997, 0]", resyncs(997, 998, 999));
		assertEquals("-1.4526[997, 0]", resyncs(997, 3)); // ahead after a wrap
	}
}
