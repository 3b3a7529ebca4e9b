/*
 * Drives record sending end to end against a real HTTP server running as a child JVM. The class
 * rule starts that process once and waits for its first output line. It then derives rankUrl from
 * the app's own put URL. Before each test, MyApplication.sPutRankUrl is set back to rankUrl,
 * because failedSendKeepsRecordUnsent overwrites that static. Tests read the server's output line
 * by line to see what it kept, so each kept record must be read by the test that caused it.
 */
package com.evvovex.android.app.keyboardwarrior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Sends records to the ranking server's stand-in, stubs/RankServer.java, started here as the README
 * starts it, on a free port of 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class SendRecordTest {

	static Process rankServer;
	/**
	 * Each record the server keeps prints one line here. readLine blocks until that line comes,
	 * and a line left unread would be seen by the next test.
	 */
	static BufferedReader rankServerOutput;
	static String rankUrl;

	@BeforeClass
	public static void startRankServer() throws Exception {
		int port = freePort();
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Launches the single source file with the same java executable that runs the tests.
		// Merging stderr means a startup failure shows up in the first readLine instead of leaving
		// it blocked.
		rankServer = new ProcessBuilder(java, "stubs/RankServer.java", String.valueOf(port)).redirectErrorStream(true).start();
		rankServerOutput = new BufferedReader(new InputStreamReader(rankServer.getInputStream()));
		// Blocks until the server reports its port, so no request is sent before it listens.
		assertEquals("listening on " + port, rankServerOutput.readLine());
		// The app's own setting, moved from its domain to the stand-in.
		rankUrl = MyApplication.sPutRankUrl.replace(MyApplication.sDomain, "http://127.0.0.1:" + port + "/");
	}

	@AfterClass
	public static void stopRankServer() {
		rankServer.destroy();
	}

	/**
	 * Binding port 0 lets the OS pick a free port, which is closed again at once. In
	 * failedSendKeepsRecordUnsent nothing binds it afterwards, so the send's connection is
	 * refused.
	 */
	static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	@Before
	public void pointAppAtRankServer() {
		MyApplication.sPutRankUrl = rankUrl;
	}

	/** Plays a round on the main screen that ends in a new record of kpm, as TestActivity reports it. */
	private SingleChatActivity newRecord(String kpm) throws Exception {
		SingleChatActivity activity = Robolectric.buildActivity(SingleChatActivity.class).setup().get();
		activity.findViewById(R.id.button_start).performClick();
		// This TestActivity is never run; its result is built by hand below.
		Intent testIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		// TestActivity normally stores the best kpm when a round ends; since it is skipped, the
		// record is stored directly. The true return is asserted so that a refused value fails
		// early.
		assertTrue(MyApplication.setMaxKpmAtPref("", kpm));
		// Uses the same keys and two-decimal string formats that TestActivity puts in its "data"
		// extra.
		JSONObject result = new JSONObject().put("costTime", "1.00").put("message", "ab").put("accuracy", "100.00").put("kpm", kpm);
		shadowOf(activity).receiveResult(testIntent, Activity.RESULT_OK, new Intent().putExtra("data", result.toString()));
		return activity;
	}

	/** Runs the main looper until the send's answer shows as a toast. */
	private String toastAfterSend() throws Exception {
		// Up to 200 polls of 25 ms, about five seconds. Sleeping lets the real network round trip
		// finish, and idle then runs whatever was posted to the main looper. If no toast comes in
		// time, the text is null and the caller's assertEquals fails.
		for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void flagSendsNamedRecordToRankServer() throws Exception {
		SingleChatActivity activity = newRecord("300.00");
		activity.findViewById(R.id.imagebutton_sendrecord).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Noname", ((EditText) dialog.findViewById(R.id.edittext_user_name)).getText().toString());
		// Pressing No must only close the dialog, so the next tap opens a fresh one.
		dialog.findViewById(R.id.button_no).performClick();
		assertFalse(dialog.isShowing());

		activity.findViewById(R.id.imagebutton_sendrecord).performClick();
		dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.edittext_user_name)).setText("Kim Lee");
		dialog.findViewById(R.id.button_yes).performClick();

		assertEquals(activity.getString(R.string.ok), toastAfterSend());
		// The server prints the record as a float, so "300.00" comes back as 300.0, followed by
		// the locale.
		assertTrue(rankServerOutput.readLine().startsWith("kept Kim Lee 300.0 "));
		// A successful send stores the sent kpm under record_send, which later blocks re-sending
		// the same record. The typed name becomes the stored userName.
		assertEquals("300.00", MyApplication.mPref.getString("record_send", ""));
		assertEquals("Kim Lee", MyApplication.mPref.getString("userName", ""));
	}

	@Test
	public void failedSendKeepsRecordUnsent() throws Exception {
		MyApplication.sPutRankUrl = "http://127.0.0.1:" + freePort() + "/rank/put.json";
		SingleChatActivity activity = newRecord("300.00");
		activity.findViewById(R.id.imagebutton_sendrecord).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.button_yes).performClick();

		assertEquals(activity.getString(R.string.msg_fail_send), toastAfterSend());
		// "none" is only the default, so this checks that record_send was never written.
		assertEquals("none", MyApplication.mPref.getString("record_send", "none"));
	}

	@Test
	public void recordNotAboveTheSentOneIsNotOffered() throws Exception {
		// A new record that is not above the one already sent gets the already-done toast and
		// opens no dialog.
		MyApplication.mEditor.putString("record_send", "250.00").commit();
		SingleChatActivity activity = newRecord("250.00");
		activity.findViewById(R.id.imagebutton_sendrecord).performClick();
		assertEquals(activity.getString(R.string.msg_already_do), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	@Test
	public void connectCallsReadTheServersAnswer() throws Exception {
		// The server's body has no trailing newline, yet connect's result ends in one. The place
		// is 1 or more.
		assertTrue(MyApplication.connect(rankUrl + "?userName=Park&record=120").matches("\\{\"result\": [1-9][0-9]*\\}\n"));
		assertTrue(rankServerOutput.readLine().startsWith("kept Park 120.0"));
		// An empty name or a non-numeric record makes the server answer 0.
		assertEquals(0, MyApplication.connectJson(rankUrl + "?userName=&record=120").getInt("result"));
		assertEquals(0, MyApplication.connectJson(rankUrl + "?userName=Park&record=fast").getInt("result"));

		// A 404 and a relative URL with no host both give an empty string from connect and null
		// from connectJson, not an exception.
		String notFound = rankUrl.replace("put.json", "get.json");
		assertEquals("", MyApplication.connect(notFound));
		assertNull(MyApplication.connectJson(notFound));
		assertEquals("", MyApplication.connect("rank/put.json"));
		assertNull(MyApplication.connectJson("rank/put.json"));
	}

	@Test
	public void chkStatusTellsWhetherTheNetworkIsUp() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both networks are down first, so chkStatus gives false; a connected mobile network alone
		// then makes it true.
		NetworkInfo wifiDown = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
		NetworkInfo mobileDown = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
		NetworkInfo mobileUp = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiDown);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileDown);
		assertFalse(MyApplication.chkStatus());
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileUp);
		assertTrue(MyApplication.chkStatus());
	}
}
