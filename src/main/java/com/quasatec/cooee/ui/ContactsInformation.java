/*
 * Shows one contact's details screen. createView reads the jid, name, state, count and cooeeUser
 * arguments, builds an action-bar header with avatar, name and status line, and stacks it over the
 * inflated layout. It then calls setData to fill the views. setData takes the avatar from profile
 * bytes stored in ContactDatabase; when those are absent or don't decode, it shows the default
 * drawable and queues a vCard request over the XMPP connection on a background serial executor.
 * The header opens RosterInfoActivity, and the send button opens ChatActivity with the arguments
 * passed on, so setData and onClick both depend on fields that createView sets first.
 */
package com.quasatec.cooee.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quasatec.cooee.ActionBar.ActionBar;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.ActionBar.FrameLayoutFixed;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.component.CircularImageView;
import com.quasatec.cooee.component.EmojiTextView;
import com.quasatec.cooee.component.LayoutHelper;
import com.quasatec.cooee.messenger.UserConfig;

import org.jivesoftware.smack.ConnectionManager;
import org.jivesoftware.smack.packet.Vcard;

public class ContactsInformation extends BaseFragment implements
		View.OnClickListener {

	private TextView contactName, contactNumber, contactDetails, lastSeenTextView;
	private EmojiTextView nameTextView;
	private Button buttonSendMessage;
	private CircularImageView avatar, avatarImageButton, avatarImageView;
	private FrameLayout avatarContainer;
	/**
	 * Copies of the fragment arguments, reused to build the bundles for the screens this one
	 * opens.
	 */
	private String jid, name, count;
	private Boolean cooeeUser;
	/**
	 * Never read here except to pass it on to ChatActivity.
	 */
	private int state;

	public ContactsInformation(Bundle args) {
		super(args);
	}

	@Override
	public boolean onFragmentCreate() {
		return super.onFragmentCreate();
	}

	@Override
	public boolean onBackPressed() {
		finishFragment();
		return super.onBackPressed();
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container) {

		// Any exception while building the screen is printed and reported through
		// ExceptionHandlers, and the method then returns null instead of a view.
		try {
			View view = inflater.inflate(R.layout.fragment_contacts_information,
					container, false);

			avatar = (CircularImageView) view.findViewById(R.id.imageContactInfo);
			contactName = (TextView) view.findViewById(R.id.textContactName);
			contactNumber = (TextView) view.findViewById(R.id.textContactNumber);
			buttonSendMessage = (Button) view
					.findViewById(R.id.buttonSendMessage);

			// fragmentView is the root this fragment hands back; the inflated layout only becomes
			// a child of it further down.
			fragmentView = new FrameLayout(getParentActivity());
			FrameLayout frameLayout = (FrameLayout) fragmentView;
			buttonSendMessage.setOnClickListener(this);

			actionBar.setBackButtonImage(R.drawable.ic_action_back);
			if (AndroidUtilities.isTablet()) {
				actionBar.setOccupyStatusBar(false);
			}

			// Must run before setData, which reads these fields; Bundle.getInt and getBoolean
			// return 0 and false when a key is missing.
			jid = getArguments().getString("jid");
			name = getArguments().getString("name");
			state = getArguments().getInt("state");
			count = getArguments().getString("count");
			cooeeUser = getArguments().getBoolean("cooeeUser");

			avatarContainer = new FrameLayoutFixed(getParentActivity());
			avatarContainer
					.setBackgroundResource(R.drawable.bar_selector);
			avatarContainer.setPadding(AndroidUtilities.dp(10), AndroidUtilities.dp(8), AndroidUtilities.dp(8), 0);
			// Index 0 makes the header the first child of the action bar.
			actionBar.addView(avatarContainer, 0, LayoutHelper.createFrame(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT,
					Gravity.TOP | Gravity.LEFT, 36, 8, 40, 0));
			// The header opens the roster info screen with only the jid and name, unlike the send
			// button, which passes all five arguments.
			avatarContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Bundle args = new Bundle();
					args.putString("jid", jid);
					args.putString("name", name);
					presentFragment(new RosterInfoActivity(args));
				}
			});

			avatarImageView = new CircularImageView(
					getParentActivity());
			avatarContainer
					.addView(
							avatarImageView,
							LayoutHelper.createFrame(42, 42, Gravity.LEFT
									| Gravity.CENTER_VERTICAL, 10, 3, 4, 0));
			avatarImageView
					.setBackgroundResource(R.drawable.avatar);

			nameTextView = new EmojiTextView(
					getParentActivity());
			nameTextView.setTextColor(0xffffffff);
			nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			nameTextView.setLines(1);
			nameTextView.setMaxLines(1);
			nameTextView.setSingleLine(true);
			nameTextView.setEllipsize(TextUtils.TruncateAt.END);
			nameTextView.setGravity(Gravity.LEFT);
			nameTextView.setCompoundDrawablePadding(AndroidUtilities.dp(4));
			nameTextView.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Medium.ttf"));
			// The left offset of 54 clears the 42-wide avatar placed at 10, and the bottom margin
			// of 22 keeps the name above the status line, whose bottom margin is 8.
			avatarContainer
					.addView(
							nameTextView,
							LayoutHelper.createFrame(
									ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.BOTTOM,
									54, 0, 0, 22));

			lastSeenTextView = new TextView(getParentActivity());
			lastSeenTextView.setTextColor(0xffffffff);
			lastSeenTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			lastSeenTextView.setLines(1);
			lastSeenTextView.setMaxLines(1);
			lastSeenTextView.setSingleLine(true);
			// A repeat limit of -1 makes the marquee scroll without end; the marquee only runs
			// while the view is selected, hence setSelected(true).
			lastSeenTextView.setMarqueeRepeatLimit(-1);
			lastSeenTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			lastSeenTextView.setGravity(Gravity.LEFT);
			lastSeenTextView.setHorizontallyScrolling(true);
			lastSeenTextView.setFocusableInTouchMode(true);
			lastSeenTextView.setSelected(true);
			avatarContainer
					.addView(
							lastSeenTextView,
							LayoutHelper.createFrame(
									ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.BOTTOM,
									54, 4, 0, 8));
			TextUtils.isEmpty(jid);

			// The action bar is added before the content layout, so it is the first child of the
			// root.
			frameLayout.addView(actionBar);
			frameLayout.addView(view);

			actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
				@Override
				public void onItemClick(int id) {
					// Only id -1 is handled; it both finishes the fragment and removes it from the
					// stack.
					if (id == -1) {
						finishFragment();
						removeSelfFromStack();
					}
				}
			});
			
			setData();
			return fragmentView;
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}

		return null;
	}

	private void setData() {
		try {
			byte[] profile = ContactDatabase.getInstance().getProfile(
					jid.toString());
			if (profile != null) {
				// decodeByteArray returns null for bytes it cannot decode. That makes a corrupt
				// profile take the same path as a missing one: default image plus a vCard request.
				Bitmap bitmap = BitmapFactory.decodeByteArray(profile, 0, profile.length);
				if (bitmap != null) {
					avatarImageView.setImageBitmap(bitmap);
				} else {
					avatarImageView.setImageResource(R.drawable.avatar);
					loadVcard(jid.toString());
				}
			} else {
				avatarImageView.setImageResource(R.drawable.avatar);
				loadVcard(jid.toString());
			}
			// Empty or null values leave the layout's existing text in place instead of clearing
			// it.
			if (!TextUtils.isEmpty(name)) {
				nameTextView.setText(name);
				contactName.setText(name);
			}
			if (!TextUtils.isEmpty(jid)) {
				contactNumber.setText(jid);
			}
			if (cooeeUser || cooeeUser == null) {
				lastSeenTextView.setText("Non Cooee User");
				buttonSendMessage.setText("Send SMS");
			} else {
				lastSeenTextView.setText("Cooee User");
				buttonSendMessage.setText("Send Cooee Message");
			}
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}
	}

	@Override
	public void onFragmentDestroy() {
		super.onFragmentDestroy();
		finishFragment();
	}

	@Override
	public void onClick(View pView) {
		// Only the send button is wired to this listener in createView, but the id check keeps
		// other views from triggering a chat.
		if (pView.getId() == R.id.buttonSendMessage) {
			Bundle args = new Bundle();
			args.putString("jid", jid);
			args.putString("name", name);
			args.putInt("state", state);
			args.putString("count", count);
			args.putBoolean("cooeeUser", cooeeUser);
			presentFragment(new ChatActivity(args), true, true);
		}
	}

	/**
	 * Fire-and-forget: nothing here waits for or reads a reply, so the avatar stays at the default
	 * until something else updates it.
	 */
	private void loadVcard(final String jid) {
		Log.e("loadVcard", "loadVcard" + jid);
		Runnable run = new Runnable() {
			@Override
			public void run() {
				try {
					Vcard vCard = new Vcard(jid);
					// substring(1) drops the first character of the configured domain name before
					// it is used as the recipient.
					vCard.setMessageTo(UserConfig.getDomainName().substring(1));
					// When the connection isn't authenticated, the request is skipped without
					// retry.
					if (ConnectionManager.getInstance().isAuthenticated())
						ConnectionManager.getInstance()
								.sendPacket(vCard);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// SERIAL_EXECUTOR runs queued tasks one at a time, in order, off the UI thread, so
		// repeated requests never overlap.
		AsyncTask.SERIAL_EXECUTOR.execute(run);
	}
}
