/*
 * Lets a fragment pick or capture a photo, crop it and get the cropped bitmap back.
 * openImageIntent builds a chooser of camera and gallery apps and starts it from parentFragment
 * with request code 455. The host passes results to onActivityResult, which resolves a file path
 * or Uri and hands it to startCrop. startCrop presents a PhotoCropActivity with this object as its
 * delegate, so didFinishEdit later receives the bitmap and forwards it to delegate. parentFragment
 * must be set before either entry point is used, and clear drops both references and resets k.
 */
package com.quasatec.cooee.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.ui.CMHomeActivity;
import com.quasatec.cooee.ui.PhotoCropActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AvatarUpdater implements PhotoCropActivity.PhotoEditActivityDelegate {
    public BaseFragment parentFragment = null;
    /**
     * Read when a request code 13 result arrives, then set back to null once the crop has started.
     */
    private String currentPicturePath = null;
    public AvatarUpdaterDelegate delegate = null;
    /**
     * When this is 1, startCrop adds the "freeform" flag to the crop screen's arguments; any other
     * value leaves the flag out. Set through setK and reset to 0 by clear.
     */
    private int k = 0;
    /**
     * File Uri given to every camera app as EXTRA_OUTPUT in openImageIntent. onActivityResult
     * reads it back for code 455 when the result came from the camera, because the image is then
     * at this location rather than in the result intent.
     */
    private Uri outputFileUri = null;

    public void setK(int Ksrc){
        k = Ksrc;
    }

    public void clear() {
        if (parentFragment != null) {
            parentFragment = null;
        }

        if (delegate != null) {
            delegate = null;
        }

        k = 0;
    }

    /**
     * A file path takes priority over a Uri, and if both are null the bundle carries neither.
     * Casting the parent activity to CMHomeActivity throws ClassCastException for any other host,
     * and a null parentFragment throws NullPointerException; both are caught and reported. If the
     * fragment has no activity, no crop screen opens.
     */
    private void startCrop(String path, Uri uri)
    {
        try {
            CMHomeActivity activity = (CMHomeActivity) parentFragment.getParentActivity();
            if(activity == null){
                return;
            }
            Bundle bundle = new Bundle();
            if (path != null) {
                bundle.putString("photoPath", path);
            } else if (uri != null) {
                bundle.putParcelable("photoUri", uri);
            }
            if(k == 1) {
                bundle.putBoolean("freeform", true);
            }
            PhotoCropActivity cropActivity = new PhotoCropActivity(bundle);
            cropActivity.setDelegate(this);
            activity.presentFragment(cropActivity);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(ex);
        }
    }

    /**
     * Only RESULT_OK results are handled, so cancelled picks are ignored. Code 13 adds the stored
     * picture path to the gallery and crops it, 14 crops the Uri in the result intent, and 455 is
     * the chooser started by openImageIntent.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_OK)
        {
            try {
                if (requestCode == 13)
                {
                    Utilities.addMediaToGallery(currentPicturePath);
                    startCrop(currentPicturePath, null);

                    // Cleared so that a later code 13 result passes null to startCrop instead of
                    // the same file again.
                    currentPicturePath = null;
                }
                else if(requestCode == 14){
                    if (data == null || data.getData() == null) {
                        return;
                    }
                    startCrop(null, data.getData());
                }
                else if(requestCode == 455) {
                    boolean isCamera;
                    Uri pulledUri;
                    // A missing result intent means the camera wrote to outputFileUri
                    if (data == null) {
                        isCamera = true;
                    }
                    else {
                        // The result counts as a camera result only when its action is
                        // ACTION_IMAGE_CAPTURE. Example: a gallery pick with a null action gives
                        // isCamera false, so the Uri comes from data.getData().
                        String action = data.getAction();
                        isCamera = action == null ? false : action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                    }
                    if (isCamera) {
                        pulledUri = outputFileUri;
                    }
                    else {
                        pulledUri = data == null ? null : data.getData();
                    }
                    // If neither source yields a Uri, no crop screen opens.
                    if(pulledUri != null)
                    {
                        startCrop(null, pulledUri);
                    }
                }
            }
            catch(Exception e) {
                e.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(e);
            }
        }
    }

    /**
     * On API 23 and later without read storage permission, requests it with code 4 and returns
     * without showing a chooser, so the caller has to call again after the grant. Otherwise a new
     * output file is created for the camera before any intent is built.
     */
    public void openImageIntent(Activity activity,String Title)
    {
        try {
            if(Build.VERSION.SDK_INT >= 23 && parentFragment != null && parentFragment.getParentActivity() != null && parentFragment.getParentActivity().checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                parentFragment.getParentActivity().requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 4);
                return ;
            }
            File root = Utilities.generatePicturePath();
            outputFileUri = Uri.fromFile(root);

            List<Intent> cameraIntents = new ArrayList<Intent>();
            Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

            PackageManager packageManager = activity.getPackageManager();
            List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);

            // Each camera app gets its own explicit intent carrying the same output Uri, so
            // whichever app is chosen writes to outputFileUri.
            for(ResolveInfo res : listCam)
            {
                String packageName = res.activityInfo.packageName;
                Intent intent = new Intent(captureIntent);
                intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                intent.setPackage(packageName);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                cameraIntents.add(intent);
            }

            Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            List<ResolveInfo> listGallery = packageManager.queryIntentActivities(galleryIntent, 0);
            for(ResolveInfo res : listGallery)
            {
                Intent intent = new Intent(galleryIntent);
                intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

                cameraIntents.add(intent);
            }

            // The first collected intent becomes the chooser's main target and the rest go in as
            // EXTRA_INITIAL_INTENTS. If no camera or gallery app is found the list is empty,
            // remove(0) throws IndexOutOfBoundsException, and the catch below reports it.
            Intent chooserIntent = Intent.createChooser(cameraIntents.remove(0), Title);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));
            parentFragment.startActivityForResult(chooserIntent, 455);
        }
        catch(Exception ex) {
            ex.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(ex);
        }
    }

    public interface AvatarUpdaterDelegate {
        void didCropImage(Bitmap bitmap);
    }

    @Override
    public void didFinishEdit(final Bitmap bitmap, Bundle photoParams) {
        AvatarUpdaterDelegate tempDelegate = null;

        if(delegate != null && bitmap != null) {
            tempDelegate = delegate;
        }
        else {
            return;
        }

        try {
            tempDelegate.didCropImage(bitmap);
        }catch(Exception ex)
        {
            ex.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(ex);
        }
    }
}
