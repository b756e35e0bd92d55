/*
 * Builds the screen's view once and reuses it afterwards. createView sets up the action bar, a
 * three-column grid with an empty-text fallback, and a tap handler. onResume reloads mediaList
 * from MessageDatabase and tells the adapter. The adapter takes its count and cells from mediaList
 * and asks ImageLoader for each thumbnail. The jid read in onFragmentCreate feeds both the query
 * and the bundle passed on a tap.
 */
package com.quasatec.cooee.android;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasatec.cooee.ActionBar.ActionBar;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.R;
import com.quasatec.cooee.component.LayoutHelper;
import com.quasatec.cooee.ui.ChatImageActivity;

import org.jivesoftware.smack.packet.CMMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The shared media of the chat "jid": a grid of the downloaded photos and videos, newest first. A
 * tap opens ChatImageActivity at that item. The list is read again on each resume, so items
 * deleted in the viewer go away.
 */
public class MediaActivity extends BaseFragment {

    private GridView gridView;
    private ListAdapter listAdapter;
    private String jid;
    /**
     * Starts empty so the adapter can count before the first resume; each resume replaces the list
     * rather than editing it.
     */
    private List<CMMessage> mediaList = new ArrayList<CMMessage>();

    public MediaActivity(Bundle args) {
        super(args);
    }

    @Override
    public boolean onFragmentCreate() {
        // getString returns null if the arguments carry no "jid".
        jid = getArguments().getString("jid");
        return super.onFragmentCreate();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        // The first call builds the view. Later calls detach it from its old parent, because a
        // view can have only one parent.
        if (fragmentView == null) {
            actionBar.setBackgroundColor(0xff4db6ac);
            actionBar.setItemsBackground(R.drawable.bar_selector);
            actionBar.setBackButtonImage(R.drawable.ic_action_back);
            actionBar.setAllowOverlayTitle(true);
            actionBar.setTitle("Shared Media");
            actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
                @Override
                public void onItemClick(int id) {
                    // -1 is the only id handled, and it closes this screen.
                    if (id == -1) {
                        finishFragment();
                    }
                }
            });

            fragmentView = new FrameLayout(getParentActivity());

            TextView emptyView = new TextView(getParentActivity());
            emptyView.setTextColor(0xff808080);
            emptyView.setTextSize(20);
            emptyView.setGravity(Gravity.CENTER);
            emptyView.setText("No shared media");
            ((FrameLayout) fragmentView).addView(emptyView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

            gridView = new GridView(getParentActivity());
            // Columns stretch to share the width; with MediaCell's square measuring, each cell is
            // a square as wide as its column.
            gridView.setNumColumns(3);
            gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            gridView.setHorizontalSpacing(AndroidUtilities.dp(4));
            gridView.setVerticalSpacing(AndroidUtilities.dp(4));
            gridView.setPadding(AndroidUtilities.dp(4), AndroidUtilities.dp(4), AndroidUtilities.dp(4), AndroidUtilities.dp(4));
            // Without clipping, items scroll through the padding area instead of being cut at it.
            gridView.setClipToPadding(false);
            // The grid hides itself and shows emptyView whenever the adapter's count is 0.
            gridView.setEmptyView(emptyView);
            listAdapter = new ListAdapter(getParentActivity());
            gridView.setAdapter(listAdapter);
            ((FrameLayout) fragmentView).addView(gridView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Guards against a tap on a position that the current list no longer holds.
                    if (i < 0 || i >= mediaList.size()) {
                        return;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("jid", jid);
                    // The viewer gets this item's local path as the starting item, plus the jid to
                    // load the same chat's media.
                    bundle.putString("current", mediaList.get(i).getMediaLocalURL());
                    presentFragment(new ChatImageActivity(bundle));
                }
            });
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
        try {
            // A null result becomes an empty list. On an exception the previous list stays.
            List<CMMessage> list = MessageDatabase.getInstance().getPUserImage(jid);
            mediaList = list != null ? list : new ArrayList<CMMessage>();
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
        // The adapter is still null if a resume comes before createView.
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }

    private class ListAdapter extends BaseAdapter {
        private Context mContext;

        public ListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return mediaList.size();
        }

        @Override
        public Object getItem(int i) {
            return mediaList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is just the position, so ids change when the list is reloaded.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Cells are made only when none is offered for reuse. Because ImageLoader keys loads
            // by view, a reused cell won't receive an older row's image.
            if (view == null) {
                view = new MediaCell(mContext);
            }
            MediaCell cell = (MediaCell) view;
            CMMessage message = mediaList.get(i);
            // Only media type v counts as video; every other type is loaded as a picture.
            boolean isVideo = message.getMediaType() == CMMessage.MessageType.v;
            cell.playImage.setVisibility(isVideo ? View.VISIBLE : View.GONE);
            // type 5 is a video's first frame, 3 a picture's thumbnail
            ImageLoader.getInstance().loadImage(message.getMediaLocalURL(), R.drawable.empty_photo, isVideo ? 5 : 3, cell.photoImage);
            return view;
        }
    }

    /**
     * A square thumbnail, with the play mark over videos.
     */
    private class MediaCell extends FrameLayout {
        public ImageView photoImage;
        public ImageView playImage;

        public MediaCell(Context context) {
            super(context);
            photoImage = new ImageView(context);
            photoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(photoImage, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
            playImage = new ImageView(context);
            playImage.setImageResource(R.drawable.video_play);
            addView(playImage, LayoutHelper.createFrame(40, 40, Gravity.CENTER));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Passing the width spec as the height makes each cell exactly as tall as it is wide.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }
}
