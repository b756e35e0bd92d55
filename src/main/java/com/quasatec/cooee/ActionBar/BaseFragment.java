package com.quasatec.cooee.ActionBar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One screen in an ActionBarLayout's stack. The layout calls onFragmentCreate when the screen is
 * presented (false refuses it), createView each time the screen comes to the top, onResume and
 * onPause as it comes to and leaves the top, and onFragmentDestroy when it leaves the stack.
 * createView may return the same cached fragmentView again; the actionBar is put above it
 * unless needAddActionBar is false, in which case the screen places actionBar itself.
 */
public class BaseFragment {

    private static int lastClassGuid = 0;

    boolean isFinished = false;
    protected AlertDialog visibleDialog = null;

    public View fragmentView;
    public ActionBarLayout parentLayout;
    public ActionBar actionBar;
    public int classGuid;
    public Bundle arguments;
    public boolean swipeBackEnabled = true;

    public BaseFragment() {
        classGuid = ++lastClassGuid;
    }

    public BaseFragment(Bundle args) {
        arguments = args;
        classGuid = ++lastClassGuid;
    }

    public View createView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    public Bundle getArguments() {
        return arguments;
    }

    protected void setParentLayout(ActionBarLayout layout) {
        parentLayout = layout;
        if (parentLayout != null && actionBar == null) {
            actionBar = new ActionBar(parentLayout.getContext());
        }
    }

    public Activity getParentActivity() {
        if (parentLayout != null) {
            return parentLayout.parentActivity;
        }
        return null;
    }

    public boolean presentFragment(BaseFragment fragment) {
        return parentLayout != null && parentLayout.presentFragment(fragment);
    }

    public boolean presentFragment(BaseFragment fragment, boolean removeLast) {
        return parentLayout != null && parentLayout.presentFragment(fragment, removeLast);
    }

    public boolean presentFragment(BaseFragment fragment, boolean removeLast, boolean forceWithoutAnimation) {
        return parentLayout != null && parentLayout.presentFragment(fragment, removeLast, forceWithoutAnimation);
    }

    /**
     * Takes this screen out of the stack; when it is on top, the screen beneath comes back.
     */
    public void finishFragment() {
        finishFragment(true);
    }

    public void finishFragment(boolean animated) {
        removeSelfFromStack();
    }

    public void removeSelfFromStack() {
        if (isFinished || parentLayout == null) {
            return;
        }
        parentLayout.removeFragmentFromStack(this);
    }

    public boolean onFragmentCreate() {
        return true;
    }

    public void onFragmentDestroy() {
        isFinished = true;
        if (visibleDialog != null && visibleDialog.isShowing()) {
            visibleDialog.dismiss();
        }
        visibleDialog = null;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onOpenAnimationEnd() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onLowMemory() {
    }

    /**
     * Back pressed while this screen is on top: true lets the layout close it.
     */
    public boolean onBackPressed() {
        return true;
    }

    public boolean needAddActionBar() {
        return true;
    }

    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void saveSelfArgs(Bundle args) {
    }

    public void restoreSelfArgs(Bundle args) {
    }

    /**
     * The result comes back to the screen on top through onActivityResultFragment.
     */
    public void startActivityForResult(Intent intent, int requestCode) {
        if (getParentActivity() != null) {
            getParentActivity().startActivityForResult(intent, requestCode);
        }
    }

    public void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= 21 && getParentActivity() != null) {
            getParentActivity().getWindow().setStatusBarColor(color);
        }
    }

    /**
     * Shows the dialog built from builder in place of any dialog this screen still shows.
     */
    public void showAlertDialog(AlertDialog.Builder builder) {
        if (getParentActivity() == null || getParentActivity().isFinishing()) {
            return;
        }
        if (visibleDialog != null && visibleDialog.isShowing()) {
            visibleDialog.dismiss();
        }
        visibleDialog = builder.show();
        visibleDialog.setCanceledOnTouchOutside(true);
    }
}
