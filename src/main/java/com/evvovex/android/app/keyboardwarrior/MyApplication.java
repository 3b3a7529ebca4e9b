/*
 * Sets up process-wide state at startup and exposes it through static fields: one private
 * preferences file with a shared editor, preloaded animations, the screen size, layout inflaters
 * and a DrawableManager. The static helpers depend on that setup, since chkStatus uses mContext
 * and setMaxKpmAtPref uses mPref and mEditor, so onCreate must have run before they are called. It
 * also provides a Wi-Fi or mobile connectivity check, an update of the stored best KPM score, and
 * blocking HTTP GET helpers that return the body as text or as a JSONObject. The rank upload
 * address is fixed at class load by sDebug.
 */
package com.evvovex.android.app.keyboardwarrior;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class MyApplication extends Application {

	public static final String TAG = "MyApplication";
	

	public static SharedPreferences mPref;
	public static SharedPreferences.Editor mEditor;

	public final static String MY_PREFS = "mySharedPreferences";
	public static Animation mAniFadeOut = null;
	public static Animation mAniSlideInBottom = null;
	public static Animation mAniSlideLeft = null;
	public static Animation mAniSlideOutTop = null;
	public static Animation mAniFadeIn = null;
	public static Animation mAniFadeInCenter = null;
	public static Animation mAniAlphaOn = null;

	public static boolean apploaded = false;

	public static boolean hasNewItem = false;
	public static boolean hasNewVersion = false;
	public static String newVersionPackageName = "";
	public static String newVersionMessage = "";
	public static String newVersionType = "";
	public static String newVersionUrl = "";

	public static boolean hasOtherItem = false;
	public static String otherUrl = "";
	public static String otherMessage = "";
	public static LayoutInflater mLayoutInflater = null;

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Set first so that the static helpers, chkStatus among them, have a Context for reaching
		// system services.
		mContext = this;

		// Other classes read through mPref and write through this single shared mEditor.
		mPref = getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
		mEditor = mPref.edit();

		mAniFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		mAniSlideInBottom = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
		mAniSlideLeft = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		mAniSlideOutTop = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
		mAniFadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		mAniFadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		mAniFadeInCenter = AnimationUtils.loadAnimation(this, R.anim.grow_fade_in_center);
		mAniAlphaOn = AnimationUtils.loadAnimation(this, R.anim.fade_in);

		
		mLayoutInflater = LayoutInflater.from(this);
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		// Read once at startup from the default display, in the orientation the device has at that
		// moment; onConfigurationChanged only delegates, so these values are not refreshed on
		// rotation.
		sWidth = d.getWidth();
		sHeight = d.getHeight();

		sLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		sDrawableManager = new DrawableManager();

	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	

	public static int sWidth;
	public static int sHeight;
	

	/**
	 * Returns true only when Wi-Fi or the mobile network is in the CONNECTED state; connecting,
	 * suspended or absent networks all give false.
	 */
	public static boolean chkStatus() {
		ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mMobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// Devices without a given network type return null for it
		if ((mWifi != null && mWifi.getState() == NetworkInfo.State.CONNECTED)
				|| (mMobile != null && mMobile.getState() == NetworkInfo.State.CONNECTED))
			return true;
		else
			// Not Connect to Wi-Fi or 3G Network
			return false;
	}

	/**
	 * Keeps the best KPM as text in the "record" preference. The new score is written and
	 * committed only when it is strictly greater, and then SingleChatActivity.isNewRecord is
	 * raised and true is returned. Example: stored "120.5" and sKpm "130" give 130 > 120.5, so
	 * "130" is saved; passing "120.5" again returns false and leaves the flag alone.
	 */
	public static boolean setMaxKpmAtPref(String userName, String sKpm) {
		boolean retVal = false;
		
		// Both strings are parsed as Float, so a non-numeric value throws NumberFormatException;
		// with no record stored yet, the default "0" lets any positive score win.
		Float nowKpm = new Float(sKpm);
		Float maxKpm = new Float(MyApplication.mPref.getString("record","0"));

		{
			if (Float.compare(nowKpm, maxKpm) > 0) {
				SingleChatActivity.isNewRecord = true;
				
				MyApplication.mEditor.putString("record", sKpm);
				MyApplication.mEditor.commit();
				retVal = true;
			}
		}
		return retVal;
	}

	/**
	 * Returns the GET response body as text, or an empty string when the URL is malformed, the
	 * status is not 200, or reading the body fails.
	 */
	public static String connect(String url) throws IOException {
		String response = "";
		URL urlconn = null;
		try {
			urlconn = new URL(url);
		} catch (MalformedURLException e) {

			return "";
		}
		// getResponseCode sends the request and blocks until the reply arrives, so this needs to
		// run off the UI thread; an IOException here propagates to the caller.
		HttpURLConnection conn = (HttpURLConnection) urlconn.openConnection();
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			try {
				response = convertStreamToString(conn.getInputStream());
			} catch (Exception er) {
				Log.d(TAG, er.getMessage() + "");
			}
			conn.disconnect();
		} else {
			conn.disconnect();
		}
		return response;
	}

	/**
	 * Same request flow as connect, but the body is parsed; returns null for a malformed URL, a
	 * non-200 status, or a body that cannot be read or parsed as a JSON object.
	 */
	public static JSONObject connectJson(String url) throws IOException {
		JSONObject json = null;
		URL urlconn = null;
		try {
			urlconn = new URL(url);
		} catch (MalformedURLException e) {
			Log.d(TAG, e.getMessage() + "");
			return null;
		}
		HttpURLConnection conn = (HttpURLConnection) urlconn.openConnection();
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			try {
				String jsonStr = convertStreamToString(conn.getInputStream());
				json = new JSONObject(jsonStr);
			} catch (Exception er) {
				Log.d(TAG, er.getMessage() + "");
				conn.disconnect();
				return null;
			}
			conn.disconnect();
		} else {
			conn.disconnect();
		}
		return json;
	}

	/**
	 * Reads the stream line by line with the default charset and joins the lines with "\n", so
	 * "a\r\nb" comes back as "a\nb\n". A read error is printed and the text read so far is
	 * returned; the stream is closed in every case.
	 */
	public static String convertStreamToString(InputStream is) {

		BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8000);
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");

			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {

				e.printStackTrace();
			}

		}

		return sb.toString();
	}
	public static int advType = 3;
	public static int after = 1;
	public static boolean sDebug = false;

	public static String sDomain = "http://rank.example/";
	public static String sTestDomain = "http://192.168.23.215:8088/";
	public static String sPutRankUrl = "http://rank.example/rank/put.json";
	
	static {
		// Static initializers run in source order, so sDomain is already set here; with sDebug
		// false, the upload address becomes sDomain followed by "rank/put.json".
		if (sDebug) {
			sPutRankUrl = sTestDomain + "rank/put.json";	
		} else {
			sPutRankUrl = sDomain + "rank/put.json";	
		}
	}
	
	public static DrawableManager sDrawableManager;
	public static Context mContext;
	public static LayoutInflater sLayoutInflater;
	
}
