/*
 * Draws section headers over list rows after the rows themselves are drawn. Each pass walks the
 * visible children, maps each one to a section through the adapter, and draws that section's
 * header once, at its first visible row. The top row's header is pinned with the help of
 * nextSectionTop. getHeader gets and caches one header view per section, and measures and lays it
 * out by hand because it is never added as a child.
 */
package com.quasatec.cooee.component;

import android.app.Activity;
import android.graphics.Canvas;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quasatec.cooee.Adapter.BaseSectionsAdapter;

/**
 * A ListView for a BaseSectionsAdapter: each visible section's header view (a letter) is drawn
 * over the left of the section's first row, and the top section's header stays pinned at the top
 * until the next section pushes it up.
 */
public class SectionsListView extends ListView {

    private BaseSectionsAdapter sectionsAdapter;
    private SparseArray<View> headers = new SparseArray<View>();

    public SectionsListView(Activity activity) {
        super(activity);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // The cached header views are handed back to the adapter for reuse, so they are dropped
        // whenever the adapter changes.
        headers.clear();
        sectionsAdapter = adapter instanceof BaseSectionsAdapter ? (BaseSectionsAdapter) adapter : null;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (sectionsAdapter == null || getChildCount() == 0) {
            return;
        }
        int firstPosition = getFirstVisiblePosition();
        int previousSection = -1;
        for (int a = 0; a < getChildCount(); a++) {
            int section = sectionsAdapter.getSectionForPosition(firstPosition + a);
            // Rows with a negative section get no header, and later rows of a section already
            // drawn are skipped.
            if (section < 0 || section == previousSection) {
                continue;
            }
            previousSection = section;
            View header = getHeader(section);
            int top = getChildAt(a).getTop();
            if (a == 0) {
                // The pinned header sits at the top, or above it when the next section's first row
                // is closer than its height.
                top = Math.min(0, nextSectionTop(section) - header.getMeasuredHeight());
                // Example: a 40 px header with the next section's first row at 25 gives min(0,
                // -15) = -15, so the header is pushed 15 px up. This clamp stops it at -40, fully
                // hidden.
                top = Math.max(top, -header.getMeasuredHeight());
            }
            canvas.save();
            canvas.translate(getPaddingLeft(), top);
            header.draw(canvas);
            canvas.restore();
        }
    }

    private int nextSectionTop(int section) {
        int firstPosition = getFirstVisiblePosition();
        for (int a = 1; a < getChildCount(); a++) {
            if (sectionsAdapter.getSectionForPosition(firstPosition + a) != section) {
                return getChildAt(a).getTop();
            }
        }
        // When no other section is on screen, this value keeps the pinned header at 0; subtracting
        // a header height from it cannot overflow.
        return Integer.MAX_VALUE;
    }

    private View getHeader(int section) {
        View header = sectionsAdapter.getSectionHeaderView(section, headers.get(section), this);
        headers.put(section, header);
        ViewGroup.LayoutParams layoutParams = header.getLayoutParams();
        int width = layoutParams != null && layoutParams.width > 0 ? layoutParams.width : getWidth();
        int heightSpec = layoutParams != null && layoutParams.height > 0
                ? MeasureSpec.makeMeasureSpec(layoutParams.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        // Laid out at the origin because dispatchDraw places it by translating the canvas.
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        return header;
    }
}
