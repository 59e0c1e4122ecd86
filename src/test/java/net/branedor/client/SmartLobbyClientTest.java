/*
 * Plays the server on a loopback socket. Setup opens a free port, connects the client and accepts
 * its connection. received reads and checks one line from the client, and push writes one line as
 * the server. Listeners record into a shared queue. event polls that queue with a timeout, because
 * events arrive on the client's reader thread.
 */
package net.branedor.client;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.smartordersystem.smartdisplay.GlobalParam;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.branedor.SmartOrderEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs SmartLobbyClient as the app does, against a server on loopback that the test holds.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartLobbyClientTest {
	private final GlobalParam global = new GlobalParam("display-7", "127.0.0.1");
	/**
	 * Written on the client's reader thread and drained on the test thread, so it must be a
	 * thread-safe queue.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	private ServerSocket server;
	private Socket peer;
	private BufferedReader fromClient;
	private Writer toClient;
	private SmartLobbyClient client;

	/**
	 * A listener that records what it is handed, behind its tag.
	 */
	public class Recorder {
		private final String tag;

		public Recorder(String tag) {
			this.tag = tag;
		}

		/**
		 * The tag comes first, so an untagged entry reads exactly as the line that push sent.
		 */
		public void on(JsonObject json) {
			events.add(tag + json);
		}

		/**
		 * Records the delay at the moment the listener runs, which shows whether the heartbeat
		 * resets it before or after its listeners.
		 */
		public void delay(JsonObject json) {
			events.add(tag + global.getHeartdelay());
		}

		public void fail(JsonObject json) {
			throw new IllegalStateException("listener broke");
		}
	}

	@Before
	public void connect() throws Exception {
		// Port 0 lets the system pick a free port, and binding to loopback keeps the server local.
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// The connect completes into the backlog before accept runs, so this call does not wait
		// for accept below.
		client = new SmartLobbyClient("127.0.0.1", server.getLocalPort());
		client.SetDBAndGlobal(global);
		peer = server.accept();
		// With this timeout, received fails with an exception rather than hanging when the client
		// sends nothing.
		peer.setSoTimeout(5000);
		fromClient = new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.UTF_8));
		toClient = new OutputStreamWriter(peer.getOutputStream(), StandardCharsets.UTF_8);
	}

	@After
	public void close() throws Exception {
		peer.close();
		server.close();
	}

	private JsonObject received(String method) throws Exception {
		JsonObject json = JsonParser.parseString(fromClient.readLine()).getAsJsonObject();
		assertEquals(method, json.get("method").getAsString());
		return json;
	}

	private void push(String line) throws Exception {
		toClient.write(line + "\n");
		toClient.flush();
	}

	private String event() throws Exception {
		// Returns null after five seconds with nothing queued, which then fails the assertEquals.
		return events.poll(5, SECONDS);
	}

	private void listen(SmartOrderEvent type) {
		// Uses an empty tag, so each entry is the bare JSON line.
		client.addEventListener(type, "on", new Recorder(""));
	}

	@Test
	public void connectToNoServerIsLoggedNotThrown() throws Exception {
		ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		gone.close();
		// The port was freed, so the connect is refused; the test expects one log under "err:" and
		// no exception.
		new SmartLobbyClient("127.0.0.1", gone.getLocalPort());
		assertEquals(1, ShadowLog.getLogsForTag("err:").size());
	}

	@Test
	public void login() throws Exception {
		listen(SmartOrderEvent.onDisplayLogin);
		client.sendLogin("display-7");
		JsonObject sent = received("onDisplayLogin");
		assertEquals("display-7", sent.get("deviceid").getAsString());
		// toString keeps the JSON form, so "15" means devicetype went out as a number, not a
		// quoted string.
		assertEquals("15", sent.get("devicetype").toString());
		assertEquals("127.0.0.1", sent.get("ip").getAsString());
		// The error line must not reach the login listener: the first event is the success line,
		// and the error text is logged under its own tag.
		push("{\"method\":\"onLoginError\",\"error\":\"unknown display\"}");
		push("{\"method\":\"onDisplayLoginSuccess\",\"deviceid\":\"display-7\"}");
		assertEquals("{\"method\":\"onDisplayLoginSuccess\",\"deviceid\":\"display-7\"}", event());
		assertEquals("unknown display", ShadowLog.getLogsForTag("====onLoginError======").get(0).msg);
	}

	@Test
	public void heartbeatResetsTheDelayAfterItsListeners() throws Exception {
		client.addEventListener(SmartOrderEvent.onHeartbeat, "delay", new Recorder(""));
		global.setHeartdelay(3);
		client.sendHeart();
		// The heart field is "0" even though the delay was 3 just before.
		assertEquals("0", received("heartbeat").get("heart").getAsString());
		push("{\"method\":\"heartbeat\"}");
		push("{\"method\":\"heartbeat\"}");
		// The first listener still sees the 3, so the reset to 0 comes only after listeners run;
		// the second heartbeat then shows 0.
		assertEquals("3", event());
		assertEquals("0", event());
	}

	@Test
	public void bind() throws Exception {
		listen(SmartOrderEvent.onDisplayBind);
		listen(SmartOrderEvent.onDisplayBindSuccess);
		push("{\"method\":\"onDisplayBind\",\"devicecode\":\"pos-1\"}");
		assertEquals("{\"method\":\"onDisplayBind\",\"devicecode\":\"pos-1\"}", event());
		// displayid comes from global, while the IP argument overrides the one global holds.
		client.sendBind(2, "pos-1", "127.0.0.2");
		JsonObject sent = received("onBindDisplayDevice");
		assertEquals("display-7", sent.get("displayid").getAsString());
		assertEquals(2, sent.get("displaytype").getAsInt());
		assertEquals("pos-1", sent.get("devicecode").getAsString());
		assertEquals("127.0.0.2", sent.get("deviceip").getAsString());
		push("{\"method\":\"onDisplayBindSuccess\"}");
		assertEquals("{\"method\":\"onDisplayBindSuccess\"}", event());
	}

	@Test
	public void screensTheServerCommands() throws Exception {
		SmartOrderEvent[] screens = { SmartOrderEvent.onDisplayShow, SmartOrderEvent.onDisplayMemberDialog, SmartOrderEvent.onDisplayChangeDialog };
		for (SmartOrderEvent screen : screens) {
			// Each screen's event is awaited before the next push, so the tag shows which listener
			// ran.
			client.addEventListener(screen, "on", new Recorder(screen.name()));
			push("{\"method\":\"" + screen.name() + "\"}");
			assertEquals(screen.name() + "{\"method\":\"" + screen.name() + "\"}", event());
		}
	}

	@Test
	public void memberQuery() throws Exception {
		listen(SmartOrderEvent.onDisplayMemberQueryResult);
		// A null email goes out as an empty string.
		client.sendMemberQuery(null, "m1", 1, 2);
		JsonObject sent = received("onDisplayMemberQuery");
		assertEquals("", sent.get("email").getAsString());
		assertEquals("m1", sent.get("membership_id").getAsString());
		assertEquals(2, sent.get("actionType").getAsInt());
		push("{\"method\":\"onDisplayMemberQueryResult\",\"result\":\"1\"}");
		assertEquals("{\"method\":\"onDisplayMemberQueryResult\",\"result\":\"1\"}", event());
	}

	@Test
	public void memberAdd() throws Exception {
		listen(SmartOrderEvent.onDisplayMemberAdd);
		// Null details become empty strings, as the email check shows.
		client.sendMemberAdd("555", null, "Ann", null, null, 1);
		JsonObject sent = received("onDisplayMemberAdd");
		assertEquals("555", sent.get("phone").getAsString());
		assertEquals("", sent.get("email").getAsString());
		assertEquals("Ann", sent.get("name").getAsString());
		push("{\"method\":\"onDisplayMemberAdd\",\"result\":\"1\"}");
		assertEquals("{\"method\":\"onDisplayMemberAdd\",\"result\":\"1\"}", event());
	}

	@Test
	public void disconnectSendsTheFixedPayload() throws Exception {
		listen(SmartOrderEvent.onCloseSocket);
		// Closing the server's end ends the reader loop, and the onCloseSocket listener gets a
		// fixed payload instead of any server line.
		peer.close();
		assertEquals("{\"stop\":\"1\",\"directTo\":\"main\",\"method\":\"disconn\"}", event());
		// Exactly one event: nothing more arrives within a second.
		assertNull(events.poll(1, SECONDS));
	}

	@Test
	public void sameNameReplacesAndRemoveStopsAListener() throws Exception {
		client.addEventListener(SmartOrderEvent.onDisplayShow, "on", new Recorder("first"));
		// Same event and same name, so the second registration replaces the first.
		client.addEventListener(SmartOrderEvent.onDisplayShow, "on", new Recorder("second"));
		// The test expects dispatchEvent to run listeners on the calling thread, so a plain poll
		// finds the entry.
		client.dispatchEvent(SmartOrderEvent.onDisplayShow, "{}");
		assertEquals("second{}", events.poll());
		assertNull(events.poll());
		// Removal is by event and name, and the third argument may be null.
		client.removeEventListener(SmartOrderEvent.onDisplayShow, "on", null);
		client.dispatchEvent(SmartOrderEvent.onDisplayShow, "{}");
		assertNull(events.poll());
	}

	@Test
	public void serverLinesThatAreNotCallsAreSkipped() throws Exception {
		listen(SmartOrderEvent.onDisplayShow);
		// Text that is not JSON, a JSON array and an unknown method are each skipped, and the
		// reader keeps going, so the fourth line still arrives.
		push("not json");
		push("[1]");
		push("{\"method\":\"noSuchMethod\"}");
		push("{\"method\":\"onDisplayShow\"}");
		assertEquals("{\"method\":\"onDisplayShow\"}", event());
	}

	@Test
	public void aListenerThatFailsDoesNotStopTheOthers() throws Exception {
		// A name that Recorder lacks and a listener that throws are both registered ahead of the
		// working one.
		client.addEventListener(SmartOrderEvent.onDisplayShow, "missing", new Recorder("missing"));
		client.addEventListener(SmartOrderEvent.onDisplayShow, "fail", new Recorder("fail"));
		listen(SmartOrderEvent.onDisplayShow);
		client.dispatchEvent(SmartOrderEvent.onDisplayShow, "{}");
		// Only one entry: neither failing listener added anything.
		assertEquals("{}", events.poll());
	}
}
