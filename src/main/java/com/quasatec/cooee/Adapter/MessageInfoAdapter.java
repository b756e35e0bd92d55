/*
 * Renders one row per MessageInfo, showing the contact's name and avatar and when the message was
 * read and delivered. getView inflates message_read_row only when no view is passed in to reuse
 * and stores its child views in a ViewHolder set as the view's tag, so reused rows skip the
 * findViewById lookups.
 */
package com.quasatec.cooee.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quasatec.cooee.Model.MessageInfo;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.CMTimeStamp;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.ImageLoader;
import com.quasatec.cooee.component.CircularImageView;

import java.util.ArrayList;

public class MessageInfoAdapter extends ArrayAdapter<MessageInfo>{

    private Context context;

        public MessageInfoAdapter(Context context, int textViewResourceId, ArrayList<MessageInfo> lists)
        {

            super(context, textViewResourceId, lists);
            this.context=context;
        }

        /**
         * Errors while filling a row are printed and reported, and the row is returned with
         * whatever fields were set before the failure.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            MessageInfoAdapter.ViewHolder holder = null;
            final MessageInfo dto= getItem(position);

            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.message_read_row, parent,false);

                holder = new MessageInfoAdapter.ViewHolder();
                holder.ivUserListProfile = (CircularImageView)convertView.findViewById(R.id.ivListProfile);
                holder.tvUserName = (TextView) convertView.findViewById(R.id.textViewName);
                holder.tvRead = (TextView) convertView.findViewById(R.id.textViewRead);
                holder.tvDeli = (TextView) convertView.findViewById(R.id.textViewDelivered);

                convertView.setTag(holder);
            }
            else
            {
                holder = (MessageInfoAdapter.ViewHolder) convertView.getTag();
            }
            try{
                // The display name comes from ContactDatabase, looked up by the message's jid.
                String contactName = ContactDatabase.getInstance().contactName(dto.jid);
                holder.tvUserName.setText(contactName);
                // A date of 0 is shown as "----" instead of being formatted; any other value goes
                // through CMTimeStamp.getMessageInfoTime.
                if (dto.readDate != 0) {
                    String readStr = null;
                    readStr = CMTimeStamp.getMessageInfoTime((long) dto.readDate);
                    holder.tvRead.setText(readStr);
                } else {
                    holder.tvRead.setText("----");
                }
                if (dto.deleveryDate != 0) {
                    String deliverStr = null;
                    deliverStr = CMTimeStamp.getMessageInfoTime((long) dto.deleveryDate);
                    holder.tvDeli.setText(deliverStr);
                } else {
                    holder.tvDeli.setText("----");
                }
                // The avatar is requested from ImageLoader by jid for the row's circular image
                // view.
                ImageLoader.getInstance().loadImage((dto.jid), R.drawable.avatar, 1, holder.ivUserListProfile);

            } catch (Exception e) {
                e.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(e);
            }

            return convertView;
        }
        /**
         * Holds a row's child views so they are looked up once per inflated row and reused after
         * that.
         */
        public static class ViewHolder
        {

            private CircularImageView ivUserListProfile;
            private TextView tvUserName;

            private TextView tvRead;
            private TextView tvDeli;
        }

}
