/*
 * Sends a login, a heartbeat, a member add, a member query and a bind, in that order. Without the
 * properties it uses localhost, port 9000 and a five-second wait.
 */
package com.smartordersystem.smartdisplay;

import com.google.gson.JsonObject;

import net.branedor.SmartOrderEvent;
import net.branedor.client.SmartLobbyClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the app's part against the lobby server, or its stand-in stubs/lobby_server.py, and prints
 * every event it gets; it asserts nothing. Its name keeps it out of mvn -B test:
 * mvn -q test -Dtest=LobbyExample -Dlobby.host=localhost -Dlobby.port=9000 -Dlobby.wait=5
 */
@RunWith(RobolectricTestRunner.class)
public class LobbyExample {

	/**
	 * Prints the events of one type.
	 */
	public static class Printer {
		private final SmartOrderEvent event;

		public Printer(SmartOrderEvent event) {
			this.event = event;
		}

		/**
		 * Its name is the "print" that every registration below passes to addEventListener.
		 */
		public void print(JsonObject json) {
			System.out.println(event + " " + json);
		}
	}

	@Test
	public void run() throws InterruptedException {
		GlobalParam global = new GlobalParam("display-1", "127.0.0.1");
		SmartLobbyClient client = new SmartLobbyClient(System.getProperty("lobby.host", "localhost"), Integer.getInteger("lobby.port", 9000));
		// Supplies the display id and IP that the client puts into its requests.
		client.SetDBAndGlobal(global);
		for (SmartOrderEvent event : SmartOrderEvent.values()) {
			client.addEventListener(event, "print", new Printer(event));
		}
		client.sendLogin(global.getDeviceId_2());
		client.sendHeart();
		client.sendMemberAdd("5550100", "ann@example.com", "Ann", "Ms", "1 Main Street", 1);
		// The member requests send on threads of their own: the query waits for the add.
		Thread.sleep(500);
		// A null argument goes out as an empty string, as SmartLobbyClientTest checks.
		client.sendMemberQuery("ann@example.com", null, 1, 2);
		client.sendBind(1, "pos-1", "127.0.0.1");
		// Keeps the test running while replies arrive on the client's reader thread.
		Thread.sleep(1000L * Integer.getInteger("lobby.wait", 5));
	}
}
