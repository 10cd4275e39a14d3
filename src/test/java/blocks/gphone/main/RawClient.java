package blocks.gphone.main;

import ding.commons.Msg;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** A second client speaking the protocol on a raw socket to the stand-in (NOTES' table). */
public class RawClient {
	private final ObjectOutputStream out;
	private final List<Msg> got = new ArrayList<Msg>();
	private int id;

	private RawClient() throws Exception {
		Socket s = new Socket(StandInServer.HOST, StandInServer.GAME_PORT);
		// The output stream is created and flushed before the input stream. ObjectInputStream's
		// constructor blocks until it reads the peer's header, so the other order can deadlock.
		out = new ObjectOutputStream(s.getOutputStream());
		out.flush();
		ObjectInputStream in = new ObjectInputStream(s.getInputStream());
		// Collects every message until the stream fails or closes, then ends without a word.
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Msg m = (Msg) in.readObject();
					synchronized (got) {
						got.add(m);
					}
				}
			} catch (Exception e) {
			}
		});
		// A daemon thread, so it never keeps the JVM alive after the tests.
		t.setDaemon(true);
		t.start();
	}

	/** Signs up (unless login is "0", a guest) and signs in; returns once 1792 came. */
	public static RawClient signIn(String login, String display) throws Exception {
		RawClient r = new RawClient();
		if (!login.equals("0"))
			r.send(8208, login, "pw", display, "", "4");
		r.send(1536, login, "pw", "4");
		r.next(1792);
		return r;
	}

	public void send(int type, String... f) throws Exception {
		Msg m = new Msg(type, f);
		// Ids count up from 0 for each client.
		m.SetId(id++);
		out.writeObject(m);
		out.flush();
	}

	/** Waits for the first message of this type not taken yet, and takes it. */
	public String[] next(int type) {
		Msg[] m = new Msg[1];
		AppHost.until(() -> {
			synchronized (got) {
				for (Msg x : got)
					if (x.GetType() == type) {
						// Removing is safe here because the loop returns at once without touching
						// the iterator again.
						got.remove(x);
						m[0] = x;
						return true;
					}
			}
			return false;
		});
		// until's result is not checked, so a missing message shows up here instead.
		if (m[0] == null)
			throw new AssertionError("no " + type);
		return m[0].GetMsgStrings();
	}

	/** The texts of the lobby chats received so far. */
	public List<String> chats() {
		List<String> l = new ArrayList<String>();
		synchronized (got) {
			for (Msg x : got)
				if (x.GetType() == 2561)
					l.add(x.GetMsgStringAt(0));
		}
		return l;
	}
}
