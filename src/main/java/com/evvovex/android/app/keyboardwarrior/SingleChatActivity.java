/*
 * Runs a single-player typing quiz laid out as a chat log. The user picks a word set from a
 * spinner and taps start; a random question is posted into the chat column and handed to
 * TestActivity for the typing itself. When that activity returns, onActivityResult turns its JSON
 * result into a chat bubble. If the static isNewRecord flag is set, it also plays a sound and adds
 * a bubble whose button submits the score. SendRankTask sends the score to a ranking URL off the
 * main thread and saves it to the shared preferences in MyApplication only when the server returns
 * a positive result.
 */
package com.evvovex.android.app.keyboardwarrior;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleChatActivity extends Activity {
	public static String groupName ="0";
	public static boolean isCaptain = false;
	/**
	 * Static, so it holds the menu button of whichever instance ran onCreate most recently.
	 */
	public static Button mButtonMenu;
	public static final String TAG = "ChatActivity";
	private LayoutInflater mInflater; 
	private Button mButtonSend; 
	private EditText mEditTextSend;
	private ScrollView mScrollViewChat;
	private LinearLayout mLLChat;
	private Button mButtonStart;
	ArrayList<String> mGroupList; 
	ArrayList<JSONObject> groupList;
	/**
	 * Flag bits passed to DateUtils.formatDateTime for every timestamp shown in a bubble.
	 */
	public static final int sDateFlag = 65;
	/**
	 * Word pool picked by setQuestionData and sampled by startGame, which needs it to be non-empty
	 * because Random.nextInt throws on a bound of zero.
	 */
	private String[] questionData;
	/**
	 * True during the two-second window after the first back press; a second back press inside
	 * that window finishes the activity.
	 */
	private boolean mIsReadyToExit=false;
	/**
	 * Read and reset to false in onActivityResult; when it is true at that moment, the returned
	 * score is shown as a new record.
	 */
	public static boolean isNewRecord = false;

	/**
	 * Created lazily in newRecordSound, reused for later records, and released in onDestroy.
	 */
	MediaPlayer newRecordPlayer = null;
	MediaPlayer correctPlayer = null;
	MediaPlayer inCorrectPlayer = null;
	MediaPlayer mMediaPlayer = null;
	
	Queue<View> reservedChatView = new ConcurrentLinkedQueue<View>();

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so that later getIntent calls return it rather than the intent
		// that first created the activity.
		setIntent(intent);
	}
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView(R.layout.single_chat_activity);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mButtonStart = (Button) findViewById(R.id.button_start);
		mButtonSend = (Button) findViewById(R.id.button_send);
		mEditTextSend = (EditText) findViewById(R.id.edittext_send);
		mScrollViewChat = (ScrollView) findViewById(R.id.scrollview_chat);
		mLLChat = (LinearLayout) findViewById(R.id.linearlayout_chat);

		mButtonMenu = (Button) findViewById(R.id.button_menu);

		mButtonMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Id 5 is the menu built in onCreateDialog; the activity's managed-dialog
				// mechanism creates it once and reuses it on later calls.
				showDialog(5);
			}
		});
		mEditTextSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scrollToDelayBottom(200);
			}
		});

		mButtonStart.setOnClickListener(mButtonStartListener);
		mButtonSend.setOnClickListener(mButtonSendMessageListener);

		Spinner spinnerQuizGroup = (Spinner) findViewById(R.id.spinner_quizgroup);
		String [] g = getResources().getStringArray(R.array.question_group);
		groupList = new ArrayList<JSONObject>();
		mGroupList = new ArrayList<String>();
		groupList.clear();
		// i goes up only after both adds succeed, so each groupId equals the entry's index in
		// groupList and in mGroupList.
		int i=0;
		for(String s : g){
			JSONObject j = new JSONObject();
			try {
				j.put("groupId", i);
				j.put("groupName", s);
				groupList.add(j);
				mGroupList.add(s);
				i++;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The adapter gets the preference key name so it can look up the stored group id by
		// itself.
		final QuizGroupAdapter aa = new QuizGroupAdapter(this, R.layout.dialog_select_group, groupList, "selectedLocalQuizGroup");
		spinnerQuizGroup.setAdapter(aa);
		// Restores the last chosen row, or row 0 on first use.
		spinnerQuizGroup.setSelection(MyApplication.mPref.getInt("selectedLocalQuizGroupPos",0));
		spinnerQuizGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				TextView t = (TextView)view;
				// The row id is the group's "groupId", which QuizGroupAdapter reads back under
				// "selectedLocalQuizGroup" to highlight the stored group.
				MyApplication.mEditor.putInt("selectedLocalQuizGroup", (int)id);
				MyApplication.mEditor.putInt("selectedLocalQuizGroupPos", position);
				// Appending an empty string turns the CharSequence into a String for storage.
				MyApplication.mEditor.putString("selectedLocalQuizGroupName", t.getText()+"");
				MyApplication.mEditor.commit();
				// Passes the row's display name, which setQuestionData compares with the name of
				// group index 1.
				setQuestionData(String.valueOf(t.getText()));

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
    	
    	// At startup the word set comes from the name last saved under "locale" by
    	// setQuestionData.
    	setQuestionData(MyApplication.mPref.getString("locale", ""));

		displaySystemChat(getString(R.string.msg_intro),"System", "System");
		
	}
	
	/**
	 * Saves the given group name under "locale", then picks the Korean array when the name equals
	 * that of the group at index 1 and the English array otherwise. For example, picking the group
	 * at index 0 or 2 gives English. It needs groupList to hold at least two entries.
	 */
	private void setQuestionData(String locale){
    	MyApplication.mEditor.putString("locale", locale);
    	MyApplication.mEditor.commit();
		// Stays empty if the name cannot be read, and the comparison below then decides on the
		// empty value.
		String curLocale = "";
		try {
			curLocale = groupList.get(1).getString("groupName");
		} catch (JSONException e) {

		}
		
		if(TextUtils.equals(locale, curLocale)){//korean word set
			questionData = getResources().getStringArray(R.array.questiondata_ko);
		}else{//english word set
			questionData = getResources().getStringArray(R.array.questiondata_en);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}



	
	/**
	 * Send only hides the soft keyboard of the tapped view's window; nothing is added to the chat.
	 */
	View.OnClickListener mButtonSendMessageListener = new View.OnClickListener() {
		@Override
		public void onClick( View v )
		{
			InputMethodManager imm = (InputMethodManager)getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	};

	View.OnClickListener mButtonStartListener = new View.OnClickListener() {
		@Override
		public void onClick( View v )
		{
			startGame();
			// Stays disabled until onActivityResult for request 1234 enables it again, so a second
			// quiz cannot be launched while one is open.
			v.setEnabled(false);
		}
	};
	View.OnClickListener mButtonStopListener = new View.OnClickListener() {
		@Override
		public void onClick( View v )
		{
			if (TextUtils.equals(mButtonStart.getText(), getString(R.string.label_start))){
				stopGame();
			}
		}
	};
	/**
	 * Rebuilt on each tap of a record bubble's send button, so the yes and no handlers always
	 * dismiss the dialog that is currently showing.
	 */
	private Dialog mDialog;

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 5:
			// The menu: its one item opens the settings screen.
			return new AlertDialog.Builder(this).setTitle(R.string.label_menu)
					.setItems(new CharSequence[] { getString(R.string.label_setting) }, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startActivity(new Intent(SingleChatActivity.this, SettingActivity.class));
						}
					}).create();
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Fills in a bubble that was already added under the given tag; findViewWithTag matches by
	 * equals against the boxed long. The layout must have a LinearLayout as child 1 holding the
	 * message TextView at 0 and the time TextView at 1. If no view has the tag, the cast chain
	 * fails.
	 */
	private void displayChat(String message, String userName, String userId, long tag){
		RelativeLayout relativeMyChat = (RelativeLayout)mLLChat.findViewWithTag(tag);
		((TextView)(((LinearLayout)relativeMyChat.getChildAt(1)).getChildAt(0))).setText(message);
		((LinearLayout)relativeMyChat.getChildAt(1)).getChildAt(0).getBackground().setAlpha(255);
		((TextView)(((LinearLayout)relativeMyChat.getChildAt(1)).getChildAt(1))).setText(DateUtils.formatDateTime(this, new Date().getTime(), sDateFlag));
		((LinearLayout)relativeMyChat.getChildAt(1)).getChildAt(1).setVisibility(View.VISIBLE);
		relativeMyChat.findViewById(R.id.ratingBar1).setVisibility(View.GONE);
		scrollToBottom();
	}
	private void displayChat(String message, String userName, String userId){

		RelativeLayout relativeMyChat = (RelativeLayout)mInflater.inflate(R.layout.mychat_view, null);
		relativeMyChat.findViewById(R.id.ratingBar1).setVisibility(View.GONE);
		TextView v = (TextView)relativeMyChat.findViewById(R.id.textview_message);
		v.setText(message);
		// Every display method, and startGame too, adds a blank_view spacer just before its
		// bubble, so entries in mLLChat come in pairs.
		mLLChat.addView(mInflater.inflate(R.layout.blank_view, null));
		mLLChat.addView(relativeMyChat);
		scrollToBottom();

	}
	/**
	 * Adds an incoming-style bubble with the sender's name on a button and the current time.
	 * Unlike the other display methods it does not scroll.
	 */
	private void displaySystemChat(String message, String userName, String userId){

		RelativeLayout relativeYourChat = (RelativeLayout)mInflater.inflate(R.layout.yourchat_view, null);
		TextView v = (TextView)relativeYourChat.findViewById(R.id.textview_message);
		
		// An empty message hides the text view, but the text is still set below.
		if(TextUtils.isEmpty(message)) v.setVisibility(View.GONE);
		
		RatingBar r =(RatingBar)relativeYourChat.findViewById(R.id.ratingBar1);
		r.setVisibility(View.GONE);
		Button buttonUserName = (Button)relativeYourChat.findViewById(R.id.button_username);
		relativeYourChat.findViewById(R.id.imageview_rank);

		TextView textViewTime = (TextView)relativeYourChat.findViewById(R.id.textview_time);
		
		textViewTime.setText(DateUtils.formatDateTime(this, new Date().getTime(), sDateFlag));
	   
		v.setText(message);
		buttonUserName.setText(userName);
		mLLChat.addView(mInflater.inflate(R.layout.blank_view, null));
		mLLChat.addView(relativeYourChat);
	}
	private void displayMyChat(String message){
		
		RelativeLayout relativeMyChat = (RelativeLayout)mInflater.inflate(R.layout.mychat_view, null);
		
		TextView v = (TextView)relativeMyChat.findViewById(R.id.textview_message);
		RatingBar r = (RatingBar)relativeMyChat.findViewById(R.id.ratingBar1);
		r.setVisibility(View.GONE);
		if(TextUtils.isEmpty(message)) v.setVisibility(View.GONE);
		v.setText(message);
		// Sets the message background to full opacity (alpha 255 of 255).
		v.getBackground().setAlpha(255);
		mLLChat.addView(mInflater.inflate(R.layout.blank_view, null));
		mLLChat.addView(relativeMyChat);
		scrollToBottom();
	}
	/**
	 * Adds an outgoing bubble with a visible send-record button. Each tap builds a fresh name
	 * dialog prefilled with the saved user name, and yes starts SendRankTask with that name and
	 * the record.
	 */
	private void displayNewRecord(String message, final String record){
		
		RelativeLayout relativeMyChat = (RelativeLayout)mInflater.inflate(R.layout.mychat_view, null);
		
		TextView v = (TextView)relativeMyChat.findViewById(R.id.textview_message);
		ImageButton imageButtonSendRecord = (ImageButton)relativeMyChat.findViewById(R.id.imagebutton_sendrecord);
		imageButtonSendRecord.setVisibility(View.VISIBLE);
		imageButtonSendRecord.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
		mDialog = new Dialog(SingleChatActivity.this);
		mDialog.setContentView(R.layout.dialog_create_user);
		mDialog.setTitle("New Record");
		final EditText editTextUserName = (EditText)mDialog.findViewById(R.id.edittext_user_name);
		editTextUserName.setText(MyApplication.mPref.getString("userName","Noname"));
			Button buttonYes = (Button)mDialog.findViewById(R.id.button_yes);
			Button buttonNo = (Button)mDialog.findViewById(R.id.button_no);
			buttonNo.setOnClickListener(new View.OnClickListener() {
			@Override
				public void onClick( View v )
				{
					mDialog.dismiss();
				}
			});
			buttonYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View v )
			{
				mDialog.dismiss();
				// Left uncommitted here; the shared editor writes it at its next commit, such as
				// the one SendRankTask makes on success.
				MyApplication.mEditor.putString("userName", editTextUserName.getText()+"");
				new SendRankTask().execute(editTextUserName.getText()+"",record);
				}
			});
			// record_send is the last score the server accepted. The dialog opens only for a
			// strictly higher score. For example, a stored "120.5" against a record of "118" shows
			// msg_already_do instead.
			Float maxKpm = new Float(MyApplication.mPref.getString("record_send", "0"));
			Float nowKpm = new Float(record);
			if(maxKpm >= nowKpm){
				Toast.makeText(SingleChatActivity.this, R.string.msg_already_do, Toast.LENGTH_LONG).show();
			} else {
		mDialog.show();
			}
			}
	});
		relativeMyChat.findViewById(R.id.ratingBar1).setVisibility(View.GONE);
		if(TextUtils.isEmpty(message)) v.setVisibility(View.GONE);
		v.setText(message);
		v.getBackground().setAlpha(255);
		mLLChat.addView(mInflater.inflate(R.layout.blank_view, null));
		mLLChat.addView(relativeMyChat);
		scrollToBottom();
	}

	private void stopGame(){

		try {

			JSONObject result = new JSONObject();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * Picks one question at random, opens TestActivity with it under "question" using request code
	 * 1234, and echoes the question into the chat as a question_view bubble.
	 */
	private void startGame() {
		Random r = new Random();
		// Gives an index from 0 to length minus 1; for a pool of 50 entries that is 0 to 49.
		int n = r.nextInt(questionData.length);
		String question = questionData[n];

		RelativeLayout relativeQuestion = (RelativeLayout)mInflater.inflate(R.layout.question_view, null);

		Intent testActIntent = new Intent(this,TestActivity.class);
		testActIntent.putExtra("question",question);
		startActivityForResult(testActIntent, 1234);

		TextView v = (TextView)relativeQuestion.findViewById(R.id.textview_question);

		v.setText(question);
		mLLChat.addView(mInflater.inflate(R.layout.blank_view, null));
		mLLChat.addView(relativeQuestion);

	}

	@Override
	protected void onResume() {
		super.onResume();
		mButtonSend.setEnabled(true);
	}
	/**
	 * Handles the volume and back keys itself and returns true for them, on both key down and key
	 * up, so the default handling does not run for those keys. All other keys go to the default
	 * dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		boolean returnValue = true;

		final int action = event.getAction();
		final int keyCode = event.getKeyCode();

		switch(keyCode) {

			case KeyEvent.KEYCODE_VOLUME_UP :
				// Changes the music stream one step with the system volume UI. The ADJUST_SAME
				// call with FLAG_PLAY_SOUND then plays a feedback tone at the new level.
				if( action == KeyEvent.ACTION_UP ){
					((AudioManager) getSystemService(AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,  AudioManager.FLAG_SHOW_UI);
					((AudioManager) getSystemService(AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_SAME, AudioManager.FLAG_PLAY_SOUND);
				}
				break;

			case KeyEvent.KEYCODE_VOLUME_DOWN :
				if( action == KeyEvent.ACTION_UP ){
					((AudioManager) getSystemService(AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,  AudioManager.FLAG_SHOW_UI);
					((AudioManager) getSystemService(AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_SAME, AudioManager.FLAG_PLAY_SOUND);
				}
				break;

			case KeyEvent.KEYCODE_BACK:
				// Back press at 0 s shows the notice; another at 1.5 s finishes; one at 2.5 s
				// shows the notice again, because the timer has already cleared the flag.
				if (action == KeyEvent.ACTION_UP) {
					if(!mIsReadyToExit){
						mIsReadyToExit = true;
						Toast.makeText(this, R.string.msg_quit_notice, Toast.LENGTH_SHORT).show();
						// A timer whose interval equals its length acts as a one-shot two-second
						// delay; onTick does nothing.
						new CountDownTimer(2000, 2000) { 
							@Override
							public void onTick(long millisUntilFinished) {
							}

							@Override
							public void onFinish() {
								mIsReadyToExit=false;
							}
						}.start();
					} else {
						finish();
					}
				}
				break;

			default:
				returnValue = super.dispatchKeyEvent(event);
				break;
		}

		return returnValue;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (newRecordPlayer != null) {
			newRecordPlayer.release();
		}
	}
	

	@Override
	public void onAttachedToWindow(){
        super.onAttachedToWindow();
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
	}
	private void scrollToBottom() {
		// Posting queues the scroll behind the layout pass that measures the views just added, so
		// fullScroll reaches the real bottom.
		mScrollViewChat.post(new Runnable() {
			@Override
			public void run() {
				mScrollViewChat.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}
	private void scrollToDelayBottom(long time) {
		mScrollViewChat.post(new Runnable() {
			@Override
			public void run() {
				// After the post, a one-shot CountDownTimer waits a further time milliseconds
				// before scrolling.
				new CountDownTimer(time, time) { 
					@Override
					public void onTick(long millisUntilFinished) {
					}

					@Override
					public void onFinish() {
						mScrollViewChat.fullScroll(ScrollView.FOCUS_DOWN);
					}
				}.start();
			}
		});
	}

	public void newRecordSound(){
    	AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
    	int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    	// Stays silent when the music stream is muted, without creating a player.
    	if(volume == 0){
    		return;
    	}
    	if (newRecordPlayer == null) {
    		newRecordPlayer = MediaPlayer.create(this, R.raw.newrecord);
    		}

    		
    	// MediaPlayer.create returns null when it cannot create the player, so start runs only if
    	// a player exists.
    	if (newRecordPlayer != null) {
    		newRecordPlayer.start();
    		}
    	return;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch( requestCode )
		{
		case 1234:
			// Enabled again whatever the result code is, so a cancelled quiz still allows a new
			// start.
			mButtonStart.setEnabled(true);
			if( resultCode == RESULT_OK )
			{
				// The result is a JSON string in the "data" extra with message, kpm and accuracy
				// keys.
				String resultString = intent.getExtras().getString("data");
				
				try {
					JSONObject json = new JSONObject(resultString);
					if(isNewRecord){
						newRecordSound();
						// The new-record bubble goes in before the regular result bubble, and the
						// flag is cleared so the next result is not treated as a record.
						displayNewRecord(getString(R.string.msg_new_record)+"\n"+json.get("kpm")+getString(R.string.label_unit_kpm)+"\n"+getString(R.string.msg_click_flag),json.getString("kpm"));
						isNewRecord=false;
					}
					displayMyChat(toReadableString(json));
				} catch (JSONException e) {
					e.printStackTrace();
					// On a parse failure the break skips the keyboard hiding and the re-enabling
					// of send below.
					break;
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}

			}
			InputMethodManager imm = (InputMethodManager)getSystemService(
				      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mButtonStart.getWindowToken(), 0);
			mButtonSend.setEnabled(true);
			break;
		default:
			break;
		}
	}

	/**
	 * Joins message, kpm and accuracy into three lines. For example,
	 * {"message":"Done","kpm":"320","accuracy":"97"} gives "Done", then "320" plus the kpm unit,
	 * then "97" plus the accuracy unit. A missing key throws JSONException.
	 */
	private String toReadableString(JSONObject json) throws JSONException {
		String msg="";
		msg += json.get("message");
		msg += "\n" + json.get("kpm") + getString(R.string.label_unit_kpm);
		msg += "\n" + json.get("accuracy") + getString(R.string.label_unit_accuracy);
		return msg;
	}
	
	/**
	 * Orders by higher accuracy first, then by ascending kpm on ties. For example, accuracy 95
	 * against 90 returns -1, so lhs sorts first. Equal accuracy with kpm 300 against 250 returns
	 * 1, so rhs sorts first. If a key is missing, both parts stay 0 and the two objects compare
	 * equal.
	 */
	class JSONObjectComparator implements Comparator<JSONObject> {

		@Override
		public int compare(JSONObject lhs, JSONObject rhs) {
			

			int accResult = 0;
			int kpmResult = 0;
			
			try {
				Float lfacc = new Float(lhs.getString("accuracy"));
				Float rfacc = new Float(rhs.getString("accuracy"));
				
				Float lfkpm = new Float(lhs.getString("kpm"));
				Float rfkpm = new Float(rhs.getString("kpm"));
	
				
				accResult = lfacc.compareTo(rfacc) * -1; //accuracy 높은거일수록 좋은거
				kpmResult = (lfkpm.compareTo(rfkpm));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return (accResult==0?kpmResult:accResult);
		}
	}


	/**
	 * Takes params in the order user name, record. The result is null when the request or parsing
	 * fails; otherwise it is the server's "result" value.
	 */
	public class SendRankTask extends AsyncTask<String, Void, Integer> {
		String newRecord;
		ProgressDialog progressDialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(SingleChatActivity.this, "","Sending... Your Record", true);
			progressDialog.show();
		}
		@Override
		protected Integer doInBackground(String... params) {
			Integer integer = null;
			try {
				newRecord = params[1];
				// Only the user name is URL-encoded; the record and the country code go into the
				// query as they are.
				String userName = URLEncoder.encode(params[0], "utf-8");

				Locale locale = Locale.getDefault();
				// The country comes from the default Locale, so the device region is sent with the
				// record.
				JSONObject json = MyApplication.connectJson(MyApplication.sPutRankUrl+"?userName="+userName+"&key="+"YOUR_API_KEY"+"&record="+params[1]+"&locale="+locale.getCountry());
				integer = json.getInt("result");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return integer;
		}
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// A null result or a value of zero or less counts as failure and leaves the stored
			// records unchanged.
			if(result ==null || result.intValue()<=0){
				Toast.makeText(SingleChatActivity.this, R.string.msg_fail_send, Toast.LENGTH_LONG).show();
			} else {
				// Saving record_send raises the bar that displayNewRecord checks before it allows
				// another submission.
				MyApplication.mEditor.putString("record_send",newRecord);
				MyApplication.mEditor.putString("record",newRecord);
				MyApplication.mEditor.commit();
				Toast.makeText(SingleChatActivity.this, R.string.ok, Toast.LENGTH_LONG).show();
			}
		}
	}



}
