/*
 * Covers TestActivity, the timed typing round. It is opened with a "question" extra and counts
 * down on the main looper. It finishes with RESULT_OK and a JSON "data" extra holding costTime,
 * message, accuracy and kpm as two-decimal strings. Virtual time passed with idleFor is the
 * round's time, and kpm is keys per minute of it. A fully accurate round faster than the stored
 * record is saved under "record" and sets the static SingleChatActivity.isNewRecord. clearFlag
 * resets that static after each test, so one test's record cannot leak into the next.
 */
package com.evvovex.android.app.keyboardwarrior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

	/** Opens the test as SingleChatActivity does, with the question as the "question" extra. */
	private TestActivity open(String question) {
		Intent intent = new Intent().putExtra("question", question);
		return Robolectric.buildActivity(TestActivity.class, intent).setup().get();
	}

	/** Types answer, lets seconds of the countdown pass and presses Send; returns the result. */
	private JSONObject answer(TestActivity test, String answer, int seconds) throws Exception {
		((EditText) test.findViewById(R.id.edittext_send)).setText(answer);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		test.findViewById(R.id.button_send).performClick();
		return result(test);
	}

	private JSONObject result(TestActivity test) throws Exception {
		assertTrue(test.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(test).getResultCode());
		return new JSONObject(shadowOf(test).getResultIntent().getStringExtra("data"));
	}

	/** The result's number under key; the host's clock runs a few ms past whole seconds. */
	private float number(JSONObject result, String key) throws Exception {
		return Float.parseFloat(result.getString(key));
	}

	@After
	public void clearFlag() {
		SingleChatActivity.isNewRecord = false;
	}

	@Test
	public void sendReturnsResultAndSavesBestRecord() throws Exception {
		TestActivity test = open("ab cd");
		ProgressBar bar = (ProgressBar) test.findViewById(R.id.progressbar_timer);
		// The bar has 20000 steps, one per millisecond of the 20 s limit, and counts down: after 2
		// s it reads 18000.
		assertEquals(20000, bar.getMax());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(2, Float.parseFloat(((TextView) test.findViewById(R.id.textview_costtime)).getText().toString()), 0.1);
		assertEquals(18000, bar.getProgress(), 100);

		// 5 keys in 5 s: 60 kpm.
		JSONObject result = answer(test, "ab cd", 3);
		// costTime covers the whole round since opening, 2 + 3 = 5 s, not just the last idleFor.
		assertEquals(5, number(result, "costTime"), 0.1);
		assertEquals("ab cd", result.getString("message"));
		assertEquals("100.00", result.getString("accuracy"));
		assertEquals(60, number(result, "kpm"), 1);
		assertEquals(result.getString("kpm"), MyApplication.mPref.getString("record", ""));
		assertTrue(SingleChatActivity.isNewRecord);
	}

	@Test
	public void onlyAFasterFullyAccurateRoundIsARecord() throws Exception {
		MyApplication.mEditor.putString("record", "60.00").commit();
		// 5 keys in 10 s: 30 kpm, all correct but slower than the record.
		assertEquals(30, number(answer(open("ab cd"), "ab cd", 10), "kpm"), 1);
		// 5 keys in 1 s: 300 kpm, but one key of five is wrong.
		JSONObject wrong = answer(open("ab cd"), "ab cx", 1);
		// Four of five keys match, so accuracy is 4 / 5 = 80.00 %.
		assertEquals("80.00", wrong.getString("accuracy"));
		// A missing key shifts the rest: only "a" is in place.
		assertEquals("20.00", answer(open("ab cd"), "a cd", 1).getString("accuracy"));
		// Neither round was both fully accurate and faster than 60.00, so the stored record stays.
		assertEquals("60.00", MyApplication.mPref.getString("record", ""));
		assertFalse(SingleChatActivity.isNewRecord);
	}

	@Test
	public void hangulSyllableCountsAKeyForEachLetter() throws Exception {
		// 각 has three letters, 나 two (no final), then a space: 6 keys in 6 s.
		assertEquals(60, number(answer(open("각 나"), "각 나", 6), "kpm"), 1);
		// A fullwidth letter lies above the syllables and is one key: 3 keys in 3 s.
		assertEquals(60, number(answer(open("나Ａ"), "나Ａ", 3), "kpm"), 1);
	}

	@Test
	public void questionShowsSpacesAsTheSpaceSetting() {
		MyApplication.mEditor.putString("space", "_").commit();
		// Each space in the question is shown as the space setting; an empty setting leaves spaces
		// as they are.
		assertEquals("ab_cd", ((TextView) open("ab cd").findViewById(R.id.textview_question)).getText().toString());
		MyApplication.mEditor.putString("space", "").commit();
		assertEquals("ab cd", ((TextView) open("ab cd").findViewById(R.id.textview_question)).getText().toString());
	}

	@Test
	public void timeRunningOutSubmitsByItself() throws Exception {
		TestActivity test = open("ab cd");
		((EditText) test.findViewById(R.id.edittext_send)).setText("ab");
		// 21 s passes the 20 s limit, so the round submits itself with costTime capped at 20.00.
		// "ab" is 2 keys in 20 s, which gives 2 / 20 × 60 = 6.00 kpm.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		JSONObject result = result(test);
		assertEquals("20.00", result.getString("costTime"));
		assertEquals("ab", result.getString("message"));
		assertEquals("6.00", result.getString("kpm"));
	}

	@Test
	public void backSubmitsLikeSend() throws Exception {
		TestActivity test = open("ab cd");
		((EditText) test.findViewById(R.id.edittext_send)).setText("ab cd");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Back acts on release: the down event alone leaves the round open, and the up event
		// submits it.
		test.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(test.isFinishing());
		test.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(60, number(result(test), "kpm"), 1);
	}

	@Test
	public void longPressOnInputEmptiesClipboard() {
		TestActivity test = open("ab cd");
		ClipboardManager clipboard = (ClipboardManager) test.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("", "ab cd"));
		// The long press is consumed (true), and the clipboard is replaced by an empty clip.
		assertTrue(test.findViewById(R.id.edittext_send).performLongClick());
		assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void volumeKeysChangeMusicVolumeOnRelease() {
		TestActivity test = open("ab cd");
		AudioManager audio = (AudioManager) test.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		// Volume keys act on release: a down event changes nothing, and each up event moves the
		// music stream one step, 3 to 4, then two downs to 2.
		test.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		test.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		test.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
		test.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
