/*
 * Exercises the main chat screen, SingleChatActivity. Each test builds a fresh activity, clicks
 * its views and reads the chat bubbles back. A round runs through pressStart, which captures the
 * TestActivity intent started for a result. playRound then runs that TestActivity for real and
 * delivers its result code and intent back. This way both activities and MyApplication's shared
 * preferences take part. Idling the main looper drives the timers, posted work and spinner
 * callbacks that the screens rely on.
 */
package com.evvovex.android.app.keyboardwarrior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SingleChatActivityTest {

	private SingleChatActivity start() {
		return Robolectric.buildActivity(SingleChatActivity.class).setup().get();
	}

	/** The text of every bubble on the chat, in order. */
	static List<String> bubbles(Activity activity) {
		// A message bubble carries textview_message and a question bubble carries
		// textview_question. Children with neither are skipped, so the list can be shorter than
		// the child count.
		LinearLayout chat = (LinearLayout) activity.findViewById(R.id.linearlayout_chat);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < chat.getChildCount(); i++) {
			TextView t = (TextView) chat.getChildAt(i).findViewById(R.id.textview_message);
			if (t == null) {
				t = (TextView) chat.getChildAt(i).findViewById(R.id.textview_question);
			}
			if (t != null) {
				texts.add(t.getText().toString());
			}
		}
		return texts;
	}

	/** Presses Start and returns the TestActivity intent it sent. */
	private Intent pressStart(SingleChatActivity activity) {
		activity.findViewById(R.id.button_start).performClick();
		// getNextStartedActivityForResult removes the intent it returns, so each call sees the
		// next start.
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(TestActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Plays the round that pressStart opened: types the answer, waits, sends and hands the result back. */
	private void playRound(SingleChatActivity activity, Intent testIntent, String answer) {
		TestActivity test = Robolectric.buildActivity(TestActivity.class, testIntent).setup().get();
		((EditText) test.findViewById(R.id.edittext_send)).setText(answer);
		// Five virtual seconds pass so the countdown measures a nonzero time, which kpm is
		// computed from.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		test.findViewById(R.id.button_send).performClick();
		// Delivers the finished TestActivity's result to the chat screen the way the framework
		// would.
		shadowOf(activity).receiveResult(testIntent, shadowOf(test).getResultCode(), shadowOf(test).getResultIntent());
	}

	@Test
	public void launcherStartsApplicationAndMainScreen() {
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(SingleChatActivity.class.getName(), launch.getComponent().getClassName());
		assertNotNull(MyApplication.mPref);
		assertNotNull(MyApplication.mAniFadeInCenter);
		assertNotNull(MyApplication.mAniSlideOutTop);
		assertNotNull(MyApplication.sLayoutInflater);
		assertNotNull(MyApplication.sDrawableManager);
		assertTrue(MyApplication.sWidth > 0 && MyApplication.sHeight > 0);

		SingleChatActivity activity = Robolectric.buildActivity(SingleChatActivity.class, launch).setup().get();
		assertEquals(Arrays.asList(activity.getString(R.string.msg_intro)), bubbles(activity));
		assertEquals("System", ((Button) activity.findViewById(R.id.button_username)).getText().toString());
		assertFalse(((TextView) activity.findViewById(R.id.textview_time)).getText().toString().isEmpty());
		Spinner spinner = (Spinner) activity.findViewById(R.id.spinner_quizgroup);
		// Two quiz groups: English at position 0 and the Korean set at position 1.
		assertEquals(2, spinner.getCount());
		assertEquals("English", ((TextView) spinner.getSelectedView()).getText().toString());
		assertTrue(activity.findViewById(R.id.button_start).isEnabled());
		assertNotNull(activity.findViewById(R.id.button_menu));
		assertNotNull(activity.findViewById(R.id.edittext_send));
		assertTrue(activity.findViewById(R.id.button_send).isEnabled());
	}

	@Test
	public void sendHidesTheKeyboard() {
		SingleChatActivity activity = start();
		InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboard.showSoftInput(activity.findViewById(R.id.edittext_send), 0);
		assertTrue(shadowOf(keyboard).isSoftInputVisible());
		activity.findViewById(R.id.button_send).performClick();
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
	}

	@Test
	public void secondGroupPicksKoreanSetAndComesBackAtNextStart() {
		SingleChatActivity activity = start();
		List<String> korean = Arrays.asList(activity.getResources().getStringArray(R.array.questiondata_ko));
		String[] groups = activity.getResources().getStringArray(R.array.question_group);
		((Spinner) activity.findViewById(R.id.spinner_quizgroup)).setSelection(1);
		// The spinner's selection listener runs only once the main looper is idled. Only then are
		// the group, its position, its name and the locale written to preferences.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, MyApplication.mPref.getInt("selectedLocalQuizGroup", -1));
		assertEquals(1, MyApplication.mPref.getInt("selectedLocalQuizGroupPos", -1));
		assertEquals(groups[1], MyApplication.mPref.getString("selectedLocalQuizGroupName", ""));
		assertEquals(groups[1], MyApplication.mPref.getString("locale", ""));
		assertTrue(korean.contains(pressStart(activity).getStringExtra("question")));

		// A new activity restores the spinner from selectedLocalQuizGroupPos and keeps drawing
		// questions from the Korean array.
		SingleChatActivity again = start();
		assertEquals(1, ((Spinner) again.findViewById(R.id.spinner_quizgroup)).getSelectedItemPosition());
		assertTrue(korean.contains(pressStart(again).getStringExtra("question")));
	}

	@Test
	public void dropDownHighlightsOnlyTheStoredGroup() {
		SingleChatActivity activity = start();
		((Spinner) activity.findViewById(R.id.spinner_quizgroup)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		Spinner spinner = (Spinner) activity.findViewById(R.id.spinner_quizgroup);
		int header = activity.getResources().getColor(R.color.redmond_header_text);
		int content = activity.getResources().getColor(R.color.redmond_content_text);

		// The drop-down row at the stored position uses redmond_header_text; every other row uses
		// redmond_content_text.
		TextView stored = (TextView) spinner.getAdapter().getDropDownView(1, null, spinner).findViewById(R.id.textview_groupname);
		TextView other = (TextView) spinner.getAdapter().getDropDownView(0, null, spinner).findViewById(R.id.textview_groupname);
		assertEquals("English", other.getText().toString());
		assertEquals(header, stored.getCurrentTextColor());
		assertEquals(content, other.getCurrentTextColor());
	}

	@Test
	public void startOpensTestWithQuestionBubbleAndStaysDisabledUntilAResult() {
		SingleChatActivity activity = start();
		List<String> english = Arrays.asList(activity.getResources().getStringArray(R.array.questiondata_en));
		Intent testIntent = pressStart(activity);
		String question = testIntent.getStringExtra("question");

		assertTrue(english.contains(question));
		List<String> shown = bubbles(activity);
		// The question appears as the last bubble, and Start stays disabled until a result
		// arrives.
		assertEquals(question, shown.get(shown.size() - 1));
		assertFalse(activity.findViewById(R.id.button_start).isEnabled());

		// A cancelled test, or a result that is not JSON, still lets a new round start.
		shadowOf(activity).receiveResult(testIntent, Activity.RESULT_CANCELED, null);
		assertTrue(activity.findViewById(R.id.button_start).isEnabled());
		testIntent = pressStart(activity);
		shadowOf(activity).receiveResult(testIntent, Activity.RESULT_OK, new Intent().putExtra("data", "ab"));
		assertTrue(activity.findViewById(R.id.button_start).isEnabled());
	}

	@Test
	public void resultShowsBubbleAndNewRecordOnlyOnce() {
		// Gives every media source a 500 ms duration with no preparation delay, so the player can
		// prepare and report that it is playing.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		SingleChatActivity activity = start();
		// The host starts the music stream muted, and a muted stream plays no sound.
		((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		Intent testIntent = pressStart(activity);
		String question = testIntent.getStringExtra("question");
		// Typing the question exactly gives 100 % accuracy. With fresh preferences holding no
		// record, the round becomes a new record.
		playRound(activity, testIntent, question);

		String kpm = MyApplication.mPref.getString("record", "");
		List<String> shown = bubbles(activity);
		// A new record adds a notice bubble before the answer. The notice holds the kpm and a hint
		// to click the flag; the answer holds the kpm and the accuracy.
		assertEquals(activity.getString(R.string.msg_new_record) + "\n" + kpm + " kpm\n" + activity.getString(R.string.msg_click_flag),
				shown.get(shown.size() - 2));
		assertEquals(question + "\n" + kpm + " kpm\n100.00 %", shown.get(shown.size() - 1));
		LinearLayout chat = (LinearLayout) activity.findViewById(R.id.linearlayout_chat);
		// Some chat children carry no text, so child indexes differ from bubbles() indexes. The
		// flag is visible three children from the end and gone on the last child, the answer.
		assertEquals(View.VISIBLE, chat.getChildAt(chat.getChildCount() - 3).findViewById(R.id.imagebutton_sendrecord).getVisibility());
		assertEquals(View.GONE, chat.getChildAt(chat.getChildCount() - 1).findViewById(R.id.imagebutton_sendrecord).getVisibility());
		assertTrue(activity.newRecordPlayer.isPlaying());
		assertTrue(activity.findViewById(R.id.button_start).isEnabled());

		// A round that is not 100 % sets no record: its result comes without a new-record bubble.
		int before = chat.getChildCount();
		// Answering "x" is below 100 %, so the round adds four children and no notice, and the
		// stored record stays as it was.
		playRound(activity, pressStart(activity), "x");
		assertEquals(before + 4, chat.getChildCount());
		assertEquals(kpm, MyApplication.mPref.getString("record", ""));
		assertTrue(bubbles(activity).get(bubbles(activity).size() - 1).startsWith("x\n"));
		assertTrue(activity.findViewById(R.id.button_start).isEnabled());
	}

	@Test
	public void backTwiceWithinTwoSecondsQuits() {
		SingleChatActivity activity = start();
		// The first back release only shows the quit toast.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(activity.getString(R.string.msg_quit_notice), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// After 2.1 s the window has passed, so the next press counts as a first one again. The
		// third press, 1.5 s later, falls within two seconds of it and finishes the activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(activity.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void menuLeadsToSettings() {
		SingleChatActivity activity = start();
		activity.findViewById(R.id.button_menu).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(menu.isShowing());
		// The menu's first item is Settings; choosing it starts SettingActivity.
		assertEquals(activity.getString(R.string.label_setting), shadowOf(menu).getItems()[0].toString());
		shadowOf(menu).clickOnItem(0);
		assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
