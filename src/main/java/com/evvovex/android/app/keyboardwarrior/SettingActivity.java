/*
 * Builds the settings screen from an XML preference resource and copies edits of the user name and
 * the "space" value into MyApplication's preferences file, keeping each entry's summary in sync.
 * Each resume refreshes the shown name and the stored best KPM record with its unit.
 */
package com.evvovex.android.app.keyboardwarrior;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;

public class SettingActivity extends PreferenceActivity {

	EditTextPreference mEditTextPreference = null;
	EditTextPreference mEditTextSpacePreference = null;
	Preference mPreferenceRecord = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.setting_activity);

		mEditTextPreference = (EditTextPreference) findPreference("userName");
		mPreferenceRecord = findPreference("record");
		mEditTextSpacePreference = (EditTextPreference) findPreference("space");

		mEditTextPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			// Returning false tells the framework not to apply the change itself; instead the
			// listener sets the text and summary and commits the value by hand. An empty name is
			// ignored, so the old one is kept.
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (!TextUtils.isEmpty("" + newValue)) {
					mEditTextPreference.setSummary(newValue + "");
					mEditTextPreference.setText(newValue + "");

					MyApplication.mEditor.putString("userName", newValue + "");
					MyApplication.mEditor.commit();
				}
				return false;
			}
		});

		mEditTextSpacePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mEditTextSpacePreference.setSummary(newValue + "");
				mEditTextSpacePreference.setText(newValue + "");
				// An empty value is still saved as an empty string, but its summary reads
				// "Default" instead of staying blank.
				if (TextUtils.isEmpty(newValue + "")) {
					mEditTextSpacePreference.setSummary("Default");
				}
				MyApplication.mEditor.putString("space", newValue + "");
				MyApplication.mEditor.commit();
				return false;
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-read on every resume so the summaries reflect values written outside this screen,
		// such as a new record saved by setMaxKpmAtPref.
		mEditTextPreference.setSummary(MyApplication.mPref.getString("userName",""));
		mPreferenceRecord.setSummary(MyApplication.mPref.getString("record", "0") + getString(R.string.label_unit_kpm));
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	
	public void onSharedPreferenceChanged(SharedPreferences sharedPreference, String key) {
	}


}
