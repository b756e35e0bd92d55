/*
 * Makes ClickableSpan links in TextView text react to touch: a press selects the link's text and a
 * release runs its onClick, while other touches fall through to ArrowKeyMovementMethod.
 */
package com.quasatec.cooee.android;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class MyMovementMethod extends ArrowKeyMovementMethod {

	private static MyMovementMethod sInstance;
	/**
	 * Returns one shared instance, created on the first call.
	 */
	public static MovementMethod getInstance() {
		if (sInstance == null)
			sInstance = new MyMovementMethod();

		return sInstance;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer,
			MotionEvent event) {

		int action = event.getAction();

		if (action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_DOWN) {
			int x = (int) event.getX();
			int y = (int) event.getY();
			// Moves the touch point from view coordinates into layout coordinates by removing
			// padding and adding scroll; a tap at x 50 with 16 px left padding and no scroll gives
			// x 34.
			x -= widget.getTotalPaddingLeft();
			y -= widget.getTotalPaddingTop();
			x += widget.getScrollX();
			y += widget.getScrollY();
			Layout layout = widget.getLayout();
			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);

			// An empty range at the tapped offset returns the spans covering it; when spans
			// overlap, only the first one returned is used.
			ClickableSpan[] link = buffer.getSpans(off, off,
					ClickableSpan.class);

			if (link.length != 0) {
				if (action == MotionEvent.ACTION_UP) {
					link[0].onClick(widget);
				} else if (action == MotionEvent.ACTION_DOWN) {
					Selection.setSelection(buffer,
							buffer.getSpanStart(link[0]),
							buffer.getSpanEnd(link[0]));
				}

				// Consuming the event keeps the superclass from also moving the selection.
				return true;
			}
		}

		return super.onTouchEvent(widget, buffer, event);
	}

}
