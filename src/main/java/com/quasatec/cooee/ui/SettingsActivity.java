/*
 * Shows the settings menu as a fixed list of seven rows in a FrameLayout, built once and reused,
 * where tapping a row opens the matching settings screen. Row positions link the adapter's labels
 * to the click handler, and both use indices 0 to 6. Rows 5 and 6 open the same
 * TermsAndCondActivity and differ only in the "type" argument, "TC" or "PP".
 */
package com.quasatec.cooee.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.quasatec.cooee.ActionBar.ActionBar;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.Cells.SettingsCell;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;

public class SettingsActivity extends BaseFragment {
	private ListAdapter adapter;
	private ListView listView;

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container) {
		if (fragmentView == null) {
			actionBar.setBackgroundColor(0xff4db6ac);
			actionBar.setItemsBackground(R.drawable.bar_selector);
			actionBar.setBackButtonImage(R.drawable.ic_action_back);
			actionBar.setTitle("Settings");

			actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
				@Override
				public void onItemClick(int id) {
					if (id == -1) {
						finishFragment();
					}
				}
			});



			// A FrameLayout parent is what lets the list's layout params be cast to
			// FrameLayout.LayoutParams after addView.
			fragmentView = new FrameLayout(getParentActivity());

			listView = new ListView(getParentActivity());
			listView.setVerticalScrollBarEnabled(false);
			AndroidUtilities.setListViewEdgeEffectColor(listView, 0xff333333);
			((FrameLayout) fragmentView).addView(listView);
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) listView
					.getLayoutParams();
			layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
			layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
			layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			// These margins are raw pixels, unlike the dp-converted cell padding below.
			layoutParams.setMargins(10, 0, 10, 0);
			listView.setLayoutParams(layoutParams);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
										int i, long l) {
					// Positions must match the labels in getView; adding a row means changing
					// getCount, getView and this chain together.
					if (i == 0) {
						presentFragment(new ProfileChangeActivity());
					} else if (i == 1) {
						presentFragment(new NotificationSettingActivity());
					} else if (i == 2) {
						presentFragment(new ChatSettingsActivity());
					} else if (i == 3) {
						presentFragment(new AboutActivity());
					} else if (i == 4) {
						presentFragment(new ContactUsActivity());
					}
					else if(i==5)
					{
						Bundle args=new Bundle();
						args.putString("type","TC");
						presentFragment(new TermsAndCondActivity(args));
					}
					else if(i==6)
					{
						Bundle args=new Bundle();
						args.putString("type","PP");
						presentFragment(new TermsAndCondActivity(args));
					}
				}
			});

			adapter = new ListAdapter(getParentActivity());
			listView.setAdapter(adapter);
		} else {
			ViewGroup parent = (ViewGroup) fragmentView.getParent();
			if (parent != null) {
				parent.removeView(fragmentView);
			}
		}
		return fragmentView;
	}

	public class ListAdapter extends BaseAdapter {
		private Context mContext;

		public ListAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			// Fixed to the seven rows that getView labels; a larger count would show unlabeled
			// cells.
			return 7;
		}

		@Override
		public Object getItem(int i) {
			// Items carry no data; clicks are routed by position alone.
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// Recycled cells are reused as they are, so each of positions 0 to 6 must set its own
			// text and icon to overwrite the previous row's label.
			if (view == null) {
				view = new SettingsCell(mContext);
			}
			SettingsCell textCell = (SettingsCell) view;

			if (i == 0) {
				textCell.setTextAndIcon("Profile", R.drawable.ic_st_menu_profile);
			} else if (i == 1) {
				textCell.setTextAndIcon("Notifications",
						R.drawable.ic_st_menu_notifications);
			} else if (i == 2) {
				textCell.setTextAndIcon("Chat Settings",
						R.drawable.ic_st_menu_chat_settings);
			} else if (i == 3) {
				textCell.setTextAndIcon("About", R.drawable.ic_st_menu_about);
			} else if (i == 4) {
				textCell.setTextAndIcon("Contact Us",
						R.drawable.ic_st_menu_contact_us);
			}
			else if(i==5)
			{
				textCell.setTextAndIcon("Terms and Conditions", R.drawable.ic_st_menu_prompts);
			}
			else if(i==6)
			{
				textCell.setTextAndIcon("Privacy Policy", R.drawable.ic_st_menu_privacy);
			}

			if (textCell != null) {
				// The left inset is 22 dp converted to pixels for the screen density.
				textCell.setPadding(AndroidUtilities.dp(22), 0, 0, 0);
			}

			return view;
		}
	}
}
