/*
 * Runs one timed typing test in a dimmed window: it shows the question passed in the "question"
 * extra, starts a 20-second countdown and returns a JSON result to the caller. The timer's finish,
 * the back key's release and a tap on the send button all go through the button's listener, which
 * calls sendAnswer and finishes with RESULT_OK. sendAnswer reads the costTime field that the
 * countdown keeps updating. It scores character accuracy with compareString, counts keystrokes
 * with HangulTest, and turns keys and seconds into keys per minute with divide.
 */
package com.evvovex.android.app.keyboardwarrior;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

public class TestActivity extends Activity{
	private TextView mTextViewTimer, mTextViewCostTimer;
	private Button mButtonSend;
	private EditText mEditTextSend;
	private ScrollView mScrollViewChat;
	private LinearLayout mLLChat;

	MyCount mCounter;
	private ProgressBar mProgressBarTimer;
	private LayoutInflater mInflater;
	
	private String mQuestionString;
	/**
	 * Elapsed seconds since the countdown started; MyCount rewrites it on each tick and sets it to
	 * 20 on finish, and sendAnswer divides the key count by it.
	 */
	float costTime = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.5f;
		getWindow().setAttributes(lpWindow);
		setContentView(R.layout.test_activity);

		mInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		
		mProgressBarTimer = (ProgressBar) findViewById(R.id.progressbar_timer);
		
		mTextViewTimer = (TextView) findViewById(R.id.textview_timer);
		mTextViewCostTimer = (TextView) findViewById(R.id.textview_costtime);
		
		mButtonSend = (Button) findViewById(R.id.button_send);
		mButtonSend.setSoundEffectsEnabled(false);
		mEditTextSend = (EditText) findViewById(R.id.edittext_send);
		
		final ClipboardManager  clipBoard =(ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);


		
		// The long press is consumed by returning true, and the clipboard text is set to an empty
		// string.
		mEditTextSend.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {

				clipBoard.setText("");
				
				return true;
			}
		});
		
		mScrollViewChat = (ScrollView) findViewById(R.id.scrollview_chat);
		
		mLLChat = (LinearLayout) findViewById(R.id.linearlayout_chat);
		
		mButtonSend.setOnClickListener(mButtonSendListener);
		
		final RelativeLayout relativeQuestion = (RelativeLayout) mInflater.inflate(R.layout.question_view2, null);
		TextView questionText = (TextView)relativeQuestion.findViewById(R.id.textview_question);
		mQuestionString = getIntent().getStringExtra("question");
		
		// The separator shown between the question's words comes from the "space" preference, and
		// an empty stored value falls back to a single space.
		String space = MyApplication.mPref.getString("space", " ");
		
		
		if(TextUtils.isEmpty(space)) {
			space = " ";
		}
		
		// Only the displayed text uses the separator; mQuestionString keeps its plain spaces, so
		// compareString scores against the original question.
		questionText.setText(mQuestionString.replaceAll(" ", space));
		mLLChat.addView(relativeQuestion);
		
		/*  timer count start  */
		mCounter = new MyCount(20000, 100);
		// The countdown is built only after mProgressBarTimer is looked up, because MyCount's
		// constructor sets the bar's max to 20000; ticks arrive about every 100 ms.
		mCounter.start();
		
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
		
	}	
	
	View.OnClickListener mButtonSendListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			
			JSONObject resultObj = sendAnswer();
			
			Intent intent = new Intent();
			intent.putExtra("data", resultObj.toString());
			
			setResult(RESULT_OK, intent);
			TestActivity.this.finish();
		}
	};
	
	public JSONObject sendAnswer() {
		JSONObject jsonObj = new JSONObject();

		// Cancelling first stops further ticks, so costTime and the shown time stay fixed for the
		// values read below, and onFinish cannot submit a second time.
		mCounter.cancel();
		try {

			// The time is stored as the displayed text, such as "5.00", while kpm below uses the
			// float field.
			jsonObj.put("costTime", mTextViewCostTimer.getText());

			jsonObj.put("message",  mEditTextSend.getText() );
			float acc = compareString(mQuestionString, mEditTextSend.getText()+"");
			jsonObj.put("accuracy", String.format("%.2f", acc));

			long numKey = new HangulTest().countKeys(mEditTextSend.getText()+"");
			
			String kpm = divide(numKey, costTime);
			jsonObj.put("kpm", kpm);

			Log.e("", jsonObj.toString());
			
			// Float.compare returns 0 only for exactly 100, meaning every character position of
			// the question matched; only then is kpm passed to MyApplication.setMaxKpmAtPref.
			if(Float.compare(100, acc) == 0) {
				MyApplication.setMaxKpmAtPref("", kpm);
			}
		
		} catch (Exception e) {
			// A failed put is printed, and the partly filled object is still returned to the send
			// listener.
			e.printStackTrace();
		}

		return jsonObj;

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling here keeps the timer from running onFinish and clicking the send button after
		// the activity is destroyed.
		mCounter.cancel();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		getWindow().setFormat(PixelFormat.RGBA_8888);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) { 
        int action = event.getAction(); 
        int keyCode = event.getKeyCode();
        switch (keyCode) { 
            case KeyEvent.KEYCODE_VOLUME_UP: 
                // On release, the music stream goes one step up with the volume UI shown, then
                // ADJUST_SAME with FLAG_PLAY_SOUND plays a sound at the new level; returning true
                // consumes the key, and press events go to the default dispatch.
                if (action == KeyEvent.ACTION_UP) { 
                	((AudioManager)getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            		((AudioManager)getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_PLAY_SOUND);
                	return true; 
                } else {
                	return super.dispatchKeyEvent(event);
                }
            case KeyEvent.KEYCODE_VOLUME_DOWN: 
                // Same handling as volume up, but the music stream goes one step down.
                if (action == KeyEvent.ACTION_UP) { 
                	((AudioManager)getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            		((AudioManager)getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_PLAY_SOUND);
                	return true; 
                } else {
                	return super.dispatchKeyEvent(event);
                }
            case KeyEvent.KEYCODE_BACK:
            	// Releasing back submits the current answer through the send button, so the caller
            	// still gets a result.
            	if (action == KeyEvent.ACTION_UP) { 
            		mButtonSend.performClick();
            		return true; 
            	} else {
            		return super.dispatchKeyEvent(event);
            	}

            default: 
                return super.dispatchKeyEvent(event); 


        } 
    } 
	
	
	/**
	 * The countdown drives the progress bar, the elapsed-time label and costTime, and
	 * mMillisInFuture keeps the total so that elapsed time can be derived on each tick.
	 */
	public class MyCount extends CountDownTimer {

		long mMillisInFuture = 0;
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			mMillisInFuture = millisInFuture;
			mProgressBarTimer.setMax((int)millisInFuture);
		}
		
		@Override
		public void onFinish() {
			mTextViewCostTimer.setText("20.00");
			costTime = mMillisInFuture/1000f;
			mProgressBarTimer.setProgress(0);
			// When time is up, whatever has been typed is submitted through the send listener.
			mButtonSend.performClick();
		}

		@Override
		public void onTick(long millisUntilFinished) {

			mProgressBarTimer.setProgress((int)millisUntilFinished);
			// Elapsed time is the total minus what remains: with 15000 ms left of 20000 this gives
			// 5.0 s, shown as "5.00", and the bar drops to 15000 of its 20000 max.
			costTime = (mMillisInFuture-millisUntilFinished)/1000f;
			mTextViewCostTimer.setText(String.format("%.2f", costTime));

		}
	}
	
	public String myLongToString(Long a) {

		// Converts milliseconds to seconds with two decimals, so 1500 gives "1.50".
		return String.format("%.2f", (a.floatValue()/1000));
		
	}
	public String divide(Long keyCount, Float time) {
		Log.e("A", keyCount.floatValue()+"");
		Log.e("A", time.floatValue()+"");
		Log.e("A",String.format("%.2f", 60*((keyCount.floatValue())/(time.floatValue())))  );
		
		// Keys per minute is 60 × keys ÷ seconds with two decimals, so 30 keys in 15.0 s gives
		// "120.00"; sendAnswer's long and float are boxed on the way in.
		return String.format("%.2f", 60*((keyCount.floatValue())/(time.floatValue())) );
	}
	
	/**
	 * Counts keystrokes in typed text by splitting precomposed Hangul syllables into parts; the
	 * three tables are indexed by the positions split returns, and the last table's index 0 is a '
	 * ' placeholder.
	 */
	public class HangulTest {

		final char[] first = {
			    0x3131, 0x3132, 0x3134, 0x3137, 0x3138,
			    0x3139, 0x3141, 0x3142, 0x3143, 0x3145,
			    0x3146, 0x3147, 0x3148, 0x3149, 0x314A,
			    0x314B, 0x314C, 0x314D, 0x314E};
		final char[] middle = {
			    0x314F, 0x3150, 0x3151, 0x3152, 0x3153,
			    0x3154, 0x3155, 0x3156, 0x3157, 0x3158,
			    0x3159, 0x315A, 0x315B, 0x315C, 0x315D,
			    0x315E, 0x315F, 0x3160, 0x3161, 0x3162,
			    0x3163};
		final char[] last = {
			    ' ', 0x3131, 0x3132, 0x3133, 0x3134,
			    0x3135, 0x3136, 0x3137, 0x3139, 0x313A,
			    0x313B, 0x313C, 0x313D, 0x313E, 0x313F,
			    0x3140, 0x3141, 0x3142, 0x3144, 0x3145,
			    0x3146, 0x3147, 0x3148, 0x314A, 0x314B,
			    0x314C, 0x314D, 0x314E};

		/** 초성과 중성, 종성을 갯수를 이용하여 분리 합니다. */
		public int[] split(char uniCode){
		    int[] sub = new int[3];
		    // Uses the Unicode Hangul syllable layout, where the offset from 0xAC00 is (initial ×
		    // 21 + medial) × 28 + final; for example, 0xAC01 gives {0,0,1}.
		    sub[0] = (uniCode - 0xAC00) / (21*28);
		    sub[1] = (uniCode - 0xAC00) % (21*28) / 28;
		    sub[2] = (uniCode - 0xAC00) % 28;
		    return sub;
		}

		/** 초성과 중성, 종성을 이용하여 2바이트 유니코드로 변환 합니다.*/
		public char[] combine(int[] sub){
		    char[] ch = new char[1];
		    // Reverses split, so {0,0,1} rebuilds 0xAC01.
		    ch[0] = (char)(0xAC00 + (21*28*sub[0]) + (sub[1]*28) + sub[2]);
		    return ch;
		}
		
		public int countKeys(String str){
			int retVal = 0;
		    int loop = str.length();
		    System.out.println("============한글 분리============");
		    for(int i=0; i<loop; i++){
		        char ch = str.charAt(i);
		        // Only characters in the syllable block are split; any other character, including
		        // spaces and punctuation, counts as one key.
		        if(ch >= 0xAC00 && ch <= 0xD7A3){
		            int[] sub = split(ch);

		            // A syllable adds a key for its initial and its medial, and one for its final
		            // unless the final is the ' ' placeholder of a syllable without one.
		            if(!TextUtils.isEmpty(first[sub[0]]+""))retVal++;
		            // For example, 0xAC00 splits to {0,0,0} and counts 2 keys because its final is
		            // the placeholder, while 0xAC01 counts 3.
		            if(!TextUtils.isEmpty(middle[sub[1]]+""))retVal++;
		            if(!TextUtils.isEmpty((last[sub[2]]+"").trim()))retVal++;
		            
		        }
		        else {
		        	retVal++;
		        }
		        
		    }
		    return retVal;
		}
	}
	
	public float compareString(String str1, String str2) {
		int len = str1.length(); 
		int len2 = str2.length();
		
		Log.e("", str1);
		Log.e("", str2);
		
		float count = 0;
		
		// Characters are compared position by position up to the shorter length, so one inserted
		// or dropped character shifts every later position out of match.
		for(int i=0; i<len && i<len2; i++) {
			
			if(TextUtils.equals(str1.charAt(i)+"", str2.charAt(i)+"")) {
				count++;
			}
		}
		// The count is divided by the question's length, so extra typed characters never lower the
		// score; "abc" typed as "abd" gives 2/3 × 100 ≈ 66.67.
		float result = count/len*100;
		
		return result;
	}
}
