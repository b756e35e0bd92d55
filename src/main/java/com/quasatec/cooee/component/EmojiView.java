/*
 * Builds a vertical keyboard panel with three modes chosen by setType: an emoji picker, a list of
 * preset messages, and a hold-to-record audio panel. init creates one GridView and
 * EmojiGridAdapter per entry of Emoji.data and shows them as ViewPager pages under an icon tab
 * strip with a backspace button. Page 0 holds recent emoji, wrapped with a "No Recent" label.
 * Tapping an emoji reports it to the Listener and then reorders Emoji.data[0] through addToRecent.
 * saveRecents stores that list as a comma-joined string in the "emoji" shared preferences, and
 * loadRecents reads it back. The audio panel drives the MediaController singleton from touches on
 * the record button and shows its timer as mm:ss.
 */
package com.quasatec.cooee.component;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.Emoji;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.MediaController;
import com.quasatec.cooee.ui.emoji.Emojicon;

import java.util.ArrayList;

public class EmojiView extends LinearLayout {

    /**
     * Receives emoji taps, backspace and preset picks; every call site checks it for null, so the
     * view works with no listener set.
     */
    private Listener listener;
    /**
     * Set on touch down and cleared on release or when a move leaves the button, so
     * cancelRecording runs at most once per press.
     */
    private boolean isRecording = false;
    private ViewPager pager;
    private LinearLayout localLinearLayout;
    private LinearLayout audioLinearLayout;
    private ImageView localImageView;
    private TextView recordCancelMessage;
    private ImageButton audioRecordButton;
    private TextView audioTime;
    private FrameLayout recentsWrap;
    /**
     * Kept parallel to views, Emoji.data and the pager pages: index i is category i, and index 0
     * is the recents list.
     */
    private ArrayList<EmojiGridAdapter> adapters = new ArrayList<EmojiGridAdapter>();
    private ArrayList<GridView> views = new ArrayList<GridView>();
    private ListView listView;
    /**
     * Mode last passed to setType: 0 emoji, 1 presets, 2 audio.
     */
    private int type = 0;

    /**
     * Looked up by page position in getPageIconResId, so it needs one entry per Emoji.data
     * category.
     */
    private int[] icons = {
            R.drawable.ic_emoji_recent,
            R.drawable.ic_emoji_smile,
            R.drawable.ic_emoji_flower,
            R.drawable.ic_emoji_bell,
            R.drawable.ic_emoji_car,
            R.drawable.ic_emoji_symbol
    };

    public EmojiView(Context context) {
        super(context);
        init();
    }

    public EmojiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EmojiView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);

        // One grid per category; AUTO_FIT derives the column count from the grid width divided by
        // the fixed column width, which is wider on tablets.
        for (int i = 0; i < Emoji.data.length; i++) {
            final GridView gridView = new GridView(getContext());

            if (AndroidUtilities.isTablet()) {
                gridView.setColumnWidth(AndroidUtilities.dp(55));
            } else {
                gridView.setColumnWidth(AndroidUtilities.dp(40));
            }
            gridView.setNumColumns(GridView.AUTO_FIT);
            views.add(gridView);

            // The adapter keeps the array reference, so page 0's adapter is repointed whenever
            // addToRecent or loadRecents assigns a new array to Emoji.data[0].
            EmojiGridAdapter adapter = new EmojiGridAdapter(Emoji.data[i]);
            gridView.setAdapter(adapter);
            AndroidUtilities.setListViewEdgeEffectColor(gridView, 0xff999999);
            adapters.add(adapter);
        }

        setBackgroundColor(0xff222222);
        pager = new ViewPager(getContext());
        pager.setAdapter(new EmojiPagesAdapter());

        PagerSlidingTabStrip tabs = new PagerSlidingTabStrip(getContext());
        tabs.setViewPager(pager);
        tabs.setShouldExpand(true);
        tabs.setIndicatorColor(0xff33b5e5);
        tabs.setIndicatorHeight(AndroidUtilities.dp(2));
        tabs.setUnderlineHeight(AndroidUtilities.dp(2));
        tabs.setUnderlineColor(0x66000000);
        tabs.setTabBackground(0);

        localLinearLayout = new LinearLayout(getContext());
        localLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Weight 1 lets the tab strip take the width left after the 61dp backspace button added
        // later in this row.
        localLinearLayout.addView(tabs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        localImageView = new ImageView(getContext());
        localImageView.setImageResource(R.drawable.ic_smiles_backspace);
        localImageView.setScaleType(ImageView.ScaleType.CENTER);
        localImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onBackspace();
                }
            }
        });

        // Stacks a 1dp divider, the timer label, the record button and the cancel hint.
        audioLinearLayout = new LinearLayout(getContext());
        audioLinearLayout.setOrientation(LinearLayout.VERTICAL);

        View dView = new View(getContext());
        dView.setBackgroundColor(Color.parseColor("#e0e0e0"));
        LinearLayout.LayoutParams dLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(1));
        audioLinearLayout.addView(dView, dLayoutParams);

        audioTime = new TextView(getContext());
        audioTime.setText("00:00");
        audioTime.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Regular.ttf"));
        audioTime.setTextSize(1,16);
        // One LayoutParams instance is shared by the label, the button and the hint, so all three
        // are centred with the same 3dp top margin.
        LinearLayout.LayoutParams tlayoutparam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tlayoutparam.gravity = Gravity.CENTER_HORIZONTAL;
        tlayoutparam.topMargin = AndroidUtilities.dp(3);
        audioLinearLayout.addView(audioTime, tlayoutparam);

        audioRecordButton = new ImageButton(getContext());
        audioRecordButton.setBackground(null);
        audioRecordButton.setImageResource(R.drawable.record_inactive);

        audioLinearLayout.addView(audioRecordButton, tlayoutparam);

        recordCancelMessage = new TextView(getContext());
        recordCancelMessage.setText("Drag the button out to cancel");
        recordCancelMessage.setVisibility(GONE);
        audioLinearLayout.addView(recordCancelMessage, tlayoutparam);

        localLinearLayout.addView(localImageView, new LinearLayout.LayoutParams(AndroidUtilities.dp(61), ViewGroup.LayoutParams.MATCH_PARENT));

        // The pager shows this FrameLayout instead of grid 0; setEmptyView makes the grid give way
        // to the label while its adapter count is zero.
        recentsWrap = new FrameLayout(getContext());
        recentsWrap.addView(views.get(0));
        TextView textView = new TextView(getContext());
        textView.setText("No Recent");
        textView.setTextSize(18);
        textView.setTextColor(0xff777778);
        textView.setGravity(Gravity.CENTER);
        recentsWrap.addView(textView);
        views.get(0).setEmptyView(textView);
        // Children stack top to bottom in the order added: the 48dp tab row, the audio panel, the
        // pager, then the preset list.
        addView(localLinearLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(48)));

        addView(audioLinearLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(pager);
        // Recents are loaded before the check below, so stored recents keep page 0 as the starting
        // page.
        loadRecents();

        // With no recents, the pager opens on the first real category (page 1) instead of the
        // empty recents page.
        if (Emoji.data[0] == null || Emoji.data[0].length == 0) {
            pager.setCurrentItem(1);
        }

        listView = new ListView(getContext());
        // The preset list is read once here, so later changes to "PresetMessages" are not shown
        // until a new view is built.
        PresetAdapter adapter = new PresetAdapter(ApplicationLoader.getTinyDB().getListString("PresetMessages"));
        listView.setAdapter(adapter);
        listView.setVisibility(GONE);
        AndroidUtilities.setListViewEdgeEffectColor(listView, 0xff999999);
        setBackgroundColor(0xff222222);
        addView(listView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // View.post moves the label update onto the UI thread; for example 75 seconds gives
        // minutes 1 and sec 15, shown as "01:15".
        MediaController.getInstance().setOnTimerChangedListener(new MediaController.OnTimerChangedListener() {
            @Override
            public void onTimerChanged(final int seconds) {
                if (audioTime != null) {
                    audioTime.post(new Runnable() {
                        private int minutes;
                        private int sec;
                        private String timeString;
                        @Override
                        public void run() {
                            this.minutes = seconds / 60;
                            this.sec = seconds % 60;
                            this.timeString = String.format("%02d:%02d", this.minutes,this.sec);
                            audioTime.setText(""+this.timeString);

                        }
                    });
                }

            }

            @Override
            public void onRecordCompleted() {
                if (audioTime != null) {
                    audioTime.post(new Runnable() {
                        @Override
                        public void run() {
                            audioTime.setText("00:00");
                        }
                    });
                }
            }
        });

        audioRecordButton.setOnTouchListener(new OnTouchListener() {
            private Rect rect;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                try {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        audioRecordButton.setImageResource(R.drawable.record_active);
                        isRecording = true;
                        recordCancelMessage.setVisibility(VISIBLE);
                        // The button bounds are stored in parent coordinates at press time;
                        // ACTION_MOVE adds the view's left and top to the touch point to compare
                        // in the same space. For example, left 100 and x -5 gives 95, which is
                        // outside.
                        rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                        MediaController.getInstance().startRecording();
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        audioRecordButton.setImageResource(R.drawable.record_inactive);
                        isRecording = false;
                        MediaController.getInstance().stopRecording();
                        recordCancelMessage.setVisibility(GONE);
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // dragging the finger outside the button cancels the recording
                        if (isRecording) {
                            // Leaving the bounds cancels the recording, and isRecording stops it
                            // from being cancelled again. Release still runs the ACTION_UP branch.
                            if (!rect.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY()) && isRecording) {
                                isRecording = false;
                                MediaController.getInstance().cancelRecording();

                            }
                        }
                    }
                    // Passes the event on to the button's own handling; returning true consumes
                    // the whole gesture so the move and up events keep arriving here. Exceptions
                    // are logged and reported, not rethrown.
                    view.onTouchEvent(event);
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }
                return true;
            }
        });


    }

    // Moves the emoji to the front of the recents page, keeping at most 50 entries.
    private void addToRecent(Emojicon code) {

        // Taps made while the recents page is showing leave the list unchanged.
        if (pager.getCurrentItem() == 0) {
            return;
        }
        ArrayList<Emojicon> positionChanged = new ArrayList<Emojicon>();
        boolean found = false;
        // Entries match by emoji string. A match moves to the front and the rest keep their order;
        // otherwise the new one is prepended. For example, [A,B,C] with C gives [C,A,B], and with
        // D gives [D,A,B,C].
        for (Emojicon data : Emoji.data[0]) {
            if (code.getEmoji().equals(data.getEmoji())) {
                positionChanged.add(0, code);
                found=true;
            } else {
                positionChanged.add(data);
            }
        }

        if(!found){
            positionChanged.add(0, code);
        }

        // Caps the list at 50, dropping from the tail: 50 entries plus a new one gives 51, and the
        // last is cut.
        Emoji.data[0] = new Emojicon[Math.min(positionChanged.size(), 50)];
        for (int a = 0; a < Emoji.data[0].length; a++) {
            Emoji.data[0][a] = positionChanged.get(a);
        }
        // A new array was built, so the adapter must be repointed before notifying it.
        adapters.get(0).data = Emoji.data[0];
        adapters.get(0).notifyDataSetChanged();
        saveRecents();
    }

    /**
     * Joins emoji strings with commas under key "recents"; commit writes synchronously. Reading
     * back splits on commas, so the round trip assumes no emoji string contains one.
     */
    private void saveRecents() {
        try {
            ArrayList<String> arr = new ArrayList<String>();
            for (Emojicon code : Emoji.data[0]) {
                arr.add(code.getEmoji());
            }
            getContext().getSharedPreferences("emoji", Context.MODE_PRIVATE).edit().putString("recents", TextUtils.join(",", arr)).commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }


    }

    /**
     * A missing or empty stored string leaves Emoji.data[0] and the adapter as they are. Otherwise
     * each comma-separated piece becomes an Emojicon via fromChars in a fresh array.
     */
    public void loadRecents() {
        try {
            String arrStr = getContext().getSharedPreferences("emoji", Context.MODE_PRIVATE).getString("recents", "");
            String[] arr = null;
            if (arrStr != null && arrStr.length() > 0) {
                arr = arrStr.split(",");
                Emoji.data[0] = new Emojicon[arr.length];
            }
            if (arr != null) {
                for (int a = 0; a < arr.length; a++) {
                    Emoji.data[0][a] = Emojicon.fromChars(arr[a]);
                }
                adapters.get(0).data = Emoji.data[0];
                adapters.get(0).notifyDataSetChanged();
            }
        }catch (Exception e)
        {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Forces EXACTLY on both axes, so this view takes the full size its parent offers even
        // when laid out as wrap_content.
        super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void invalidateViews() {
        // Makes each category grid rebuild its child views from its adapter.
        for (GridView gridView : views) {
            if (gridView != null) {
                gridView.invalidateViews();
            }
        }
    }

    /**
     * Callbacks from this panel; all run from click handlers on the UI thread.
     */
    public interface Listener {

        void onEmojiSelected(String emoji);

        void onBackspace();

        void onPresetMessageSelected(String msg);

    }

    public int getType() {
        return type;
    }

    /**
     * Hides all four sections and resets the background before showing the ones for the mode; any
     * value other than 0, 1 or 2 leaves every section hidden.
     */
    public void setType(int i) {
        type = i;
        setBackgroundColor(0xff222222);
        if (listView != null) {
            listView.setVisibility(View.GONE);
        }
        if (audioLinearLayout != null) {
            audioLinearLayout.setVisibility(View.GONE);
        }
        if (localLinearLayout != null) {
            localLinearLayout.setVisibility(View.GONE);
        }
        if (pager != null) {
            pager.setVisibility(View.GONE);
        }
        if (i == 0) {
            if (localLinearLayout != null) {
                localLinearLayout.setVisibility(View.VISIBLE);
            }
            if (pager != null) {
                pager.setVisibility(View.VISIBLE);
            }
        } else if (i == 1) {
            // Preset mode shows only the list, on a grey background.
            setBackgroundColor(0xff616161);
            if (listView != null) {
                listView.setVisibility(View.VISIBLE);
            }
        } else if (i == 2) {
            // Audio mode shows only the recording panel, on white.
            setBackgroundColor(0xffffffff);
            if (audioLinearLayout != null) {
                audioLinearLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Renders each preset message as a TextView, reusing the recycled cell when given. The text is
     * also stored as the tag, so a click reports the text of the row it is bound to.
     */
    private class PresetAdapter extends BaseAdapter {

        ArrayList<String> data;

        public PresetAdapter(ArrayList<String> data) {
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View cell, ViewGroup parent) {
            TextView textView = (TextView) cell;
            if (textView == null) {
                textView = new TextView(getContext());
            }
            textView.setTextColor(0xffeeeeee);
            textView.setPadding(28, 28, 28, 28);
            textView.setTextSize(1,20);
            textView.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Regular.ttf"));
            textView.setBackgroundResource(R.drawable.list_selector);
            textView.setText(data.get(position));
            textView.setTag(data.get(position));
            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onPresetMessageSelected(view.getTag().toString());
                    }
                }
            });
            return textView;
        }

        /**
         * Ignores a null observer instead of passing it to the base class.
         */
        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            if (observer != null) {
                super.unregisterDataSetObserver(observer);
            }
        }


    }

    /**
     * One page per grid, with page 0 shown as recentsWrap. The same View objects are added and
     * removed on each instantiate and destroy, and isViewFromObject compares by identity.
     */
    private class EmojiPagesAdapter extends PagerAdapter implements PagerSlidingTabStrip.IconTabProvider {

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            container.removeView(position == 0 ? recentsWrap : views.get(position));
        }

        @Override
        public int getCount() {
            // Equals Emoji.data.length, since init adds one grid per category.
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = position == 0 ? recentsWrap : views.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            if (observer != null) {
                super.unregisterDataSetObserver(observer);
            }
        }

        @Override
        public int getPageIconResId(int position) {
            return icons[position];
        }

    }

    /**
     * Backs one category grid. addToRecent and loadRecents replace data for page 0, so getCount
     * follows the current array.
     */
    private class EmojiGridAdapter extends BaseAdapter {

        Emojicon[] data;

        public EmojiGridAdapter(Emojicon[] data) {
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.length;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            EmojiTextView imageView = (EmojiTextView) view;
            if (imageView == null) {
                // Cells are made square: their height is set to the width the grid gives them.
                imageView = new EmojiTextView(getContext()) {
                    @Override
                    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(widthMeasureSpec));
                    }
                };
                imageView.setEmojiconSize(AndroidUtilities.dp(28));
                // Attached once per new cell, but reads the tag at click time, so a recycled cell
                // reports the emoji it currently shows. The listener is told first, then the
                // recents list is updated.
                imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onEmojiSelected(((Emojicon) view.getTag()).getEmoji());
                        }
                        addToRecent((Emojicon) view.getTag());
                    }
                });
                imageView.setBackgroundResource(R.drawable.list_selector);
            }
            // Each array slot must hold an Emojicon; a null entry would fail here.
            imageView.setText(data[i].getEmoji());
            imageView.setTag(data[i]);
            return imageView;
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            if (observer != null) {
                super.unregisterDataSetObserver(observer);
            }
        }

    }

}
