/*
 * Builds the launcher activity and prints its view tree. The tree is walked depth first from the
 * window's decor view, one line per visible view, with the indent growing by two spaces per level.
 */
package com.quasatec.cooee;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quasatec.cooee.ui.CMHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (mvn -q test -Dtest=RunApp): starts the launcher activity under
 * Robolectric and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() {
        // setup() takes the activity through create, start and resume, so the tree printed is the
        // one a user would first see.
        CMHomeActivity activity = Robolectric.buildActivity(CMHomeActivity.class).setup().get();
        System.out.println("Started " + activity.getClass().getName());
        print(activity.getWindow().getDecorView(), "");
    }

    /**
     * An invisible or gone view is skipped together with all its children. A TextView adds its
     * text in quotes only when it is non-empty, so a layout holding one label prints as
     * "LinearLayout" followed by "  TextView \"Chats\"".
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
