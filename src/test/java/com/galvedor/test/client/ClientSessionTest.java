/*
 * Runs whole client sessions from the shared ClientManager against two in-process AppServerStub
 * servers, A and B, and judges each step by text that the manager, the clients and the servers
 * print to stdout, which setup copies into one growing log. All tests share static state: the
 * singleton manager with its requested app, both servers and that log, so offsets into the log
 * ("mark") keep one test's checks away from earlier text. The order annotations are needed because
 * the last test disposes the manager, after which no client can be created. Setup also makes a key
 * store and a trust store with keytool for the TLS test.
 */
package com.galvedor.test.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.comm.statistics.SessionConnectionStatistics.State;
import com.galvedor.prop.ClientProps;

import appserver.AppServerStub;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.output.TeeOutputStream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Client sessions against the application server stand-in: A keeps paused sessions for 30 s, B for 1 s.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientSessionTest {
	/**
	 * Holds everything printed from setup on; it is never cleared, so any search over the whole
	 * log also finds text from earlier tests.
	 */
	private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
	/**
	 * The real stdout, kept to tee into during the tests and to restore in stop().
	 */
	private static final PrintStream out = System.out;
	/**
	 * A singleton, so clients and settings left by one test are still there in the next; tests
	 * that change the requested app set it back at once.
	 */
	private static final ClientManager manager = ClientManager.getInstance();
	private static AppServerStub serverA;
	private static AppServerStub serverB;
	private static DestinationServer a;
	private static DestinationServer b;
	
	/**
	 * Static, so JUnit fills it once for the class before start() runs, and every test can reach
	 * the stores made there.
	 */
	@TempDir
	static Path keys;
	
	/**
	 * Runs the keytool of the running JDK, appending the PKCS12 store type and the one store
	 * password that every store here uses, and fails setup unless keytool exits with 0.
	 */
	private static void keytool(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
		command.addAll(List.of(args));
		command.addAll(List.of("-storetype", "PKCS12", "-storepass", "changeit"));
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}
	
	@BeforeAll
	static void start() throws Exception {
		// The order is needed: export reads the key pair just made and import reads the exported
		// file; the SAN entry lets a certificate for localhost pass host-name checks.
		keytool("-genkeypair", "-alias", "stub", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=localhost",
				"-ext", "SAN=dns:localhost", "-keystore", keys.resolve("stub.p12").toString());
		keytool("-exportcert", "-alias", "stub", "-file", keys.resolve("stub.cer").toString(), "-keystore", keys.resolve("stub.p12").toString());
		keytool("-importcert", "-noprompt", "-alias", "stub", "-file", keys.resolve("stub.cer").toString(), "-keystore",
				keys.resolve("trust.p12").toString());
		// The default TLS context reads these properties when it is first made, so they must be
		// set before any TLS connection.
		System.setProperty("javax.net.ssl.trustStore", keys.resolve("trust.p12").toString());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		// Tees stdout so output still reaches the console while the log gets a copy; autoflush
		// makes each println visible to the polling checks at once.
		System.setOut(new PrintStream(new TeeOutputStream(out, log), true));
		serverA = new AppServerStub(30, Path.of("stubs/appserver/users.txt"));
		serverB = new AppServerStub(1, Path.of("stubs/appserver/users.txt"));
		// Port 0 lets the system choose a free port, and listen returns it; null gives a plain
		// listener, unlike the tls(...) argument in sessionRunsOverTLS, which also passes true
		// where these pass false.
		a = new DestinationServer("localhost", serverA.listen(0, null), false, true);
		b = new DestinationServer("localhost", serverB.listen(0, null), false, true);
		// Verbose output is what many checks below wait for.
		manager.setVerbose(true);
		// Sets the app, user and password for every client created after this; null leaves the
		// language out.
		manager.setRequestedApp("CarRental", null, "alice", "wonderland");
	}
	
	@AfterAll
	static void stop() {
		System.setOut(out);
		serverA.shutdown();
		serverB.shutdown();
	}
	
	/**
	 * Polls every 20 ms for up to 30 s; the condition is tested before each deadline check, so one
	 * that already holds returns at once, and a timeout fails with the name given.
	 */
	private static void await(BooleanSupplier condition, String what) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(20)) {
			assertTrue(System.currentTimeMillis() < end, "Waited in vain for " + what);
		}
	}
	
	private static void awaitLog(String text) throws InterruptedException {
		// Searches the whole log, so text printed in an earlier test satisfies it as well.
		await(() -> log.toString().contains(text), text);
	}
	
	private static int count(String text, int from) {
		// Splits the log after `from` on the literal text; the -1 limit keeps trailing empty
		// pieces, so pieces minus one is the count, e.g. "xAyA" on "A" gives ["x","y",""] and 2.
		return log.toString().substring(from).split(Pattern.quote(text), -1).length - 1;
	}
	
	private static int logins() {
		// Counts the login lines that the servers print to the same stdout.
		return count("STAND-IN Login: ", 0);
	}
	
	/**
	 * Connects and waits until the stand-in has logged the user in.
	 */
	private static NonUIClient connect(NonUIClient client) throws Exception {
		// Taken before connecting, so the wait needs a new login and not an earlier one.
		int logins = logins();
		client.connect();
		await(() -> client.getSessionMode() == SessionMode.OPEN && logins() > logins, "login");
		return client;
	}
	
	private static NonUIClient open(DestinationServer... destinations) throws Exception {
		return connect(manager.createDefaultClient(destinations));
	}
	
	@Test
	@Order(1)
	void sessionLogsInAndServesTheServersTransactions() throws Exception {
		// Set before SingleClient starts its client, so that client's log shows these values as
		// "10-200 x 50".
		manager.setWriteCacheParams(10, 200, 50);
		SingleClient.main(new String[] { "-host", "localhost", "-port", String.valueOf(a.getPort()), "-SSL", "false", "-user", "alice",
				"-pw", "wonderland", "-language", "sv_se" });
		// As the first test, the client started by main is the manager's only client, and the one
		// login counted is its own.
		NonUIClient client = manager.getClients()[0];
		await(() -> client.getSessionMode() == SessionMode.OPEN && logins() == 1, "login");
		// Re-applies start()'s values with no language, because sessionRunsOverTLS expects a URL
		// without a lang parameter.
		manager.setRequestedApp("CarRental", null, "alice", "wonderland");
		// Shows the sv_se argument sent as lang=sv-SE.
		awaitLog("/iizi/app.ws?app=CarRental&user=alice&lang=sv-SE&k=");
		awaitLog("write cache 10-200 x 50");
		
		serverA.command("props");
		await(() -> client.getRootProp() != null, "property data");
		serverA.command("update");
		await(() -> client.getRootProp().toString().contains("city=Updated at"), "update");
		((ClientProps) client.getRootProp().getChildren().get(0).getChildren().get(0)).setValue("Bob");
		awaitLog("received transaction code 3, CarRental/form/name = Bob");
		serverA.command("busy Working");
		await(() -> client.getBusyState() != null && client.getBusyState().msg.equals("Working"), "busy state");
		
		client.setVerbose(false);
		// The reload line is awaited first, so the message sent before it has had its turn before
		// the missing display line is checked with verbose off.
		serverA.command("message 0 Topic Quiet");
		serverA.command("reload");
		awaitLog("Reload page requested from server");
		assertFalse(log.toString().contains("Displayed message - Topic"));
		
		serverA.command("close");
		await(() -> client.getSessionMode() == SessionMode.DISPOSED && !List.of(manager.getClients()).contains(client), "disposal");
		
		// The refusal logged below shows that the client used the wrong password, although it is
		// restored right after connect(), so later clients get the right one.
		manager.setRequestedApp("CarRental", null, "alice", "wrong");
		NonUIClient refused = manager.createDefaultClient(a);
		refused.connect();
		manager.setRequestedApp("CarRental", null, "alice", "wonderland");
		await(() -> refused.getSessionMode() == SessionMode.DISPOSED, "refused login");
		awaitLog("Connection closed [4001] Login refused");
	}
	
	@Test
	@Order(2)
	void pausedSessionReconnectsAndPingsRoundTrip() throws Exception {
		NonUIClient client = open(a);
		assertTrue(client.requestPingPong());
		awaitLog("Pong received at");
		serverA.command("props");
		await(() -> client.getRootProp() != null, "property data");
		ClientProps name = (ClientProps) client.getRootProp().getChildren().get(0).getChildren().get(0);
		// The server drops the next transaction, so "Lost" does not arrive now; after the pause
		// both "Lost" and "Paused" must reach it once the client reconnects.
		serverA.command("drop");
		awaitLog("dropping the next transaction");
		name.setValue("Lost");
		awaitLog(" dropped");
		serverA.command("pause");
		await(() -> client.getSessionMode() == SessionMode.PAUSED, "pause");
		name.setValue("Paused");
		client.reconnect();
		awaitLog("/iizi/app.ws?reconnect=");
		awaitLog("Successful reconnection");
		await(() -> client.getSessionMode() == SessionMode.OPEN, "open again");
		awaitLog("received transaction code 3, CarRental/form/name = Lost");
		awaitLog("received transaction code 3, CarRental/form/name = Paused");
		serverA.command("message 0 T again");
		awaitLog("Displayed message - T - INFORMATION: again");
		// Marks the log before the abort, so only close and pause lines caused by doDispose(true)
		// are counted.
		int mark = log.size();
		client.doDispose(true);
		assertEquals(SessionMode.DISPOSED, client.getSessionMode());
		assertFalse(List.of(manager.getClients()).contains(client));
		await(() -> count("onCommClosed", mark) > 0, "close after the abort");
		assertEquals(State.DISPOSED_ABORT, client.getSessionStatistics().getCurrentState());
		assertEquals(0, count("onPause", mark));
	}
	
	@Test
	@Order(3)
	void connectsTakeTheDestinationsInTurnAndAnExpiredSessionIsRefused() throws Exception {
		// The EN_us language applies only to the client created next, and it is reset at once; the
		// check below finds it as lang=en-US.
		manager.setRequestedApp("CarRental", "EN_us", "alice", "wonderland");
		NonUIClient client = manager.createDefaultClient(a);
		manager.setRequestedApp("CarRental", null, "alice", "wonderland");
		assertTrue(client.addDestination(b));
		assertArrayEquals(new DestinationServer[] { a, b }, client.getDestinations());
		int mark = log.size();
		// Each pass needs a new login and then pauses, so the next connect moves on to the next
		// destination: A, B and then A again.
		for (AppServerStub server : new AppServerStub[] { serverA, serverB, serverA }) {
			connect(client);
			server.command("pause");
			await(() -> client.getSessionMode() == SessionMode.PAUSED, "pause");
		}
		// A reconnect resumes the paused session on the last server, so the expected ports are A,
		// B, A and then A once more.
		client.reconnect();
		await(() -> client.getSessionMode() == SessionMode.OPEN, "open again");
		Matcher m = Pattern.compile("(Connecting|Reconnecting) to localhost:(\\d+)").matcher(log.toString().substring(mark));
		String ports = "";
		while (m.find()) {
			ports += m.group(2) + " ";
		}
		assertEquals(a.getPort() + " " + b.getPort() + " " + a.getPort() + " " + a.getPort() + " ", ports);
		assertTrue(log.toString().substring(mark).contains("&user=alice&lang=en-US&k="));
		
		NonUIClient expiring = open(b);
		serverB.command("pause");
		await(() -> expiring.getSessionMode() == SessionMode.PAUSED, "pause");
		// Waits longer than B keeps a paused session, so the reconnect that follows is refused
		// with close code 4002.
		Thread.sleep(1500);
		expiring.reconnect();
		awaitLog("Reconnecting to localhost:" + b.getPort());
		await(() -> expiring.getSessionMode() == SessionMode.DISPOSED, "refused reconnect");
		awaitLog("Connection closed [4002]");
		client.doDispose(true);
	}
	
	@Test
	@Order(4)
	void sessionRunsOverTLS() throws Exception {
		AppServerStub server = new AppServerStub(30, Path.of("stubs/appserver/users.txt"));
		// A separate server listens with TLS from the generated key store; finally shuts it down
		// even when a check fails.
		int port = server.listen(0, AppServerStub.tls(keys.resolve("stub.p12").toString(), "changeit"));
		try {
			NonUIClient client = open(new DestinationServer("localhost", port, true, true));
			// The URL uses wss and has no lang parameter, because the requested app has no
			// language.
			awaitLog("URI = wss://localhost:" + port + "/iizi/app.ws?app=CarRental&user=alice&k=");
			client.doDispose(true);
		} finally {
			server.shutdown();
		}
	}
	
	@Test
	@Order(5)
	void disposeClosesEachClientGracefully() throws Exception {
		open(a);
		open(a);
		// This third client is never connected; dispose logs a close only for the two open ones.
		manager.createDefaultClient(a);
		int mark = log.size();
		// Both settings are rejected and throw, so they leave the manager as it was.
		assertThrows(IllegalArgumentException.class, () -> manager.setWriteCacheParams(7, 7, 10));
		assertThrows(IllegalArgumentException.class, () -> manager.setMaxTransactionQueueSize(101));
		// Waits up to 5000 for the clients to close; the second call returns -1 because the
		// manager is already disposed, and after that creating a client throws.
		assertEquals(0, manager.dispose(5000));
		assertEquals(0, manager.getClients().length);
		await(() -> count("Closed by client [1000] Disposed", mark) == 2, "both closes");
		assertEquals(-1, manager.dispose(5000));
		assertThrows(IllegalStateException.class, () -> manager.createDefaultClient(a));
	}
}
