/*
 * Shows the device's photo and video albums in two swipeable tabs and opens a picker for the album
 * the user taps. onFragmentCreate asks MediaController for albums tagged with classGuid, and the
 * album-loaded handlers store the photo and video lists and refresh both ListAdapters. createView
 * builds PhotoAlbumView, whose ViewPager hosts one ListView per adapter, and each adapter lays out
 * columnsCount albums per row. Tapping an album clears selectedPhotos and presents
 * PhotoPickerActivity. When the picker's action button is pressed without cancel,
 * sendSelectedPhotos passes the map to the delegate given by setDelegate, at most once.
 */
package com.quasatec.cooee.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quasatec.cooee.ActionBar.ActionBar;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.Adapter.BaseFragmentAdapter;
import com.quasatec.cooee.Cells.PhotoPickerAlbumsCell;
import com.quasatec.cooee.Interfaces.PacketsRecieverCenter;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.MediaController;
import com.quasatec.cooee.android.MessageNotificationCenter;
import com.quasatec.cooee.component.ForwardPagerSlidingTab;
import com.quasatec.cooee.messenger.CMPacketListener;

import java.util.ArrayList;
import java.util.HashMap;

public class AlbumActivity extends BaseFragment implements MessageNotificationCenter.NotificationCenterDelegate,
PacketsRecieverCenter{

	/**
	 * Adapter for the photo tab; its mode stays 0. It is created in createView, so it is null
	 * until then, and the null checks elsewhere use it to tell whether the views exist yet.
	 */
	private ListAdapter listAdapter;
	/**
	 * Adapter for the video tab, given mode 1 right after creation. It is created together with
	 * listAdapter, which is why code that checks only listAdapter for null also calls this one.
	 */
	private ListAdapter videoListAdapter;

	private PhotoAlbumPickerActivityDelegate delegate;

	/**
	 * Index of the current tab: 0 for photo, 1 for video.
	 */
	private int selectedMode;

	/**
	 * Photo albums taken from args[1] of the album-loaded notification. It stays null until that
	 * arrives, and ListAdapter.getCount treats null as zero albums.
	 */
	private ArrayList<MediaController.AlbumEntry> albumsSorted;
	/**
	 * Video albums taken from args[3] of the same notification.
	 */
	private ArrayList<MediaController.AlbumEntry> videoAlbumsSorted = null;
	/**
	 * Photos to send, keyed by Integer. openPhotoPicker clears it and hands it to each new picker,
	 * and sendSelectedPhotos passes whatever it holds to the delegate.
	 */
	private HashMap<Integer, MediaController.PhotoEntry> selectedPhotos = new HashMap<Integer, MediaController.PhotoEntry>();

	/**
	 * Albums per list row, used by both getCount and getView. With 2, albums 0 and 1 fill row 1
	 * and albums 2 and 3 fill row 2, since row 0 is the spacer.
	 */
	private int columnsCount = 2;

	/**
	 * Set once the delegate has been called, so a second press cannot send the selection again;
	 * nothing in this class resets it.
	 */
	private boolean sendPressed = false;

	@Override
	public void on_closeChats(Object... args) {
		// Closes this screen; any exception from removing it is dropped.
		try {
			removeSelfFromStack();
		} catch (Exception e) {

		}
	}

	@Override
	public void on_albumsDidLoaded(Object... args) {
		try {
			int guid = (Integer) args[0];

			// args[0] is the guid of the request, so lists meant for another screen's request are
			// ignored.
			if (classGuid == guid) {
				albumsSorted = (ArrayList<MediaController.AlbumEntry>) args[1];
				videoAlbumsSorted = (ArrayList<MediaController.AlbumEntry>) args[3];
				// The adapters exist only after createView. Before that the lists are just stored,
				// and they are shown when the views are built.
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
					videoListAdapter.notifyDataSetChanged();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}
	}

	/**
	 * This and the other empty on_ handlers in this class are listener callbacks with no work to
	 * do on this screen.
	 */
	@Override
	public void on_recentImagesDidLoaded(Object... args) {

	}

	@Override
	public void on_didAvatarLoaded(Object... args) {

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
	public void on_typingClose(Object... args) {

	}

	@Override
	public void on_typing(Object... args) {

	}

	@Override
	public void on_offlineMessage(Object... args) {

	}

	@Override
	public void on_messageState(Object... args) {

	}

	@Override
	public void on_didReceiveNewPresence(Object... args) {

	}

	@Override
	public void on_didNotificationSettingChanged(Object... args) {

	}

	@Override
	public void on_didLeftGroup(Object... args) {

	}

	@Override
	public void on_didReceivedNewMessages(Object... args) {

	}

	@Override
	public void on_didReceivedChatNewMessages(Object... args) {

	}

	public AlbumActivity(Bundle args) {
		super(args);
	}

	@Override
	public boolean onFragmentCreate() {
		// Requests the albums with classGuid as tag; both album-loaded handlers accept a reply
		// only when its guid matches.
		MediaController.loadGalleryPhotosAlbums(classGuid);

		CMPacketListener.getInstance().setInterface(this);
		return super.onFragmentCreate();
	}

	@Override
	public void onFragmentDestroy() {
		super.onFragmentDestroy();
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container) {
		try {
			// The view tree is built only on the first call, and later calls reuse it.
			if (fragmentView == null) {
				// The fragment's own action bar is hidden because PhotoAlbumView adds its own
				// ActionBar with the title and back handling.
				actionBar.setVisibility(View.GONE);

				fragmentView = new FrameLayout(getParentActivity());

				// Must run before PhotoAlbumView is built, because its init() hands listAdapter and
				// videoListAdapter to the ListViews. Built later, the lists would get a null adapter.
				listAdapter = new ListAdapter(getParentActivity());
				videoListAdapter = new ListAdapter(getParentActivity());
				videoListAdapter.mode = 1;

        // Builds the whole screen (header, tabs and pager) as the FrameLayout's only child.
        PhotoAlbumView photoAlbumView =new PhotoAlbumView(getParentActivity());

				((FrameLayout)fragmentView).addView(photoAlbumView);



			}
			else {
				// A reused view may still be attached to its previous container, and Android
				// refuses to add a view that already has a parent, so it is detached first.
				ViewGroup parent = (ViewGroup) fragmentView.getParent();
				if (parent != null) {
					parent.removeView(fragmentView);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}

		return fragmentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes both lists when the screen returns. It is skipped before createView has made
		// the adapters.
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
			videoListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void didReceivedNotification(int id, Object... args) {
		try {
			// Same handling as on_albumsDidLoaded, reached through the notification id rather than
			// the dedicated callback.
			if (id == MessageNotificationCenter.albumsDidLoaded) {
				int guid = (Integer) args[0];
				if (classGuid == guid) {
					albumsSorted = (ArrayList<MediaController.AlbumEntry>) args[1];
					videoAlbumsSorted = (ArrayList<MediaController.AlbumEntry>) args[3];
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
						videoListAdapter.notifyDataSetChanged();
					}
				}
			} else if (id == MessageNotificationCenter.closeChats) {
				removeSelfFromStack();
			}
		} catch (Exception e) {
			// Reporting the failure can itself throw, so it gets its own catch that prints and
			// reports the second exception.
			try {
				e.printStackTrace();
				ExceptionHandlers.ServerExceptionNotifier(e);
			} catch (Exception e1) {
				e1.printStackTrace();
				ExceptionHandlers.ServerExceptionNotifier(e1);
			}
		}
	}


	public void setDelegate(PhotoAlbumPickerActivityDelegate delegate) {
		this.delegate = delegate;
	}

	private void sendSelectedPhotos() {
		// Nothing is sent for an empty selection, and only the first call that gets past this
		// check reaches the delegate.
		if (selectedPhotos.isEmpty() || sendPressed) {
			return;
		}
		sendPressed = true;
		// The delegate must have been set through setDelegate before this runs. The field's map
		// itself is passed, not a copy.
		delegate.didSelectPhotos(selectedPhotos);

	}

	private void openPhotoPicker(MediaController.AlbumEntry albumEntry, int type) {

		try {
			// A null album, such as one set for the empty slots of a row, opens nothing.
			if (albumEntry == null) {
				return;
			}
			PhotoPickerActivity fragment;
			// Each picker starts with an empty map, so selections from an album opened earlier are
			// not part of the send.
			if (selectedPhotos != null && !selectedPhotos.isEmpty()) {
				selectedPhotos.clear();
			}

			// type is the adapter mode, 0 for photos and 1 for video, and selectedPhotos is the
			// same map that sendSelectedPhotos later hands on.
			fragment = new PhotoPickerActivity(type, albumEntry, selectedPhotos);

			fragment.setDelegate(new PhotoPickerActivity.PhotoPickerActivityDelegate() {
				@Override
				public void actionButtonPressed(boolean cancel) {
					// This album screen is removed whether or not the user cancelled; only a press
					// without cancel sends the selection.
					removeSelfFromStack();
					if (!cancel) {
						sendSelectedPhotos();
					}
				}
			});
			presentFragment(fragment);
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}

	}


  /**
   * Tab header plus a ViewPager over two ListViews, each with its own adapter.
   */
  public class PhotoAlbumView extends LinearLayout {

    private ViewPager pager;
    /**
     * Two ListViews built in init: index 0 for photos and index 1 for video, matching the pager
     * positions.
     */
    private ArrayList<ListView> views=new ArrayList<ListView>();
    /**
     * Page titles indexed by pager position; its two entries match PagesAdapter.getCount.
     */
    private String[] titles = {"PHOTO", "VIDEO"};
    private LinearLayout localLinearLayout;

    //RECENT
    private FrameLayout recentsWrap;

    public PhotoAlbumView(Context context) {
      super(context);
      init();
    }

    public PhotoAlbumView(Context context, AttributeSet attrs) {
      super(context, attrs);
      init();
    }

    public PhotoAlbumView(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      init();
    }


    private void init()
    {

      setOrientation(VERTICAL);
      for (int i = 0; i <2; i++) {
          // Index 0 gets the photo adapter and index 1 the video adapter, by the check in
          // setAdapter below.
          ListView localListView= new ListView(getContext());
          localListView.setPadding(AndroidUtilities.dp(4.0f), 0, AndroidUtilities.dp(4.0f), AndroidUtilities.dp(4.0f));
          localListView.setClipToPadding(false);
          localListView.setHorizontalScrollBarEnabled(false);
          localListView.setVerticalScrollBarEnabled(false);
          // A transparent selector and no dividers, so only the cells themselves draw anything.
          localListView.setSelector(new ColorDrawable(0x00000000));
          localListView.setDividerHeight(0);
          localListView.setDivider(null);
          localListView.setDrawingCacheEnabled(false);
          localListView.setScrollingCacheEnabled(false);
          localListView.setAdapter(i == 0 ? listAdapter : videoListAdapter);
          AndroidUtilities.setListViewEdgeEffectColor(localListView, 0xFF333333);
          views.add(localListView);

      }

      pager = new ViewPager(getContext());
      pager.setAdapter(new PagesAdapter());
      pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
          // While dragging, position is the leftmost visible page.
          selectedMode = position;
          if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
          }
        }

        @Override
        public void onPageSelected(int position) {
          selectedMode = position;
          if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
          }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

      });



      // The header stacks the ActionBar over the 42dp tab row, and the pager, added last, takes
      // the space below it.
      LinearLayout header = new LinearLayout(getContext());
      header.setOrientation(VERTICAL);
      header.setBackgroundColor(0xFF4DB6AC);
      this.addView(header, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
          LayoutParams.WRAP_CONTENT));



      ActionBar actionBar=new ActionBar(getContext());


					/*------------------action bar configurations-----------------*/
      actionBar.setBackgroundColor(0xFF4DB6AC);
      actionBar.setItemsBackground(R.drawable.bar_selector);

      actionBar.setBackgroundColor(Color.parseColor("#4db6ac"));
      actionBar.setBackButtonImage(R.drawable.ic_action_back);

      actionBar.setAllowOverlayTitle(true);
      actionBar.setTitle("Share with");
      actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
        @Override
        public void onItemClick(int id) {
          // Id -1 finishes the fragment; any other id is ignored.
          if (id == -1) {
            finishFragment();
          }
        }
      });


      header.addView(actionBar);

      ForwardPagerSlidingTab tabs = new ForwardPagerSlidingTab(getContext());
      // Binds the tab strip to the pager built above, after the pager's adapter was set.
      tabs.setViewPager(pager);
      tabs.setShouldExpand(true);
      tabs.setAllCaps(true);

      tabs.setTextColor(0xffffffff);
      tabs.setIndicatorColor(Color.parseColor("#ff0068"));
      tabs.setIndicatorHeight(AndroidUtilities.dp(5));
      tabs.setUnderlineHeight(AndroidUtilities.dp(2));
      tabs.setTabBackground(0xFF4DB6AC);
      localLinearLayout = new LinearLayout(getContext());
      localLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
      localLinearLayout.setBackgroundColor(0xFF4DB6AC);
      // The strip is the row's only child, so with MATCH_PARENT width it fills the row.
      localLinearLayout.addView(tabs, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,0.5f));

      //recent
      recentsWrap=new FrameLayout(getContext());
      // Page 0 is this FrameLayout rather than the bare photo list. The list and the text view are
      // stacked inside it, and the text view, added last, draws on top.
      recentsWrap.addView(views.get(0));
      TextView emptyView = new TextView(getContext());
      emptyView.setText("No Recent");
      emptyView.setTextSize(18);
      emptyView.setTextColor(0x777778);
      emptyView.setGravity(Gravity.CENTER);
      recentsWrap.addView(emptyView);




      header.addView(localLinearLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                      AndroidUtilities.dp(42)));



      this.addView(pager);

    }


    @Override
    public void onMeasure(int i, int i2) {
      // Both dimensions are forced to EXACTLY with the sizes the parent offered, so the view takes
      // all the space given even when the spec was AT_MOST.
      super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(i), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(i2), MeasureSpec.EXACTLY));
    }

    private class PagesAdapter extends PagerAdapter {

      @Override
      public Object instantiateItem(ViewGroup container, int position) {
        View view;

        // Position 0 returns the wrapper, because list 0 already sits inside recentsWrap and
        // cannot be added to the pager directly.
        if (position==0){
          view=recentsWrap;
        }
        else {
          view=views.get(position);
        }

        container.addView(view);
        return view;
      }

      @Override
      public void destroyItem(ViewGroup container, int position, Object object) {
        View view;
        // This must pick the same view that instantiateItem added, or removeView would not find
        // it.
        if (position==0){
          view=recentsWrap;
        }
        else {
          view=views.get(position);
        }
        container.removeView(view);
      }

      @Override
      public int getCount() {
        return 2;
      }

      @Override
      public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so an identity test matches
        // page and key.
        return view == object;
      }

      @Override
      public CharSequence getPageTitle(int position) {
        return titles[position];
      }
    }
  }




	public interface PhotoAlbumPickerActivityDelegate {
		/**
		 * Called once with the selected photos, from sendSelectedPhotos.
		 */
		public abstract void didSelectPhotos(HashMap<Integer, MediaController.PhotoEntry> photos);
	}


	@Override
	public void on_emojiDidLoaded(Object... args) {
		
	}

	@Override
	public void on_contactsDidLoaded(Object... args) {
		
	}

	@Override
	public void on_recordStopped(Object... p1)
	{
	}

	@Override
	public void on_restoreCompleted(Object... p1)
	{
	}

	@Override
	public void on_stopEncodingService(Object... p1)
	{
	}

	@Override
	public void on_chatDidCreated(Object... p1)
	{
	}

	@Override
	public void on_videoFileDidLoaded(Object... p1)
	{
	}

	@Override
	public void on_filePreparingFailed(Object... p1)
	{
	}

	@Override
	public void on_fileNewChunkAvailable(Object... p1)
	{
	}

	@Override
	public void on_filePreparingStarted(Object... p1)
	{
	}

	@Override
	public void on_chatBackgroundChanged(Object... p1)
	{
	}

	@Override
	public void on_hideEmojiKeyboard(Object... p1)
	{
	}

	@Override
	public void on_onTranslation(Object... p1)
	{
	}

	@Override
	public void on_didLoadGroupName(Object... p1)
	{
	}

	@Override
	public void on_didLoadGroupMembers(Object... p1)
	{
	}

	@Override
	public void on_didGroupCreate(Object... p1)
	{
	}

	@Override
	public void on_didGroupContact(Object... p1)
	{
	}

	@Override
	public void on_mainUserInfoChanged(Object... p1)
	{
	}

	@Override
	public void on_didReceiveSmsCode(Object... p1)
	{
	}

	@Override
	public void on_onContactSelect(Object... p1)
	{
	}

	@Override
	public void on_didGroupInfoMessage(Object... p1)
	{
	}

	@Override
	public void on_didUpdatedConnectionState(Object... p1)
	{
	}


	/**
	 * Row 0 is a blank spacer. Each later row shows columnsCount albums from the list picked by
	 * mode.
	 */
	private class ListAdapter extends BaseFragmentAdapter {
		private Context mContext;
		/**
		 * 0 shows albumsSorted and any other value shows videoAlbumsSorted. The value is also
		 * passed to openPhotoPicker as the picker type.
		 */
		private int mode;

		public ListAdapter(Context context) {
			mContext = context;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int i) {
			return true;
		}

		@Override
		public int getCount() {
			// Example: 5 photo albums with columnsCount 2 give ceil(5 / 2.0) = 3 album rows plus
			// the spacer, so 4 rows. In mode 1 with no video list yet the result is 0, with no
			// spacer row.
			int count = 0;
			if (mode == 0) {
				if (albumsSorted != null) {
					// The float division keeps the remainder so that ceil rounds up, and the
					// compound assignment narrows the double back to int.
					count += Math.ceil(albumsSorted.size() / (float) columnsCount);
				}
				// extra leading spacer row
				count++;
			} else if (videoAlbumsSorted != null) {
				count += Math.ceil(videoAlbumsSorted.size() / (float) columnsCount);
				count++;
			}
			return count;
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			// Ids are the row positions, and hasStableIds declares them stable.
			return i;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// Row 0 is the spacer (type 1), and every other row is an album row (type 0).
			int type = getItemViewType(i);
			if (type == 0) {
				try {
					// Only new cells get a delegate. Recycled cells keep theirs, and it still uses
					// this adapter's mode.
					if (view == null) {
						view = new PhotoPickerAlbumsCell(mContext);
						((PhotoPickerAlbumsCell) view).setDelegate(new PhotoPickerAlbumsCell.PhotoPickerAlbumsCellDelegate() {
							@Override
							public void didSelectAlbum(MediaController.AlbumEntry albumEntry) {
								// The adapter's mode decides the picker type: 0 for photo, 1 for video.
								openPhotoPicker(albumEntry, mode);
							}
						});
					}
					((PhotoPickerAlbumsCell) view).setAlbumsCount(columnsCount);
					for (int a = 0; a < columnsCount; a++) {
						// row 0 is the spacer, so album rows start at 1
						int index = (i - 1) * columnsCount + a;
						// Example with columnsCount 2: row 3 asks for indices 4 and 5. With 5
						// albums, slot 0 gets album 4 and slot 1 is set to null.
						if (mode == 0) {
							if (index < albumsSorted.size()) {
								((PhotoPickerAlbumsCell) view).setAlbum(a, albumsSorted.get(index));
							} else {
								((PhotoPickerAlbumsCell) view).setAlbum(a, null);
							}
						} else {
							if (index < videoAlbumsSorted.size()) {
								((PhotoPickerAlbumsCell) view).setAlbum(a, videoAlbumsSorted.get(index));
							} else {
								((PhotoPickerAlbumsCell) view).setAlbum(a, null);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					ExceptionHandlers.ServerExceptionNotifier(e);
				}
			} else if (type == 1) {
				// The spacer is a plain empty View, made anew each time instead of reusing the
				// recycled view.
				view = new View(getParentActivity());
			}

			return view;
		}

		@Override
		public int getItemViewType(int i) {
			if (i == 0) {
				return 1;
			}
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types, so the ListView recycles album cells only into album rows and
			// spacers only into spacer rows.
			return 2;
		}

		@Override
		public boolean isEmpty() {
			// Always false, so the list is never reported as empty, even when getCount returns 0
			// while the video list is missing.
			return false;
		}
	}

}
