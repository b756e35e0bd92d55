/*
 * Profile photo viewer for the contact named by the "jid" argument. It builds a transparent
 * FrameLayout with a default-avatar ImageView and a centred ProgressBar above it. If
 * ContactDatabase has a local file for the jid and that file exists, the file is loaded. Otherwise
 * loadAvatar shows the jid-keyed image and, when a server URL is known, runs ProfileDownload,
 * saves the downloaded path and shows it. The status bar takes the action bar colour while the
 * screen is open and is reset to 0 on destroy.
 */
package com.quasatec.cooee.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.quasatec.cooee.ActionBar.ActionBar;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.Model.RosterDetails;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.ImageLoader;
import com.quasatec.cooee.android.ProfileDownload;

import java.io.File;

public class UserActivity extends BaseFragment {

    /**
     * ARGB value: alpha 0x8C is 140 of 255, so about 55 percent opaque black.
     */
    private static final int ACTIONBAR_COLOR = 0x8C000000;

    private ImageView imageView;
    private ProgressBar progressBar;
    private String jid;

    public UserActivity(Bundle args) {
        super(args);
    }

    @Override
    public boolean onFragmentCreate() {
        if (getArguments() != null) {
            // jid stays null without arguments or without a "jid" key. createView then skips the
            // profile lookup, leaving the default avatar and a visible spinner.
            jid = getArguments().getString("jid");
        }
        return super.onFragmentCreate();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        if (fragmentView == null) {
            actionBar.setTitle("Profile");
            actionBar.setBackgroundColor(ACTIONBAR_COLOR);
            actionBar.setItemsBackground(R.drawable.bar_selector_style);
            actionBar.setBackButtonImage(R.drawable.ic_action_back);

            actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
                @Override
                public void onItemClick(int id) {
                    if (id == -1) {
                        finishFragment();
                    }
                }
            });

            fragmentView = new FrameLayout(getParentActivity());
            fragmentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            fragmentView.setBackgroundColor(Color.TRANSPARENT);

            imageView=new ImageView(getParentActivity());
            ((FrameLayout) fragmentView).addView(imageView);

            // The cast holds because addView without params attaches FrameLayout.LayoutParams. The
            // params only exist after addView, so this must come after it. The margins leave 12dp
            // at top, left and right, with none at the bottom.
            FrameLayout.LayoutParams layoutParams= (FrameLayout.LayoutParams) imageView.getLayoutParams();
            layoutParams.topMargin= AndroidUtilities.dp(12);
            layoutParams.rightMargin= AndroidUtilities.dp(12);
            layoutParams.leftMargin= AndroidUtilities.dp(12);
            layoutParams.width= ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height= ViewGroup.LayoutParams.MATCH_PARENT;
            imageView.setLayoutParams(layoutParams);
            imageView.setImageResource(R.drawable.avatar);

            // Added after the image view, so FrameLayout draws the spinner on top of it.
            progressBar=new ProgressBar(getParentActivity());
            ((FrameLayout) fragmentView).addView(progressBar);
            FrameLayout.LayoutParams layoutParams1= (FrameLayout.LayoutParams) progressBar.getLayoutParams();
            layoutParams1.gravity= Gravity.CENTER;
            layoutParams1.width= ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams1.height=ViewGroup.LayoutParams.WRAP_CONTENT;
            progressBar.setLayoutParams(layoutParams1);

            setStatusBarColor(ACTIONBAR_COLOR);
            if(jid!=null){
                try{
                    RosterDetails rosterDetails=ContactDatabase.getInstance().loadUserProfile(jid);
                    if(rosterDetails.getLocalUrl()!=null){
                        // A stored path can point to a file that no longer exists, so existence is
                        // checked before use; a missing file falls back to loadAvatar.
                        if(new File(rosterDetails.getLocalUrl()).exists()){
                            ImageLoader.getInstance().loadImage(rosterDetails.getLocalUrl(), R.drawable.avatar, 3, imageView);
                            progressBar.setVisibility(View.GONE);
                        }else{
                            loadAvatar(rosterDetails);
                        }
                    }else{
                        loadAvatar(rosterDetails);
                    }
                }catch (Exception e){
                    // Any failure in the lookup or loading is printed and reported, leaving the
                    // views as built.
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }
            }
        } else {
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null) {
                parent.removeView(fragmentView);
            }
        }
        return fragmentView;
    }

    private void loadAvatar(RosterDetails rosterDetails){
        try{
            // Shows the jid-keyed image and hides the spinner straight away, before any download
            // starts.
            ImageLoader.getInstance().loadImage(jid, R.drawable.avatar, 1, imageView);
            progressBar.setVisibility(View.GONE);
            if(rosterDetails.getServerUlr()!=null){
                ProfileDownload download =new ProfileDownload(rosterDetails.getServerUlr());
                download.setDelegate(new ProfileDownload.ProfileDelegate() {
                    @Override
                    public void didProfileLoaded(String url) {
                        // Only a non-empty path to an existing file is accepted. The saved record
                        // is built fresh with just the jid and that path, not taken from the
                        // loaded record.
                        if(!TextUtils.isEmpty(url) && new File(url).exists()){
                            RosterDetails rosterDetails=new RosterDetails();
                            rosterDetails.setJid(jid);
                            rosterDetails.setLocalUrl(url);
                            ContactDatabase.getInstance().addUserProfileData(rosterDetails);
                            ImageLoader.getInstance().loadImage(rosterDetails.getLocalUrl(), R.drawable.avatar, 3, imageView);
                            if(progressBar!=null){
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    }
                });
                download.execute();
            }else{
                // No server URL means there is nothing to download, so the default avatar is
                // shown.
                imageView.setImageResource(R.drawable.avatar);
                progressBar.setVisibility(View.GONE);
            }
        }catch (Exception e){
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        // 0 is fully transparent in ARGB, so this undoes the tint set in createView.
        setStatusBarColor(0);
    }

}
