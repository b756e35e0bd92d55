/*
 * Shows one captured photo with a crop action and a caption field, and passes the user's choice
 * back through a delegate. The constructor takes the PhotoEntry, and createView builds the view
 * tree once. It wires the crop menu item, the caption watcher and the send/cancel bar, and all of
 * them read and write that same entry. A crop replaces the entry's path with a newly saved file
 * and typing updates its imageCaption, so the entry handed to didSelectPhotos on send carries both
 * edits. The cancel handler does nothing while no delegate has been set through setDelegate.
 */
package com.quasatec.cooee.ui;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quasatec.cooee.ActionBar.ActionBar;
import com.quasatec.cooee.ActionBar.ActionBarMenu;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.FileUtils;
import com.quasatec.cooee.android.ImageLoader;
import com.quasatec.cooee.android.MediaController;
import com.quasatec.cooee.component.EmojiEditText;
import com.quasatec.cooee.component.PhotoBottomLayout;

public class CapturedPhotoViewerActivity extends BaseFragment{

    /**
     * Only ever set to true, in the cancel handler, just before it is passed to
     * actionButtonPressed.
     */
    private boolean sendPressed = false;
    /**
     * The entry being shown and edited; the crop and caption handlers write into it, so the caller
     * sees the edits on the same object it passed in.
     */
    private MediaController.PhotoEntry selectedPhoto;
    private ImageView selectedImageView;
    private EmojiEditText emojiEditText;
    private CapturedPhotoViewerActivity.CapturedPhotoViewerDelegate delegate;

    /**
     * Callback to the screen that opened this one: didSelectPhotos comes from the send button with
     * the edited entry, actionButtonPressed from the cancel button with true.
     */
    public interface CapturedPhotoViewerDelegate{
        public void didSelectPhotos(MediaController.PhotoEntry photoObj);
        public void actionButtonPressed(boolean clicked);
    }

    public CapturedPhotoViewerActivity(MediaController.PhotoEntry selectedPhoto){
        super();
        this.selectedPhoto = selectedPhoto;
    }

    @Override
    public boolean onFragmentCreate() {
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        // Resets the status bar colour that createView set to black.
        setStatusBarColor(0);
        super.onFragmentDestroy();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        // The view tree is built only on the first call; later calls reuse it.
        if(fragmentView == null) {
            actionBar.setBackgroundColor(0x8c000000);
            actionBar.setItemsBackground(R.drawable.bar_selector);
            actionBar.setBackButtonImage(R.drawable.ic_action_back);
            actionBar.setTitle("Captured photo");
            actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick()
            {
                @Override
                public void onItemClick(int id)
                {
                    try {
                        // -1 is the back button id; 1 is the crop item added to the menu below.
                        if (id == -1) {
                            int currentapiVersion = Build.VERSION.SDK_INT;
                            finishFragment();
                        } else if (id == 1) {
                            if (selectedImageView == null) {
                                return;
                            }
                            int num = ((Integer) selectedImageView.getTag()).intValue();

                            Bundle args = new Bundle();
                            args.putBoolean("freeform", true);
                            // Hands the crop screen the entry's current path, which after an
                            // earlier crop is the previously saved file, so a second crop starts
                            // from the first one's result.
                            args.putString("photoPath", selectedPhoto.path);
                            PhotoCropActivity fragment = new PhotoCropActivity(args);
                            fragment.setDelegate(new PhotoCropActivity.PhotoEditActivityDelegate() {
                                @Override
                                public void didFinishEdit(Bitmap bitmap, Bundle bundle) {
                                    // Saves the cropped bitmap under a name built from the current
                                    // millisecond time; the preview and the entry's path change
                                    // only when a path comes back, so a failed save leaves the
                                    // entry on the uncropped file.
                                    String newImage = FileUtils.getInstance().saveBitmapToFile(bitmap,
                                            6, "" + System.currentTimeMillis());
                                    if (!TextUtils.isEmpty(newImage)) {
                                        selectedImageView.setImageBitmap(bitmap);
                                        selectedPhoto.path = newImage;
                                    }
                                }
                            });
                            presentFragment(fragment);
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                        ExceptionHandlers.ServerExceptionNotifier(e);
                    }
                }

            });
            setStatusBarColor(Color.BLACK);
            ActionBarMenu menu = actionBar.createMenu();
            menu.addItem(1, R.drawable.ic_action_crop);

            // From the bottom up, the frame stacks a 52dp send/cancel bar, the caption field with
            // its bottom edge 62dp up, and the image filling the space above a 210dp bottom
            // margin.
            fragmentView = new FrameLayout(getParentActivity());
            FrameLayout frameLayout = (FrameLayout) fragmentView;
            frameLayout.setBackgroundColor(Color.parseColor("#9E9E9E"));

            selectedImageView = new ImageView(getParentActivity());
            selectedImageView.setAdjustViewBounds(true);
            selectedImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            frameLayout.addView(selectedImageView);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) selectedImageView.getLayoutParams();
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams.topMargin = AndroidUtilities.dp(5);
            // The 210dp margin keeps the image clear of the caption field and bottom bar beneath
            // it.
            layoutParams.bottomMargin = AndroidUtilities.dp(210);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            selectedImageView.setLayoutParams(layoutParams);

            // ADJUST_PAN makes the keyboard pan the window instead of resizing it, so the margins
            // above keep their positions while the caption is edited.
            getParentActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            emojiEditText = new EmojiEditText(getParentActivity());
            emojiEditText.setMaxLines(2);
            frameLayout.addView(emojiEditText);
            InputFilter[] FilterArray = new InputFilter[1];
            // Caps the caption at 160 characters; the filter trims longer input before
            // afterTextChanged sees it.
            FilterArray[0] = new InputFilter.LengthFilter(160);
            emojiEditText.setFilters(FilterArray);

            //Devider
            View emojiDivider = new View(getParentActivity());
            frameLayout.addView(emojiDivider);
            emojiDivider.setBackgroundColor(Color.WHITE);

            emojiEditText.setBackgroundColor(Color.TRANSPARENT);
            emojiEditText.setTextColor(Color.WHITE);
            FrameLayout.LayoutParams layoutParams4 = (FrameLayout.LayoutParams) emojiEditText.getLayoutParams();
            layoutParams4.width = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams4.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            layoutParams4.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            layoutParams4.bottomMargin = AndroidUtilities.dp(62);
            emojiEditText.setLayoutParams(layoutParams4);

            //Devider
            FrameLayout.LayoutParams layoutParams5 = (FrameLayout.LayoutParams) emojiDivider.getLayoutParams();
            layoutParams5.width = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams5.height = AndroidUtilities.dp(1);
            layoutParams5.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            // Uses the same 62dp bottom margin as the caption field, so the 1dp white line sits
            // along the caption's bottom edge.
            layoutParams5.bottomMargin = AndroidUtilities.dp(62);
            emojiDivider.setLayoutParams(layoutParams5);

            PhotoBottomLayout layout = new PhotoBottomLayout(getParentActivity());
            frameLayout.addView(layout);
            FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) layout.getLayoutParams();
            layoutParams2.gravity = Gravity.BOTTOM | Gravity.LEFT;
            layoutParams2.width = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams2.height = AndroidUtilities.dp(52);
            layout.setWeightSum(2f);
            layout.setLayoutParams(layoutParams2);
            layout.sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the entry with any crop and caption applied, then closes this screen.
                    delegate.didSelectPhotos(selectedPhoto);
                    finishFragment();
                }
            });
            layout.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With no delegate set, a tap on cancel leaves the screen open.
                    if (delegate != null) {
                        sendPressed = true;
                        delegate.actionButtonPressed(sendPressed);
                        finishFragment();
                    }
                }
            });

            if (selectedPhoto != null) {
                // The crop and caption handlers read this tag back as an Integer. It is set only
                // when there is a photo; unboxing a missing tag throws inside their try blocks,
                // where the error is reported.
                selectedImageView.setTag(0);
                try {
                    // Drops any cached image for this path so the view loads it fresh from the
                    // file.
                    if (ImageLoader.getInstance().isInCache(selectedPhoto.path)) {
                        ImageLoader.getInstance().removeImage(selectedPhoto.path);
                    }
                    ImageLoader.getInstance().loadImage(selectedPhoto.path, R.drawable.empty_photo, 7, selectedImageView);
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }
            }
            emojiEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int i, int i2, int i3) {

                }

                @Override
                public void onTextChanged(CharSequence s, int i, int i2, int i3) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    try {
                        // Clearing the field clears the entry's caption.
                        if (selectedImageView == null) {
                            return;
                        }
                        int num = ((Integer) selectedImageView.getTag()).intValue();
                        // An empty field stores null rather than an empty string; typing "hi" and
                        // then deleting both letters leaves imageCaption null.
                        selectedPhoto.imageCaption = editable.length() > 0 ? editable.toString() : null;
                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionHandlers.ServerExceptionNotifier(e);
                    }
                }
            });
        }else {
            // On reuse, the existing tree is detached from its old parent, because a view can have
            // only one parent and the caller adds it again.
            ViewGroup parent = (ViewGroup)fragmentView.getParent();
            if(parent != null)
            {
                parent.removeView(fragmentView);
            }
        }
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onOpenAnimationEnd() {
        super.onOpenAnimationEnd();
    }

    public void setDelegate(CapturedPhotoViewerDelegate delegate) {
        this.delegate = delegate;
    }
}
