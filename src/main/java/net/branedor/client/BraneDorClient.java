/*
 * Opens one socket to the lobby server and turns each line read from it into a call on a subclass
 * method. The constructor connects, reports through onConnect or onConnectFail, and starts a
 * reader thread. That thread hands each line to receive, which invokes the method named in
 * "method" by reflection. When the stream ends or fails, the thread closes the socket and calls
 * onDisconnect with the reason.
 */
package net.branedor.client;

import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import net.branedor.protocols.json.RemoteCall;

/**
 * Keeps the one connection to the lobby server. Every message, both ways, is one JSON object on
 * one line; a server message names in "method" the public method of the client that takes one
 * JsonObject, and that method is called with the whole object.
 */
public abstract class BraneDorClient {
	private static final String TAG = "Client BraneDorClient";
	/**
	 * Static, so each constructor that connects replaces it and send always writes to the
	 * connection opened last.
	 */
	private static volatile Writer out;

	/**
	 * Connects, then reads the server's lines on its own thread until the connection ends.
	 */
	public BraneDorClient(String ip, int port) {
		final Socket socket;
		final BufferedReader in;
		try {
			socket = new Socket(ip, port);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// Nothing is started on failure, so neither onConnect nor onDisconnect follows.
			onConnectFail(e);
			return;
		}
		// These callbacks run inside this constructor, before any subclass field initializers have
		// run.
		onConnect(ip + ":" + port);
		new Thread(new Runnable() {
			public void run() {
				// Kept as the reason when readLine returns null because the server closed its end.
				String message = "closed by the server";
				try {
					String line;
					while ((line = in.readLine()) != null) {
						// Every handler the server triggers runs on this thread, so a slow one
						// delays the next line.
						receive(line);
					}
				} catch (IOException e) {
					message = e.toString();
				}
				try {
					socket.close();
				} catch (IOException e) {
					Log.i(TAG, "close:" + e);
				}
				onDisconnect(message);
			}
		}).start();
	}

	/**
	 * Writes the request as one line on the open connection; lines from several threads are
	 * never mixed.
	 */
	public static synchronized void send(RemoteCall rc) {
		// Static synchronized locks the class, one lock for all instances; a failed write is only
		// logged, and the caller is not told.
		try {
			out.write(rc.toString() + "\n");
			out.flush();
		} catch (IOException e) {
			Log.i(TAG, "send failed:" + e);
		}
	}

	/**
	 * A line that is not a JSON object, or names no such method, is logged and skipped.
	 */
	private void receive(String line) {
		try {
			JsonObject json = JsonParser.parseString(line).getAsJsonObject();
			// getMethod finds only public methods, inherited ones included, taking exactly one
			// JsonObject; for example {"method":"heartbeat"} calls heartbeat(json). A missing
			// "method" field and an exception thrown by the handler both land in the catch below.
			getClass().getMethod(json.get("method").getAsString(), JsonObject.class).invoke(this, json);
		} catch (Exception e) {
			Log.i(TAG, "skipped " + line + ":" + e);
		}
	}

	public abstract void onDisplayLoginSuccess(JsonObject json);

	public abstract void onDisplayBind(JsonObject json);

	public abstract void onDisplayBindSuccess(JsonObject json);

	public abstract void onDisplayShow(JsonObject json);

	public abstract void heartbeat(JsonObject json);

	public abstract void onDisplayMemberQueryResult(JsonObject json);

	public abstract void onDisplayMemberDialog(JsonObject json);

	public abstract void onDisplayChangeDialog(JsonObject json);

	public abstract void onDisplayMemberAdd(JsonObject json);

	protected abstract void onConnect(String s);

	protected abstract void onConnectFail(Exception err);

	protected abstract void onDisconnect(String message);
}
