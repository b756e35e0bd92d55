/*
 * Builds a login screen of a placeholder photo and two single-line name fields under a teal action
 * bar with one menu item. The view tree is built once and reused on later createView calls. The
 * keyboard's Next action on the first field moves focus to the second, and Done on the second
 * clicks the menu item. The first field gets focus and the soft keyboard either when the open
 * animation ends or, with animations turned off in preferences, in onResume. An OK result for
 * request code 0 adds the picture at currentPicturePath to the gallery.
 */
package com.quasatec.cooee.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasatec.cooee.ActionBar.ActionBar;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.Utilities;

public class LoginActivity extends BaseFragment {

	private EditText firstNameField;
	/**
	 * Set through setDelegate and cleared in onFragmentDestroy, so a destroyed fragment keeps no
	 * reference to its listener.
	 */
	private MessagesActivityDelegate delegate;

	/**
	 * Read and reset to null in onActivityResultFragment once the picture has been added to the
	 * gallery.
	 */
	private String currentPicturePath;

	private EditText lastNameField;

	private ImageView photoView;

	/**
	 * Kept so the last-name field's Done action can call performClick on the same menu item.
	 */
	private View doneButton;
	public interface MessagesActivityDelegate {
		public abstract void didSelectDialog(LoginActivity fragment, long dialog_id, boolean param);
	}

	/**
	 * Menu item id passed to addItemWithWidth for the done item.
	 */
	private static final int done_button = 1;
	private static final int image_capture = 2;

	@Override
	public void onFragmentDestroy() {
		super.onFragmentDestroy();
		delegate = null;
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container) {
		// The view is built only on the first call. Later calls detach the cached view from its
		// old parent, because a View with a parent cannot be added to another container.
		if (fragmentView == null) {
			actionBar.setBackgroundColor(Color.parseColor("#4db6ac"));
			actionBar.setAllowOverlayTitle(true);
			actionBar.setTitle("Login Activity");
			// The handler ignores every id, so tapping the done item does nothing on this screen.
			actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
				@Override
				public void onItemClick(int id) {
				}
			});
			doneButton = actionBar.createMenu().addItemWithWidth(done_button, R.drawable.ic_contacts, AndroidUtilities.dp(56));
			fragmentView = new LinearLayout(getParentActivity());
			fragmentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			((LinearLayout) fragmentView).setOrientation(LinearLayout.VERTICAL);
			// Returning true consumes every touch that reaches the background layout, so the touch
			// does not pass through to views underneath.
			fragmentView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});

			photoView = new ImageView(getParentActivity());
			((LinearLayout) fragmentView).addView(photoView);
			// The cast is valid only after addView, because the LinearLayout has then attached its
			// own LayoutParams type to the child.
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) photoView.getLayoutParams();
			layoutParams.topMargin = AndroidUtilities.dp(24);
			layoutParams.height = AndroidUtilities.dp(236);
			layoutParams.leftMargin = AndroidUtilities.dp(24);
			// With a 24dp left margin and a 224dp right margin, the photo is left-aligned and
			// 248dp narrower than the layout. On a 360dp-wide layout that leaves 112dp.
			layoutParams.rightMargin = AndroidUtilities.dp(224);
			layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
			photoView.setLayoutParams(layoutParams);
			photoView.setImageResource(R.drawable.empty_photo);
			firstNameField = new EditText(getParentActivity());
			firstNameField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			firstNameField.setHintTextColor(0xff979797);
			firstNameField.setTextColor(0xff212121);
			firstNameField.setMaxLines(1);
			firstNameField.setLines(1);
			firstNameField.setSingleLine(true);
			firstNameField.setGravity(Gravity.LEFT);
			firstNameField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
			firstNameField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			firstNameField.setHint("First Name");
			AndroidUtilities.clearCursorDrawable(firstNameField);
			((LinearLayout) fragmentView).addView(firstNameField);
			layoutParams = (LinearLayout.LayoutParams) firstNameField.getLayoutParams();
			layoutParams.topMargin = AndroidUtilities.dp(24);
			layoutParams.height = AndroidUtilities.dp(36);
			layoutParams.leftMargin = AndroidUtilities.dp(24);
			layoutParams.rightMargin = AndroidUtilities.dp(24);
			layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
			firstNameField.setLayoutParams(layoutParams);
			// On Next, focus moves to lastNameField and the action is consumed. Any other action
			// returns false, so default handling still applies.
			firstNameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
					if (i == EditorInfo.IME_ACTION_NEXT) {
						lastNameField.requestFocus();
						// Puts the cursor after the existing text rather than at position 0.
						lastNameField.setSelection(lastNameField.length());
						return true;
					}
					return false;
				}
			});

			lastNameField = new EditText(getParentActivity());
			lastNameField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			lastNameField.setHintTextColor(0xff979797);
			lastNameField.setTextColor(0xff212121);
			lastNameField.setMaxLines(1);
			lastNameField.setLines(1);
			lastNameField.setSingleLine(true);
			lastNameField.setGravity(Gravity.LEFT);
			lastNameField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
			lastNameField.setImeOptions(EditorInfo.IME_ACTION_DONE);
			lastNameField.setHint("Last Name");
			AndroidUtilities.clearCursorDrawable(lastNameField);
			((LinearLayout) fragmentView).addView(lastNameField);
			layoutParams = (LinearLayout.LayoutParams) lastNameField.getLayoutParams();
			layoutParams.topMargin = AndroidUtilities.dp(16);
			layoutParams.height = AndroidUtilities.dp(36);
			layoutParams.leftMargin = AndroidUtilities.dp(24);
			layoutParams.rightMargin = AndroidUtilities.dp(24);
			layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
			lastNameField.setLayoutParams(layoutParams);
			lastNameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
					if (i == EditorInfo.IME_ACTION_DONE) {
						// Relies on doneButton being assigned earlier in createView, before this
						// listener can ever fire.
						doneButton.performClick();
						return true;
					}
					return false;
				}
			});
			firstNameField.setVisibility(View.GONE);
			lastNameField.setVisibility(View.GONE);
			firstNameField.setText("Alex ");
			firstNameField.setSelection(firstNameField.length());
			lastNameField.setText("Morgan");
		} else {
			ViewGroup parent = (ViewGroup) fragmentView.getParent();
			if (parent != null) {
				parent.removeView(fragmentView);
			}
		}
		return fragmentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences preferences = ApplicationLoader.applicationContext.getSharedPreferences("mainconfig",
				Activity.MODE_PRIVATE);
		// The preference defaults to true when absent. When it is false, focus and keyboard are
		// requested here instead of waiting for onOpenAnimationEnd.
		boolean animations = preferences.getBoolean("view_animations", true);
		if (!animations) {
			firstNameField.requestFocus();
			AndroidUtilities.showKeyboard(firstNameField);
		}
	}

	private void saveName() {
		String newFirst = firstNameField.getText().toString();
		String newLast = lastNameField.getText().toString();
	}

	@Override
	public void onOpenAnimationEnd() {
		firstNameField.requestFocus();
		AndroidUtilities.showKeyboard(firstNameField);
	}

	public MessagesActivityDelegate getDelegate() {
		return delegate;
	}

	public void setDelegate(MessagesActivityDelegate delegate) {
		this.delegate = delegate;
	}

	@Override
	public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
		super.onActivityResultFragment(requestCode, resultCode, data);
		// Only a successful result with request code 0 is handled; every other code is ignored. If
		// adding to the gallery throws, the path stays set and the error is logged and reported.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 0) {
				try {
					Utilities.addMediaToGallery(currentPicturePath);
					currentPicturePath = null;
				} catch (Exception e) {
					e.printStackTrace();
					ExceptionHandlers.ServerExceptionNotifier(e);
				}
			}
		}
	}
}
