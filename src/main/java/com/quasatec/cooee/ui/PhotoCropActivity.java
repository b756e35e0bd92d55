/*
 * Decodes the picture once in onFragmentCreate, downsampled by powers of two against the longer
 * display side, and keeps it in imageToCrop. The inner PhotoCropView reads that field and freeform
 * directly. The view fits the picture and places the first frame in onSizeChanged, moves or
 * resizes cropRect in view coordinates from touch events, and draws from imageRect and cropRect.
 * On done, getCroppedBitmap maps cropRect back to picture pixels, and the result goes to the
 * delegate together with the fragment's arguments.
 */
package com.quasatec.cooee.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.quasatec.cooee.ActionBar.ActionBar;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.ExceptionHandlers;

import java.io.InputStream;

/**
 * Crops the picture given as "photoPath" (a file, preferred) or "photoUri". The frame is square
 * unless "freeform" is set; dragging inside it moves it, dragging a corner resizes it. Done hands
 * the cropped bitmap to the delegate and closes the screen. A picture that can't be read refuses
 * the screen (presentFragment returns false).
 */
public class PhotoCropActivity extends BaseFragment {

    /**
     * Receives the cropped bitmap along with the Bundle this screen was created with.
     */
    public interface PhotoEditActivityDelegate {
        void didFinishEdit(Bitmap bitmap, Bundle bundle);
    }

    /**
     * Menu id of the check item; the click handler compares against it to tell done apart from id
     * -1.
     */
    private static final int done_button = 1;

    private PhotoEditActivityDelegate delegate;
    private Bitmap imageToCrop;
    private boolean freeform;
    private PhotoCropView cropView;

    public PhotoCropActivity(Bundle args) {
        super(args);
    }

    @Override
    public boolean onFragmentCreate() {
        try {
            // getArguments() is used without a null check; a null Bundle throws here, the
            // exception is caught below, and imageToCrop stays null, so the screen is refused.
            freeform = getArguments().getBoolean("freeform", false);
            String photoPath = getArguments().getString("photoPath");
            Uri photoUri = getArguments().getParcelable("photoUri");
            // The longer display side caps the decoded size; 1280 is used while the display size
            // is still zero.
            int size = Math.max(AndroidUtilities.displaySize.x, AndroidUtilities.displaySize.y);
            if (size <= 0) {
                size = 1280;
            }
            // A path wins over a Uri when both are given. Each source is decoded twice: first with
            // inJustDecodeBounds to read only outWidth and outHeight, then for real with the
            // computed inSampleSize.
            if (photoPath != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(photoPath, options);
                options.inSampleSize = sampleSize(options, size);
                options.inJustDecodeBounds = false;
                imageToCrop = BitmapFactory.decodeFile(photoPath, options);
            } else if (photoUri != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // A content stream can't be rewound after the bounds pass, so a second stream is
                // opened for the real decode.
                InputStream stream = ApplicationLoader.applicationContext.getContentResolver().openInputStream(photoUri);
                BitmapFactory.decodeStream(stream, null, options);
                stream.close();
                options.inSampleSize = sampleSize(options, size);
                options.inJustDecodeBounds = false;
                stream = ApplicationLoader.applicationContext.getContentResolver().openInputStream(photoUri);
                imageToCrop = BitmapFactory.decodeStream(stream, null, options);
                stream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
        // An unreadable source, a decode failure or the absence of both arguments leaves
        // imageToCrop null; PhotoCropView needs it to be non-null.
        if (imageToCrop == null) {
            return false;
        }
        return super.onFragmentCreate();
    }

    /**
     * Keeps doubling while the next halving still leaves the longer side at least size. Example: a
     * 4000×3000 picture with size 1280 gives 4000/2 = 2000 ≥ 1280, so sample becomes 2; then
     * 4000/4 = 1000 < 1280, so the loop stops and the picture decodes at about 2000×1500. If the
     * bounds pass failed, outWidth is -1 and the sample stays 1.
     */
    private static int sampleSize(BitmapFactory.Options options, int size) {
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= size) {
            sample *= 2;
        }
        return sample;
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        // The delegate is dropped on destroy so it is neither called nor held afterwards.
        delegate = null;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        if (fragmentView == null) {
            actionBar.setBackgroundColor(0xff333333);
            actionBar.setItemsBackground(R.drawable.bar_selector);
            actionBar.setBackButtonImage(R.drawable.ic_action_back);
            actionBar.setAllowOverlayTitle(true);
            actionBar.setTitle("Crop image");
            actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
                @Override
                public void onItemClick(int id) {
                    if (id == -1) {
                        finishFragment();
                    } else if (id == done_button) {
                        try {
                            // Before the first layout imageRect is still empty, and
                            // getCroppedBitmap then returns the whole picture.
                            Bitmap bitmap = cropView.getCroppedBitmap();
                            if (delegate != null && bitmap != null) {
                                delegate.didFinishEdit(bitmap, getArguments());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ExceptionHandlers.ServerExceptionNotifier(e);
                        }
                        // The screen closes even if cropping threw or no delegate is set.
                        finishFragment();
                    }
                }
            });
            actionBar.createMenu().addItemWithWidth(done_button, R.drawable.ic_check, AndroidUtilities.dp(56));

            // The crop view is the whole content, and it draws imageToCrop, which onFragmentCreate
            // made sure is non-null.
            cropView = new PhotoCropView(getParentActivity());
            fragmentView = cropView;
        } else {
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null) {
                parent.removeView(fragmentView);
            }
        }
        return fragmentView;
    }

    public void setDelegate(PhotoEditActivityDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * The picture fitted into the view with the crop frame over it; the part outside the frame is
     * dimmed.
     */
    private class PhotoCropView extends View {

        private Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private Paint dimPaint = new Paint();
        private Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * imageRect is where the picture is drawn, in view pixels; cropRect is the frame in the
         * same coordinates and is kept on the picture by the touch code.
         */
        private RectF imageRect = new RectF();
        private RectF cropRect = new RectF();
        // 0 nothing, 1 moving the frame, 2..5 dragging the left-top, right-top, left-bottom,
        // right-bottom corner
        private int dragging;
        /**
         * The previous touch point; a move is applied as the delta from it, so it is updated on
         * every down and move.
         */
        private float lastX, lastY;

        public PhotoCropView(Context context) {
            super(context);
            setBackgroundColor(0xff000000);
            dimPaint.setColor(0x7f000000);
            framePaint.setColor(0xffffffff);
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setStrokeWidth(AndroidUtilities.dp(2));
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Fits the picture into the view, less a 14dp margin on each side, keeping its aspect
            // ratio, and centres it. Example: a 1080×1920 view at density 3 (42px padding) and a
            // 2000×1500 picture give scale = min(996/2000, 1836/1500) = 0.498, so the picture is
            // drawn at 996×747 with its top at (1920−747)/2 = 586.5.
            float padding = AndroidUtilities.dp(14);
            float scale = Math.min((w - padding * 2) / imageToCrop.getWidth(), (h - padding * 2) / imageToCrop.getHeight());
            float bitmapWidth = imageToCrop.getWidth() * scale;
            float bitmapHeight = imageToCrop.getHeight() * scale;
            imageRect.set((w - bitmapWidth) / 2, (h - bitmapHeight) / 2, (w + bitmapWidth) / 2, (h + bitmapHeight) / 2);
            // Every size change resets the frame: freeform selects the whole picture, and square
            // mode selects the largest centred square, whose side is the shorter drawn side.
            if (freeform) {
                cropRect.set(imageRect);
            } else {
                float side = Math.min(bitmapWidth, bitmapHeight);
                cropRect.set(imageRect.centerX() - side / 2, imageRect.centerY() - side / 2, imageRect.centerX() + side / 2, imageRect.centerY() + side / 2);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            int action = event.getAction();
            // Corners are tested before the inside, so a touch near a corner resizes rather than
            // moves. near accepts a 48dp box centred on each corner, partly outside the frame, and
            // when a small frame makes these boxes overlap, the earlier corner in this order wins.
            if (action == MotionEvent.ACTION_DOWN) {
                float touch = AndroidUtilities.dp(24);
                if (near(x, y, cropRect.left, cropRect.top, touch)) {
                    dragging = 2;
                } else if (near(x, y, cropRect.right, cropRect.top, touch)) {
                    dragging = 3;
                } else if (near(x, y, cropRect.left, cropRect.bottom, touch)) {
                    dragging = 4;
                } else if (near(x, y, cropRect.right, cropRect.bottom, touch)) {
                    dragging = 5;
                } else if (cropRect.contains(x, y)) {
                    dragging = 1;
                } else {
                    dragging = 0;
                }
                lastX = x;
                lastY = y;
                // Returning false for a touch off the frame means this view gets no further events
                // of that gesture.
                return dragging != 0;
            } else if (action == MotionEvent.ACTION_MOVE) {
                if (dragging == 1) {
                    // Each step is clamped so the frame can't leave the picture: dx lies between
                    // the room on the left (imageRect.left − cropRect.left, zero or negative) and
                    // the room on the right. Example: with 10px of room on the right, a 25px drag
                    // moves the frame 10px.
                    float dx = Math.max(imageRect.left - cropRect.left, Math.min(imageRect.right - cropRect.right, x - lastX));
                    float dy = Math.max(imageRect.top - cropRect.top, Math.min(imageRect.bottom - cropRect.bottom, y - lastY));
                    cropRect.offset(dx, dy);
                } else if (dragging >= 2) {
                    resize(x, y);
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                dragging = 0;
                return true;
            }
            return super.onTouchEvent(event);
        }

        private boolean near(float x, float y, float pointX, float pointY, float distance) {
            return Math.abs(x - pointX) <= distance && Math.abs(y - pointY) <= distance;
        }

        /**
         * The corner opposite the dragged one stays; the frame keeps a minimum size and stays on
         * the picture.
         */
        private void resize(float x, float y) {
            // Codes 2 and 4 are the left corners and 2 and 3 the top ones; the opposite corner is
            // the fixed point the new frame is measured from.
            boolean left = dragging == 2 || dragging == 4;
            boolean top = dragging == 2 || dragging == 3;
            float fixedX = left ? cropRect.right : cropRect.left;
            float fixedY = top ? cropRect.bottom : cropRect.top;
            float minSize = AndroidUtilities.dp(50);
            // The finger is clamped to the picture first, and then each side is given at least
            // 50dp.
            x = Math.max(imageRect.left, Math.min(imageRect.right, x));
            y = Math.max(imageRect.top, Math.min(imageRect.bottom, y));
            float width = Math.max(minSize, left ? fixedX - x : x - fixedX);
            float height = Math.max(minSize, top ? fixedY - y : y - fixedY);
            if (!freeform) {
                // In square mode the side is the larger of the two drags, capped by the room from
                // the fixed corner to the picture edges in both directions. Example: a width of
                // 300 and a height of 200, with 400 of room across and 250 down, give a side of
                // min(300, 250) = 250.
                float maxWidth = left ? fixedX - imageRect.left : imageRect.right - fixedX;
                float maxHeight = top ? fixedY - imageRect.top : imageRect.bottom - fixedY;
                width = height = Math.min(Math.max(width, height), Math.min(maxWidth, maxHeight));
            }
            cropRect.set(left ? fixedX - width : fixedX, top ? fixedY - height : fixedY, left ? fixedX : fixedX + width, top ? fixedY : fixedY + height);
            // intersect trims any part that the 50dp minimum pushed past the picture edge.
            cropRect.intersect(imageRect);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(imageToCrop, null, imageRect, bitmapPaint);
            // Four bands dim the picture around the frame: full-width strips above and below it,
            // then side strips only at the frame's height, so no area is darkened twice.
            canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropRect.top, dimPaint);
            canvas.drawRect(imageRect.left, cropRect.bottom, imageRect.right, imageRect.bottom, dimPaint);
            canvas.drawRect(imageRect.left, cropRect.top, cropRect.left, cropRect.bottom, dimPaint);
            canvas.drawRect(cropRect.right, cropRect.top, imageRect.right, cropRect.bottom, dimPaint);
            canvas.drawRect(cropRect, framePaint);
        }

        /**
         * The part of the picture under the frame, in the picture's own pixels.
         */
        public Bitmap getCroppedBitmap() {
            if (imageRect.width() <= 0 || imageRect.height() <= 0) {
                return imageToCrop;
            }
            // One factor serves both axes because the picture was scaled uniformly. Example: a
            // 2000px-wide picture drawn 996px wide gives a scale of about 2.008, so a frame 100px
            // from the drawn left edge starts at picture pixel 200.
            float scale = imageToCrop.getWidth() / imageRect.width();
            int x = Math.max(0, (int) ((cropRect.left - imageRect.left) * scale));
            int y = Math.max(0, (int) ((cropRect.top - imageRect.top) * scale));
            // Width and height are capped at what remains of the picture from x and y, because
            // float rounding can reach past the edge; a size of zero or less falls back to the
            // whole picture.
            int width = Math.min(imageToCrop.getWidth() - x, (int) (cropRect.width() * scale));
            int height = Math.min(imageToCrop.getHeight() - y, (int) (cropRect.height() * scale));
            if (width <= 0 || height <= 0) {
                return imageToCrop;
            }
            return Bitmap.createBitmap(imageToCrop, x, y, width, height);
        }
    }
}
