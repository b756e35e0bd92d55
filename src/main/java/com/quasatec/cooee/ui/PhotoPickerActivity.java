/*
 * Shows the photos and videos of one media album in a grid and lets the user pick up to 15 of them
 * into a map shared with the caller, keyed by image id. createView builds the action bar, grid and
 * empty view once and reuses them. onResume and configuration changes re-run the column layout
 * through a one-shot pre-draw listener. Photo thumbnails load in updateVisibleRow once scrolling
 * stops, while videos load as soon as their cell is bound. The Next button hands the selection to
 * PhotoViewerActivity, and that result, or a video picked in VideoEditorActivity, goes to the
 * delegate before this fragment removes itself from the stack.
 */
package com.quasatec.cooee.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quasatec.cooee.ActionBar.ActionBar;
import com.quasatec.cooee.ActionBar.ActionBarMenuItem;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.Adapter.BaseFragmentAdapter;
import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.Cells.PhotoPickerPhotoCell;
import com.quasatec.cooee.Interfaces.PacketsRecieverCenter;
import com.quasatec.cooee.Model.Logs;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.ImageLoader;
import com.quasatec.cooee.android.MediaController;
import com.quasatec.cooee.android.MessageNotificationCenter;
import com.quasatec.cooee.messenger.CMPacketListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Registers for two notification-center events between onFragmentCreate and onFragmentDestroy, and
 * takes the packet-listener interface each time createView runs; every packet callback in this
 * class has an empty body.
 */
public class PhotoPickerActivity extends BaseFragment implements MessageNotificationCenter.NotificationCenterDelegate, PacketsRecieverCenter{

    private GridView listView;
    private ListAdapter listAdapter;
    private TextView emptyView;
    private ActionBarMenuItem next;

    /**
     * Album whose photos list backs the grid; when it is null the adapter reports zero items and
     * the title is left unset.
     */
    private MediaController.AlbumEntry selectedAlbum;
    /**
     * Selection map received from the constructor and changed in place, so the caller's map object
     * sees every add and remove; an entry is also removed from here by the checkbox handler.
     */
    private HashMap<Integer, MediaController.PhotoEntry> selectedPhotos;
    /**
     * Set on the first Next tap and cleared in onResume, so repeated taps present the viewer only
     * once per visit.
     */
    private boolean sendPressed;
    /**
     * Column width in pixels, 100 until fixLayoutInternal computes it from the screen; copied into
     * each cell in getView.
     */
    private int itemWidth = 100;
    private PhotoPickerActivityDelegate delegate;
    /**
     * Scratch fields written only by updateVisibleRow for the cell being processed.
     */
    private Integer position;
    private MediaController.PhotoEntry photoEntry;

    /**
     * Selection through the checkbox and the "N Selected" title only happen when this is 0.
     */
    private int type = 0;
    /**
     * Placeholder shown in a cell until its thumbnail loads, fetched once in createView.
     */
    private Drawable drawable = null;

    /**
     * Callback that reports the end of picking; canceled carries the flag passed up from the photo
     * viewer, or true after a video is chosen.
     */
    public static interface PhotoPickerActivityDelegate {
        public abstract void actionButtonPressed(boolean canceled);
    }

    @Override
    public boolean onFragmentCreate() {
        // Both ids lead to didReceivedNotification, which closes this fragment; they are removed
        // again in onFragmentDestroy.
        MessageNotificationCenter.getInstance().addObserver(this, MessageNotificationCenter.closeChats);
        MessageNotificationCenter.getInstance().addObserver(this, MessageNotificationCenter.recentImagesDidLoaded);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        MessageNotificationCenter.getInstance().removeObserver(this, MessageNotificationCenter.closeChats);
        MessageNotificationCenter.getInstance().removeObserver(this, MessageNotificationCenter.recentImagesDidLoaded);
        // Clears the image loader's memory cache when the picker goes away, so cached thumbnails
        // are not kept after destroy.
        ImageLoader.getInstance().clearMemory();
        super.onFragmentDestroy();
    }

    public PhotoPickerActivity(int type, MediaController.AlbumEntry selectedAlbum, HashMap<Integer, MediaController.PhotoEntry> selectedPhotos) {

        this.type = type;
        this.selectedAlbum = selectedAlbum;
        this.selectedPhotos = selectedPhotos;

    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        // The view tree is built only on the first call; later calls reuse fragmentView.
        if (fragmentView == null) {
            actionBar.setBackgroundColor(0xff4db6ac);
            actionBar.setItemsBackground(R.drawable.bar_selector);
            actionBar.setBackButtonImage(R.drawable.ic_action_back);
            if (selectedAlbum != null) {
                actionBar.setTitle(selectedAlbum.bucketName);
            }
            actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
                @Override
                public void onItemClick(int id) {
                    // Id -1 is the back button; on SDK versions below 11 the grid's adapter and
                    // both references are dropped before finishing.
                    if (id == -1) {
                        if (Build.VERSION.SDK_INT < 11) {
                            listView.setAdapter(null);
                            listView = null;
                            listAdapter = null;
                        }
                        finishFragment();
                    } else if (id == 0) {
                        // Guards against a second tap presenting a second viewer; onResume resets
                        // the flag when the user comes back.
                        if (sendPressed) {
                            return;
                        }
                        sendPressed = true;
                        // With an empty or null selection the tap does nothing except set
                        // sendPressed.
                        if (selectedPhotos != null && !selectedPhotos.isEmpty()) {
                            PhotoViewerActivity photoViewer = new PhotoViewerActivity(selectedPhotos);
                            photoViewer.setDelegate(new PhotoViewerActivity.PhotoViewerDelegate() {
                                @Override
                                public void actionButtonPressed(boolean canceled) {
                                    // With no delegate set the viewer's result is dropped and this
                                    // fragment stays on the stack.
                                    if (delegate != null)
                                    {
                                        delegate.actionButtonPressed(canceled);
                                        PhotoPickerActivity.this.removeSelfFromStack();
                                    }
                                }
                            });
                            presentFragment(photoViewer);
                        }
                    }
                }
            });

            // Menu item with id 0, hidden until the checkbox handler sees a non-empty selection.
            next = actionBar.createMenu().addItemWithWidth(0, R.drawable.ic_action_next, AndroidUtilities.dp(42));
            next.setVisibility(View.GONE);

            fragmentView = new FrameLayout(getParentActivity());
            FrameLayout frameLayout = (FrameLayout) fragmentView;
            frameLayout.setBackgroundColor(0xffffffff);

            listView = new GridView(getParentActivity());
            listView.setPadding(AndroidUtilities.dp(4), AndroidUtilities.dp(4), AndroidUtilities.dp(4), AndroidUtilities.dp(4));
            listView.setClipToPadding(false);
            listView.setDrawSelectorOnTop(true);
            // Columns stretch to fill the row; fixLayoutInternal later sets an exact count and
            // width.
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

            // The adapter is also kept in listAdapter so onResume and fixLayoutInternal can
            // refresh it.
            listView.setAdapter(listAdapter = new ListAdapter(getParentActivity()));
            AndroidUtilities.setListViewEdgeEffectColor(listView, 0xff333333);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    ArrayList<MediaController.PhotoEntry> photos = null;
                    if (selectedAlbum != null) {
                        photos = selectedAlbum.photos;
                    }
                    // Taps outside the album's range, or with no album, return at once.
                    if (photos == null || i < 0 || i >= photos.size()) {
                        return;
                    }
                }
            });
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {
                    try {
                        updateVisibleRow(i);
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                        ExceptionHandlers.ServerExceptionNotifier(e);
                    }
                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // onScroll can fire before any child exists, so an empty visible range is
                    // skipped.
                    if (visibleItemCount == 0) {
                        return;
                    }
                    // Near the end of the list, within two items of the total, this passes a
                    // nonzero state, so updateVisibleRow walks the cells without starting any
                    // image load.
                    if (firstVisibleItem + visibleItemCount > totalItemCount - 2)
                    {
                        updateVisibleRow(1);
                    }
                }
            });

            emptyView = new TextView(getParentActivity());
            emptyView.setTextColor(0xff808080);
            emptyView.setTextSize(20);
            emptyView.setGravity(Gravity.CENTER);
            emptyView.setVisibility(View.GONE);
            if (selectedAlbum != null) {
                emptyView.setText("NoPhotos");
            }
            drawable = ApplicationLoader.applicationContext.getResources().getDrawable(R.drawable.empty_photo);

            frameLayout.addView(emptyView);
            layoutParams = (FrameLayout.LayoutParams) emptyView.getLayoutParams();
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams.bottomMargin = AndroidUtilities.dp(48);
            emptyView.setLayoutParams(layoutParams);
            // Consumes every touch on the empty view so it does not reach the grid beneath it.
            emptyView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });
            // The grid shows emptyView whenever the adapter's isEmpty returns true, which here
            // means an album with no photos.
            listView.setEmptyView(emptyView);

        } else {
            // A view can only have one parent, so a reused fragmentView is detached from its old
            // container before it is returned.
            ViewGroup p = (ViewGroup) fragmentView.getParent();
            if (p != null) {
                p.removeView(fragmentView);
            }
        }
        // Each createView makes this fragment the packet listener's interface.
        CMPacketListener.getInstance().setInterface(this);

        return fragmentView;
    }

    // Loads the thumbnails of the visible cells once scrolling has stopped (state 0)
    private void updateVisibleRow(int state)
    {
        try
        {
            // Only cells currently attached to the grid are visited; their tags hold the adapter
            // positions set in getView.
            int count=listView.getChildCount();
            View v;
            for (int i=0;i<count;i++)
            {
                v=listView.getChildAt(i);
                position=(Integer)v.getTag();
                if (v instanceof PhotoPickerPhotoCell)
                {
                    PhotoPickerPhotoCell photoPickerPhotoCell=(PhotoPickerPhotoCell)v;
                    // A cell without an image view ends the whole method, so cells after it in
                    // this pass are not processed.
                    if (photoPickerPhotoCell.photoImage==null)
                        return;
                    photoEntry=selectedAlbum.photos.get(position);
                    if (photoEntry != null && photoEntry.path != null && state == 0)
                    {
                        // Photos pass 3 and videos 5 as the third loadImage argument, matching the
                        // 5 getView uses for videos.
                        int s = 3;
                        if (photoEntry.isVideo) {
                            s = 5;
                        }
                        // A path reported as cached can still be missing from memory; that case
                        // falls back to the placeholder plus a fresh load, the same as an uncached
                        // path.
                        if (ImageLoader.getInstance().isInCache(photoEntry.path))
                        {

                            BitmapDrawable bitmapDrawable=ImageLoader.getInstance().getImageFromMemory(photoEntry.path);
                            if (bitmapDrawable!=null)
                            {
                                photoPickerPhotoCell.photoImage.setImageDrawable(bitmapDrawable);
                            }
                            else
                            {
                                photoPickerPhotoCell.photoImage.setImageDrawable(drawable);
                                ImageLoader.getInstance().loadImage(photoEntry.path, R.drawable.empty_photo, s, photoPickerPhotoCell.photoImage);
                            }

                        }
                        else
                        {
                            photoPickerPhotoCell.photoImage.setImageDrawable(drawable);
                            ImageLoader.getInstance().loadImage(photoEntry.path, R.drawable.empty_photo, s, photoPickerPhotoCell.photoImage);
                        }
                    }
                }

            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }

    }
    @Override
    public void onResume() {
        super.onResume();
        // Coming back from the viewer or editor re-enables the Next button.
        sendPressed = false;
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
        try
        {
            // Posted with a delay of 100 so it runs after notifyDataSetChanged above has had a
            // chance to rebuild the grid's children.
            AndroidUtilities.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    updateVisibleRow(0);
                }
            },100);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
        // Column count and width are recalculated on every resume, since rotation may have changed
        // while another fragment was shown.
        fixLayout();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation changes the column count, from 3 to 5 on phones, so the layout is redone.
        fixLayout();
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        Logs.error("ID:"+id);
        // Either observed event, closeChats or recentImagesDidLoaded, closes the picker regardless
        // of its arguments.
        removeSelfFromStack();

    }

    @Override
    public void onOpenAnimationEnd() {
        super.onOpenAnimationEnd();
    }

    public void setDelegate(PhotoPickerActivityDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void on_chatDidCreated(Object... args) {
    }

    @Override
    public void on_updateInterfaces(Object... args) {
    }

    @Override
    public void on_fileDidLoaded(Object... args) {
    }

    @Override
    public void on_fileDidFailUpload(Object... args) {
    }

    @Override
    public void on_fileUploadProgressChanged(Object... args) {
    }

    @Override
    public void on_typing(Object... args) {
    }

    @Override
    public void on_typingClose(Object... args) {
    }

    @Override
    public void on_didUpdatedConnectionState(Object... args) {
    }

    @Override
    public void on_onTranslation(Object... args) {
    }

    @Override
    public void on_didGroupContact(Object... args) {
    }

    @Override
    public void on_didGroupCreate(Object... args) {
    }

    @Override
    public void on_didAvatarLoaded(Object... args) {
    }

    @Override
    public void on_didLoadGroupName(Object... args) {
    }

    @Override
    public void on_didLeftGroup(Object... args) {
    }

    @Override
    public void on_didLoadGroupMembers(Object... args) {
    }

    @Override
    public void on_didReceiveNewPresence(Object... args) {
    }

    @Override
    public void on_didReceiveSmsCode(Object... args) {
    }

    @Override
    public void on_didReceivedChatNewMessages(Object... args) {
    }

    @Override
    public void on_didReceivedNewMessages(Object... args) {
    }

    @Override
    public void on_contactsDidLoaded(Object... args) {
    }

    @Override
    public void on_closeChats(Object... args) {
    }

    @Override
    public void on_chatBackgroundChanged(Object... args) {
    }

    @Override
    public void on_didNotificationSettingChanged(Object... args) {
    }

    @Override
    public void on_messageState(Object... args) {
    }

    @Override
    public void on_didGroupInfoMessage(Object... args) {
    }

    @Override
    public void on_recordStopped(Object... args) {
    }

    @Override
    public void on_recentImagesDidLoaded(Object... args) {
    }

    @Override
    public void on_offlineMessage(Object... args) {
    }

    @Override
    public void on_videoFileDidLoaded(Object... args) {
    }

    @Override
    public void on_restoreCompleted(Object... args) {
    }

    @Override
    public void on_filePreparingFailed(Object... args) {
    }

    @Override
    public void on_stopEncodingService(Object... args) {
    }

    @Override
    public void on_filePreparingStarted(Object... args) {
    }

    @Override
    public void on_fileNewChunkAvailable(Object... args) {
    }

    @Override
    public void on_emojiDidLoaded(Object... args) {
    }

    @Override
    public void on_hideEmojiKeyboard(Object... args) {
    }

    @Override
    public void on_mainUserInfoChanged(Object... args) {
    }

    @Override
    public void on_albumsDidLoaded(Object... args) {
    }

    @Override
    public void on_onContactSelect(Object... args) {
    }

    /**
     * The work waits for the next pre-draw, when the grid has been laid out, and the listener
     * removes itself so it runs once per call.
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
                    // Returning false cancels that drawing pass, so the frame is redrawn with the
                    // new column width.
                    return false;
                }
            });
        }
    }

    private void fixLayoutInternal() {
        // Returns early once the fragment is detached from its activity.
        if (getParentActivity() == null) {
            return;
        }
        // Saved first so the scroll position can be restored after the adapter refresh below.
        int firstVisPos = listView.getFirstVisiblePosition();
        WindowManager manager = (WindowManager) ApplicationLoader.applicationContext.getSystemService(Context.WINDOW_SERVICE);
        int rotation = manager.getDefaultDisplay().getRotation();
        int columnsCount = 3;
        // Phones in landscape use 5 columns; tablets always use 3.
        if (!AndroidUtilities.isTablet() && (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90)) {
            columnsCount = 5;
        }
        listView.setNumColumns(columnsCount);
        if (AndroidUtilities.isTablet()) {
            // Width is the available width minus one 4dp gap per column plus one, split evenly; on
            // a phone 1080 px wide with dp(4) = 12, (1080 - 4*12) / 3 = 344 px per column. Tablets
            // use a fixed 490dp width instead of the screen.
            itemWidth = (AndroidUtilities.dp(490) - ((columnsCount + 1) * AndroidUtilities.dp(4))) / columnsCount;
        } else {
            itemWidth = (AndroidUtilities.displaySize.x - ((columnsCount + 1) * AndroidUtilities.dp(4))) / columnsCount;
        }

        listView.setColumnWidth(itemWidth);
        listAdapter.notifyDataSetChanged();
        listView.setSelection(firstVisPos);

        // With no album the empty view is pushed up by a bottom padding of 40% of the height below
        // the action bar; with a 1920 px display and a 168 px bar that is (1920 - 168) * 0.4 = 700
        // px.
        if (selectedAlbum == null) {
            emptyView.setPadding(0, 0, 0, (int) ((AndroidUtilities.displaySize.y - AndroidUtilities.getCurrentActionBarHeight()) * 0.4f));
        }
    }

    /**
     * Binds album entries to PhotoPickerPhotoCell views by position; each item's id is its
     * position.
     */
    private class ListAdapter extends BaseFragmentAdapter {
        private Context mContext;

        public ListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Reports all items enabled only while an album is set, though isEnabled returns true
            // for every position.
            return selectedAlbum != null;
        }

        @Override
        public boolean isEnabled(int i) {
            return true;
        }

        @Override
        public int getCount() {
            // Zero items when no album is set, otherwise one per photo entry.
            return selectedAlbum == null ? 0 : selectedAlbum.photos.size();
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
            // Stable ids are sound here because getItemId returns the position itself.
            return true;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            int itemViewType = getItemViewType(i);
            // Type 0 is used whenever an album exists; type 1 yields a bare placeholder View.
            if (itemViewType == 0) {

                // A recycled view is reused as is; only a null view creates a new cell and
                // attaches the checkbox listener.
                PhotoPickerPhotoCell cell = (PhotoPickerPhotoCell) view;
                if (view == null) {
                    try {
                        view = new PhotoPickerPhotoCell(mContext);
                        cell = (PhotoPickerPhotoCell) view;

                        cell.checkFrame.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                MediaController.PhotoEntry photoEntry = null;
                                // Selection only changes for type 0 pickers that have an album;
                                // otherwise only the title and Next button are updated below.
                                if (selectedAlbum != null && type == 0) {
                                // Below 15 entries, a tap toggles the photo in or out of the map.
                                if (selectedPhotos.size() < 15) {
                                    // The index is read from the parent cell's tag at click time
                                    // rather than captured, because a recycled cell may now show
                                    // another position.
                                    photoEntry = selectedAlbum.photos.get((Integer) ((View) view.getParent()).getTag());
                                    if (selectedPhotos.containsKey(photoEntry.imageId)) {
                                        selectedPhotos.remove(photoEntry.imageId);
                                        // Removing a photo also clears its imagePath, so the
                                        // edited badge below is hidden.
                                        photoEntry.imagePath = null;
                                    } else {
                                        selectedPhotos.put(photoEntry.imageId, photoEntry);
                                    }
                                    ((PhotoPickerPhotoCell) view.getParent()).editedImage.setVisibility(photoEntry.imagePath != null ? View.VISIBLE : View.GONE);
                                    ((PhotoPickerPhotoCell) view.getParent()).checkBox.setChecked(selectedPhotos.containsKey(photoEntry.imageId), true);
                                } else {
                                    // Limit reached: only deselecting is allowed
                                    MediaController.PhotoEntry photoEntryLoop = selectedAlbum.photos.get((Integer) ((View) view.getParent()).getTag());
                                    if (selectedPhotos.containsKey(photoEntryLoop.imageId)) {
                                        selectedPhotos.remove(photoEntryLoop.imageId);
                                        photoEntryLoop.imagePath = null;
                                        ((PhotoPickerPhotoCell) view.getParent()).editedImage.setVisibility(View.GONE);
                                        ((PhotoPickerPhotoCell) view.getParent()).checkBox.setChecked(selectedPhotos.containsKey(photoEntryLoop.imageId), true);
                                    }
                                    // Reached only when the tapped photo was not selected, because
                                    // a removal drops the count to 14; for example, tapping an
                                    // unselected photo with 15 chosen changes nothing and shows
                                    // this toast.
                                    if (selectedPhotos.size() >= 15) {
                                        Toast.makeText(mContext, "You cant select more than 15 images.", Toast.LENGTH_LONG).show();
                                    }
                                }
                                }

                                // A non-empty selection shows Next and, for type 0, sets the title
                                // to the count, e.g. "3 Selected"; an empty one hides Next and
                                // restores the album name.
                                if (!selectedPhotos.isEmpty() && actionBar != null) {
                                    if (next != null) {
                                        next.setVisibility(View.VISIBLE);
                                    }
                                    if (type == 0) {
                                actionBar.setTitle(selectedPhotos.size() + " Selected");
                                    }
                                } else {
                                    if (selectedAlbum != null) {
                                        if (next != null) {
                                            next.setVisibility(View.GONE);
                                        }
                                        actionBar.setTitle(selectedAlbum.bucketName);
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionHandlers.ServerExceptionNotifier(e);
                    }
                }
                // Gives the cell the column width last computed by fixLayoutInternal.
                cell.itemWidth = itemWidth;
                ImageView imageView = cell.photoImage;
                // The position is stored on both the image view and the cell, so click handlers
                // and updateVisibleRow can find the entry.
                imageView.setTag(i);
                boolean showing = false;
                cell.setTag(i);
                // Resets a recycled cell to the placeholder so it does not show the previous
                // item's picture.
                imageView.setImageDrawable(drawable);
                MediaController.PhotoEntry photoEntry = null;
                if (selectedAlbum != null) {
                    photoEntry = selectedAlbum.photos.get(i);
                    // Videos get a click handler that opens the video editor, and their thumbnail
                    // loads right away instead of waiting for updateVisibleRow.
                    if (photoEntry.isVideo)
                    {
                        showing=true;
                        imageView.setClickable(true);
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Index is read from the tag at click time, so a recycled image
                                // view opens the entry it currently shows.
                                Integer index=(Integer)view.getTag();
                                Bundle bundle=new Bundle();
                                bundle.putString("videoPath",selectedAlbum.photos.get(index).path);
                                VideoEditorActivity videoEditorActivity=new VideoEditorActivity(bundle);
                                videoEditorActivity.setDelegate(new VideoEditorActivity.VideoEditorDelegate() {
                                    @Override
                                    public void didVideoSelected() {
                                        if (delegate!=null) {
                                            // Choosing a video reports true to the delegate and
                                            // closes the picker; with no delegate nothing happens.
                                            delegate.actionButtonPressed(true);
                                            PhotoPickerActivity.this.removeSelfFromStack();
                                        }
                                    }
                                });
                                // When presentFragment returns false the editor is not shown and a
                                // toast tells the user the video cannot be read.
                                if (!presentFragment(videoEditorActivity)) {
                                    Toast.makeText(getParentActivity(), "This video can not be read.", Toast.LENGTH_SHORT).show();
                                }

                            }
                        });
                        ImageLoader.getInstance().loadImage(photoEntry.path, R.drawable.empty_photo, 5, imageView);
                    } else {
                        // Photo cells drop any click handler left over from a recycled video cell.
                        imageView.setOnClickListener(null);
                        imageView.setClickable(false);
                    }

                    // The checkbox and edited badge are rebuilt from the shared map and imagePath
                    // on every bind, since the cell may have shown another entry.
                    cell.checkBox.setChecked(selectedPhotos.containsKey(photoEntry.imageId), false);
                    cell.editedImage.setVisibility(photoEntry.imagePath != null ? View.VISIBLE : View.GONE);
                }

                // Video cells hide the checkbox; photo cells, and cells bound with no album, show
                // it.
                cell.checkBox.setVisibility(showing ? View.GONE : View.VISIBLE);
            } else if (itemViewType == 1) {
                view = new View(getParentActivity());
            }

            return view;
        }

        @Override
        public int getItemViewType(int i) {
            // Two view types are declared, but only one is used for a given album state.
            if (selectedAlbum != null) {
                return 0;
            }
            return 1;

        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public boolean isEmpty() {
            // With no album this returns false, so the grid never switches to the empty view; an
            // album with no photos returns true and shows it.
            if (selectedAlbum != null) {
                return selectedAlbum.photos.isEmpty();
            }
            return false;
        }
    }

}
