package com.quasatec.cooee.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quasatec.cooee.ActionBar.ActionBar;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.ImageLoader;

import java.net.URLConnection;

/**
 * One page of ChatImageActivity's pager: the picture at a local path fitted to the screen, or the
 * first frame of a video. A tap shows or hides the viewer's action bar, which the pager's adapter
 * hands over in the static actionBar field.
 */
public class ImageDetailFragment extends Fragment {

    private static final String IMAGE_DATA_EXTRA = "extra_image_data";

    public static ActionBar actionBar;

    private String imageUrl;
    private ImageView imageView;

    public static Fragment newInstance(String imageUrl) {
        ImageDetailFragment fragment = new ImageDetailFragment();
        Bundle args = new Bundle();
        args.putString(IMAGE_DATA_EXTRA, imageUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageUrl = getArguments() != null ? getArguments().getString(IMAGE_DATA_EXTRA) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        imageView = new ImageView(getActivity());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (actionBar != null) {
                    actionBar.setVisibility(actionBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            }
        });
        return imageView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String mimeType = imageUrl != null ? URLConnection.guessContentTypeFromName(imageUrl) : null;
        // type 5 is a video's first frame, 7 a picture at screen size
        ImageLoader.getInstance().loadImage(imageUrl, R.drawable.empty_photo, mimeType != null && mimeType.startsWith("video") ? 5 : 7, imageView);
    }
}
