package blocks.gphone.main;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** A test of the app against the stand-in server, started before each test and stopped after it. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
	protected StandInServer server;

	@Before
	public void startServer() throws Exception {
		// Each test gets a new server, so accounts and rooms from one test never reach the next.
		server = StandInServer.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}
}
