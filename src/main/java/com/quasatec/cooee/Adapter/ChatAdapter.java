/*
 * Maps each CMMessage of a shared list to a row. getItemViewType turns the message's media type
 * into one of ten view types, and getView makes or reuses the matching cell and fills it from the
 * message. Since getViewTypeCount returns 10 and the list recycles views per type, a convertView
 * passed in always comes from a row of the same type, which is what lets getView cast it without
 * checks. Search state is the public textToFilter: callers set it, then run getFilter's filter to
 * redraw with marks, or call searchUp/searchDown to step between matching rows.
 */
package com.quasatec.cooee.Adapter;

import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.quasatec.cooee.Cells.ChatAudioCell;
import com.quasatec.cooee.Cells.ChatDocumentCell;
import com.quasatec.cooee.Cells.ChatLocationCell;
import com.quasatec.cooee.Cells.ChatMediaCell;
import com.quasatec.cooee.Cells.ChatTextCell;
import com.quasatec.cooee.Cells.ChatTimeCell;
import com.quasatec.cooee.Cells.ContactCell;
import com.quasatec.cooee.android.AndroidUtilities;

import org.jivesoftware.smack.packet.CMMessage;

import java.util.ArrayList;

/**
 * The rows of a conversation, one per entry of the chat's own message list (the list is shared,
 * so row positions are list positions). The message type picks the cell: text, image or video,
 * voice, document, location, contact, a date or group-event line, the "load earlier messages"
 * row and the unread-messages divider; other types take no room. While a search runs,
 * textToFilter is marked in the text messages, and searchUp/searchDown find the matching rows.
 */
public class ChatAdapter extends BaseFragmentAdapter implements Filterable {

    /**
     * These ids must stay within 0..9, that is below getViewTypeCount(), because the list's
     * recycler keeps one pool of reusable views per id.
     */
    private static final int TYPE_TEXT = 0;
    private static final int TYPE_MEDIA = 1;
    private static final int TYPE_AUDIO = 2;
    private static final int TYPE_DOCUMENT = 3;
    private static final int TYPE_LOCATION = 4;
    private static final int TYPE_CONTACT = 5;
    private static final int TYPE_TIME = 6;
    private static final int TYPE_LOAD_MORE = 7;
    private static final int TYPE_UNREAD = 8;
    private static final int TYPE_NONE = 9;

    /**
     * Set directly by the caller; null or empty turns off both the marking and the two searches.
     */
    public String textToFilter;
    private Activity activity;
    /**
     * The caller's list itself, not a copy: changes the chat makes to it show up once
     * notifyDataSetChanged is called, and updateListview writes into it.
     */
    private ArrayList<CMMessage> messages;

    public ChatAdapter(Activity activity, ArrayList<CMMessage> messages) {
        this.activity = activity;
        this.messages = messages;
    }

    @Override
    public int getCount() {
        return messages == null ? 0 : messages.size();
    }

    @Override
    public Object getItem(int i) {
        return messages.get(i);
    }

    /**
     * An out-of-range position is ignored, so on an empty list this does nothing and triggers no
     * redraw.
     */
    public void updateListview(CMMessage message, int position) {
        if (position >= 0 && position < messages.size()) {
            messages.set(position, message);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getViewTypeCount() {
        return 10;
    }

    @Override
    public int getItemViewType(int i) {
        // A message with no media type gets the zero-height TYPE_NONE row here, because a switch
        // on a null enum would throw.
        CMMessage.MessageType type = messages.get(i).getMediaType();
        if (type == null) {
            return TYPE_NONE;
        }
        switch (type) {
            case t:
            case st:
                return TYPE_TEXT;
            case i:
            case v:
                return TYPE_MEDIA;
            case au:
            case af:
            case ao:
                return TYPE_AUDIO;
            case fl:
                return TYPE_DOCUMENT;
            case lc:
                return TYPE_LOCATION;
            case cn:
                return TYPE_CONTACT;
            // The date line and the group-event types share ChatTimeCell; getView tells them apart
            // again by checking for date.
            case date:
            case gn:
            case gv:
            case md:
            case ma:
            case na:
            case ml:
            case al:
                return TYPE_TIME;
            case lm:
                return TYPE_LOAD_MORE;
            case un:
                return TYPE_UNREAD;
            default:
                return TYPE_NONE;
        }
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Each case builds its cell only when no recycled view is passed, then always rebinds it
        // from this message, since a reused view still holds the row it last showed.
        CMMessage message = messages.get(i);
        switch (getItemViewType(i)) {
            case TYPE_TEXT:
                if (view == null) {
                    view = new ChatTextCell(activity);
                }
                ChatTextCell textCell = (ChatTextCell) view;
                textCell.setCmMessage(message);
                // Marking runs after setCmMessage so that it works on the text just bound; only
                // text rows get marks.
                markSearchText(textCell.chatMessage);
                break;
            case TYPE_MEDIA:
                if (view == null) {
                    view = new ChatMediaCell(activity);
                }
                ((ChatMediaCell) view).setPhotoImage(message);
                break;
            case TYPE_AUDIO:
                if (view == null) {
                    view = new ChatAudioCell(activity);
                }
                ((ChatAudioCell) view).setAudioMessage(message);
                break;
            case TYPE_DOCUMENT:
                if (view == null) {
                    view = new ChatDocumentCell(activity);
                }
                ((ChatDocumentCell) view).setDocInfo(message);
                break;
            case TYPE_LOCATION:
                if (view == null) {
                    view = new ChatLocationCell(activity);
                }
                ((ChatLocationCell) view).setLocation(message);
                break;
            case TYPE_CONTACT:
                if (view == null) {
                    view = new ContactCell(activity);
                }
                ((ContactCell) view).setContactInfo(message);
                break;
            case TYPE_TIME:
                if (view == null) {
                    view = new ChatTimeCell(activity);
                }
                if (message.getMediaType() == CMMessage.MessageType.date) {
                    ((ChatTimeCell) view).setTime(message.getMessageTime());
                } else {
                    ((ChatTimeCell) view).setGroupMessage(message);
                }
                break;
            case TYPE_LOAD_MORE:
                if (view == null) {
                    view = createLineView(0xff009688);
                }
                ((TextView) view).setText("Load earlier messages");
                break;
            case TYPE_UNREAD:
                if (view == null) {
                    view = createLineView(0xff455a64);
                }
                // The singular wording is used only for exactly one: 1 gives "1 unread message",
                // while 0 or 5 give "0 unread messages" and "5 unread messages".
                int count = message.getUnreadCount();
                ((TextView) view).setText(count + (count == 1 ? " unread message" : " unread messages"));
                break;
            default:
                if (view == null) {
                    view = new View(activity);
                    view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
                }
                break;
        }
        return view;
    }

    /**
     * Builds a banner row: white 14dp Roboto Medium text, centred on a solid colour, with 6dp
     * padding above and below. The colour is fixed when the view is made, and each banner type has
     * its own recycle pool, so a reused view keeps the right colour.
     */
    private TextView createLineView(int color) {
        TextView textView = new TextView(activity);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setTextColor(0xffffffff);
        textView.setBackgroundColor(color);
        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Medium.ttf"));
        textView.setPadding(0, AndroidUtilities.dp(6), 0, AndroidUtilities.dp(6));
        return textView;
    }

    /**
     * Gives every occurrence of textToFilter (any case) a yellow background.
     */
    private void markSearchText(TextView textView) {
        if (TextUtils.isEmpty(textToFilter) || TextUtils.isEmpty(textView.getText())) {
            return;
        }
        SpannableString text = new SpannableString(textView.getText());
        // The match runs on lowercased copies so case is ignored, while the spans go on the
        // original text at the same offsets.
        String lowerText = text.toString().toLowerCase();
        String lowerFilter = textToFilter.toLowerCase();
        int index = lowerText.indexOf(lowerFilter);
        if (index < 0) {
            return;
        }
        // After a match the search resumes at its end, so matches never overlap: the filter "aa"
        // in "aaaa" marks 0-2 and 2-4, not 1-3.
        while (index >= 0) {
            text.setSpan(new BackgroundColorSpan(0xffffeb3b), index, index + lowerFilter.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            index = lowerText.indexOf(lowerFilter, index + lowerFilter.length());
        }
        textView.setText(text);
    }

    /**
     * Only text-type messages with non-null content can match, by the same case-insensitive
     * substring test that markSearchText marks. Callers must first check that textToFilter is
     * non-empty.
     */
    private boolean matches(int position) {
        CMMessage message = messages.get(position);
        return (message.getMediaType() == CMMessage.MessageType.t || message.getMediaType() == CMMessage.MessageType.st)
                && message.getMessageContent() != null
                && message.getMessageContent().toLowerCase().contains(textToFilter.toLowerCase());
    }

    /**
     * The next row after position whose text holds textToFilter, or -1.
     */
    public int searchDown(int position) {
        if (TextUtils.isEmpty(textToFilter)) {
            return -1;
        }
        // The start is clamped at 0, so position -1 searches from the first row; a position at or
        // past the last row returns -1 at once.
        for (int a = Math.max(position + 1, 0); a < messages.size(); a++) {
            if (matches(a)) {
                return a;
            }
        }
        return -1;
    }

    /**
     * The nearest row before position whose text holds textToFilter, or -1.
     */
    public int searchUp(int position) {
        if (TextUtils.isEmpty(textToFilter)) {
            return -1;
        }
        // The start is clamped to the last row, so passing messages.size() searches from the end;
        // position 0 or less returns -1.
        for (int a = Math.min(position - 1, messages.size() - 1); a >= 0; a--) {
            if (matches(a)) {
                return a;
            }
        }
        return -1;
    }

    /**
     * Rows are never hidden: the filter only redraws them so that the current textToFilter is
     * marked.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // This runs on the filter's worker thread and computes nothing; publishResults
                // then runs on the UI thread, where notifyDataSetChanged has to be called.
                return new FilterResults();
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                notifyDataSetChanged();
            }
        };
    }
}
