/*
 * Settings screen: the activity hosts a preference fragment that loads the preferences XML, puts
 * confirmation dialogs on two entries, and reacts to changed keys. Depending on the key, it
 * broadcasts "DB Change", toggles paging on MainActivity's view pager, shows or hides buttons held
 * statically by OneFragment and ThreeFragment, or enables the sound, vibration and LED entries
 * only while notifications are on. The activity and fragment share two static fields. mApp is the
 * last created activity, used as a Toast context, and passwordPromptCount counts notification
 * toggles and is reset whenever the activity pauses. Once that count reaches 20, each further
 * toggle shows a password dialog that can raise the stored item limit to 20.
 */
package com.example.jcrocker.myapplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

public class MyPreferencesActivity extends AppCompatActivity {
	
	/**
	 * Counts changes of the "notifications" key since the activity last paused; once it reaches 20
	 * it stops growing and each later change prompts for a password instead.
	 */
	static int passwordPromptCount = 0;
	/**
	 * Assigned in onCreate and used as the context for the toast shown after the track list is
	 * cleared.
	 */
	static Activity mApp;

	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		mApp = this;
		setContentView (R.layout.pref);
		Toolbar toolbar = (Toolbar) findViewById (R.id.toolbar1);
		toolbar.setTitle ("Release by Jane Doe");
		setSupportActionBar (toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled (true);
		
		// Using replace rather than add leaves a single preference fragment in the container even
		// when the activity is recreated and a previous fragment was restored.
		getFragmentManager ().beginTransaction ().replace (R.id.framelayout, new MyPreferenceFragment ()).commit ();
	}

	public boolean onKeyDown (int keyCode, KeyEvent event) {
		// The hardware menu key opens the options menu and consumes the event; every other key
		// gets the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {openOptionsMenu (); return (true);}
		else {return (super.onKeyDown (keyCode, event));}
	}

	public boolean onOptionsItemSelected (MenuItem item) {
		switch (item.getItemId()) {
			// The toolbar's up arrow, enabled in onCreate, behaves exactly like the back button.
			case android.R.id.home:
				onBackPressed();
				return (true);
			default:
				return(super.onOptionsItemSelected(item));
		}
	}

	protected void onPause() {
		super.onPause();
		// Resetting here means all 20 toggles must happen within one visit to this screen.
		passwordPromptCount = 0;
	}
	
	public static class MyPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

		/**
		 * Reads the stored item limit, falling back to 10 when the key has never been written.
		 */
		public int getItemLimit() {
			int itemLimit = PreferenceManager.getDefaultSharedPreferences (getActivity ()).getInt ("itemLimit", 10);
			return (itemLimit);
		}

		@Override
		public void onCreate (Bundle savedInstanceState) {
			super.onCreate (savedInstanceState);
			addPreferencesFromResource (R.xml.preferences);
			// Starts listening as soon as the preferences load; onPause and onResume later remove
			// and re-add the same listener.
			getPreferenceScreen ().getSharedPreferences ().registerOnSharedPreferenceChangeListener (this);

			setHasOptionsMenu (false);
			
			Preference clearTracklist = findPreference ("clearTracklist");

			Preference advancedOptions = findPreference ("advancedOptions");
			
			findPreference ("clearPrefs");
			
			clearTracklist.setOnPreferenceClickListener (new Preference.OnPreferenceClickListener () {
				@Override
				public boolean onPreferenceClick (Preference preference) {
					// Only the Yes button deletes anything; No has no listener and just dismisses
					// the dialog.
					AlertDialog.Builder builder = new AlertDialog.Builder (getActivity(), android.R.style.Theme_Holo_Light_Dialog);
					builder.setTitle (getString (R.string.clear_tracklist));
					builder.setMessage (getString (R.string.clear_tracklist_confirmation));
					builder.setNegativeButton (getString (R.string.no), null);
					builder.setPositiveButton (getString (R.string.yes), new DialogInterface.OnClickListener () {
						@Override
						public void onClick (DialogInterface dialog, int whichButton) {
							DBHelper mDbHelper = new DBHelper (getActivity());
							mDbHelper.deleteAll ();
							// The local "DB Change" broadcast notifies receivers registered for
							// that action that the database contents changed.
							Intent intent = new Intent ("DB Change");
							LocalBroadcastManager.getInstance (getActivity ()).sendBroadcast (intent);
							Toast.makeText (mApp, getString (R.string.clear_tracklist_finished), Toast.LENGTH_LONG).show ();
						}
					});
					AlertDialog alertdialog = builder.create ();
					alertdialog.show ();
					alertdialog.getWindow().setBackgroundDrawable (new ColorDrawable (Color.TRANSPARENT));
					return (true);
				}
			});

			advancedOptions.setOnPreferenceClickListener (new Preference.OnPreferenceClickListener () {
				@Override
				public boolean onPreferenceClick (Preference preference) {
					// The advanced settings activity is started only after the user confirms this
					// warning.
					AlertDialog.Builder builder = new AlertDialog.Builder (getActivity(), android.R.style.Theme_Holo_Light_Dialog);
					builder.setTitle (getString (R.string.advanced_users_only));
					builder.setMessage (getString (R.string.price_tracking_settings_confirmation));
					builder.setNegativeButton (getString (R.string.no), null);
					builder.setPositiveButton (R.string.yes, new DialogInterface.OnClickListener () {
						@Override
						public void onClick (DialogInterface dialog, int whichButton) {
							Intent i = new Intent (getActivity (), MyAdvancedPreferencesActivity.class);
							startActivity (i);
						}
					});
					AlertDialog alertdialog = builder.create ();
					alertdialog.show ();
					alertdialog.getWindow().setBackgroundDrawable (new ColorDrawable (Color.TRANSPARENT));
					return (true);
				}
			});

			// Sets the initial enabled state of the three notification sub-options from the stored
			// value, defaulting to true, the same rule onSharedPreferenceChanged applies later.
			SharedPreferences prefs = getPreferenceScreen ().getSharedPreferences ();
			boolean notifications = prefs.getBoolean ("notifications", true);
			
			Preference sound = findPreference ("sound");
			Preference vibration = findPreference ("vibration");
			Preference led = findPreference ("led");
			
			if (notifications == false) {
				sound.setEnabled (false);
				vibration.setEnabled (false);
				led.setEnabled (false);
			} else {
				sound.setEnabled (true);
				vibration.setEnabled (true);
				led.setEnabled (true);
			}
		}

		@Override
		public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = super.onCreateView (inflater, container, savedInstanceState);
			// The list padding is cleared only when the superclass actually produced a view.
			if (v != null) {
				ListView lv = (ListView) v.findViewById (android.R.id.list);
				lv.setPadding (0, 0, 0, 0);
			}
			return v;
		}

		@Override
		public void onPause() {
			super.onPause();
			// While paused, preference changes made elsewhere, such as in the advanced settings
			// activity, run no handler here; onResume registers the listener again.
			getPreferenceScreen ().getSharedPreferences ().unregisterOnSharedPreferenceChangeListener (this);
		}

		@Override
		public void onResume() {
			super.onResume();
			getPreferenceScreen ().getSharedPreferences ().registerOnSharedPreferenceChangeListener (this);
		}

		@Override
		public void onSharedPreferenceChanged (SharedPreferences sharedPreferences, String key) {
			// Dispatches on the changed key; any key not matched below, such as itemLimit written
			// by the password dialog, is ignored.
			if (key.equals ("previousprice")) {
				// A change to "previousprice" is reported with the same "DB Change" broadcast used
				// after clearing the track list.
				Intent i = new Intent ("DB Change");
				LocalBroadcastManager.getInstance (getActivity ()).sendBroadcast (i);
			} else if (key.equals ("rateApp")) {
				// nothing to do for this key
			} else if (key.equals ("swipe")) {
				boolean swipe = sharedPreferences.getBoolean ("swipe", true);
				// Applies the new swipe setting straight to the static view pager, with true as
				// the default.
				MainActivity.viewPager.setMasterPagingEnabled (swipe);
			} else if (key.equals ("toolbar")) {
				boolean toolbar = sharedPreferences.getBoolean ("toolbar", true);
				if (toolbar) {
					OneFragment.button.setVisibility (View.VISIBLE);
					OneFragment.button1.setVisibility (View.VISIBLE);
					OneFragment.button2.setVisibility (View.VISIBLE);
					OneFragment.button3.setVisibility (View.VISIBLE);
					// button4 is shown only when OneFragment's small-width flag is false, yet it
					// is always hidden when the toolbar setting is turned off.
					if (!OneFragment.smallWidthResolution) {
						OneFragment.button4.setVisibility (View.VISIBLE);
					}
					ThreeFragment.button.setVisibility (View.VISIBLE);
					ThreeFragment.button1.setVisibility (View.VISIBLE);
					ThreeFragment.button2.setVisibility (View.VISIBLE);
					ThreeFragment.button3.setVisibility (View.VISIBLE);
				} else {
					OneFragment.button.setVisibility (View.GONE);
					OneFragment.button1.setVisibility (View.GONE);
					OneFragment.button2.setVisibility (View.GONE);
					OneFragment.button3.setVisibility (View.GONE);
					OneFragment.button4.setVisibility (View.GONE);
					ThreeFragment.button.setVisibility (View.GONE);
					ThreeFragment.button1.setVisibility (View.GONE);
					ThreeFragment.button2.setVisibility (View.GONE);
					ThreeFragment.button3.setVisibility (View.GONE);
				}
			} else if (key.equals ("notifications")) {
				boolean notifications = sharedPreferences.getBoolean ("notifications", true);
				
				// Repeats the enable logic from onCreate so the sub-options follow the switch
				// while the screen is open.
				Preference sound = findPreference ("sound");
				Preference vibration = findPreference ("vibration");
				Preference led = findPreference ("led");
				
				if (notifications == false) {
					sound.setEnabled (false);
					vibration.setEnabled (false);
					led.setEnabled (false);
				} else {
					sound.setEnabled (true);
					vibration.setEnabled (true);
					led.setEnabled (true);
				}

				// Example: starting from 0 after a pause, changes 1 to 20 only raise the count to
				// 20; from the 21st change on, each change opens the password dialog and the count
				// no longer grows.
				if (passwordPromptCount >= 20) {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder (getActivity ());
					final EditText edittext = new EditText (getActivity ());
					alertDialog.setMessage (getString (R.string.enter_the_password));
					alertDialog.setTitle (getString (R.string.password_entry));
					alertDialog.setView (edittext);
					alertDialog.setPositiveButton (getString (R.string.enter), new DialogInterface.OnClickListener () {
						public void onClick (DialogInterface dialog,int whichButton) {
							String YouEditTextValue = edittext.getText ().toString ();
							// Only an exact match raises the limit; any other text closes the
							// dialog with no effect.
							if (YouEditTextValue.equals ("giveMe20ItemsPlease")) {
								int oldItemLimit = getItemLimit ();
								SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences (getActivity ());
								SharedPreferences.Editor editor = getPrefs.edit ();
								editor.putInt ("itemLimit", 20);
								// apply() updates the in-memory preferences at once, so the read
								// below already sees the new value, e.g. old 10 and new 20, which
								// replace XXX and YYY in the toast text.
								editor.apply ();
								int newItemLimit = getItemLimit ();
								Toast.makeText (getActivity(), getString(R.string.item_limit_increase).replace ("XXX", "" + oldItemLimit).replace ("YYY", "" + newItemLimit), Toast.LENGTH_LONG).show();
							}
						}
					});
					alertDialog.setNegativeButton (getString (R.string.cancel), null);
					alertDialog.show ();
				} else {
					passwordPromptCount++;
				}
			}
		}
	}	
}
