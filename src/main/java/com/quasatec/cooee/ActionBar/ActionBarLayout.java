package com.quasatec.cooee.ActionBar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.quasatec.cooee.android.AndroidUtilities;

import java.util.ArrayList;

/**
 * The stack of screens (BaseFragments) of one activity. Only the screen on top is shown: its
 * action bar above its view. The activity passes its lifecycle, results and the back key on to
 * the layout, which hands them to the screen on top.
 */
public class ActionBarLayout extends FrameLayout {

    public ArrayList<BaseFragment> fragmentsStack = null;
    protected Activity parentActivity;
    private LinearLayout containerView;
    private DrawerLayoutContainer drawerLayoutContainer;

    public ActionBarLayout(Context context) {
        super(context);
        parentActivity = (Activity) context;
        containerView = new LinearLayout(context);
        containerView.setOrientation(LinearLayout.VERTICAL);
        addView(containerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Uses stack as the list of screens, bottom first; its top screen, if any, is shown.
     */
    public void init(ArrayList<BaseFragment> stack) {
        fragmentsStack = stack;
        for (BaseFragment fragment : fragmentsStack) {
            fragment.setParentLayout(this);
        }
        if (!fragmentsStack.isEmpty()) {
            showFragment(getLastFragment());
        }
    }

    public void setDrawerLayoutContainer(DrawerLayoutContainer layout) {
        drawerLayoutContainer = layout;
    }

    public DrawerLayoutContainer getDrawerLayoutContainer() {
        return drawerLayoutContainer;
    }

    private BaseFragment getLastFragment() {
        if (fragmentsStack == null || fragmentsStack.isEmpty()) {
            return null;
        }
        return fragmentsStack.get(fragmentsStack.size() - 1);
    }

    /**
     * Puts the fragment's views in the container, in place of the views shown before.
     */
    private void showFragment(BaseFragment fragment) {
        containerView.removeAllViews();
        boolean addActionBar = fragment.needAddActionBar() && fragment.actionBar != null;
        if (addActionBar && fragment.actionBar.getParent() != null) {
            ((ViewGroup) fragment.actionBar.getParent()).removeView(fragment.actionBar);
        }
        View view = fragment.createView(LayoutInflater.from(parentActivity), containerView);
        if (addActionBar && fragment.actionBar.getParent() == null) {
            containerView.addView(fragment.actionBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        if (view != null) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            containerView.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        }
    }

    public boolean presentFragment(BaseFragment fragment) {
        return presentFragment(fragment, false, false);
    }

    public boolean presentFragment(BaseFragment fragment, boolean removeLast) {
        return presentFragment(fragment, removeLast, false);
    }

    /**
     * Puts fragment on top of the stack and shows it; with removeLast the screen that was on top
     * leaves the stack. Screens change without animation. False when the fragment refuses in
     * onFragmentCreate.
     */
    public boolean presentFragment(BaseFragment fragment, boolean removeLast, boolean forceWithoutAnimation) {
        if (fragment == null || fragmentsStack == null) {
            return false;
        }
        fragment.setParentLayout(this);
        if (!fragment.onFragmentCreate()) {
            return false;
        }
        if (parentActivity.getCurrentFocus() != null) {
            AndroidUtilities.hideKeyboard(parentActivity.getCurrentFocus());
        }
        BaseFragment previousFragment = getLastFragment();
        if (previousFragment != null) {
            previousFragment.onPause();
        }
        fragmentsStack.add(fragment);
        showFragment(fragment);
        fragment.onResume();
        if (removeLast && previousFragment != null) {
            fragmentsStack.remove(previousFragment);
            destroyFragment(previousFragment);
        }
        fragment.onOpenAnimationEnd();
        return true;
    }

    private void destroyFragment(BaseFragment fragment) {
        fragment.onFragmentDestroy();
        fragment.isFinished = true;
    }

    /**
     * Closes the screen on top and shows the one beneath it again. The last screen is not
     * closed: the activity finishes instead.
     */
    public void closeLastFragment() {
        if (fragmentsStack == null || fragmentsStack.isEmpty()) {
            return;
        }
        if (fragmentsStack.size() == 1) {
            parentActivity.finish();
            return;
        }
        if (parentActivity.getCurrentFocus() != null) {
            AndroidUtilities.hideKeyboard(parentActivity.getCurrentFocus());
        }
        BaseFragment lastFragment = getLastFragment();
        lastFragment.onPause();
        fragmentsStack.remove(lastFragment);
        destroyFragment(lastFragment);
        BaseFragment previousFragment = getLastFragment();
        showFragment(previousFragment);
        previousFragment.onResume();
    }

    /**
     * Takes fragment out of the stack: the screen on top is closed, one beneath it just leaves.
     */
    public void removeFragmentFromStack(BaseFragment fragment) {
        if (fragmentsStack == null || !fragmentsStack.contains(fragment)) {
            return;
        }
        if (fragment == getLastFragment()) {
            closeLastFragment();
            return;
        }
        fragmentsStack.remove(fragment);
        destroyFragment(fragment);
    }

    /**
     * The activity's back key: closes an open drawer, else an open search field, else asks the
     * screen on top and closes it when it agrees.
     */
    public void onBackPressed() {
        if (drawerLayoutContainer != null && drawerLayoutContainer.isDrawerOpened()) {
            drawerLayoutContainer.closeDrawer(false);
            return;
        }
        BaseFragment lastFragment = getLastFragment();
        if (lastFragment == null) {
            parentActivity.finish();
            return;
        }
        if (lastFragment.actionBar != null && lastFragment.actionBar.isSearchFieldVisible()) {
            lastFragment.actionBar.closeSearchField();
            return;
        }
        if (lastFragment.onBackPressed() && lastFragment == getLastFragment()) {
            closeLastFragment();
        }
    }

    public void onResume() {
        BaseFragment lastFragment = getLastFragment();
        if (lastFragment != null) {
            lastFragment.onResume();
        }
    }

    public void onPause() {
        BaseFragment lastFragment = getLastFragment();
        if (lastFragment != null) {
            lastFragment.onPause();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        BaseFragment lastFragment = getLastFragment();
        if (lastFragment != null) {
            lastFragment.onActivityResultFragment(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        BaseFragment lastFragment = getLastFragment();
        if (lastFragment != null) {
            lastFragment.onRequestPermissionsResultFragment(requestCode, permissions, grantResults);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        AndroidUtilities.checkDisplaySize();
        BaseFragment lastFragment = getLastFragment();
        if (lastFragment != null) {
            lastFragment.onConfigurationChanged(newConfig);
        }
    }

    public void onLowMemory() {
        if (fragmentsStack == null) {
            return;
        }
        for (BaseFragment fragment : fragmentsStack) {
            fragment.onLowMemory();
        }
    }
}
