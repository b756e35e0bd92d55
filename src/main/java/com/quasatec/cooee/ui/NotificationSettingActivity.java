/*
 * Builds a three-row settings screen for notification tone, vibration and light colour, keeping
 * the values in the "MyPrefs" shared preferences. createView reads the saved values into the tone,
 * light and vibrate fields and builds a full-size ListView backed by ListAdapter. Row clicks are
 * routed by position: row 0 opens the system ringtone picker, row 1 toggles vibration in place,
 * and row 2 opens a colour dialog. The picker's answer comes back through onActivityResultFragment
 * under request code 1000, and every change is committed to preferences at once. The adapter reads
 * the same fields and the lists filled by loadLists, so loadLists must run before the adapter is
 * attached.
 */
package com.quasatec.cooee.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quasatec.cooee.ActionBar.ActionBar;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.ExceptionHandlers;

import java.util.ArrayList;

public class NotificationSettingActivity extends BaseFragment {
	/**
	 * Row titles and descriptions, indexed by list position; both must keep the order the click
	 * handler's positions expect.
	 */
	private ArrayList<String> title;
	private ArrayList<String> subTitle;
	private SharedPreferences preferences;
	private ListView listView;
	private ListAdapter adapter;
	/**
	 * tone holds a ringtone URI string, or "1" when the picker returns no URI, and light holds one
	 * of the hex strings from selectColor; both stay null until something is saved.
	 */
	private String tone, light;
	/**
	 * 1 means vibration on and 0 means off; it defaults to 1 when nothing is stored.
	 */
	private int vibrate;
	
	/**
	 * Dialog labels; selectColor maps each index to a hex string and getSelected maps it back, so
	 * all three must keep the same order.
	 */
	private String[] options = {"White", "Red", "Yello", "Green", "Cyan", "Blue", "Purple"};

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container) {

		// The view is built once; on later calls the cached view is detached from its old parent,
		// since a view that still has a parent cannot be added to a new container.
		if (fragmentView == null) {
			actionBar.setBackgroundColor(0xFF4DB6AC);
			actionBar.setItemsBackground(R.drawable.bar_selector);
			actionBar.setBackButtonImage(R.drawable.ic_action_back);
			actionBar.setTitle("Notifications");
			actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
				@Override
				public void onItemClick(int id) {
					if (id == -1) {
						finishFragment();
					}
				}
			});

			preferences = ApplicationLoader.applicationContext.getSharedPreferences("MyPrefs", 0);
			tone = preferences.getString("NoteTone", null);
			light = preferences.getString("NoteLight", null);
			vibrate = preferences.getInt("VibrateMode", 1);

			fragmentView = new FrameLayout(getParentActivity());

			listView = new ListView(getParentActivity());
			listView.setVerticalScrollBarEnabled(false);
			AndroidUtilities.setListViewEdgeEffectColor(listView, 0xFF333333);
			((FrameLayout) fragmentView).addView(listView);
			// addView has already given the list default FrameLayout params, so they can be read
			// here and widened to fill the frame.
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) listView.getLayoutParams();
			layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
			layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
			layoutParams.gravity = Gravity.TOP;
			listView.setLayoutParams(layoutParams);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					if (position == 0) {
						try {
							Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
							intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
							intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
							intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
							// With a saved tone the picker opens on it; otherwise the picker is
							// given the system default notification sound as its default entry.
							if (!TextUtils.isEmpty(tone))
								intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(tone));
							else
								intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
							// onActivityResultFragment matches this 1000 to recognise the picker's
							// answer.
							startActivityForResult(intent, 1000);
						} catch (Exception e) {
							e.printStackTrace();
							ExceptionHandlers.ServerExceptionNotifier(e);
						}
					} else if (position == 1) {
						// Preferences are loaded again if missing so the write below never hits
						// null; the other writers use the same guard.
						if (preferences == null)
							preferences = ApplicationLoader.applicationContext.getSharedPreferences("MyPrefs", 0);
						CheckBox cb = (CheckBox) view.findViewById(R.id.notification_check);
						// The checkbox is flipped in the clicked row itself rather than through
						// the adapter, and vibrate follows it: a checked box becomes unchecked and
						// stores 0.
						if (cb.isChecked()) {
							cb.setChecked(false);
							vibrate = 0;
						} else {
							cb.setChecked(true);
							vibrate = 1;
						}
						preferences.edit().putInt("VibrateMode", vibrate).commit();
					} else if (position == 2) {
						selectColor();
					}
				}
			});

			// Titles must exist before the adapter is set, because getCount returns title.size().
			loadLists();

			adapter = new ListAdapter();
			listView.setAdapter(adapter);
		} else {
			ViewGroup parent = (ViewGroup) fragmentView.getParent();
			if (parent != null) {
				parent.removeView(fragmentView);
			}
		}
		return fragmentView;
	}

	private void loadLists() {
		title = new ArrayList<String>();
		title.add("Notification Tone");
		title.add("Vibration Alert");
		title.add("Notification Light");

		subTitle = new ArrayList<String>();
		subTitle.add("Choose a sound to play when you receive a new notification.");
		subTitle.add("Device vibrates when you receive a new message.");
		subTitle.add("Choose a colour for the device notification light when you receive a new message.");
	}

	@Override
	public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
		super.onActivityResultFragment(requestCode, resultCode, data);

		// Any result other than RESULT_OK leaves the saved tone untouched.
		if (requestCode == 1000) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					Uri ringUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					// A null picked URI is stored as "1" rather than left unset.
					if (ringUri != null) {
						tone = ringUri.toString();
					} else
						tone = "1";
					if (preferences == null)
						preferences = ApplicationLoader.applicationContext.getSharedPreferences("MyPrefs", 0);
					preferences.edit().putString("NoteTone", tone).commit();
				} catch (Exception e) {
					e.printStackTrace();
					ExceptionHandlers.ServerExceptionNotifier(e);
				}
			}
		}

	}

	private void selectColor() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
		builder.setTitle("Light ");
		// The saved colour is pre-selected, falling back to "#FFFFFF" (index 0) when none is
		// saved; an unmatched string gives -1, which checks no item.
		builder.setSingleChoiceItems(options, getSelected(light == null ? "#FFFFFF" : light), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// The dialog closes on the first tap, so one tap is the final choice; Cancel
					// closes it without writing.
					dialog.dismiss();
					// which is the tapped index in options: tapping "Red" (1) stores "#FF0000".
					switch (which) {
					case 0:
						light = "#FFFFFF";
						break;
					case 1:
						light = "#FF0000";
						break;
					case 2:
						light = "#FFFF00";
						break;
					case 3:
						light = "#00FF00";
						break;
					case 4:
						light = "#00FFFF";
						break;
					case 5:
						light = "#0000FF";
						break;
					case 6:
						light = "#FF00FF";
						break;
					}
					if (preferences == null)
						preferences = ApplicationLoader.applicationContext.getSharedPreferences("MyPrefs", 0);
					preferences.edit().putString("NoteLight", light).commit();
				} catch (Exception e) {
					e.printStackTrace();
					ExceptionHandlers.ServerExceptionNotifier(e);
				}
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.create().show();
	}

	/**
	 * Reverses the switch in selectColor, turning a stored hex string into its options index:
	 * "#00FF00" gives 3, and any other string gives -1.
	 */
	private int getSelected(String color) {
		switch (color) {
		case "#FFFFFF":
			return 0;
		case "#FF0000":
			return 1;
		case "#FFFF00":
			return 2;
		case "#00FF00":
			return 3;
		case "#00FFFF":
			return 4;
		case "#0000FF":
			return 5;
		case "#FF00FF":
			return 6;
		}
		return -1;
	}

	public class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if (title == null || title == null)
				return 0;
			return title.size();
		}

		@Override
		public Object getItem(int position) {
			return title.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused through convertView: a new row caches its views in a ViewHolder kept
			// as its tag, and a recycled row takes its holder back from that tag.
			LayoutInflater inflater = (LayoutInflater) getParentActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewHolder holder = new ViewHolder();
			View view = convertView;
			try {
				if (convertView == null) {
					view = inflater.inflate(R.layout.notification_row, parent, false);
					holder.subTitle = (TextView) view.findViewById(R.id.notification_desc);
					holder.tvTitle = (TextView) view.findViewById(R.id.notification_title);
					holder.checkBox = (CheckBox) view.findViewById(R.id.notification_check);
					// The checkbox's inflated visibility is kept so that a row recycled from
					// position 1 can return to it for the other positions.
					holder.checkVisibility = holder.checkBox.getVisibility();
					view.setTag(holder);
				} else {
					holder = (ViewHolder) view.getTag();
				}
				// The checkbox is shown only on the vibration row, and it is checked when
				// vibrate is 1.
				holder.checkBox.setVisibility(position == 1 ? View.VISIBLE : holder.checkVisibility);
				holder.checkBox.setChecked(position == 1 && vibrate == 1);
				// If a list is missing, the row is returned with its checkbox set but its texts
				// left as they were.
				if (subTitle == null || title == null)
					return view;

				holder.subTitle.setText(subTitle.get(position));
				holder.tvTitle.setText(title.get(position));
			} catch (Exception e) {
				e.printStackTrace();
				ExceptionHandlers.ServerExceptionNotifier(e);
			}
			return view;
		}

		private class ViewHolder {
			private TextView tvTitle;
			private TextView subTitle;
			private CheckBox checkBox;
			private int checkVisibility;
		}
	}
}
