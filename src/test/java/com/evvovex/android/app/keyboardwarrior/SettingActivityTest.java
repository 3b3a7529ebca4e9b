/*
 * Checks SettingActivity's preferences against MyApplication's shared preferences: each summary
 * shows the stored value, and each change listener decides what is written. enter imitates
 * pressing OK in the dialog, so setText, which persists the value, runs only when the listener
 * accepts it.
 */
package com.evvovex.android.app.keyboardwarrior;

import static org.junit.Assert.assertEquals;

import android.preference.EditTextPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	/** Hands value to pref as the framework does when its dialog is closed with OK. */
	private void enter(EditTextPreference pref, String value) {
		// Uses the listener the activity installed; a preference without one would throw
		// NullPointerException here.
		if (pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value)) {
			pref.setText(value);
		}
	}

	private SettingActivity open() {
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	@Test
	public void settingsShowNameRecordAndSpace() {
		MyApplication.mEditor.putString("userName", "Kim").putString("record", "123.45").commit();
		SettingActivity settings = open();
		assertEquals("Kim", settings.findPreference("userName").getSummary().toString());
		// The record's summary is the stored string followed by " kpm".
		assertEquals("123.45 kpm", settings.findPreference("record").getSummary().toString());

		EditTextPreference space = (EditTextPreference) settings.findPreference("space");
		enter(space, "_");
		assertEquals("_", MyApplication.mPref.getString("space", null));
		assertEquals("_", space.getSummary().toString());
		enter(space, "");
		assertEquals("", MyApplication.mPref.getString("space", null));
		// An empty space setting is stored as empty but summarized as "Default".
		assertEquals("Default", space.getSummary().toString());
	}

	@Test
	public void newUserNameIsStoredAndEmptyOneIgnored() {
		SettingActivity settings = open();
		EditTextPreference name = (EditTextPreference) settings.findPreference("userName");
		enter(name, "Lee");
		assertEquals("Lee", MyApplication.mPref.getString("userName", ""));
		assertEquals("Lee", name.getSummary().toString());
		// The stored name is unchanged afterwards, so the listener rejected the empty name and
		// setText never ran.
		enter(name, "");
		assertEquals("Lee", MyApplication.mPref.getString("userName", ""));
		assertEquals("Lee", name.getSummary().toString());
	}
}
