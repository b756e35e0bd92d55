/*
 * Lays out one photo-grid square as stacked children of a single FrameLayout: the photo fills the
 * cell, the check frame and check box sit at the top right, and the edited mark sits at the bottom
 * left. The owner assigns itemWidth and the public child fields directly, and onMeasure reads
 * itemWidth on every layout pass.
 */
package com.quasatec.cooee.Cells;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.component.CheckBox;

/**
 * One square of a photo grid, itemWidth pixels a side: the photo, a check box in the top right
 * corner (checkFrame is its larger touch area) and a mark in the bottom left for edited photos.
 */
public class PhotoPickerPhotoCell extends FrameLayout {

    public ImageView photoImage;
    public FrameLayout checkFrame;
    public CheckBox checkBox;
    public ImageView editedImage;
    public int itemWidth;

    public PhotoPickerPhotoCell(Context context) {
        super(context);
        photoImage = new ImageView(context);
        photoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(photoImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        checkFrame = new FrameLayout(context);
        // Added before the check box, so the box draws over this frame, because FrameLayout draws
        // its children in the order they were added.
        addView(checkFrame, new LayoutParams(AndroidUtilities.dp(42), AndroidUtilities.dp(42), Gravity.RIGHT | Gravity.TOP));

        checkBox = new CheckBox(context);
        LayoutParams checkParams = new LayoutParams(AndroidUtilities.dp(30), AndroidUtilities.dp(30), Gravity.RIGHT | Gravity.TOP);
        checkParams.topMargin = AndroidUtilities.dp(6);
        checkParams.rightMargin = AndroidUtilities.dp(6);
        addView(checkBox, checkParams);

        editedImage = new ImageView(context);
        editedImage.setImageResource(R.drawable.ic_action_crop);
        editedImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Starts GONE and nothing in this class shows it, so whoever binds the cell sets its
        // visibility.
        editedImage.setVisibility(GONE);
        LayoutParams editedParams = new LayoutParams(AndroidUtilities.dp(24), AndroidUtilities.dp(24), Gravity.LEFT | Gravity.BOTTOM);
        editedParams.leftMargin = AndroidUtilities.dp(4);
        editedParams.bottomMargin = AndroidUtilities.dp(4);
        addView(editedImage, editedParams);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both specs ignore what the parent offers and use itemWidth EXACTLY, so the cell is
        // always square: an itemWidth of 100 gives 100 by 100, and 0 gives an empty cell.
        super.onMeasure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY));
    }
}
