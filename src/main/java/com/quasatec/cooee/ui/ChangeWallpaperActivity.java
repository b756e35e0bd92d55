/*
 * Lets the user pick a chat wallpaper, either one of the bundled drawables shown in a grid or a
 * photo chosen and cropped through AvatarUpdater. onFragmentCreate makes the updater, createView
 * builds the grid and installs an anonymous crop delegate, and onActivityResultFragment forwards
 * picker results to the updater, which calls that delegate with the cropped bitmap. Both paths
 * write the choice to the "CMChatBGPath" preference in "MyPrefs", call
 * ApplicationLoader.reloadWallpaper and notify the optional delegate. On resume and on
 * configuration change, fixLayout recomputes the column count and width before the next draw.
 */
package com.quasatec.cooee.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasatec.cooee.ActionBar.ActionBar;
import com.quasatec.cooee.ActionBar.ActionBarMenu;
import com.quasatec.cooee.ActionBar.ActionBarMenuItem;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.Adapter.BaseFragmentAdapter;
import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.Cells.PhotoPickerPhotoCell;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.AvatarUpdater;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.FileUtils;
import com.quasatec.cooee.android.ImageLoader;

import java.io.FileOutputStream;

public class ChangeWallpaperActivity extends BaseFragment implements AvatarUpdater.AvatarUpdaterDelegate {

    private TextView emptyView;
    private GridView listView;
    private ListAdapter listAdapter;
    private AvatarUpdater avatarUpdater;
    /**
     * Column width in pixels, recomputed by fixLayoutInternal and copied into each cell by the
     * adapter; 100 holds only until the first layout pass.
     */
    private int itemWidth = 100;
    /**
     * Grid order: tapping position 0 opens the photo picker instead of applying its drawable, and
     * every other position applies the drawable resource id stored as its cell's tag.
     */
    private int[] listImage = {R.drawable.bg0,R.drawable.cooee_bg, R.drawable.bg1, R.drawable.bg3, R.drawable.bg4, R.drawable.bg5,
            R.drawable.bg6,R.drawable.bg7,R.drawable.bg8,R.drawable.bg9,R.drawable.bg10};

    /**
     * Menu item with id 0, hidden right after it is added; nothing here makes it visible.
     */
    private ActionBarMenuItem next;
    private ChangeWallpaperActivity.ChangeWallpaperActivityDelegate delegate;
    /**
     * Notified after a new wallpaper has been stored and reloaded, from either the grid or the
     * crop path.
     */
    public interface ChangeWallpaperActivityDelegate{
        public void didChangeWallpaper();
    }


    @Override
    public boolean onFragmentCreate() {
        // The updater gets this fragment as parent and delegate; createView later replaces the
        // delegate with its own anonymous one.
        avatarUpdater = new AvatarUpdater();
        avatarUpdater.setK(1);
        avatarUpdater.parentFragment = this;
        avatarUpdater.delegate = this;

        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        // Releases the updater's state when the fragment goes away.
        avatarUpdater.clear();
        super.onFragmentDestroy();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        if(fragmentView == null) {
            actionBar.setBackgroundColor(0xFF4DB6AC);
            actionBar.setItemsBackground(R.drawable.bar_selector);
            actionBar.setBackButtonImage(R.drawable.ic_action_back);
            actionBar.setTitle("Wallpaper");
            actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick()
            {
                @Override
                public void onItemClick(int id)
                {
                    if (id == -1) {
                        // On API levels below 11 the adapter and grid references are dropped
                        // before closing.
                        if (Build.VERSION.SDK_INT < 11) {
                            listView.setAdapter(null);
                            listView = null;
                            listAdapter = null;
                        }
                        finishFragment();
                    }
                }
            });

            ActionBarMenu menu = actionBar.createMenu();
            next = menu.addItemWithWidth(0, R.drawable.ic_action_next, AndroidUtilities.dp(42));
            next.setVisibility(View.GONE);

            fragmentView = new FrameLayout(getParentActivity());
            FrameLayout frameLayout = (FrameLayout) fragmentView;
            frameLayout.setBackgroundColor(0xffffffff);

            listView = new GridView(getParentActivity());
            listView.setPadding(AndroidUtilities.dp(4), AndroidUtilities.dp(4), AndroidUtilities.dp(4), AndroidUtilities.dp(4));
            listView.setClipToPadding(false);
            listView.setDrawSelectorOnTop(true);
            listView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            listView.setHorizontalScrollBarEnabled(false);
            listView.setVerticalScrollBarEnabled(false);
            listView.setNumColumns(GridView.AUTO_FIT);
            listView.setVerticalSpacing(AndroidUtilities.dp(4));
            listView.setHorizontalSpacing(AndroidUtilities.dp(4));
            listView.setSelector(R.drawable.list_selector);
            frameLayout.addView(listView);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) listView.getLayoutParams();
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams.bottomMargin = AndroidUtilities.dp(1);
            listView.setLayoutParams(layoutParams);
            listView.setAdapter(listAdapter = new ListAdapter(getParentActivity()));
            AndroidUtilities.setListViewEdgeEffectColor(listView, 0xFF333333);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Tapping, say, the bg1 cell stores its resource id as a decimal string under
                    // CMChatBGPath, commits synchronously, reloads and closes. Position 0 starts
                    // the image picker instead, and the screen stays open until a crop arrives.
                    if (i == 0) {
                        avatarUpdater.openImageIntent(getParentActivity(),"Chat Background");
                    } else {
                        int number = (Integer) view.getTag();
                        SharedPreferences prefs = ApplicationLoader.applicationContext.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("CMChatBGPath", "" + number);
                        editor.commit();
                        ApplicationLoader.reloadWallpaper();
                        if (delegate != null) {
                            delegate.didChangeWallpaper();
                        }
                        finishFragment();
                    }
                }
            });

            emptyView = new TextView(getParentActivity());
            emptyView.setTextColor(0xff808080);
            emptyView.setTextSize(20);
            emptyView.setGravity(Gravity.CENTER);
            emptyView.setVisibility(View.GONE);
            frameLayout.addView(emptyView);
            FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams) emptyView.getLayoutParams();
            layoutParams1.width = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams1.height = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams1.bottomMargin = AndroidUtilities.dp(48);
            emptyView.setLayoutParams(layoutParams1);
            // Returning true consumes every touch on the empty view, so taps do not reach the grid
            // behind it.
            emptyView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            listView.setEmptyView(emptyView);

            // Replaces the delegate set in onFragmentCreate, so from here on crops land in this
            // handler and not in the class's own didCropImage.
            avatarUpdater.delegate = new AvatarUpdater.AvatarUpdaterDelegate() {
                @Override
                public void didCropImage(Bitmap img) {
                    if (img == null) {
                        return;
                    }
                    try {
                        // Writes the crop at JPEG quality 100 into app-private storage as
                        // Chat_Back.jpg, replacing any earlier one, then stores "0" as the path
                        // preference; unlike the grid path, this does not close the screen.
                        FileOutputStream out = ApplicationLoader.applicationContext.openFileOutput("Chat_Back.jpg",
                                Context.MODE_PRIVATE);
                        img.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.close();
                        SharedPreferences prefs = ApplicationLoader.applicationContext.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("CMChatBGPath", "" + 0);
                        editor.commit();
                        ApplicationLoader.reloadWallpaper();
                        if (delegate != null) {
                            delegate.didChangeWallpaper();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionHandlers.ServerExceptionNotifier(e);
                    }
                }
            };

        } else {
            // On reuse, the existing tree is detached from its old parent, because a view can have
            // only one parent and the caller adds it again.
            ViewGroup parent = (ViewGroup)fragmentView.getParent();
            if(parent != null) {
                parent.removeView(fragmentView);
            }
        }
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (listAdapter != null) {
            // Rebinds the cells so they pick up the current itemWidth.
            listAdapter.notifyDataSetChanged();
        }
        fixLayout();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        fixLayout();
    }

    @Override
    public void onOpenAnimationEnd() {
        super.onOpenAnimationEnd();
    }

    public void setDelegate(ChangeWallpaperActivity.ChangeWallpaperActivityDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Defers the column recalculation to the next pre-draw callback, when the grid is laid out in
     * its window; the listener removes itself after one run.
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
                    // Returning false cancels this draw pass, so the grid is drawn with the new
                    // column settings instead of showing one frame of the old ones.
                    return false;
                }
            });
        }
    }

    private void fixLayoutInternal() {
        if (getParentActivity() == null) {
            return;
        }
        // Remembers the first visible item so the grid can return to it after the column change.
        int position = listView.getFirstVisiblePosition();
        WindowManager manager = (WindowManager) ApplicationLoader.applicationContext.getSystemService(Context.WINDOW_SERVICE);
        int rotation = manager.getDefaultDisplay().getRotation();

        // Only phones switch layout with rotation; tablets always get 3 columns.
        boolean isLandscape = !AndroidUtilities.isTablet() && (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90);

        int columnsCount = isLandscape ? 5 : 3;

        listView.setNumColumns(columnsCount);
        if (AndroidUtilities.isTablet()) {
            // On a tablet at density 2, dp(490)=980 and dp(4)=8, so with 3 columns itemWidth =
            // (980 - 4*8) / 3 = 316 after integer division.
            itemWidth = (AndroidUtilities.dp(490) - ((columnsCount + 1) * AndroidUtilities.dp(4))) / columnsCount;
        } else {
            // The four 4dp gaps are the two outer paddings plus the two spacings between three
            // columns; at 1080px wide and density 3 this gives (1080 - 4*12) / 3 = 344.
            itemWidth = (AndroidUtilities.displaySize.x - (((columnsCount + 1) * AndroidUtilities.dp(4)))) / columnsCount;
        }
        listView.setColumnWidth(itemWidth);
        listAdapter.notifyDataSetChanged();
        listView.setSelection(position);
    }

    @Override
    public void didCropImage(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        String newImage = FileUtils.getInstance().saveBitmapToFile(bitmap,
                6, "" + System.currentTimeMillis());

        TextUtils.isEmpty(newImage);
    }

    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        super.onActivityResultFragment(requestCode, resultCode, data);
        // Forwards results so the updater can continue the pick and crop flow it started.
        avatarUpdater.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Serves one PhotoPickerPhotoCell for each entry of listImage, in array order.
     */
    private class ListAdapter extends BaseFragmentAdapter {
        private Context mContext;

        public ListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return listImage != null;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public int getCount() {
            if (listImage == null) {
                return 0;
            }
            return listImage.length;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            try {
                int type = getItemViewType(i);
                if (type == 0) {
                    // Reuses the passed view as a cell when there is one; new cells hide the
                    // checkbox and the edited marker.
                    PhotoPickerPhotoCell cell = (PhotoPickerPhotoCell) view;
                    if (view == null) {
                        view = cell = new PhotoPickerPhotoCell(mContext);
                        cell.checkBox.setVisibility(View.GONE);
                        cell.editedImage.setVisibility(View.GONE);
                    }
                    // Set on every bind, so recycled cells pick up a width changed by
                    // fixLayoutInternal.
                    cell.itemWidth = itemWidth;

                    ImageView imageView = cell.photoImage;
                    // The resource id, as a string, is the loader key, and the same id is the
                    // placeholder.
                    ImageLoader.getInstance().loadImage("" + listImage[i], listImage[i], 4, imageView);

                    // The tag carries the resource id that the grid's click listener reads back
                    // and stores.
                    view.setTag(listImage[i]);
                } else if (type == 1) {
                    return new View(getParentActivity());
                }
                return view;
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(e);
            }
            return view;
        }

        @Override
        public int getItemViewType(int i) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }
    }
}
