/*
 * Builds the chat input bar: a text field with an emoji toggle, a camera button inside an attach
 * container, and a mic button and a send button that share one slot and swap with scale and fade
 * animations. Text edits drive checkSendButton, which picks the mic or the send button and tells
 * the delegate when the attach container shows or hides. The emoji popup is created lazily, sized
 * from the last measured keyboard height, and reserves space through emojiPadding.
 * SizeNotifierFrameLayout reports keyboard height changes through onSizeChanged, which updates
 * keyboardVisible, stored heights and the popup. Call setDelegate before the user can type,
 * because the animated button branches call the delegate without a null check.
 */
package com.quasatec.cooee.component;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.ActionBar.FrameLayoutFixed;
import com.quasatec.cooee.AnimationCompat.AnimatorListenerAdapterProxy;
import com.quasatec.cooee.AnimationCompat.AnimatorSetProxy;
import com.quasatec.cooee.AnimationCompat.ObjectAnimatorProxy;
import com.quasatec.cooee.AnimationCompat.ViewProxy;
import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.FileUtils;
import com.quasatec.cooee.android.MessageNotificationCenter;
import com.quasatec.cooee.android.Utilities;
import com.quasatec.cooee.messenger.NetworkUtil;
import com.quasatec.cooee.ui.emoji.EmojiconHandler;

public class TempChatActivityEnterView extends FrameLayoutFixed implements MessageNotificationCenter.NotificationCenterDelegate, SizeNotifierFrameLayout.SizeNotifierFrameLayoutDelegate {
	
	/**
	 * Emoji-aware text field with 24dp emoji. A touch that starts while the emoji popup is open
	 * switches back to the soft keyboard before normal touch handling runs.
	 */
	private class EditTextCaption extends EmojiEditText {

		public EditTextCaption(Context context) {
			super(context);
			setEmojiconSize(AndroidUtilities.dp(24));

		}

		@SuppressLint("DrawAllocation")
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// When hardware input is used, showPopup gets 0 and clears the reserved padding.
			// Otherwise it gets 2, which hides the popup but keeps emojiPadding, so the layout
			// does not jump while the keyboard opens.
			if (isPopupShowing() && (event.getAction() == 0)) {
				showPopup(AndroidUtilities.usingHardwareInput ? 0 : 2, 0);
				openKeyboardInternal();
			}
			return super.onTouchEvent(event);
		}
	}

	/**
	 * Callbacks from the input bar to its host. Height reports pass 0 after a send so the host can
	 * drop back to the one-line size.
	 */
	public static abstract interface ChatActivityEnterViewDelegate {
		public abstract void needSendTyping();

		public abstract void onAttachButtonHidden();

		public abstract void onAttachButtonShow();

		public abstract void onHeightChanged(int height, int lineCount);

		public abstract void onMessageSend(String message);

		public abstract void onOpenCamera();

		public abstract void onTextChanged(CharSequence text, boolean bigChange, int height, int lineCount);

		public abstract void onWindowSizeChanged(int size);
	}

	/**
	 * Optional view above the text field. Its layout height sets how far setTopViewAnimation
	 * pushes the field down.
	 */
	private View topView;
	/**
	 * Set by onWindowSizeChanged from the available height. When it is false, topView stays hidden
	 * even if needShowTopView asks for it.
	 */
	private boolean allowShowTopView;
	
	private LinearLayout textFieldContainer;
	private EditTextCaption messageEditText;
	private LinearLayout attachButton;
	private ImageView cameraButton;
	public ImageView sendButton;
	private ImageView audioSendButton;
	private ImageView emojiButton;
	private TempEmojiView emojiView;
	private BaseFragment parentFragment;
	private Activity parentActivity;
	private ChatActivityEnterViewDelegate delegate;
	private PowerManager.WakeLock mWakeLock;

	/**
	 * Last keyboard heights in pixels, one for portrait and one for landscape. They are loaded
	 * from and saved to the "emoji" preferences, and showPopup uses them to size the popup.
	 */
	private int keyboardHeight;
	private int keyboardHeightLand;
	/**
	 * True once the last onSizeChanged call reported a height above zero.
	 */
	private boolean keyboardVisible;
	/**
	 * Time of the last needSendTyping call. It limits typing notifications to one every 30
	 * seconds.
	 */
	private long lastTypingTimeSend;

	/**
	 * Last height and orientation passed to onSizeChanged, kept so a repeated identical report
	 * only recomputes window size.
	 */
	private int lastSizeChangeValue1;
	private boolean lastSizeChangeValue2;

	/**
	 * Set while openKeyboardInternal or onResume waits for the soft keyboard. Cleared in
	 * onSizeChanged once the keyboard is seen.
	 */
	private boolean waitingForKeyboardOpen;
	private SizeNotifierFrameLayout sizeNotifierLayout;
	/**
	 * Pixel height kept free under the bar for the popup. It is subtracted from window height in
	 * onWindowSizeChanged while the keyboard is hidden.
	 */
	private int emojiPadding;
	/**
	 * -1 while no popup is shown. 0 for emoji content, 1 for the small variant.
	 */
	private int currentPopupContentType = -1;
	/**
	 * Direction of the running button swap: 1 means toward send, 2 means toward mic, 0 means idle.
	 * It lets checkSendButton skip restarting a swap that is already in progress.
	 */
	private int runningAnimationType;
	/**
	 * Animates the attach container. runningAnimation animates the mic and send buttons.
	 */
	private AnimatorSetProxy runningAnimation2;
	private AnimatorSetProxy runningAnimation;
	private boolean sendByEnter;
	private ProgressDialog progressDialog;

	/**
	 * Only read in the shown code. When true, onWindowSizeChanged shows or hides topView as the
	 * space allows.
	 */
	private boolean needShowTopView;
	/**
	 * When true, the send button stays shown with empty text, and sending empty text reports a
	 * null message.
	 */
	private boolean forceShowSendButton;

	/**
	 * Set between onPause and onResume, so keyboard requests made meanwhile are deferred.
	 */
	private boolean paused;

	/**
	 * Set by openKeyboardInternal while paused, then consumed by onResume.
	 */
	private boolean showKeyboardOnResume;

	/**
	 * Keeps retrying to show the keyboard.
	 */
	private Runnable openKeyboardRunnable;

	/**
	 * Pushes the text container down by a fraction of topView's height. Example: with a topView
	 * 100px tall and fraction 0.5, the top margin becomes dp(2) + 50.
	 */
	public void setTopViewAnimation(float fraction) {
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) textFieldContainer.getLayoutParams();
		layoutParams.topMargin = (AndroidUtilities.dp(2) + (int)((float)this.topView.getLayoutParams().height * fraction));
		textFieldContainer.setLayoutParams(layoutParams);
	}

	public TempChatActivityEnterView(Activity activity, SizeNotifierFrameLayout sizeNotifierLayout, BaseFragment fragment) {
		super(activity);
		// Requests focus and the keyboard, then re-posts itself every 100 ms. The loop stops once
		// keyboardVisible turns true, waitingForKeyboardOpen is cleared, or hardware input is in
		// use.
		openKeyboardRunnable = new Runnable() {
			@Override
			public void run() {
				if (messageEditText != null && waitingForKeyboardOpen && !keyboardVisible && !AndroidUtilities.usingHardwareInput) {
					messageEditText.requestFocus();
					AndroidUtilities.showKeyboard(messageEditText);
					// Cancels any pending copy first, so only one retry is ever queued.
					AndroidUtilities.cancelRunOnUIThread(openKeyboardRunnable);
					AndroidUtilities.runOnUIThread(openKeyboardRunnable, 100);
				}
			}
		};
		// Any failure during setup is logged and reported instead of thrown, which can leave later
		// fields null.
		try {
			String language;
			setFocusable(true);
			setFocusableInTouchMode(true);
			parentActivity = activity;
			parentFragment = fragment;
			this.sizeNotifierLayout = sizeNotifierLayout;
			// Registers this view for keyboard height callbacks. onDestroy removes it.
			this.sizeNotifierLayout.setDelegate(this);
			language = "Type message ";
			// When true, Enter sends the message. Otherwise only Ctrl+Enter sends from the key
			// listener.
			this.sendByEnter = (ApplicationLoader.applicationContext.getSharedPreferences("mainconfig", 0).getBoolean("send_by_enter", false));

			this.textFieldContainer = new LinearLayout(activity);// set message edittext container layout
			this.textFieldContainer.setBackgroundColor(-1);
			this.textFieldContainer.setOrientation(0);
			// The 2dp top margin is the base that setTopViewAnimation adds to.
			addView(this.textFieldContainer, LayoutHelper.createFrame(-1, -2.0F, 51, 0.0F, 2.0F, 0.0F, 0.0F));

			FrameLayoutFixed frameLayoutFixed = new FrameLayoutFixed(activity);
			// Weight 1 lets the field area take all width left over after the 48dp mic and send
			// slot.
			this.textFieldContainer.addView(frameLayoutFixed, LayoutHelper.createLinear(0, -2, 1.0F));

			this.emojiButton = new ImageView(activity);// initialise emoji button
			this.emojiButton.setImageResource(R.drawable.ic_msg_panel_smiles);
			this.emojiButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			this.emojiButton.setPadding(AndroidUtilities.dp(4), AndroidUtilities.dp(1), 0, 0);
			frameLayoutFixed.addView(this.emojiButton, LayoutHelper.createFrame(48, 48, 80));

			// Pressing the emoji button while the emoji popup shows returns to the keyboard.
			// Otherwise it opens the emoji popup.
			this.emojiButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (isPopupShowing() && (currentPopupContentType == 0)) {
						openKeyboardInternal();
						return;
					}
					showPopup(1, 0);
				}
			});

			this.messageEditText = new EditTextCaption(activity);// initialise message edit text
			this.messageEditText.setHint(language);
			this.messageEditText.setImeOptions(268435456);
			this.messageEditText.setInputType(this.messageEditText.getInputType() | 0x4000 | 0x20000);
			this.messageEditText.setSingleLine(false);
			this.messageEditText.setMaxLines(4);
			this.messageEditText.setTextSize(1, 18.0F);

			this.messageEditText.setGravity(Gravity.BOTTOM);
			this.messageEditText.setPadding(0, AndroidUtilities.dp(11), 0, AndroidUtilities.dp(12));
			this.messageEditText.setBackgroundDrawable(null);
			AndroidUtilities.clearCursorDrawable(this.messageEditText);
			this.messageEditText.setTextColor(-16777216);
			this.messageEditText.setHintTextColor(-5066062);
			// The left margin leaves room for the 48dp emoji button. The right margin is rewritten
			// by updateFieldRight as the attach container shows or hides.
			frameLayoutFixed.addView(this.messageEditText, LayoutHelper.createFrame(-1, -2.0F, 80, 52.0F, 0.0F, 50.0F, 0.0F));

			// Handles hardware keys in order: back closes an open popup when the keyboard is
			// hidden, Enter sends when Ctrl is held or send-by-enter is on, and Ctrl keys update
			// ctrlPressed.
			this.messageEditText.setOnKeyListener(new View.OnKeyListener() {
				// Tracks whether a Ctrl key is held. Set on the Ctrl key-down action and cleared
				// on any other Ctrl action.
				boolean ctrlPressed = false;

				public boolean onKey(View view, int keyCode, KeyEvent event) {
					if ((keyCode == 4) && (!keyboardVisible) && (isPopupShowing())) {
						if (event.getAction() == 1) {
							showPopup(0, 0);
						}
						return true;
					}
					if ((keyCode == 66) && ((this.ctrlPressed) || (sendByEnter)) && (event.getAction() == 0)) {
						sendMessage();
						return true;
					}
					if ((keyCode == KeyEvent.KEYCODE_CTRL_LEFT) || (keyCode == KeyEvent.KEYCODE_CTRL_RIGHT)) {
						this.ctrlPressed = (event.getAction() == 0);
						return true;
					}
					return false;
				}
			});

			// IME send action sends and reports height 0. An Enter event arriving with action id 0
			// first reports the current height, then sends only on key down when the send
			// conditions hold.
			this.messageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				boolean ctrlPressed = false;

				public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
					int measuredHeight;
					int lineCount;
					if (actionId == EditorInfo.IME_ACTION_SEND) {
						measuredHeight = messageEditText.getMeasuredHeight();
						lineCount = messageEditText.getLineCount();
						sendMessage();
						if (delegate != null) {
							delegate.onHeightChanged(0, lineCount);
						}
						return true;
					}

					// A null event means no hardware Enter, so only the explicit send action above
					// can send.
					if ((event != null) && (actionId == 0)) {
						measuredHeight = messageEditText.getMeasuredHeight();
						lineCount = messageEditText.getLineCount();
						if (delegate != null) {
							delegate.onHeightChanged(measuredHeight, lineCount);
						}
						if ((!this.ctrlPressed) && (!sendByEnter)) {
							return false;
						}

						if (event.getAction() == 0) {
							sendMessage();
							measuredHeight = messageEditText.getMeasuredHeight();
							lineCount = messageEditText.getLineCount();
							if (delegate != null) {
								delegate.onHeightChanged(0, lineCount);
							}
							return true;
						}
					}

					return false;
				}
			});

			// Each edit rechecks the buttons, notifies the delegate, throttles typing signals and
			// asks for a height report after the next layout.
			this.messageEditText.addTextChangedListener(new TextWatcher() {
				boolean processChange = false;

				@Override
				public void afterTextChanged(Editable editable) {
				}

				@Override
				public void beforeTextChanged(CharSequence text, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence text, int start, int before, int count) {
					checkSendButton(true, false);
					String trimmed = getTrimmedString(text.toString());
					if (delegate != null) {
						// A big change means more than one character removed or more than two
						// added. Example: typing one char (before 0, count 1) is small; pasting
						// five (count 5) or deleting two (before 2, count 0) is big.
						delegate.onTextChanged(text, ((before > count + 1) || (count - before > 2)), messageEditText.getHeight(), messageEditText.getLineCount());
					}
					// Sends a typing signal only for non-blank text, and at most once per 30000 ms
					// window.
					if ((trimmed.length() != 0) && (lastTypingTimeSend < System.currentTimeMillis() - 30000)) {
						lastTypingTimeSend = System.currentTimeMillis();
						if (delegate != null) {
							delegate.needSendTyping();
						}
					}
					// The new line count and height are only known after layout, so a one-shot
					// listener reports them and then removes itself.
					messageEditText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						@SuppressWarnings("deprecation")
						public void onGlobalLayout() {
							messageEditText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							messageEditText.getLayout();
							if (delegate != null) {
								delegate.onHeightChanged(messageEditText.getHeight(), messageEditText.getLineCount());
							}
						}
					});
				}
			});

			this.attachButton = new LinearLayout(activity);// attach button layout
			this.attachButton.setOrientation(0);
			// Pivot at 48dp is the right edge of the single 48dp camera button, so the scaleX
			// animations collapse the container toward that edge.
			this.attachButton.setEnabled(false);
			ViewProxy.setPivotX(this.attachButton, AndroidUtilities.dp(48.0F));
			frameLayoutFixed.addView(this.attachButton, LayoutHelper.createFrame(-2, 48, 85));

			this.cameraButton = new ImageView(activity);// initalise camera button
			this.cameraButton.setImageResource(R.drawable.ic_chat_camera);
			this.cameraButton.setScaleType(ImageView.ScaleType.CENTER);
			this.cameraButton.setVisibility(0);
			this.attachButton.addView(this.cameraButton, LayoutHelper.createLinear(48, 48));

			this.cameraButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (delegate != null)
						delegate.onOpenCamera();
				}
			});
			FrameLayout frameLayout = new FrameLayout(activity);
			// Fixed 48dp slot at the bottom of the row. The mic and send buttons are stacked in it
			// and only one is meant to be visible.
			this.textFieldContainer.addView(frameLayout, LayoutHelper.createLinear(48, 48, 0.0F, Gravity.BOTTOM, 0, 0, 0, 0));

			this.audioSendButton = new ImageView(activity);// initialise mic button
			this.audioSendButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			this.audioSendButton.setImageResource(R.drawable.ic_action_mic);
			this.audioSendButton.setBackgroundColor(-1);
			this.audioSendButton.setSoundEffectsEnabled(false);
			this.audioSendButton.setPadding(0, 0, AndroidUtilities.dp(4.0F), 0);
			frameLayout.addView(this.audioSendButton, LayoutHelper.createFrame(48, 48.0F));

			// Shows the active mic image and opens the popup with emojiType 2. That type also
			// keeps showPopup from resetting the mic image.
			this.audioSendButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					audioSendButton.setImageResource(R.drawable.audio_active);
					showPopup(1, 0, 2);
				}
			});

			this.sendButton = new ImageView(activity);// initialise send button
			// Starts hidden, shrunk to 0.1 and transparent: the state the animation toward send
			// grows it from.
			this.sendButton.setVisibility(4);
			this.sendButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			this.sendButton.setImageResource(R.drawable.ic_action_send);
			this.sendButton.setSoundEffectsEnabled(false);
			ViewProxy.setScaleX(this.sendButton, 0.1F);
			ViewProxy.setScaleY(this.sendButton, 0.1F);
			ViewProxy.setAlpha(this.sendButton, 0.0F);
			this.sendButton.clearAnimation();
			frameLayout.addView(this.sendButton, LayoutHelper.createFrame(48, 48.0F));

			this.sendButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					sendMessage();
				}
			});

			// Defaults of dp(200) are used until a real keyboard height has been measured and
			// saved.
			SharedPreferences emojiPreferences = ApplicationLoader.applicationContext.getSharedPreferences("emoji", 0);// saved keyboard heights
			this.keyboardHeight = emojiPreferences.getInt("kbd_height", AndroidUtilities.dp(200.0F));
			this.keyboardHeightLand = emojiPreferences.getInt("kbd_height_land3", AndroidUtilities.dp(200.0F));
			// With empty text and the send button not yet visible, this returns early, so the mic
			// stays the visible button.
			checkSendButton(false, false);
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}
	}

	/**
	 * Computes the height available to the host and hides or shows topView. The threshold is
	 * dp(72) plus the action bar height.
	 */
	private void onWindowSizeChanged() {
		try {
			int height = this.sizeNotifierLayout.getHeight();

			// While the popup replaces the keyboard, its padding is not part of the usable height.
			if (!this.keyboardVisible)
				height -= this.emojiPadding;
			if (this.delegate != null) {
				this.delegate.onWindowSizeChanged(height);
			}
			if (this.topView != null) {
				// allowShowTopView only flips on crossing the threshold, so repeated calls on the
				// same side change nothing.
				if (height < AndroidUtilities.dp(72.0F) + AndroidUtilities.getCurrentActionBarHeight()) {
					if (this.allowShowTopView) {
						this.allowShowTopView = false;
						if (this.needShowTopView) {
							this.topView.setVisibility(8);
							setTopViewAnimation(0.0F);
						}
					}
				} else if (!this.allowShowTopView) {
					this.allowShowTopView = true;
					if (this.needShowTopView) {
						this.topView.setVisibility(0);
						setTopViewAnimation(1.0F);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}
	}

	/**
	 * Releases the wake lock if one is held, and detaches from the size notifier so no callbacks
	 * reach a destroyed view.
	 */
	public void onDestroy() {
		if (this.mWakeLock != null)
			try {
				this.mWakeLock.release();
				this.mWakeLock = null;
			} catch (Exception e) {
				e.printStackTrace();
				ExceptionHandlers.ServerExceptionNotifier(e);
			}
		if (this.sizeNotifierLayout != null)
			this.sizeNotifierLayout.setDelegate(null);
	}

	/**
	 * Marks the view as paused before hiding the keyboard, so openKeyboardInternal defers instead
	 * of polling.
	 */
	public void onPause() {
		this.paused = true;
		closeKeyboard();
	}

	/**
	 * Completes a keyboard request deferred while paused. It starts the retry loop when a soft
	 * keyboard is expected but not yet shown.
	 */
	public void onResume() {
		this.paused = false;
		if (this.showKeyboardOnResume) {
			this.showKeyboardOnResume = false;
			this.messageEditText.requestFocus();
			AndroidUtilities.showKeyboard(this.messageEditText);
			if ((!AndroidUtilities.usingHardwareInput) && (!this.keyboardVisible)) {
				this.waitingForKeyboardOpen = true;
				AndroidUtilities.cancelRunOnUIThread(this.openKeyboardRunnable);
				AndroidUtilities.runOnUIThread(this.openKeyboardRunnable, 100L);
			}
		}
	}

	/**
	 * Sends only when trimmed text is non-empty, but passes the untrimmed field text to the
	 * delegate. The field is not cleared here; clearMessageEditText does that.
	 */
	private void sendMessage() {
		try {
			BaseFragment fragment = this.parentFragment;
			if (processSendingText(this.messageEditText.getText().toString())) {
				SharedPreferences prefs = ApplicationLoader.applicationContext.getSharedPreferences("MyPrefs",
						Activity.MODE_PRIVATE);
				boolean rtlLang = prefs.getBoolean("lang", false);

				int measuredHeight = this.messageEditText.getMeasuredHeight();
				int lineCount = this.messageEditText.getLineCount();
				if (this.delegate != null) {
					this.delegate.onMessageSend(messageEditText.getText().toString());
					this.delegate.onHeightChanged(measuredHeight, lineCount);
				}
			} else if ((this.forceShowSendButton) && (this.delegate != null)) {
				this.delegate.onMessageSend(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}
	}

	/**
	 * Returns true when the text has any non-whitespace content.
	 */
	public boolean processSendingText(String text) {
		text = getTrimmedString(text);
		if (text.length() != 0) {
			// Splits into 4096-char pieces. Example: 5000 chars give count ceil(1.22) = 2,
			// covering ranges [0, 4096) and [4096, 5000).
			int count = (int) Math.ceil(text.length() / 4096.0F);
			for (int a = 0; a < count; a++) {
				text.substring(a * 4096, Math.min((a + 1) * 4096, text.length()));
			}
			return true;
		}
		return false;
	}

	/**
	 * Trims whitespace, then strips any remaining leading or trailing newlines. Blank input
	 * returns an empty string.
	 */
	private String getTrimmedString(String src) {
		String result = src.trim();
		if (result.length() == 0) {
			return result;
		}
		while (result.startsWith("\n")) {
			result = result.substring(1);
		}
		while (result.endsWith("\n")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	/**
	 * Chooses between the mic and send buttons from the trimmed text and forceShowSendButton. Each
	 * swap optionally animates over 150 ms while the attach container animates over 100 ms.
	 * Running animations are cancelled before new ones start, so the two swap directions never
	 * overlap.
	 */
	public void checkSendButton(boolean animated, boolean resetToAudio) {
		try {
			String trimmed = getTrimmedString(this.messageEditText.getText().toString());
			// Forces the animated swap back to the mic regardless of text. Execution then
			// continues into the text-based checks below.
			if ((animated) && (resetToAudio)) {
				if (this.runningAnimation != null) {
					this.runningAnimation.cancel();
					this.runningAnimation = null;
				}
				if (this.runningAnimation2 != null) {
					this.runningAnimation2.cancel();
					this.runningAnimation2 = null;
				}

				if (this.attachButton != null) {
					this.attachButton.setVisibility(View.VISIBLE);
					this.runningAnimation2 = new AnimatorSetProxy();
					this.runningAnimation2.playTogether(
							ObjectAnimatorProxy.ofFloat(this.attachButton, "alpha", new float[] { 1.0F }),
							ObjectAnimatorProxy.ofFloat(this.attachButton, "scaleX", new float[] { 1.0F }));
					this.runningAnimation2.setDuration(100L);
					this.runningAnimation2.start();
					updateFieldRight(1);
					this.delegate.onAttachButtonShow();
				}
				this.audioSendButton.setVisibility(0);
				this.runningAnimation = new AnimatorSetProxy();
				this.runningAnimationType = 2;
				this.runningAnimation.playTogether(ObjectAnimatorProxy.ofFloat(this.sendButton, "scaleX", new float[] { 0.1F }),
						ObjectAnimatorProxy.ofFloat(this.sendButton, "scaleY", new float[] { 0.1F }),
						ObjectAnimatorProxy.ofFloat(this.sendButton, "alpha", new float[] { 0.0F }),
						ObjectAnimatorProxy.ofFloat(this.audioSendButton, "scaleX", new float[] { 1.0F }),
						ObjectAnimatorProxy.ofFloat(this.audioSendButton, "scaleY", new float[] { 1.0F }),
						ObjectAnimatorProxy.ofFloat(this.audioSendButton, "alpha", new float[] { 1.0F }));
				this.runningAnimation.setDuration(150L);
				this.runningAnimation.addListener(new AnimatorListenerAdapterProxy() {
					public void onAnimationEnd(Object animation) {
						// Only the animation still stored in the field may finalize visibility. A
						// cancelled or replaced animation ending late does nothing.
						if ((runningAnimation != null) && (runningAnimation.equals(animation))) {
							sendButton.setVisibility(View.GONE);
							sendButton.clearAnimation();
							audioSendButton.setVisibility(View.VISIBLE);
							runningAnimation = null;
							runningAnimationType = 0;
						}
					}
				});
				this.runningAnimation.start();
			}

			// Empty text: move to the mic state, but only if the send button is currently showing.
			if ((trimmed.length() <= 0) && (!this.forceShowSendButton)) {
				// A send button that is already hidden means the mic state is in place, so there
				// is nothing to do.
				if (this.sendButton.getVisibility() != 0)
					return;

				if (animated) {
					// A swap toward the mic is already running.
					if (this.runningAnimationType == 2) {
						return;
					}
					if (this.runningAnimation != null) {
						this.runningAnimation.cancel();
						this.runningAnimation = null;
					}
					if (this.runningAnimation2 != null) {
						this.runningAnimation2.cancel();
						this.runningAnimation2 = null;
					}
					if (this.attachButton != null) {
						this.attachButton.setVisibility(View.VISIBLE);
						this.runningAnimation2 = new AnimatorSetProxy();
						this.runningAnimation2.playTogether(ObjectAnimatorProxy.ofFloat(this.attachButton, "alpha", new float[] { 1.0F }),
								ObjectAnimatorProxy.ofFloat(this.attachButton, "scaleX", new float[] { 1.0F }));
						this.runningAnimation2.setDuration(100L);
						this.runningAnimation2.start();
						updateFieldRight(1);
						this.delegate.onAttachButtonShow();
					}
					this.audioSendButton.setVisibility(View.VISIBLE);
					this.runningAnimation = new AnimatorSetProxy();
					this.runningAnimationType = 2;
					this.runningAnimation
							.playTogether(ObjectAnimatorProxy.ofFloat(this.sendButton, "scaleX", new float[] { 0.1F }),
									ObjectAnimatorProxy.ofFloat(this.sendButton, "scaleY", new float[] { 0.1F }),
									ObjectAnimatorProxy.ofFloat(this.sendButton, "alpha", new float[] { 0.0F }),
									ObjectAnimatorProxy.ofFloat(this.audioSendButton, "scaleX", new float[] { 1.0F }),
									ObjectAnimatorProxy.ofFloat(this.audioSendButton, "scaleY", new float[] { 1.0F }),
									ObjectAnimatorProxy.ofFloat(this.audioSendButton, "alpha", new float[] { 1.0F }));
					this.runningAnimation.setDuration(150L);
					this.runningAnimation.addListener(new AnimatorListenerAdapterProxy() {
						public void onAnimationEnd(Object animation) {
							if ((runningAnimation != null) && (runningAnimation.equals(animation))) {
								sendButton.setVisibility(View.GONE);
								sendButton.clearAnimation();
								audioSendButton.setVisibility(View.VISIBLE);
								runningAnimation = null;
								runningAnimationType = 0;
							}
						}
					});
					this.runningAnimation.start();
					return;
				}
				// Without animation, jump straight to the end state the animation would reach, so
				// later animations start from consistent scale and alpha.
				ViewProxy.setScaleX(this.sendButton, 0.1F);
				ViewProxy.setScaleY(this.sendButton, 0.1F);
				ViewProxy.setAlpha(this.sendButton, 0.0F);
				ViewProxy.setScaleX(this.audioSendButton, 1.0F);
				ViewProxy.setScaleY(this.audioSendButton, 1.0F);
				ViewProxy.setAlpha(this.audioSendButton, 1.0F);
				this.sendButton.setVisibility(View.GONE);
				this.sendButton.clearAnimation();
				this.audioSendButton.setVisibility(View.VISIBLE);
				if (this.attachButton != null) {
					this.delegate.onAttachButtonShow();
					this.attachButton.setVisibility(View.VISIBLE);
					updateFieldRight(1);
				}
			} else if (this.audioSendButton.getVisibility() == 0) {
				if (animated) {
					// A swap toward send is already running.
					if (this.runningAnimationType == 1) {
						return;
					}
					if (this.runningAnimation != null) {
						this.runningAnimation.cancel();
						this.runningAnimation = null;
					}
					if (this.runningAnimation2 != null) {
						this.runningAnimation2.cancel();
						this.runningAnimation2 = null;
					}
					if (this.attachButton != null) {
						this.runningAnimation2 = new AnimatorSetProxy();
						this.runningAnimation2.playTogether(
								ObjectAnimatorProxy.ofFloat(this.attachButton, "alpha", new float[] { 0.0F }),
								ObjectAnimatorProxy.ofFloat(this.attachButton, "scaleX", new float[] { 0.0F }));
						this.runningAnimation2.setDuration(100L);
						this.runningAnimation2.addListener(new AnimatorListenerAdapterProxy() {
							public void onAnimationEnd(Object animation) {
								// The attach container is only hidden when this animation is still
								// the current one.
								if (runningAnimation2.equals(animation)) {
									attachButton.setVisibility(View.GONE);
									attachButton.clearAnimation();
								}
							}
						});
						this.runningAnimation2.start();
						updateFieldRight(0);
						this.delegate.onAttachButtonHidden();
					}
					this.sendButton.setVisibility(View.VISIBLE);
					this.runningAnimation = new AnimatorSetProxy();
					this.runningAnimationType = 1;
					this.runningAnimation
							.playTogether(ObjectAnimatorProxy.ofFloat(this.audioSendButton, "scaleX", new float[] { 0.1F }),
									ObjectAnimatorProxy.ofFloat(this.audioSendButton, "scaleY", new float[] { 0.1F }),
									ObjectAnimatorProxy.ofFloat(this.audioSendButton, "alpha", new float[] { 0.0F }),
									ObjectAnimatorProxy.ofFloat(this.sendButton, "scaleX", new float[] { 1.0F }),
									ObjectAnimatorProxy.ofFloat(this.sendButton, "scaleY", new float[] { 1.0F }),
									ObjectAnimatorProxy.ofFloat(this.sendButton, "alpha", new float[] { 1.0F }));
					this.runningAnimation.setDuration(150L);
					this.runningAnimation.addListener(new AnimatorListenerAdapterProxy() {
						public void onAnimationEnd(Object animation) {
							if ((runningAnimation != null) && (runningAnimation.equals(animation))) {
								sendButton.setVisibility(View.VISIBLE);
								audioSendButton.setVisibility(View.GONE);
								audioSendButton.clearAnimation();
								runningAnimation = null;
								runningAnimationType = 0;
							}
						}
					});
					this.runningAnimation.start();
					return;
				}
				ViewProxy.setScaleX(this.audioSendButton, 0.1F);
				ViewProxy.setScaleY(this.audioSendButton, 0.1F);
				ViewProxy.setAlpha(this.audioSendButton, 0.0F);
				ViewProxy.setScaleX(this.sendButton, 1.0F);
				ViewProxy.setScaleY(this.sendButton, 1.0F);
				ViewProxy.setAlpha(this.sendButton, 1.0F);
				this.sendButton.setVisibility(View.VISIBLE);
				this.audioSendButton.setVisibility(View.GONE);
				this.audioSendButton.clearAnimation();
				if (this.attachButton != null) {
					this.attachButton.setVisibility(View.GONE);
					this.attachButton.clearAnimation();
					this.delegate.onAttachButtonHidden();
					updateFieldRight(0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}
	}

	/**
	 * Sets the field's right margin. Mode 1 leaves room for the attach container: 98dp with the
	 * camera visible (48 camera + 50), else 50dp. Mode 0 uses 2dp. Mode 2 reapplies mode 1 only
	 * when the margin is not already 2dp.
	 */
	private void updateFieldRight(int mode) {
		try {
			if (this.messageEditText == null)
				return;
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.messageEditText.getLayoutParams();
			if (mode == 1) {
				if ((this.cameraButton != null) && (this.cameraButton.getVisibility() == View.VISIBLE)) {
					layoutParams.rightMargin = AndroidUtilities.dp(98.0F);
				} else {
					layoutParams.rightMargin = AndroidUtilities.dp(50.0F);
				}
			} else if (mode == 2) {
				// A 2dp margin means the attach container is hidden, so mode 2 keeps it.
				if (layoutParams.rightMargin != AndroidUtilities.dp(2.0F)) {
					if ((this.cameraButton != null) && (this.cameraButton.getVisibility() == View.VISIBLE)) {
						layoutParams.rightMargin = AndroidUtilities.dp(98.0F);
					} else {
						layoutParams.rightMargin = AndroidUtilities.dp(50.0F);
					}
				}
			} else {
				layoutParams.rightMargin = AndroidUtilities.dp(2.0F);
			}
			this.messageEditText.setLayoutParams(layoutParams);
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}
	}

	public void setDelegate(ChatActivityEnterViewDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Selects from start to the end of the text.
	 */
	public void setSelection(int start) {
		if (this.messageEditText == null) {
			return;
		}
		this.messageEditText.setSelection(start, this.messageEditText.length());
	}

	public boolean hasText() {
		return (this.messageEditText != null) && (this.messageEditText.length() > 0);
	}

	/**
	 * Returns 0 when there is no field.
	 */
	public int getCursorPosition() {
		if (this.messageEditText == null) {
			return 0;
		}
		return this.messageEditText.getSelectionStart();
	}

	/**
	 * Replaces len chars at start and puts the cursor after the new text. Example: "hello", start
	 * 1, len 3, "ab" gives "habo" with the cursor at 3. An out-of-range start is caught and
	 * reported.
	 */
	public void replaceWithText(int start, int len, String text) {
		try {
			StringBuilder builder = new StringBuilder(this.messageEditText.getText());
			builder.replace(start, start + len, text);
			this.messageEditText.setText(builder);
			this.messageEditText.setSelection(start + text.length());
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}
	}

	/**
	 * Focusing is delayed by 600 ms. Unfocusing is skipped while the keyboard is up, so the
	 * keyboard is not left without a focused target.
	 */
	public void setFieldFocused(boolean focus) {
		try {
			if (this.messageEditText == null)
				return;
			if (focus) {
				if (!this.messageEditText.isFocused())
					this.messageEditText.postDelayed(new Runnable() {
						public void run() {
							if (messageEditText != null)
								try {
									messageEditText.requestFocus();
								} catch (Exception e) {
									e.printStackTrace();
									ExceptionHandlers.ServerExceptionNotifier(e);
								}
						}
					}, 600L);
			} else if ((this.messageEditText.isFocused()) && (!this.keyboardVisible))
				this.messageEditText.clearFocus();
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}
	}

	/**
	 * Returns null rather than an empty string when there is no text.
	 */
	public String getFieldText() {
		if ((this.messageEditText == null) || (this.messageEditText.length() == 0))
			return null;
		return this.messageEditText.getText().toString();
	}

	/**
	 * Places the cursor at the end of the new text.
	 */
	public void setFieldText(String text) {
		try {
			if (this.messageEditText == null)
				return;
			this.messageEditText.setText(text);
			this.messageEditText.setSelection(this.messageEditText.getText().length());
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}
	}

	/**
	 * Lets the host recognize the popup among the size notifier's children.
	 */
	public boolean isPopupView(View view) {
		return view == this.emojiView;
	}

	/**
	 * Creates the emoji popup once, wires its callbacks into the text field and adds it hidden to
	 * the size notifier layout. Later calls return at once.
	 */
	private void createTempEmojiView() {
		try {
			if (this.emojiView != null)
				return;
			this.emojiView = new TempEmojiView(this.parentActivity);
			this.emojiView.setVisibility(8);
			this.emojiView.setListener(new TempEmojiView.Listener() {
				public boolean onBackspace() {
					if (messageEditText.length() == 0) {
						return false;
					}
					// Backspace is sent as a key event, so the field's own deletion handling
					// removes the character. It reports false on an empty field.
					messageEditText.dispatchKeyEvent(new KeyEvent(0, 67));
					return true;
				}

				public void onEmojiSelected(String emoji) {
					// A negative selection end, as with no cursor, is clamped to 0 so insertion
					// goes at the start.
					int selectionEnd = messageEditText.getSelectionEnd();
					if (selectionEnd < 0) {
						selectionEnd = 0;
					}
					try {
						SpannableStringBuilder builder = new SpannableStringBuilder(emoji);
						EmojiconHandler.addEmojis(parentActivity, builder, AndroidUtilities.dp(38.0F));
						messageEditText.setText(messageEditText.getText().insert(selectionEnd, builder));
						// The cursor moves past the inserted span, using its length after emoji
						// spans were added.
						int position = selectionEnd + builder.length();
						messageEditText.setSelection(position, position);
					} catch (Exception e) {
						e.printStackTrace();
						ExceptionHandlers.ServerExceptionNotifier(e);
					}
				}

				// Toggles between keyboard and emoji popup the same way the emoji button does,
				// then replaces the field text with the preset when one is given.
				public void onPresetMessageSelected(String s) {
					if ((isPopupShowing()) && (currentPopupContentType == 0)) {
						openKeyboardInternal();
					} else {
						showPopup(1, 0);
					}
					if(s!=null)
							setFieldText(s);
				}
			});
			this.emojiView.setVisibility(8);
			// The popup lives in the size notifier layout, which lays it out in the space kept by
			// emojiPadding.
			this.sizeNotifierLayout.addView(this.emojiView);

		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}

	}

	/**
	 * Shortcut with emojiType 0.
	 */
	private void showPopup(int popup, int contentType) {
		showPopup(popup, contentType, 0);
	}

	/**
	 * popup 1 shows content: type 0 is the emoji view, type 1 hides it. Any other popup value
	 * hides the popup; 0 also clears emojiPadding, while 2 keeps it for an incoming keyboard.
	 * Every path that changes padding requests layout and recomputes window size.
	 */
	public void showPopup(int popup, int contentType, int emojiType) {
		try {
			if (popup == 1) {
				if ((contentType == 0) && (this.emojiView == null)) {
					if (this.parentActivity == null) {
						return;
					}
					createTempEmojiView();
				}

				// emojiType 2 comes from the mic button and keeps its active image. Any other type
				// restores the normal mic icon.
				if ((this.audioSendButton != null) && (emojiType != 2))
					this.audioSendButton.setImageResource(R.drawable.ic_action_mic);
				View popupView = null;
				this.emojiView.setType(emojiType);
				if (contentType == 0) {
					this.emojiView.setVisibility(0);
					popupView = this.emojiView;
				} else if ((contentType == 1) && (this.emojiView != null) && (this.emojiView.getVisibility() != 8)) {
					this.emojiView.setVisibility(8);
				}
				this.currentPopupContentType = contentType;
				// Reloads the stored height when the field holds no usable value.
				if (this.keyboardHeight <= 0) {
					this.keyboardHeight = ApplicationLoader.applicationContext.getSharedPreferences("emoji", 0).getInt("kbd_height",
							AndroidUtilities.dp(200.0F));
				}
				if (this.keyboardHeightLand <= 0) {
					this.keyboardHeightLand = ApplicationLoader.applicationContext.getSharedPreferences("emoji", 0).getInt("kbd_height_land3",
							AndroidUtilities.dp(200.0F));
				}
				int height = this.keyboardHeight;
				// Wider than tall counts as landscape and uses the landscape height.
				if (AndroidUtilities.displaySize.x > AndroidUtilities.displaySize.y) {
					height = this.keyboardHeightLand;
				}
				// Caps the small variant at 110 px. Example: a stored height of 600 gives 110,
				// while 90 stays 90.
				if (contentType == 1) {
					height = Math.min(110, height);
				}
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) popupView.getLayoutParams();
				layoutParams.width = AndroidUtilities.displaySize.x;
				layoutParams.height = height;
				popupView.setLayoutParams(layoutParams);
				// Hides the soft keyboard so the popup takes its place.
				AndroidUtilities.hideKeyboard(this.messageEditText);
				if (this.sizeNotifierLayout != null) {
					// The same height is reserved under the bar as padding, so content moves up by
					// the popup's height.
					this.emojiPadding = height;
					this.sizeNotifierLayout.requestLayout();
					if (contentType == 0) {
						this.emojiButton.setImageResource(R.drawable.ic_msg_panel_kb);
					} else if (contentType == 1) {
						this.emojiButton.setImageResource(R.drawable.ic_msg_panel_smiles);
					}
					onWindowSizeChanged();
				}
			} else {
				// Restores the emoji icon, which showPopup swaps to the keyboard icon while the
				// emoji popup is open.
				if (this.emojiButton != null) {
					this.emojiButton.setImageResource(R.drawable.ic_msg_panel_smiles);
				}
				this.currentPopupContentType = -1;
				if (this.emojiView != null) {
					this.emojiView.setVisibility(8);
				}
				if (this.sizeNotifierLayout != null) {
					if (popup == 0) {
						this.emojiPadding = 0;
					}
					this.sizeNotifierLayout.requestLayout();
					onWindowSizeChanged();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}
	}

	/**
	 * Switches from the popup to the soft keyboard. With a soft keyboard and not paused, popup
	 * mode 2 keeps the padding until the keyboard arrives. When paused the request is deferred to
	 * onResume, otherwise the retry loop starts if the keyboard is not yet up.
	 */
	private void openKeyboardInternal() {
		try {
			if (this.audioSendButton != null) {
				this.audioSendButton.setImageResource(R.drawable.ic_action_mic);
			}
			// Hardware input or a paused view clears the padding at once, since no soft keyboard
			// will fill that space.
			showPopup(!AndroidUtilities.usingHardwareInput && !this.paused ? 2 : 0, 0);
			this.messageEditText.requestFocus();
			AndroidUtilities.showKeyboard(this.messageEditText);
			if (this.paused) {
				this.showKeyboardOnResume = true;
			} else if ((!AndroidUtilities.usingHardwareInput) && (!this.keyboardVisible)) {
				this.waitingForKeyboardOpen = true;
				AndroidUtilities.cancelRunOnUIThread(this.openKeyboardRunnable);
				AndroidUtilities.runOnUIThread(this.openKeyboardRunnable, 100L);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}
	}

	/**
	 * Hides the popup and clears its padding. The animated flag does not affect the result.
	 */
	public void hidePopup(boolean animated) {
		if (isPopupShowing()) {
			showPopup(0, 0);
		}
	}

	public void openKeyboard() {
		AndroidUtilities.showKeyboard(this.messageEditText);
	}

	public void closeKeyboard() {
		AndroidUtilities.hideKeyboard(this.messageEditText);
	}

	/**
	 * The emoji view's visibility is the only popup state checked.
	 */
	public boolean isPopupShowing() {
		return (this.emojiView != null) && (this.emojiView.getVisibility() == 0);
	}

	public boolean isKeyboardVisible() {
		return this.keyboardVisible;
	}

	/**
	 * Receives the keyboard height from the size notifier. It records real heights, keeps an open
	 * popup matched to the keyboard size, updates keyboardVisible, clears padding when the
	 * keyboard closes, and ends the keyboard-open retry loop.
	 */
	@Override
	public void onSizeChanged(int height, boolean landscape) {
		try {
			// Heights of dp(50) or less are not stored, so small insets do not replace a real
			// keyboard height.
			if ((height > AndroidUtilities.dp(50.0F)) && (this.keyboardVisible)) {
				if (landscape) {
					this.keyboardHeightLand = height;
					ApplicationLoader.applicationContext.getSharedPreferences("emoji", 0).edit().putInt("kbd_height_land3", this.keyboardHeightLand).commit();
				} else {
					this.keyboardHeight = height;
					ApplicationLoader.applicationContext.getSharedPreferences("emoji", 0).edit().putInt("kbd_height", this.keyboardHeight) .commit();
				}
			}
			if (isPopupShowing()) {
				// Resizes the open popup only when its width or height differs, which avoids
				// relayout loops.
				int popupHeight = landscape ? this.keyboardHeightLand : this.keyboardHeight;
				View popupView = null;
				if (this.currentPopupContentType == 0) {
					popupView = this.emojiView;
				}
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) popupView.getLayoutParams();
				if ((layoutParams.width != AndroidUtilities.displaySize.x) || (layoutParams.height != popupHeight)) {
					layoutParams.width = AndroidUtilities.displaySize.x;
					layoutParams.height = popupHeight;
					popupView.setLayoutParams(layoutParams);
					if (this.sizeNotifierLayout != null) {
						this.emojiPadding = layoutParams.height;
						this.sizeNotifierLayout.requestLayout();
						onWindowSizeChanged();
					}
				}
			}
			// Same height and orientation as last time: only refresh the window size.
			if ((this.lastSizeChangeValue1 == height) && (this.lastSizeChangeValue2 == landscape)) {
				onWindowSizeChanged();
				return;
			}
			this.lastSizeChangeValue1 = height;
			this.lastSizeChangeValue2 = landscape;
			boolean wasKeyboardVisible = this.keyboardVisible;
			// Any height above zero means a keyboard is shown.
			this.keyboardVisible = (height > 0);
			// A keyboard appearing closes the popup, since both cannot occupy the space at once.
			if ((this.keyboardVisible) && (isPopupShowing())) {
				showPopup(0, this.currentPopupContentType);
			}
			// The keyboard just closed with padding still reserved and no popup to fill it, so the
			// gap is removed.
			if ((this.emojiPadding != 0) && (!this.keyboardVisible) && (this.keyboardVisible != wasKeyboardVisible) && (!isPopupShowing())) {
				this.emojiPadding = 0;
				this.sizeNotifierLayout.requestLayout();
			}
			// The awaited keyboard arrived, so the pending retry is cancelled.
			if ((this.keyboardVisible) && (this.waitingForKeyboardOpen)) {
				this.waitingForKeyboardOpen = false;
				AndroidUtilities.cancelRunOnUIThread(this.openKeyboardRunnable);
			}

			onWindowSizeChanged();
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}
	}

	/**
	 * Padding in pixels that the host must leave below the bar.
	 */
	public int getEmojiPadding() {
		return this.emojiPadding;
	}

	/**
	 * Hides the keyboard when chats are closed, but only if the field holds focus.
	 */
	@Override
	public void didReceivedNotification(int id, Object... args) {
		if (id == MessageNotificationCenter.closeChats) {
			if ((this.messageEditText != null) && (this.messageEditText.isFocused()))
				AndroidUtilities.hideKeyboard(this.messageEditText);
		}
	}

	/**
	 * Translates the field text using languages stored in preferences. It checks settings and
	 * connectivity on the UI thread, runs the translation on the search queue, then returns to the
	 * UI thread to send "original - translation" and close the progress dialog.
	 */
	private void translatePopup() {
		try {
			if (this.parentActivity == null) {
				return;
			}
			if (parentActivity == null) {
				return;
			}

			SharedPreferences prefs = ApplicationLoader.applicationContext.getSharedPreferences("MyPrefs",
					Activity.MODE_PRIVATE);
			final String translateTo = prefs.getString("translateTo", null);
			final String translateFrom = prefs.getString("translateFrom", null);
			// Both languages must be set before translating.
			if ((translateFrom == null || translateTo == null)) {
				Toast.makeText(parentActivity, "Please select language to translate from chat setting.",
						Toast.LENGTH_SHORT).show();
				return;
			}

			// Identical languages only show a notice. Translation still goes ahead.
			if (translateFrom.equals(translateTo)) {
				Toast.makeText(parentActivity, "Translate language from and to are same ", Toast.LENGTH_SHORT).show();
			}
			if (NetworkUtil.getConnectivityStatus(ApplicationLoader.applicationContext) == 0) {
				Toast.makeText(parentActivity, "Network not available, try again later", Toast.LENGTH_SHORT).show();
				return;
			}
			needShowProgress();
			// The network call runs off the UI thread. The field text is read there when the task
			// runs, not when it was queued.
			Utilities.searchQueue.postRunnable(new Runnable() {
				public void run() {
					final String trasnlatedString = FileUtils.getInstance().translate(translateFrom, translateTo,
							messageEditText.getText().toString());
					// The delegate and dialog are touched only on the UI thread. A null
					// translation sends nothing but still hides the dialog.
					AndroidUtilities.runOnUIThread(new Runnable() {
						public void run() {

							if (trasnlatedString != null) {
								if (delegate != null) {
									delegate.onMessageSend(messageEditText.getText().toString()+" - "+trasnlatedString);
								}
							}
							hideProgress();

						}
					});
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}
	}

	/**
	 * Shows a non-cancelable dialog that stays up until hideProgress runs.
	 */
	private void needShowProgress() {
		try {
			if (this.parentActivity == null) {
				return;
			}
			progressDialog = new ProgressDialog(this.parentActivity);
			progressDialog.setMessage("translating...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}
	}

	/**
	 * Dismisses only a dialog that is still showing.
	 */
	private void hideProgress() {
		try {
			if (this.progressDialog == null)
				return;
			if (this.progressDialog.isShowing())
				this.progressDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}
	}

	/**
	 * Empties the field and reports a one-line, zero-height size so the host shrinks the bar.
	 */
	public void clearMessageEditText() {
		messageEditText.setText("");
		if (delegate != null) {
			delegate.onHeightChanged(0, 1);
		}
	}
}
