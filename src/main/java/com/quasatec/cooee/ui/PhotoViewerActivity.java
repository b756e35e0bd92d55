/*
 * Shows a set of picked photos as a large preview above a row of thumbnails, lets the user crop
 * the previewed photo and type a caption for it, and then reports send or cancel to a delegate.
 * The constructor copies the map's values into selectedPhotosList, which the grid adapter, the
 * preview, the crop callback and the caption watcher all share by index. The preview's tag holds
 * the index of the photo now shown, and crops and captions are written back to the entry at that
 * index. createView builds the views on its first call and on later calls only detaches the cached
 * view from its old parent. onResume and onConfigurationChanged call fixLayout, which waits for
 * the next pre-draw pass before sizing the grid columns.
 */
package com.quasatec.cooee.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.quasatec.cooee.ActionBar.ActionBar;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.Adapter.BaseFragmentAdapter;
import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.Cells.PhotoPickerPhotoCell;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.FileUtils;
import com.quasatec.cooee.android.ImageLoader;
import com.quasatec.cooee.android.MediaController;
import com.quasatec.cooee.component.EmojiEditText;
import com.quasatec.cooee.component.PhotoBottomLayout;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * setDelegate must be called before the send button is tapped, because the send listener calls the
 * delegate directly.
 */
public class PhotoViewerActivity extends BaseFragment {
    private ListAdapter listAdapter;
    private GridView listView;
    /**
     * Entries keep the order in which the map's values iterate; grid position i, the preview tag
     * and the crop callback's index all refer to the same element i.
     */
    private ArrayList<MediaController.PhotoEntry> selectedPhotosList = null;
    private ImageView selectedImageView;
    private PhotoViewerDelegate delegate;
    private EmojiEditText emojiEditText;

    /**
     * Cell width in pixels, passed to every grid cell; it stays 100 until fixLayoutInternal
     * computes it from the screen width and the column count.
     */
    private int itemWidth = 100;

    /**
     * Feeds the thumbnail grid from selectedPhotosList; when the list is null it reports zero
     * items and uses a blank placeholder view type.
     */
    private class ListAdapter extends BaseFragmentAdapter {
        private Context mContext;

        public ListAdapter(Context context)  {
            mContext = context;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return selectedPhotosList != null;
        }

        @Override
        public boolean isEnabled(int i) {
            return true;
        }

        @Override
        public int getCount() {
            if (selectedPhotosList == null) {
                return 0;
            }
            return selectedPhotosList.size();
        }

        @Override
        public Object getItem(int i) {
            // The click listener reads entries from selectedPhotosList by position, so no item
            // object is needed here.
            return null;
        }

        @Override
        public long getItemId(int i) {
            // Positions serve as ids; they stay stable because no shown code reorders, adds to or
            // removes from the list after construction.
            return i;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // Type 0 (photo cell) whenever the list exists and type 1 (blank view) otherwise,
            // matching the two types declared in getViewTypeCount.
            int type = getItemViewType(i);
            if (type == 0) {
                // Only a new cell hides its edit badge and checkbox; a recycled cell was already
                // set up this way when it was created.
                if (view == null) {
                    view = new PhotoPickerPhotoCell(mContext);
                    ((PhotoPickerPhotoCell) view).editedImage.setVisibility(View.GONE);
                    ((PhotoPickerPhotoCell) view).checkBox.setVisibility(View.GONE);
                }
                ((PhotoPickerPhotoCell) view).itemWidth = itemWidth;
                // The position is stored as the tag on both the image and the cell so each one can
                // be traced back to its list entry.
                ImageView imageView = ((PhotoPickerPhotoCell) view).photoImage;
                imageView.setTag(i);
                view.setTag(i);

                if (selectedPhotosList != null) {
                    MediaController.PhotoEntry photoEntry = selectedPhotosList.get(i);
                    if (photoEntry.path != null) {
                        // The thumbnail is loaded from the entry's file path with empty_photo as
                        // the placeholder; after a crop the entry points at the new file, so the
                        // next bind shows the edited image.
                        ImageLoader.getInstance().loadImage(photoEntry.path, R.drawable.empty_photo, 3, imageView);
                    }
                }
            } else if (type == 1) {
                view = new View(getParentActivity());
            }
            return view;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int i) {
            if (selectedPhotosList != null) {
                return 0;
            }
            return 1;
        }

        @Override
        public boolean isEmpty() {
            // True only for a list that exists but holds no entries; a null list reports not empty
            // even though getCount returns 0.
            return selectedPhotosList != null && selectedPhotosList.isEmpty();
        }
    }

    /**
     * canceled is true when the cancel button is tapped and false when the send button is tapped.
     */
    public interface PhotoViewerDelegate {
        void actionButtonPressed(boolean canceled);
    }

    /**
     * A null map throws NullPointerException here. The new list holds the same PhotoEntry objects
     * as the map, so captions and paths written later are visible through the caller's map.
     */
    public PhotoViewerActivity(HashMap<Integer, MediaController.PhotoEntry> selphotos) {
        super();
        selectedPhotosList = new ArrayList<>(selphotos.values());
    }

    @Override
    public boolean onFragmentCreate() {
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        // Undoes the black status bar set in createView.
        setStatusBarColor(0);
        super.onFragmentDestroy();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        // The whole view tree is built only once and then kept in fragmentView.
        if (fragmentView == null) {
            actionBar.setBackgroundColor(0xff000000);
            actionBar.setItemsBackground(R.drawable.bar_selector);
            actionBar.setBackButtonImage(R.drawable.ic_action_back);
            actionBar.setTitle("Selected photos...");

            actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
                @Override
                public void onItemClick(final int id) {
                    // -1 is the back button; before API 11 the grid's adapter is detached before
                    // finishing.
                    if (id == -1) {
                        if (Build.VERSION.SDK_INT < 11) {
                            listView.setAdapter(null);
                            listView = null;
                            listAdapter = null;
                        }

                        finishFragment();
                    } else if (id == 1) {
                        try {
                            if (selectedImageView != null) {
                                // The tag is the index of the previewed photo. If the list was
                                // empty the tag was never set, the unboxing throws, and the catch
                                // below reports the exception.
                                final int index = (Integer) selectedImageView.getTag();
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("freeform", true);
                                bundle.putString("photoPath", selectedPhotosList.get(index).path);
                                // The crop screen receives the file path of the previewed photo
                                // through the bundle.
                                PhotoCropActivity fragment = new PhotoCropActivity(bundle);
                                fragment.setDelegate(new PhotoCropActivity.PhotoEditActivityDelegate() {
                                    @Override
                                    public void didFinishEdit(Bitmap bitmap, Bundle extras) {
                                        // The edited bitmap is saved under a name built from the
                                        // current time in milliseconds. Only a non-empty returned
                                        // path updates the preview and the entry, so a failed save
                                        // leaves the original file in use. The index was captured
                                        // when the crop was opened.
                                        String path = FileUtils.getInstance().saveBitmapToFile(bitmap, 6, System.currentTimeMillis() + "");
                                        if (!TextUtils.isEmpty(path)) {
                                            selectedImageView.setImageBitmap(bitmap);
                                            selectedPhotosList.get(index).path = path;

                                            // Refreshing the grid makes that cell reload its
                                            // thumbnail from the new path.
                                            if (listAdapter != null)
                                                listAdapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                                presentFragment(fragment);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ExceptionHandlers.ServerExceptionNotifier(e);
                        }
                    }
                }
            });

            getParentActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);

            setStatusBarColor(0xff000000);

            // Its id 1 is the one the crop branch above checks.
            actionBar.createMenu().addItem(1, R.drawable.ic_action_crop);

            fragmentView = new FrameLayout(getParentActivity());

            FrameLayout frameLayout = (FrameLayout) fragmentView;
            frameLayout.setBackgroundColor(Color.parseColor("#9E9E9E"));

            selectedImageView = new ImageView(getParentActivity());
            selectedImageView.setAdjustViewBounds(true);
            selectedImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            frameLayout.addView(selectedImageView);
            // FrameLayout assigns default layout params during addView, so they can be read and
            // changed only after the view is added.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) selectedImageView.getLayoutParams();
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams.topMargin = AndroidUtilities.dp(5);
            // Measured up from the frame's bottom edge: the bottom bar covers 0–52dp, the grid
            // 39–119dp, the divider sits at 115dp and the caption starts at 112dp; the preview
            // stops 122dp above the bottom.
            layoutParams.bottomMargin = AndroidUtilities.dp(122);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            selectedImageView.setLayoutParams(layoutParams);

            emojiEditText = new EmojiEditText(getParentActivity());
            emojiEditText.setMaxLines(2);
            frameLayout.addView(emojiEditText);

            final View view_divider = new View(getParentActivity());
            frameLayout.addView(view_divider);
            view_divider.setBackgroundColor(0xffffffff);

            InputFilter[] filterArray = new InputFilter[1];
            // Captions are capped at 160 characters.
            filterArray[0] = new InputFilter.LengthFilter(160);
            emojiEditText.setFilters(filterArray);

            emojiEditText.setBackgroundColor(0x00000000);
            emojiEditText.setTextColor(0xffffffff);

            FrameLayout.LayoutParams layoutParams3 = (FrameLayout.LayoutParams) emojiEditText.getLayoutParams();
            layoutParams3.width = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams3.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            layoutParams3.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            layoutParams3.bottomMargin = AndroidUtilities.dp(112);
            emojiEditText.setLayoutParams(layoutParams3);

            FrameLayout.LayoutParams layoutParams4 = (FrameLayout.LayoutParams) view_divider.getLayoutParams();
            layoutParams4.width = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams4.height = AndroidUtilities.dp(1);
            layoutParams4.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            layoutParams4.bottomMargin = AndroidUtilities.dp(115);
            view_divider.setLayoutParams(layoutParams4);


            // The column count and width set here are replaced in fixLayoutInternal once the grid
            // is measured.
            listView = new GridView(getParentActivity());
            listView.setPadding(AndroidUtilities.dp(4), AndroidUtilities.dp(4), AndroidUtilities.dp(4), AndroidUtilities.dp(4));
            listView.setClipToPadding(false);
            listView.setDrawSelectorOnTop(true);
            listView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            listView.setNumColumns(GridView.AUTO_FIT);
            listView.setHorizontalScrollBarEnabled(false);
            listView.setVerticalScrollBarEnabled(false);
            listView.setVerticalSpacing(AndroidUtilities.dp(4));
            listView.setHorizontalSpacing(AndroidUtilities.dp(4));

            listView.setSelector(R.drawable.list_selector);

            frameLayout.addView(listView);
            FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams) listView.getLayoutParams();
            layoutParams1.width = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams1.height = AndroidUtilities.dp(80);
            layoutParams1.bottomMargin = AndroidUtilities.dp(39);
            layoutParams1.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            listView.setLayoutParams(layoutParams1);
            // Keeping the adapter in a field lets onResume, the crop callback and
            // fixLayoutInternal refresh the grid.
            listView.setAdapter(listAdapter = new ListAdapter(getParentActivity()));
            AndroidUtilities.setListViewEdgeEffectColor(listView, 0xff333333);

            final PhotoBottomLayout bottomLayout = new PhotoBottomLayout(getParentActivity());
            frameLayout.addView(bottomLayout);
            FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) bottomLayout.getLayoutParams();
            layoutParams2.gravity = Gravity.LEFT | Gravity.BOTTOM;
            layoutParams2.width = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams2.height = AndroidUtilities.dp(52);
            bottomLayout.setWeightSum(2);
            bottomLayout.setLayoutParams(layoutParams2);

            bottomLayout.sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Captions and crops are already stored in the shared entries, so the delegate
                    // reads the results from the same PhotoEntry objects.
                    delegate.actionButtonPressed(false);
                    finishFragment();
                }
            });

            bottomLayout.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without a delegate, tapping cancel does nothing and the screen stays open.
                    if (delegate != null) {
                        delegate.actionButtonPressed(true);
                        finishFragment();
                    }
                }
            });

            // The first photo is previewed at start; tag 0 points the crop action and the caption
            // watcher at it.
            if (selectedPhotosList != null && !selectedPhotosList.isEmpty()) {
                selectedImageView.setTag(0);

                // Any cached bitmap for that path is dropped first, so the preview is decoded
                // again from the file instead of taken from the cache.
                if (ImageLoader.getInstance().isInCache(selectedPhotosList.get(0).path)) {
                    ImageLoader.getInstance().removeImage(selectedPhotosList.get(0).path);
                }
                ImageLoader.getInstance().loadImage(selectedPhotosList.get(0).path, R.drawable.empty_photo,
                        7, selectedImageView);
            }

            // Only afterTextChanged does anything; the other two callbacks are empty.
            emojiEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    try {
                        // The field's text is stored as the caption of the photo named by the
                        // preview's tag; an empty field clears it.
                        if (selectedImageView != null) {
                            // When a grid click calls setText, the tag already points at the new
                            // photo, so the watcher writes that photo's own caption back to it.
                            int index = (Integer) selectedImageView.getTag();
                            selectedPhotosList.get(index).imageCaption = editable.length() > 0 ? editable.toString() : null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionHandlers.ServerExceptionNotifier(e);
                    }
                }
            });

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        if (selectedImageView != null && selectedPhotosList != null) {
                            MediaController.PhotoEntry photoEntry = selectedPhotosList.get(i);
                            if (photoEntry == null)
                                return;

                            if (photoEntry.path != null) {
                                // The tag must change before setText; in the other order the
                                // watcher would store the new photo's caption on the previous
                                // photo.
                                selectedImageView.setTag(i);
                                emojiEditText.setText(photoEntry.imageCaption);
                                if (ImageLoader.getInstance().isInCache(selectedPhotosList.get(0).path)) {
                                    ImageLoader.getInstance().removeImage(selectedPhotosList.get(0).path);
                                }

                                if (!TextUtils.isEmpty(photoEntry.path)) {
                                    // The preview is loaded through ImageLoader at the same size as
                                    // the first preview.
                                    ImageLoader.getInstance().loadImage(photoEntry.path, R.drawable.empty_photo,
                                            7, selectedImageView);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionHandlers.ServerExceptionNotifier(e);
                    }
                }
            });
        } else {
            // A view can have only one parent, so the cached view is removed from its old
            // container before being returned for reattachment.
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
        // Refreshes the thumbnails on return, for example after the crop screen has changed a
        // path.
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
        fixLayout();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        fixLayout();
    }

    @Override
    public void onOpenAnimationEnd() {
        super.onOpenAnimationEnd();
    }


    /**
     * Sizing waits until the grid is about to draw so that its measurements and the display are
     * current. The listener removes itself and so runs once per call. Returning false cancels that
     * frame, and the next frame draws with the new columns.
     */
    private void fixLayout() {
        if (listView != null) {
            listView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    fixLayoutInternal();
                    if (listView != null) {
                        listView.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    return false;
                }
            });
        }
    }


    /**
     * Every branch picks 5 columns. Cell width is the available width minus six 4dp gaps, divided
     * by 5 with integer division. For example, a 1080px phone at density 3 has 12px gaps, giving
     * (1080 − 72) / 5 = 201px. A tablet uses a fixed 490dp width instead of the screen width.
     */
    private void fixLayoutInternal() {
        if (getParentActivity() == null) {
            return;
        }
        int newColumnsCount;
        // The first visible position is saved before the column change and restored at the end so
        // the grid does not jump.
        int firstVisibleItem = listView.getFirstVisiblePosition();
        WindowManager manager = (WindowManager) ApplicationLoader.applicationContext.getSystemService(Context.WINDOW_SERVICE);
        int rotation = manager.getDefaultDisplay().getRotation();

        if (AndroidUtilities.isTablet()) {
            newColumnsCount = 5;
        } else {
            if (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90) {
                newColumnsCount = 5;
            } else {
                newColumnsCount = 5;
            }
        }

        listView.setNumColumns(newColumnsCount);
        if (AndroidUtilities.isTablet()) {
            itemWidth = (AndroidUtilities.dp(490) - (newColumnsCount + 1) * AndroidUtilities.dp(4)) / newColumnsCount;
        } else {
            itemWidth = (AndroidUtilities.displaySize.x - (newColumnsCount + 1) * AndroidUtilities.dp(4)) / newColumnsCount;
        }

        listView.setColumnWidth(itemWidth);

        // Rebinding passes the new itemWidth to every visible cell.
        listAdapter.notifyDataSetChanged();
        listView.setSelection(firstVisibleItem);
    }

    /**
     * Replaces any earlier delegate; only one listener is kept.
     */
    public void setDelegate(PhotoViewerDelegate delegate) {
        this.delegate = delegate;
    }
}
