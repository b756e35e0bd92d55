package com.quasatec.cooee.Adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.quasatec.cooee.Model.RosterDetails;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.CMTimeStamp;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.ImageLoader;
import com.quasatec.cooee.android.RosterController;
import com.quasatec.cooee.component.CircularImageView;
import com.quasatec.cooee.component.EmojiTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smack.ConnectionManager;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Adapter for the roster list backed by {@link RosterController#rosterDetailsArrayList}.
 * @see RosterController
 */
public class MessagesAdapter extends BaseAdapter implements Filterable {

	// List and textview initialization
	public String filterText = null;
	private Context mContext;
	private LayoutInflater inflater;
	ViewHolder viewHolder = null;

	private String state;
	/**
	 * Rebound on every getView call. updateAvatar reads this and viewHolder, so it only targets
	 * the row that is being bound at that moment.
	 */
	private RosterDetails currentRoster;

	private int count = RosterController.rosterDetailsArrayList.size();

	public MessagesAdapter(Context context) {
		mContext = context;
		inflater = LayoutInflater.from(mContext);
	}

	/**
	 * Static, so every adapter instance shares one avatar cache keyed by jid. getView uses a
	 * cached bitmap before it falls back to ImageLoader or a drawable.
	 */
	private static final HashMap<String, Bitmap> hashMap = new HashMap<String, Bitmap>();

	public static HashMap<String, Bitmap> getHashMap() {
		return hashMap;
	}

	public Object getItem(int position) {
		if (RosterController.rosterDetailsArrayList != null) {
			return RosterController.rosterDetailsArrayList.get(position);
		} else {
			return null;
		}

	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		try {
			if (view == null) {
				view = inflater.inflate(R.layout.temp_message_row, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.name = (EmojiTextView) view.findViewById(R.id.rosterName);
				viewHolder.message = (EmojiTextView) view.findViewById(R.id.rosterMessage);
				viewHolder.time = (TextView) view.findViewById(R.id.rosterTime);
				viewHolder.count = (TextView) view.findViewById(R.id.rosterCount);
				viewHolder.imageView = (CircularImageView) view.findViewById(R.id.imageView);

				viewHolder.name.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Medium.ttf"));
				viewHolder.name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				viewHolder.message.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Regular.ttf"));
				viewHolder.message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
				viewHolder.message.setTextColor(0xff8f8f8f);
				viewHolder.time.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Regular.ttf"));
				viewHolder.time.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

				viewHolder.time.setTextColor(0xff8f8f8f);
				viewHolder.count.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Regular.ttf"));
				viewHolder.count.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();

			}
			// A null item returns the recycled row unchanged, still showing whatever it last held.
			currentRoster = (RosterDetails) getItem(position);
			if (currentRoster == null)
				return view;
			if (TextUtils.isEmpty(currentRoster.getName()))
				viewHolder.name.setText(currentRoster.getJid());
			else
				viewHolder.name.setText(currentRoster.getName());
			viewHolder.name.setTag(currentRoster);
			// The count arrives as a string, so both null and the literal "0" hide the badge.
			if (currentRoster.getCount() != null && !currentRoster.getCount().equals("0")) {
				viewHolder.count.setVisibility(View.VISIBLE);
				viewHolder.count.setText(currentRoster.getCount());
			} else
				viewHolder.count.setVisibility(View.GONE);
			// Only a time of exactly 0 hides the label.
			if (currentRoster.getTime() != null && currentRoster.getTime() == 0)
				viewHolder.time.setVisibility(View.GONE);
			else {
				viewHolder.time.setVisibility(View.VISIBLE);
				viewHolder.time.setText("" + CMTimeStamp.getRosterTime(currentRoster.getTime()));
			}

			// Groups whose name is still their jid get their real name requested
			if (!StringUtils.isindivisualJid(currentRoster.getJid())) {
				// Broadcast jids (containing "br_") never ask the server for a group name.
				if (currentRoster.getJid().contains("br_")) {

				} else {
					if (currentRoster.getJid().equals(currentRoster.getName())) {
						if (ConnectionManager.getInstance().isAuthenticated()) {
							ConnectionManager.getInstance().loadGroupName(currentRoster.getJid());
						}

					}

				}

			}

			if (!TextUtils.isEmpty(currentRoster.getMessage())) {
				viewHolder.message.setText(currentRoster.getMessage());
			} else
				viewHolder.message.setText("");

			// A state containing "typing..." replaces the last message text. An empty state clears
			// the avatar background and restores the message.
			state = RosterController.getInstance().getRosterState(currentRoster.getJid());

			{
				if (!TextUtils.isEmpty(state)) {
					if (state.equals("Online")) {
						if (StringUtils.isindivisualJid(currentRoster.getJid())) {

						}

					} else if (state.contains("typing...")) {
						viewHolder.message.setText(state);
					}

				} else {

					viewHolder.imageView.setBackgroundResource(0);
					viewHolder.message.setText(currentRoster.getMessage());
				}
			}

			// Runs after the name is set, so with no filter or no match the name bound above
			// stays, or is reset to plain text.
			filterText(viewHolder.name, currentRoster.getName());
			if (currentRoster.getJid().startsWith("br_")) {
				viewHolder.imageView.setImageResource(R.drawable.ic_abd_broadcast);
			} else {
				if (hashMap.get(currentRoster.getJid()) != null) {
					viewHolder.imageView.setImageBitmap(hashMap.get(currentRoster.getJid()));
				} else {
					if (ConnectionManager.getInstance().isAuthenticated())
						updateAvatar(); 
					else {
						if (StringUtils.isindivisualJid(currentRoster.getJid())) {

								viewHolder.imageView.setImageResource(R.drawable.avatar);

						} else {
							viewHolder.imageView.setImageResource(R.drawable.group_icon);

						}

					}

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}
		return view;
	}

	/**
	 * Must be called from inside getView after currentRoster and viewHolder are set. Called
	 * elsewhere, it loads into whichever row was bound last.
	 */
	public void updateAvatar() {
		if (StringUtils.isindivisualJid(currentRoster.getJid()))
		 ImageLoader.getInstance().loadImage(currentRoster.getJid(), R.drawable.avatar,1,viewHolder.imageView);
		else ImageLoader.getInstance().loadImage(currentRoster.getJid(), R.drawable.group_icon,1,viewHolder.imageView);



	}

	public void notifyData() {
		notifyDataSetChanged();
	}

	/**
	 * The connection's thread adds rows to the shared list while it is shown, so the list sees
	 * the row count of the last notification, not the live one.
	 */
	@Override
	public void notifyDataSetChanged() {
		count = RosterController.rosterDetailsArrayList.size();
		super.notifyDataSetChanged();
	}

	public int getCount() {

		return count;

	}

	public static class ViewHolder {
		private EmojiTextView name;
		private EmojiTextView message;
		private TextView time;
		private TextView count;
		private CircularImageView imageView;
	}

	/**
	 * Highlights the first case-insensitive match of filterText in bold blue. For example, "Alice"
	 * with filter "li" gives index 1 and highlightEnd 3, so "li" is styled.
	 */
	private void filterText(TextView tv, String displayName) {
		try {
			if (TextUtils.isEmpty(displayName)) {
				return;
			}
			if (tv == null) {
				return;
			}
			if (TextUtils.isEmpty(filterText)) {
				return;
			}

			int index = displayName.toLowerCase().indexOf(filterText.toLowerCase());

			int		highlightEnd = index + filterText.length();

			if (index != -1) {
				Spannable str = new SpannableString(displayName);


				ColorStateList textColor = new ColorStateList(new int[][]{new int[0]},new int[]{Color.parseColor("#14A4D8")});
				TextAppearanceSpan highlightSpan = new TextAppearanceSpan(null, Typeface.BOLD, -1, textColor, null);


				str.setSpan(highlightSpan, index, highlightEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tv.setText(str);

			} else {
				tv.setText(displayName);
			}



		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);

		}

	}

	private RosterFilter rosterFilter;

	@Override
	public Filter getFilter() {
		try {
			// getAllRosters is called before the snapshot, so each call builds a new filter over
			// all the rows, also those an earlier search dropped.
			ContactDatabase.getInstance().getAllRosters();
			rosterFilter = new RosterFilter(this, RosterController.rosterDetailsArrayList);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rosterFilter;

	}

	private static class RosterFilter extends Filter {

		private final MessagesAdapter adapter;
		private final List<RosterDetails> originalList;
		private final List<RosterDetails> filteredList;

		private RosterFilter(MessagesAdapter adapter, List<RosterDetails> originalList) {
			super();
			this.adapter = adapter;
			this.adapter.notifyDataSetChanged();
			// Copied because publishResults clears and refills the shared list. Without the copy,
			// rows dropped by one search could not come back on the next.
			this.originalList = new LinkedList<>(originalList);
			this.filteredList = new ArrayList<>();
		}

		@Override
		protected FilterResults performFiltering(CharSequence charSequence) {
			filteredList.clear();
			final FilterResults results = new FilterResults();
			// An empty constraint restores every row in the snapshot.
			if (charSequence.length() == 0) {
				filteredList.addAll(originalList);
			} else {
				final String filterPattern = charSequence.toString().toLowerCase().trim();
				for (final RosterDetails rosterDetails : originalList) {
					// Matching uses RosterDetails.toString, not the name that filterText
					// highlights.
					if (rosterDetails.toString().toLowerCase().contains(filterPattern)) {
						filteredList.add(rosterDetails);
					}
				}
			}
			// The same list object is reused across calls. publishResults copies its contents
			// before the next filtering clears it.
			results.values = filteredList;
			results.count = filteredList.size();
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			RosterController.rosterDetailsArrayList.clear();
			RosterController.rosterDetailsArrayList.addAll((ArrayList<RosterDetails>) results.values);
			adapter.notifyDataSetChanged();
		}

	}

}
