/*
 * Letter column for alphabetical lists: a 54dp wide cell whose centred text shows one letter in
 * upper case. Its size comes from the layout params it sets on itself.
 */
package com.quasatec.cooee.Cells;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quasatec.cooee.android.AndroidUtilities;

/**
 * The letter of an alphabetical section, shown in the 54dp column at the left of the rows.
 */
public class LetterSectionCell extends FrameLayout {

    private TextView textView;

    public LetterSectionCell(Context context) {
        super(context);
        // The default height is 64dp; setCellHeight replaces these params.
        setLayoutParams(new ViewGroup.LayoutParams(AndroidUtilities.dp(54), AndroidUtilities.dp(64)));
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        textView.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Medium.ttf"));
        textView.setTextColor(0xff808080);
        textView.setGravity(Gravity.CENTER);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setLetter(String letter) {
        // Upper-cases whatever is given; a null letter throws here.
        textView.setText(letter.toUpperCase());
    }

    /**
     * height in pixels
     */
    public void setCellHeight(int height) {
        // The width stays 54dp and only the height changes; the value is not passed through dp.
        setLayoutParams(new ViewGroup.LayoutParams(AndroidUtilities.dp(54), height));
    }
}
