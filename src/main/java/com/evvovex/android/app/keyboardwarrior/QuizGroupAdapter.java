/*
 * Adapts a list of group JSON objects, each with "groupName" and "groupId", for a spinner-style
 * selector. The collapsed view shows only the group name in a fixed layout. Each drop-down row
 * uses the layout passed to the constructor and is highlighted when its groupId equals the integer
 * stored under the caller's preference key. Item ids come from groupId, so a selected id can be
 * compared with that stored value.
 */
package com.evvovex.android.app.keyboardwarrior;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class QuizGroupAdapter extends ArrayAdapter<JSONObject>{
	/**
	 * Parsed from the "selectedGroup" preference, or from "[]" when that is unset; it stays null
	 * if the stored text is not a JSON array.
	 */
	JSONArray mSelectedGroupJSONArray = null;
	ArrayList<JSONObject> mItems = null;
	int rowResourceId;
	String mPrefKey = "";
	
	Context mContext;
	
	public QuizGroupAdapter(Context context, int textViewResourceId, ArrayList<JSONObject> groups, String prefKey) {
		super(context, textViewResourceId, groups);
		mPrefKey = prefKey;
		mItems = groups;
		mContext = context;
		Log.v("MyLectureItemAdapter","MyLectureItemAdapter");
		rowResourceId = textViewResourceId;
		try {
			mSelectedGroupJSONArray = new JSONArray(MyApplication.mPref.getString("selectedGroup",  "[]"));
		} catch (JSONException e) {
			Log.e("QuizGroupAdapter",""+e.getCause());
		}
	}

	/**
	 * Uses the row's groupId as its id, or 0 when that field is missing or not a number.
	 */
	public long getItemId(int position) {
		long id = 0;
		try {
			id = mItems.get(position).getInt("groupId");
		} catch (JSONException e) {
			
		}
		return id;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v== null) {
			LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.dialog_select_group_selected, null);
		}
		Log.v("count", Integer.toString(getCount()));
		JSONObject jsonObjectGroup = getItem(position);
		String groupName = null;
		try {
			// A missing name leaves groupName null, which TextView shows as empty text.
			groupName = jsonObjectGroup.getString("groupName");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		int groupId = 0;
		try {
			groupId = jsonObjectGroup.getInt("groupId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		TextView textViewGroupName = (TextView) v.findViewById(R.id.textview_groupname);
		textViewGroupName.setText(groupName);
		
		return v;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v== null) {
			LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(rowResourceId, null);
		}
		Log.v("count", Integer.toString(getCount()));
		JSONObject jsonObjectGroup = getItem(position);
		String groupName = null;
		try {
			groupName = jsonObjectGroup.getString("groupName");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		int groupId = 0;
		try {
			groupId = jsonObjectGroup.getInt("groupId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		TextView textViewGroupName = (TextView) v.findViewById(R.id.textview_groupname);
		textViewGroupName.setText(groupName);
		
		// Example: with 3 stored under mPrefKey, the row whose groupId is 3 gets the header look.
		// With nothing stored, the default 0 matches any row whose groupId is 0 or missing. Both
		// branches set background and colour, so a recycled row never keeps the other row's state.
		if(groupId == MyApplication.mPref.getInt(mPrefKey, 0)) {
			v.setBackgroundResource(R.drawable.redmond_header);
			textViewGroupName.setTextColor(getContext().getResources().getColor(R.color.redmond_header_text));
		} else {
			v.setBackgroundResource(R.drawable.redmond_content);
			textViewGroupName.setTextColor(getContext().getResources().getColor(R.color.redmond_content_text));
		}
		
		return v;
	}

}
