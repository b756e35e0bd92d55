/*
 * Lays out up to four album squares in one row and reports taps through a delegate. setAlbumsCount
 * decides how many squares take space, and setAlbum fills or blanks one square and records its
 * entry. The click listener finds that entry again through the index stored as each view's tag.
 * onMeasure recomputes the size and position of the squares from the row width on every pass, so
 * the row height is one square plus its top gap.
 */
package com.quasatec.cooee.Cells;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.ImageLoader;
import com.quasatec.cooee.android.MediaController;

/**
 * One row of the album grid: up to albumsCount squares, each an album's cover with its name and
 * photo count; a tap tells the delegate which album was chosen.
 */
public class PhotoPickerAlbumsCell extends FrameLayout {

    /**
     * Receives the entry stored for the tapped square.
     */
    public interface PhotoPickerAlbumsCellDelegate {
        void didSelectAlbum(MediaController.AlbumEntry albumEntry);
    }

    private static final int MAX_ALBUMS = 4;

    /**
     * Parallel arrays indexed 0 to 3: the view at an index shows the entry at the same index.
     */
    private AlbumView[] albumViews = new AlbumView[MAX_ALBUMS];
    private MediaController.AlbumEntry[] albumEntries = new MediaController.AlbumEntry[MAX_ALBUMS];
    /**
     * Number of squares used for sizing, clamped to MAX_ALBUMS.
     */
    private int albumsCount;
    private PhotoPickerAlbumsCellDelegate delegate;

    /**
     * A square with the cover filling it and a 28dp translucent strip across the bottom for the
     * name and count.
     */
    private class AlbumView extends FrameLayout {

        private ImageView imageView;
        private TextView nameTextView;
        private TextView countTextView;

        public AlbumView(Context context) {
            super(context);
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            LinearLayout bottom = new LinearLayout(context);
            bottom.setOrientation(LinearLayout.HORIZONTAL);
            bottom.setBackgroundColor(0x7f000000);
            bottom.setPadding(AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8), 0);
            bottom.setGravity(Gravity.CENTER_VERTICAL);
            addView(bottom, new LayoutParams(LayoutParams.MATCH_PARENT, AndroidUtilities.dp(28), Gravity.LEFT | Gravity.BOTTOM));

            nameTextView = new TextView(context);
            nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            nameTextView.setTextColor(0xffffffff);
            nameTextView.setSingleLine(true);
            nameTextView.setEllipsize(TextUtils.TruncateAt.END);
            // Weight 1 gives the name all the width the count leaves, so a long name ellipsizes
            // instead of pushing the count out.
            bottom.addView(nameTextView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));

            countTextView = new TextView(context);
            countTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            countTextView.setTextColor(0xffaaaaaa);
            countTextView.setSingleLine(true);
            countTextView.setPadding(AndroidUtilities.dp(4), 0, 0, 0);
            bottom.addView(countTextView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public PhotoPickerAlbumsCell(Context context) {
        super(context);
        for (int a = 0; a < MAX_ALBUMS; a++) {
            albumViews[a] = new AlbumView(context);
            // Hidden until setAlbum gives the square an entry.
            albumViews[a].setVisibility(INVISIBLE);
            // The tag is the index the listener uses to look up albumEntries.
            albumViews[a].setTag(a);
            albumViews[a].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps are ignored while no delegate is set.
                    if (delegate != null) {
                        delegate.didSelectAlbum(albumEntries[(Integer) view.getTag()]);
                    }
                }
            });
            addView(albumViews[a]);
        }
    }

    public void setAlbumsCount(int count) {
        // A count of 6 gives 4, for example. Squares past the count are GONE, so they neither draw
        // nor take clicks.
        albumsCount = Math.min(count, MAX_ALBUMS);
        for (int a = 0; a < MAX_ALBUMS; a++) {
            albumViews[a].setVisibility(a < albumsCount ? VISIBLE : GONE);
        }
        requestLayout();
    }

    public void setDelegate(PhotoPickerAlbumsCellDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * A null album leaves the square empty.
     */
    public void setAlbum(int index, MediaController.AlbumEntry albumEntry) {
        // Indexes outside 0 to 3 are ignored.
        if (index < 0 || index >= MAX_ALBUMS) {
            return;
        }
        // Stored even when null, so the click lookup sees the current entry.
        albumEntries[index] = albumEntry;
        AlbumView albumView = albumViews[index];
        if (albumEntry == null) {
            // Hides the square and returns before any text or image is set.
            albumView.setVisibility(INVISIBLE);
            return;
        }
        albumView.setVisibility(VISIBLE);
        albumView.nameTextView.setText(albumEntry.bucketName);
        albumView.countTextView.setText(String.valueOf(albumEntry.photos.size()));
        if (albumEntry.coverPhoto != null && albumEntry.coverPhoto.path != null) {
            // The cover loads from its path with the empty photo as placeholder, and a different
            // mode argument is passed for video covers.
            ImageLoader.getInstance().loadImage(albumEntry.coverPhoto.path, R.drawable.empty_photo,
                    albumEntry.coverPhoto.isVideo ? 5 : 3, albumView.imageView);
        } else {
            albumView.imageView.setImageResource(R.drawable.empty_photo);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // At least 1, so a row with no albums divides by one and not by zero.
        int count = Math.max(albumsCount, 1);
        // Width minus one 4dp gap before, between and after the squares, shared equally. At a
        // density where dp(4) is 12px, a 1080px row with 4 albums gives (1080 - 5*12) / 4 = 255px
        // per square.
        int itemWidth = (MeasureSpec.getSize(widthMeasureSpec) - (count + 1) * AndroidUtilities.dp(4)) / count;
        for (int a = 0; a < MAX_ALBUMS; a++) {
            // All four views get params, visible or not, before super measures them, because the
            // sizes are set here and not by the parent. In the example, square 1 starts at (255 +
            // 12) * 1 + 12 = 279px.
            LayoutParams layoutParams = (LayoutParams) albumViews[a].getLayoutParams();
            layoutParams.topMargin = AndroidUtilities.dp(4);
            layoutParams.leftMargin = (itemWidth + AndroidUtilities.dp(4)) * a + AndroidUtilities.dp(4);
            layoutParams.width = itemWidth;
            layoutParams.height = itemWidth;
            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        }
        // The height is one square plus its 4dp top margin, 267px in the example; there is no gap
        // at the bottom.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(4) + itemWidth, MeasureSpec.EXACTLY));
    }
}
