/*
 * Shows the media messages that MessageDatabase returns for one chat id as a full-screen swipeable
 * pager, with share, delete and play-video buttons. The arguments give the chat id and the local
 * path of the item to open first. loadImageAdapter fetches the list, builds one page fragment per
 * entry and jumps to the entry whose local path matches. The shared imageList drives the pager,
 * the "n of m" title, the time and sender labels and every button action. onPageSelected refreshes
 * the labels on each swipe, and a delete rebuilds everything through loadImageAdapter.
 */
package com.quasatec.cooee.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quasatec.cooee.ActionBar.ActionBar;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.CMTimeStamp;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.android.DepthPageTransformer;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.MessageDatabase;
import com.quasatec.cooee.messenger.UserConfig;

import java.io.File;
import java.util.List;

import org.jivesoftware.smack.packet.CMMessage;
import org.jivesoftware.smack.util.StringUtils;

public class ChatImageActivity extends BaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Filled by loadImageAdapter. Pager positions, title counts and button handlers all index into
     * it. The adapter captures its size once, when the adapter is built.
     */
    private List<CMMessage> imageList;
    private AppCompatActivity activity;
    /**
     * Replaced with a new instance on every reload, because its page count is fixed at
     * construction.
     */
    private ImagePagerAdapter imagePagerAdapter;
    private ViewPager mPager;
    private ActionBar actionBar;
    private TextView imageTimeText, userName;
    /**
     * Set to the 0-based index by loadImageAdapter. After that, onPageSelected sets it to the 0-based page
     * index, but only when a video page is selected. playVideo reads it as a list index.
     */
    private int position = 0;
    /**
     * Read from the "jid" and "current" arguments in onFragmentCreate. loadImageAdapter returns at
     * once when either is null.
     */
    private String jid, currentImageUrl;
    private ImageButton playImageButton;

    /**
     * The bundle should carry the "jid" and "current" strings that onFragmentCreate reads.
     */
    public ChatImageActivity(Bundle args) {
        super(args);
    }

    @Override
    public boolean onFragmentCreate()
    {
        jid= getArguments().getString("jid");
        currentImageUrl = getArguments().getString("current");
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        // Passes 0 to replace the 0x8c000000 status bar colour that createView set.
        setStatusBarColor(0x00);
        super.onFragmentDestroy();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        // The view is built only once. A later call just detaches it from its old parent so it can
        // be attached again.
        if (fragmentView == null)
        {
            try
            {
                fragmentView = inflater.inflate(R.layout.activity_full_screen_image, container, false);

                imageTimeText = (TextView) fragmentView.findViewById(R.id.full_image_time);
                userName = (TextView) fragmentView.findViewById(R.id.full_image_user_name);
                ImageButton btnShareImage = (ImageButton) fragmentView.findViewById(R.id.full_image_share_button);
                ImageButton btnDeleteImage = (ImageButton) fragmentView.findViewById(R.id.full_image_delete_button);
                playImageButton = (ImageButton) fragmentView.findViewById(R.id.playVideoButton);


                // Stays hidden until loadImageAdapter or onPageSelected reaches an entry of video
                // type.
                playImageButton.setVisibility(View.GONE);

                activity = (AppCompatActivity) getParentActivity();

                // 0x8c000000 is black with alpha 0x8c, so both the status bar and the action bar
                // are translucent over the image.
                setStatusBarColor(0x8c000000);
                actionBar = new ActionBar(getParentActivity());
                actionBar.setBackgroundColor(0x8c000000);
                actionBar.setItemsBackground(R.drawable.bar_selector_style);
                actionBar.setBackButtonImage(R.drawable.ic_action_back);

                // Only id -1 is handled, and it closes the viewer. Other menu ids do nothing.
                actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
                    @Override
                    public void onItemClick(int id) {
                        if (id == -1)
                        {
                            finishFragment();
                        }
                    }
                });
                ((RelativeLayout) fragmentView).addView(actionBar, -1, -2);

                btnShareImage.setOnClickListener(this);
                btnDeleteImage.setOnClickListener(this);
                playImageButton.setOnClickListener(this);

                mPager = (ViewPager) fragmentView.findViewById(R.id.pager);
                // Each page change goes to onPageSelected, which keeps the labels, the play button
                // and position matched to the shown entry.
                mPager.setOnPageChangeListener(this);

                mPager.setPageTransformer(true, new DepthPageTransformer());
                // Keeps one page on each side of the current one alive, so a neighbour is ready
                // before the swipe finishes.
                mPager.setOffscreenPageLimit(1);
                // Runs last because it uses mPager, actionBar, the labels and playImageButton, all
                // assigned above.
                loadImageAdapter();
            }
            catch (Exception ex)
            {
                // A failure is printed and reported. Whatever fragmentView holds at that point is
                // still returned.
                ex.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(ex);
            }
        }
        else
        {
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null) {
                parent.removeView(fragmentView);
            }
        }
        return fragmentView;
    }

    /**
     * Reloads imageList, installs a fresh adapter, selects the entry whose path equals
     * currentImageUrl, then fills the title, play button, time and sender for it. deleteImage
     * calls it after clearing the list. An empty result leaves imageList empty, which deleteImage
     * then checks.
     */
    private void loadImageAdapter() {
        try
        {

            // Without both arguments there is nothing to look up, so the old adapter and labels
            // stay as they are.
            if (jid == null | currentImageUrl == null)
            {
                return;
            }

            imageList = MessageDatabase.getInstance().getPUserImage(jid);

            if (imageList == null || imageList.isEmpty())
            {
                return;
            }
            imagePagerAdapter = new ImagePagerAdapter(activity.getSupportFragmentManager(), imageList.size());
            // notifyDataSetChanged runs right after the adapter is set, before the current item is
            // chosen below.
            mPager.setAdapter(imagePagerAdapter);
            imagePagerAdapter.notifyDataSetChanged();


            int index;

            // Linear search that skips null entries and entries without a local path. For example,
            // with paths [a, b, c] and current b the loop stops at 1, and the title reads "2 of
            // 3".
            for (index = 0; index < imageList.size(); index++)
            {
                if (imageList.get(index) != null && !(imageList.get(index).getMediaLocalURL() == null)) {
                    if (imageList.get(index).getMediaLocalURL().equals(currentImageUrl)) {
                        break;
                    }
                }
            }
            // A path no longer listed (its file was just deleted) opens the first item.
            if (index == imageList.size()) {
                index = 0;
            }
            position = index;
            playImageButton.setVisibility(View.GONE);
            // Moves the pager to the chosen entry. The labels below are filled directly for that
            // same index.
            mPager.setCurrentItem(index);
            actionBar.setTitle((position + 1) + " of " + imageList.size());

            if (imageList.size() >= index)
            {
                actionBar.setTitle((position + 1) +" of "+ imageList.size());
            }
            // MessageType.v marks a video, and only a video shows the play button.
            if (imageList.get(index).getMediaType() == CMMessage.MessageType.v)
            {
                playImageButton.setVisibility(View.VISIBLE);
            }
            else
            {
                playImageButton.setVisibility(View.GONE);
            }

            if (imageList.size() == 1 || index == 0)
            {
                actionBar.setTitle("1 of " + imageList.size());
            }

            // The time label shows the entry's message time as formatted by
            // CMTimeStamp.getDateTime.
            imageTimeText.setText(CMTimeStamp.getDateTime(imageList.get(index).getMessageTime()));

            // A group sender equal to the user's own jid shows as "You". Otherwise the group
            // sender's contact name is used when the media user name contains "g" and a group
            // sender exists, and the media user's contact name in all other cases. A null media
            // user name leaves the label unchanged.
            if (imageList.get(index).getGroupUserName() != null && imageList.get(index).getGroupUserName().equals(UserConfig.getJid()))
            {
                userName.setText("You");
            }
            else
            {
                if (imageList.get(index).getMediaUserName() != null)
                {
                    if (imageList.get(index).getMediaUserName().contains("g") && imageList.get(index).getGroupUserName() != null)
                    {
                        userName.setText(ContactDatabase.getInstance().contactName(imageList.get(index).getGroupUserName()));
                    } else
                    userName.setText(ContactDatabase.getInstance().contactName(imageList.get(index).getMediaUserName()));
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(ex);
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i2)
    {

    }


    /**
     * Gets the 0-based page index and updates the labels for that entry. For example, page 2 of a
     * 5-entry list shows "3 of 5".
     */
    @Override
    public void onPageSelected(int position)
    {
        try
        {
            // Throws for an index outside imageList. The catch below reports that and leaves the
            // labels as they were.
            CMMessage cmMessage = imageList.get(position);

            if (actionBar != null)
            {
                actionBar.setTitle((position + 1)+" of "+ imageList.size());
            }
            if (imageList.get(position).getMediaType() == CMMessage.MessageType.v)
            {
                this.position = position;
                playImageButton.setVisibility(View.VISIBLE);
            }
            else
            {
                playImageButton.setVisibility(View.GONE);
            }
            imageTimeText.setText(CMTimeStamp.getDateTime(cmMessage.getMessageTime()));

            if (imageList.get(position).getGroupUserName() != null && imageList.get(position).getGroupUserName().equals(UserConfig.getJid()))
            {
                userName.setText("You");
            }
            else
            {
                if (cmMessage.getMediaUserName() != null) {
                    // Unlike loadImageAdapter, the test here is whether
                    // StringUtils.isindivisualJid rejects the media user name. In that case the
                    // group sender's contact name is shown, if there is one.
                    if (!StringUtils.isindivisualJid(cmMessage.getMediaUserName()) && cmMessage.getGroupUserName() != null)
                    {
                        userName.setText(ContactDatabase.getInstance().contactName(cmMessage.getGroupUserName()));
                    }
                    else
                    {
                        userName.setText(ContactDatabase.getInstance().contactName(cmMessage.getMediaUserName()));
                    }
                }
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(ex);
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * Creates one ImageDetailFragment per entry, taken from that entry's local path.
     * FragmentStatePagerAdapter can release off-screen fragments and recreate them through getItem
     * later.
     */
    public class ImagePagerAdapter extends FragmentStatePagerAdapter {
        private final int mSize;

        public ImagePagerAdapter(FragmentManager fm, int size) {
            super(fm);
            mSize = size;
            // Hands the viewer's action bar to every ImageDetailFragment through a static field,
            // set before any page is created.
            ImageDetailFragment.actionBar = actionBar;
        }

        @Override
        public int getCount() {
            return mSize;
        }

        @Override
        public Fragment getItem(int position) {

            // Reads imageList when the page is built, so the list must still hold at least mSize
            // entries at that moment.
            return ImageDetailFragment.newInstance(imageList.get(position).getMediaLocalURL());
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }


    }

    @Override
    public void onClick(View v) {
        // Dispatches the three buttons wired in createView by view id. Any other id is ignored.
        switch (v.getId()) {
            case R.id.full_image_share_button:
                shareImage();
                break;
            case R.id.full_image_delete_button:
                deleteImage();
                break;
            case R.id.playVideoButton:
                playVideo();
            break;
            default:
                break;
        }
    }

    /**
     * Opens the entry at position in an external player as video/mp4, but only when it is a video
     * and isMediaUDStatus is true. Otherwise nothing happens. An empty path or a missing file
     * shows a toast instead.
     */
    private void playVideo() {
        try
        {
            if (imageList.get(position).getMediaType() == CMMessage.MessageType.v && imageList.get(position).isMediaUDStatus())
            {
                try
                {

                if (imageList.get(position).getMediaType() == CMMessage.MessageType.v)
                {
                    if (!TextUtils.isEmpty(imageList.get(position).getMediaLocalURL())) {
                        if (new File(imageList.get(position).getMediaLocalURL()).exists()) {
                            // setDataAndType keeps the file URI while adding the video/mp4 type.
                            // Intent.setType on its own would clear the data.
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.fromFile(new File(imageList.get(position).getMediaLocalURL())));
                            intent.setDataAndType(Uri.fromFile(new File(imageList.get(position).getMediaLocalURL())), "video/mp4");
                            getParentActivity().startActivity(intent);
                        } else {
                            Toast.makeText(getParentActivity(), "File dose not exist", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getParentActivity(), "File dose not exist", Toast.LENGTH_SHORT).show();
                    }
                }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(ex);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(ex);
        }
    }

    private void shareImage()
        {
            try
            {
                if (imageList != null && !imageList.isEmpty())
                {

                    String imagePath = imageList.get(mPager.getCurrentItem()).getMediaLocalURL();
                    if (imagePath != null)
                    {
                        try
                        {
                            Intent shareIntent =new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            if (Build.VERSION.SDK_INT < 21)
                            {
                                shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            }
                            else
                            {
                                shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            }
                            // The stored local path is turned into a file URI and passed as the
                            // stream extra.
                            Uri uri = Uri.fromFile(new File(imagePath));
                            shareIntent.setType("image/*");
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            // The chooser lets the user pick the receiving app each time, titled
                            // "Share Image Using ".
                            activity.startActivity(Intent.createChooser(shareIntent,"Share Image Using "));
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                            ExceptionHandlers.ServerExceptionNotifier(ex);
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(ex);
            }
        }

    /**
     * Asks for confirmation first, worded by whether the current page holds a video. The file and
     * the record change only after OK is tapped.
     */
    private void deleteImage()
        {
            try
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
                final int index = mPager.getCurrentItem();

                if(imageList.get(index).getMediaType() == CMMessage.MessageType.v)
                {
                    builder.setMessage("Do you want to delete video?");
                }
                else
                {
                    builder.setMessage("Do you want to delete image?");
                }
                builder.setCancelable(true);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {

                            // Reads the current page again when OK is tapped, instead of using the
                            // index captured when the dialog was built.
                            int index= mPager.getCurrentItem();
                            String messageId = imageList.get(index).getMessageID();
                            String mediaURL  = imageList.get(index).getMediaLocalURL();

                            File file = new File(mediaURL);

                            // The file is removed before the database update, and the message is
                            // marked deleted whether or not the file deletion succeeded.
                            boolean flag = file.delete();

                            MessageDatabase.getInstance().updateMediaDeleted(messageId);

                            // On success the list is cleared and rebuilt from the database, and
                            // the viewer closes if nothing remains. If the file could not be
                            // deleted, the viewer closes at once.
                            if (flag)
                            {
                                imageList.clear();
                                loadImageAdapter();

                                if (imageList.size() == 0)
                                {
                                    finishFragment();
                                }
                            }
                            else
                            {
                                finishFragment();
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            ExceptionHandlers.ServerExceptionNotifier(e);
                        }

                    }
                });
                builder.setNegativeButton("Cancel", null);
                showAlertDialog(builder);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(ex);
            }
        }

    @Override
    public boolean needAddActionBar() {
        return false;
    }
}
