/*
 * Builds the About screen once and returns the same view on later calls. The first call styles the
 * action bar, then stacks the launcher icon, the app name and a version line in a centred vertical
 * layout. The version comes from the package manager; if the lookup fails or the version name is
 * missing, the version line stays empty.
 */
package com.quasatec.cooee.ui;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasatec.cooee.ActionBar.ActionBar;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.component.LayoutHelper;

/**
 * Settings "About": the app's icon, name and installed version (when the package names one).
 */
public class AboutActivity extends BaseFragment {

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        if (fragmentView == null) {
            actionBar.setBackgroundColor(0xff4db6ac);
            actionBar.setItemsBackground(R.drawable.bar_selector);
            actionBar.setBackButtonImage(R.drawable.ic_action_back);
            actionBar.setTitle("About");
            actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
                @Override
                public void onItemClick(int id) {
                    // Only item id -1 is handled, and it closes the screen; any other id does
                    // nothing here.
                    if (id == -1) {
                        finishFragment();
                    }
                }
            });

            LinearLayout linearLayout = new LinearLayout(getParentActivity());
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            linearLayout.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(48), AndroidUtilities.dp(24), 0);
            fragmentView = linearLayout;

            ImageView imageView = new ImageView(getParentActivity());
            imageView.setImageResource(R.drawable.ic_launcher);
            linearLayout.addView(imageView, LayoutHelper.createLinear(72, 72));

            TextView nameTextView = new TextView(getParentActivity());
            nameTextView.setTextColor(0xff212121);
            nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
            nameTextView.setGravity(Gravity.CENTER);
            nameTextView.setText(getParentActivity().getString(R.string.app_name) + " Messenger");
            // With seven all-int arguments this call goes to LayoutHelper's gravity overload,
            // which gives a 16 dp top margin.
            linearLayout.addView(nameTextView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 0, 16, 0, 0));

            TextView versionTextView = new TextView(getParentActivity());
            versionTextView.setTextColor(0xff8a8a8a);
            versionTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            versionTextView.setGravity(Gravity.CENTER);
            String version = "";
            try {
                // versionName can be null even when the lookup succeeds, hence the null check
                // below.
                version = getParentActivity().getPackageManager().getPackageInfo(getParentActivity().getPackageName(), 0).versionName;
            } catch (Exception e) {
                e.printStackTrace();
                // The exception is printed and passed to
                // ExceptionHandlers.ServerExceptionNotifier; the screen still opens, without a
                // version line.
                ExceptionHandlers.ServerExceptionNotifier(e);
            }
            if (version != null && version.length() > 0) {
                versionTextView.setText("Version " + version);
            }
            // The text view is added even when there is no version, and it keeps its 8 dp top
            // margin below the name.
            linearLayout.addView(versionTextView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 0, 8, 0, 0));
        } else {
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null) {
                // A view can have only one parent, so the reused view is detached from its old
                // container before the caller attaches it again. Otherwise adding it would throw
                // IllegalStateException.
                parent.removeView(fragmentView);
            }
        }
        return fragmentView;
    }
}
