/*
 * A stand-in for the game's server, not the real one. It speaks the client's protocol
 * (ding.commons.Msg over object streams) on the info port 13343 and the game port 13342,
 * serves avatars over HTTP on 13344, and keeps all its state in memory.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import ding.commons.Msg;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Runs the game server in memory for tests. Each game connection gets a Conn thread that reads Msg
 * objects and passes them to accept, then to handle, while holding the server's lock. Info
 * connections get one 512 reply and a 4355 notice, then close, and avatars are served or uploaded
 * over the HTTP server. Accounts, rooms and connections live in maps guarded by that same lock. A
 * dropped connection leaves its account signed in for GRACE_MS so a 4501 bind can take it over;
 * otherwise the timer logs it out. A room takes two players at most, starts a game once both are
 * ready, and is removed when empty. stop() closes all sockets and connections.
 */
public class StandInServer {
	public static final String HOST = "127.0.0.1";
	public static final int GAME_PORT = 13342, INFO_PORT = 13343, AVATAR_PORT = 13344;
	// how long a dropped user's session waits for a bind (4501) before it is logged out
	public static final long GRACE_MS = 30000;

	// tests set this to answer every bind with "fail"
	public volatile boolean refuseBinds;
	// tests set this to answer every room creation with "fail"
	public volatile boolean failRooms;
	// tests set these to make the info server offer ([7] "0") or require ([8] "0") an update
	public volatile boolean offerUpdate, requireUpdate;

	private final ServerSocket game_, info_;
	private final HttpServer http_;
	private final Timer timer_ = new Timer(true);
	private volatile boolean stopped_;
	private final Set<Conn> conns_ = new HashSet<Conn>();
	private final Map<String, Acc> accs_ = new LinkedHashMap<String, Acc>();
	private final Map<String, Room> rooms_ = new LinkedHashMap<String, Room>();
	private final Map<String, byte[]> avatars_ = new ConcurrentHashMap<String, byte[]>();
	private int nextUser_ = 1, nextRoom_ = 1, nextMail_ = 1;

	private static class Acc {
		String id, login, pw, display, email, avatar = "0", last = "";
		String tel = "", addr = "", city = "", zip = "", country = "";
		int score, cash, win, loss, expect, dScore, dCash, actives;
		long muted, banned;
		boolean guest, ready;
		Conn conn; // null when signed out
		Room room;
		final List<String> friends = new ArrayList<String>();
		// id, from display, from avatar, from id, title, time, state, content
		final List<String[]> mails = new ArrayList<String[]>();
	}

	private static class Room {
		String id, name, type, pw;
		boolean playing;
		final List<Acc> players = new ArrayList<Acc>(); // index 0 is the host and side 65536
	}

	private class Conn implements Runnable {
		final Socket s;
		final ObjectOutputStream out;
		Acc acc;
		int expect; // id of the next message expected before sign-in

		Conn(Socket s) throws IOException {
			this.s = s;
			out = new ObjectOutputStream(s.getOutputStream());
			out.flush();
		}

		void send(int type, String... f) {
			send(new Msg(type, f));
		}

		void send(Msg m) {
			synchronized (out) {
				try {
					out.writeObject(m);
					out.flush();
					out.reset();
				} catch (IOException e) {
					close();
				}
			}
		}

		public void run() {
			try {
				ObjectInputStream in = new ObjectInputStream(s.getInputStream());
				while (true) {
					Msg m = (Msg) in.readObject();
					synchronized (StandInServer.this) {
						try {
							if (accept(this, m))
								handle(this, m);
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
			} finally {
				closed(this);
			}
		}

		void close() {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	private StandInServer() throws IOException {
		InetAddress host = InetAddress.getByName(HOST);
		game_ = new ServerSocket(GAME_PORT, 50, host);
		try {
			info_ = new ServerSocket(INFO_PORT, 50, host);
		} catch (IOException e) {
			close(game_);
			throw e;
		}
		try {
			http_ = HttpServer.create(new InetSocketAddress(host, AVATAR_PORT), 0);
		} catch (IOException e) {
			close(game_);
			close(info_);
			throw e;
		}
		http_.createContext("/", this::web);
	}

	public static StandInServer start() throws IOException {
		StandInServer srv = null;
		// a port that the last run closed may take a moment to come free
		for (int i = 0; srv == null; i++) {
			try {
				srv = new StandInServer();
			} catch (java.net.BindException e) {
				if (i == 50)
					throw e;
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
					throw e;
				}
			}
		}
		srv.serve(srv.game_, true);
		srv.serve(srv.info_, false);
		srv.http_.start();
		return srv;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Stand-in server on " + HOST + ": game " + GAME_PORT + ", info " + INFO_PORT
				+ ", avatars " + AVATAR_PORT);
		Thread.currentThread().join();
	}

	public void stop() {
		stopped_ = true;
		timer_.cancel();
		close(game_);
		close(info_);
		http_.stop(0);
		synchronized (this) {
			for (Conn c : conns_)
				c.close();
		}
	}

	// sends a message to a signed-in user, as an operator would
	public synchronized void send(String userId, Msg m) {
		Acc a = accs_.get(userId);
		if (a != null && a.conn != null)
			a.conn.send(m);
	}

	// how many times the user answered 4464 (are you active) with 4465
	public synchronized int actives(String userId) {
		Acc a = accs_.get(userId);
		return a == null ? 0 : a.actives;
	}

	// closes the user's socket; the session waits GRACE_MS for the client to bind again
	public synchronized void drop(String userId) {
		Acc a = accs_.get(userId);
		if (a != null && a.conn != null)
			a.conn.close();
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	private static void close(ServerSocket ss) {
		try {
			ss.close();
		} catch (IOException e) {
		}
	}

	private void serve(ServerSocket ss, boolean game) {
		daemon(() -> {
			while (!ss.isClosed()) {
				try {
					Socket s = ss.accept();
					if (game) {
						// a new socket gets its stream header under the lock: holding the lock holds new sockets
						synchronized (this) {
							Conn c = new Conn(s);
							conns_.add(c);
							daemon(c);
						}
					} else {
						daemon(() -> info(s));
					}
				} catch (IOException e) {
				}
			}
		});
	}

	private void info(Socket s) {
		try (s) {
			s.setSoTimeout(5000);
			ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
			out.flush();
			ObjectInputStream in = new ObjectInputStream(s.getInputStream());
			Msg m = (Msg) in.readObject();
			if (m.GetType() != 1280)
				return;
			long online;
			int rooms;
			synchronized (this) {
				online = online().count();
				rooms = rooms_.size();
			}
			// [7] / [8] "0": an update is offered / required
			out.writeObject(new Msg(512, new String[] { m.GetMsgStringAt(0), m.GetMsgStringAt(2), HOST,
					"" + GAME_PORT, "" + online, "" + rooms, now(), offerUpdate ? "0" : "1", requireUpdate ? "0" : "1" }));
			out.writeObject(new Msg(4355, new String[] { "", "Stand-in server: " + online + " online", "on" }));
			out.flush();
			in.readObject();
		} catch (Exception e) {
		}
	}

	private synchronized void closed(Conn c) {
		conns_.remove(c);
		c.close();
		final Acc a = c.acc;
		if (a != null && a.conn == c && !stopped_) {
			timer_.schedule(new TimerTask() {
				public void run() {
					synchronized (StandInServer.this) {
						if (a.conn == c)
							logout(a);
					}
				}
			}, GRACE_MS);
		}
	}

	// counts the client's numbered messages per user session; a message out of turn is dropped
	private boolean accept(Conn c, Msg m) {
		int id = m.GetId();
		if (id == -1)
			return true;
		int e = c.acc != null ? c.acc.expect : c.expect;
		if (id != e)
			return false;
		e = e == 999 ? 0 : e + 1;
		if (c.acc != null)
			c.acc.expect = e;
		else
			c.expect = e;
		return true;
	}

	private void handle(Conn c, Msg m) {
		int t = m.GetType();
		String[] f = m.GetMsgStrings();
		Acc a = c.acc;
		long now = System.currentTimeMillis();
		switch (t) {
		case 8208:
			if (byLogin(f[0]) != null) {
				c.send(8210, "user exists");
			} else {
				newAcc(f[0], f[1], f[2], f[3]);
				c.send(8210, "user created");
			}
			return;
		case 4512: {
			Acc x = byLogin(f[0]), y = byLogin(f[3]);
			String r = x == null || !x.pw.equals(f[1]) ? "wrong" : y != null && y != x ? "exist" : "done";
			if (r.equals("done"))
				x.login = f[3];
			c.send(4513, r);
			return;
		}
		case 4515:
			c.send(4516, accs_.values().stream().anyMatch(x -> !x.guest && x.email.equalsIgnoreCase(f[0]))
					? "done" : "not found");
			return;
		case 1536: {
			Acc x = f[0].equals("0") ? newAcc("0", f[1], "Guest", "") : byLogin(f[0]);
			if (f[0].equals("0")) {
				x.guest = true;
				x.display = "Guest " + x.id;
			}
			if (x == null || !x.pw.equals(f[1])) {
				c.send(1024, "wrong");
			} else if (x.banned > now) {
				c.send(1024, "ban", "" + (x.banned - now + 59999) / 60000);
			} else {
				if (x.conn != null && x.conn != c) {
					Conn old = x.conn;
					old.acc = null;
					logout(x);
					old.close();
				}
				x.conn = c;
				c.acc = x;
				x.expect = a != null ? a.expect : c.expect;
				if (x.last.isEmpty())
					x.last = now();
				c.send(1792, fields(x));
				x.last = now();
				c.send(4425, list(8, x.friends.stream().map(accs_::get).filter(y -> y != null)
						.map(this::fields).collect(Collectors.toList())));
			}
			return;
		}
		case 4501: {
			Acc x = accs_.get(f[0]);
			if (refuseBinds || x == null || x.conn == null) {
				c.send(4502, "fail");
				return;
			}
			if (x.conn != c) {
				x.conn.acc = null;
				x.conn.close();
			}
			x.conn = c;
			c.acc = x;
			c.send(4502, "done", "" + x.expect);
			return;
		}
		case 4526:
			c.send(4527, "" + ((a != null ? a.expect : c.expect) + 999) % 1000, f[1]);
			return;
		}
		if (a == null || a.conn != c)
			return;
		Room r = a.room;
		switch (t) {
		case 256:
			logout(a);
			c.send(768);
			c.acc = null;
			c.close();
			break;
		case 2080:
			for (Room x : rooms_.values())
				c.send(2081, roomFields(x));
			break;
		case 4128:
			if (failRooms) {
				c.send(4129, "", "fail");
				break;
			}
			if (r != null)
				leave(a);
			r = new Room();
			r.id = "" + nextRoom_++;
			r.name = f[0];
			r.type = f[1];
			r.pw = f[2];
			rooms_.put(r.id, r);
			enter(a, r);
			c.send(4129, roomFields(r));
			break;
		case 4133: {
			Room x = rooms_.get(f[0]);
			String err = x == null ? "Room not found." : x == r ? "You are already in this room."
					: x.players.size() >= 2 ? "Room is full." : !x.pw.isEmpty() && !x.pw.equals(f[1]) ? "Wrong password." : null;
			if (err != null) {
				c.send(4134, err);
				break;
			}
			if (r != null)
				leave(a);
			enter(a, x);
			c.send(4134, cat(new String[] { "success" }, roomFields(x)));
			tryStart(x);
			break;
		}
		case 4097:
			if (r == null)
				c.send(4100, a.id);
			else
				leave(a);
			break;
		case 4144:
			a.ready = true;
			if (r != null)
				tryStart(r);
			break;
		case 4506:
			if (r != null && opp(a) != null)
				opp(a).conn.send(4507, f);
			break;
		case 4485:
		case 4540: {
			int i = Integer.parseInt(f[0]) - 65536;
			if (r != null && i >= 0 && i < r.players.size())
				r.players.get(i).conn.send(t + 1, f);
			break;
		}
		case 4454:
		case 4456: {
			int d = Integer.parseInt(f[0]);
			if (t == 4454) {
				a.score += d;
				a.dScore += d;
			} else {
				a.cash += d;
				a.dCash += d;
			}
			for (Acc p : r != null ? r.players : List.of(a))
				p.conn.send(t - 1, a.id, "" + (t == 4454 ? a.score : a.cash));
			break;
		}
		case 4101:
			if (r != null && r.playing)
				end(r, a, "over");
			break;
		case 2560:
		case 2564:
		case 2816: {
			if (a.muted > now) {
				c.send(4523, "You are muted for " + (a.muted - now + 59999) / 60000 + " more minute(s).");
				break;
			}
			if (t == 2816) {
				Acc p = accs_.get(f[1]);
				if (p != null && p.conn != null)
					p.conn.send(2817, f[0], a.id, a.display, a.avatar);
				c.send(2817, f[0], f[1], a.display, a.avatar);
			} else {
				for (Acc p : t == 2560 ? online().collect(Collectors.toList()) : r != null ? r.players : List.of(a))
					p.conn.send(t + 1, f[0], a.id, a.display, a.avatar);
			}
			break;
		}
		case 4465:
			a.actives++;
			break;
		case 4462: {
			// a poke reaches the poked user as 4461, the answer goes back to the poker as 4462
			Acc p = accs_.get(f[0]);
			if (p != null && p.conn != null)
				p.conn.send(f[1].equals("poke") ? 4461 : 4462, cat(new String[] { a.id }, Arrays.copyOfRange(f, 1, f.length)));
			break;
		}
		case 2064:
			online().forEach(x -> c.send(2065, withState(x)));
			break;
		case 4428:
			online().filter(x -> a.friends.contains(x.id)).forEach(x -> c.send(4429, withState(x)));
			break;
		case 4435: {
			Acc x = accs_.get(f[0]);
			if (x == null || x == a) {
				c.send(4436, "error");
			} else if (a.friends.contains(x.id)) {
				c.send(4436, "existed");
			} else {
				a.friends.add(x.id);
				c.send(4436, fields(x));
			}
			break;
		}
		case 4432:
			c.send(4433, a.friends.remove(f[0]) ? "removed" : "no");
			break;
		case 4441: // the unread ones; read mails come back with Show All (4534)
			c.send(4442, list(7, a.mails.stream().filter(x -> x[6].equals("1")).map(x -> Arrays.copyOf(x, 7))
					.collect(Collectors.toList())));
			break;
		case 4534:
			for (String[] x : a.mails)
				c.send(4535, Arrays.copyOf(x, 7));
			break;
		case 4443: {
			String[] x = mail(a, f[0]);
			if (x == null) {
				c.send(4444, "error");
			} else {
				x[6] = "2";
				c.send(4444, x[0], x[7]);
			}
			break;
		}
		case 4445: {
			Acc x = accs_.get(f[0]);
			if (x == null) {
				c.send(4446, "error");
				break;
			}
			String[] mail = { "" + nextMail_++, a.display, a.avatar, a.id, f[1], now(), "1", f[2] };
			x.mails.add(0, mail);
			c.send(4446, "sent");
			if (x.conn != null)
				x.conn.send(4450, Arrays.copyOf(mail, 7));
			break;
		}
		case 4447:
			c.send(4448, a.mails.remove(mail(a, f[0])) ? "removed" : "error");
			break;
		case 4530:
			a.mails.clear();
			break;
		case 2050:
			c.send(2051, a.email, a.tel, a.addr, a.city, a.zip, a.country);
			break;
		case 2056:
			a.avatar = f[0];
			a.display = f[1];
			a.email = f[2];
			a.tel = f[3];
			a.addr = f[4];
			a.city = f[5];
			a.zip = f[6];
			a.country = f[7];
			c.send(2048, fields(a)); // first: the client saves its user fields on 2057
			c.send(2057, "pass");
			break;
		case 4457: {
			boolean ok = a.pw.equals(f[0]);
			if (ok)
				a.pw = f[1];
			c.send(4458, ok ? "pass" : "fail");
			break;
		}
		case 2083: {
			String av = "" + (Integer.parseInt(a.id) + 1000);
			if (!avatars_.containsKey(av)) {
				c.send(2084, "fail", "No uploaded picture found.");
				break;
			}
			a.avatar = av;
			c.send(2084, "pass");
			online().filter(x -> x != a).forEach(x -> x.conn.send(2084, "update", av));
			break;
		}
		case 4400: {
			boolean byCash = "cash".equalsIgnoreCase(f[1]);
			c.send(4401, list(8, accs_.values().stream().filter(x -> !x.guest)
					.sorted(Comparator.comparingInt((Acc x) -> byCash ? x.cash : x.score).reversed())
					.map(x -> new String[] { "" + x.score, "" + x.cash, "" + x.win, "" + x.loss, "0",
							"" + (x.win + x.loss), x.avatar, x.display })
					.collect(Collectors.toList())));
			break;
		}
		case 4498: {
			Acc x = accs_.get(f[1]);
			if (x == null)
				c.send(4499, "error");
			else
				c.send(4499, "" + x.win, "" + x.loss, "0"); // the game has no draws
			break;
		}
		case 4518:
		case 4520: {
			Acc x = accs_.get(f[0]);
			boolean ok = x != null && a.login.equals(System.getProperty("standin.officer"));
			if (ok && t == 4518)
				x.muted = now + Long.parseLong(f[1]) * 60000;
			else if (ok)
				x.banned = now + Long.parseLong(f[1]) * 60000;
			c.send(t + 1, ok ? "done" : "failed");
			break;
		}
		}
	}

	private Acc newAcc(String login, String pw, String display, String email) {
		Acc a = new Acc();
		a.id = (login.equals("0") ? "g" : "") + nextUser_++; // the client tells a guest by the "g" in its id
		a.login = login;
		a.pw = pw;
		a.display = display;
		a.email = email;
		accs_.put(a.id, a);
		return a;
	}

	private Acc byLogin(String login) {
		for (Acc a : accs_.values())
			if (!a.guest && a.login.equals(login))
				return a;
		return null;
	}

	private Stream<Acc> online() {
		return accs_.values().stream().filter(a -> a.conn != null);
	}

	private static String[] mail(Acc a, String id) {
		for (String[] m : a.mails)
			if (m[0].equals(id))
				return m;
		return null;
	}

	private void logout(Acc a) {
		if (a.room != null)
			leave(a);
		a.conn = null;
		if (a.guest)
			accs_.remove(a.id);
	}

	private void enter(Acc a, Room r) {
		r.players.add(a);
		a.room = r;
		a.ready = true;
	}

	private void leave(Acc a) {
		Room r = a.room;
		if (r.playing)
			end(r, a, "quit");
		for (Acc p : r.players)
			p.conn.send(4100, a.id);
		r.players.remove(a);
		a.room = null;
		a.ready = false;
		if (r.players.isEmpty())
			rooms_.remove(r.id);
	}

	private static Acc opp(Acc a) {
		for (Acc p : a.room.players)
			if (p != a)
				return p;
		return null;
	}

	// starts the game when two players are in and both are ready
	private void tryStart(Room r) {
		if (r.playing || r.players.size() < 2 || !r.players.stream().allMatch(p -> p.ready))
			return;
		r.playing = true;
		for (int i = 0; i < 2; i++) {
			Acc p = r.players.get(i);
			p.dScore = 0;
			p.dCash = 0;
			p.conn.send(4369, fields(opp(p)));
			p.conn.send(4096, "" + (65536 + i));
		}
	}

	private void end(Room r, Acc loser, String how) {
		r.playing = false;
		for (Acc p : r.players) {
			boolean won = p != loser;
			if (won)
				p.win++;
			else
				p.loss++;
			p.ready = false;
			// "0": this player quit (the client then stops its game and offers no new one)
			p.conn.send(4099, how, won ? "1" : how.equals("over") ? "2" : "0");
			p.conn.send(4113, "" + p.dScore, "" + p.dCash);
		}
	}

	private String[] fields(Acc a) {
		long rank = 1 + accs_.values().stream().filter(x -> x.score > a.score).count();
		return new String[] { a.id, a.login, a.display, a.avatar, a.last, "" + a.score, "" + rank, "" + a.cash };
	}

	private String[] withState(Acc a) {
		return cat(fields(a), "" + (a.room == null ? 8194 : a.room.playing ? 8202 : 8198), "4");
	}

	private String[] roomFields(Room r) {
		return cat(new String[] { r.id, r.name, r.type, r.pw.isEmpty() ? "0" : "1", "" + r.players.size(), "2",
				r.playing ? "12293" : "12288" }, fields(r.players.get(0)));
	}

	private static String[] cat(String[] a, String... b) {
		return Stream.concat(Arrays.stream(a), Arrays.stream(b)).toArray(String[]::new);
	}

	// {count, fields per row, rows...}
	private static String[] list(int per, List<String[]> rows) {
		List<String> l = new ArrayList<String>(List.of("" + rows.size(), "" + per));
		for (String[] row : rows)
			l.addAll(Arrays.asList(row));
		return l.toArray(new String[0]);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	// GET .../user_avatar/ID.png and POST .../upload.php with the part "uploadedfile"
	private void web(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		byte[] body = x.getRequestBody().readAllBytes();
		Matcher g = Pattern.compile(".*/user_avatar/(\\d+)\\.png").matcher(path);
		byte[] out = null;
		int code = 404;
		if (path.endsWith("/upload.php") && x.getRequestMethod().equals("POST"))
			code = upload(x.getRequestHeaders().getFirst("Content-Type"), body) ? 200 : 400;
		else if (g.matches() && (out = avatars_.get(g.group(1))) != null)
			code = 200;
		x.sendResponseHeaders(code, out == null ? -1 : out.length);
		if (out != null)
			x.getResponseBody().write(out);
		x.close();
	}

	private boolean upload(String type, byte[] body) {
		int b = type == null ? -1 : type.indexOf("boundary=");
		if (b < 0)
			return false;
		String boundary = "--" + type.substring(b + 9).split(";")[0].replace("\"", "").trim();
		String s = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : s.split(Pattern.quote(boundary))) {
			int h = part.indexOf("\r\n\r\n");
			if (h < 0)
				continue;
			Matcher m = Pattern.compile("name=\"uploadedfile\".*filename=\"([^\".]+)").matcher(part.substring(0, h));
			if (m.find() && part.endsWith("\r\n")) {
				avatars_.put(m.group(1), part.substring(h + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
				return true;
			}
		}
		return false;
	}
}
