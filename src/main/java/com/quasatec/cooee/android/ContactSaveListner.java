/*
 * Shows the contact details carried by a CMMessage in a dialog and, when its button is tapped,
 * writes them to the device as a new contact. Message fields are used as contact data: the message
 * content is the display name, getMediaLocalURL is the mobile number, getServerURL is a work
 * email, and getRaster holds Base64 photo bytes. showContactDialog must run first, because
 * saveContact is only reached from the dialog's button. Both methods return early when the context
 * or the message is null.
 */
package com.quasatec.cooee.android;

import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quasatec.cooee.R;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.CMMessage;

public class ContactSaveListner {
    private Context mContext;
    private CMMessage cmMessage;

    public ContactSaveListner(Context context,CMMessage cmMessage){
        mContext=context;
        this.cmMessage = cmMessage;
    }

    public void showContactDialog()
    {
        try{
            if(mContext == null){
                return;
            }

            if(cmMessage == null){
                return;
            }

            // findViewById on a Dialog searches the content view set here, so setContentView has
            // to come before the lookups. If a view id is missing, the resulting exception is
            // caught and reported.
            final Dialog dialog=new Dialog(mContext);
            dialog.setContentView(R.layout.dialog_contact_save);
            dialog.setTitle("Contact Details");
            dialog.show();
            ImageView imageView =(ImageView)dialog.findViewById(R.id.imageDialog);
            TextView textViewName=(TextView)dialog.findViewById(R.id.textDialogName);
            TextView textViewPh=(TextView)dialog.findViewById(R.id.textViewMNo);
            TextView textViewEmail=(TextView)dialog.findViewById(R.id.textViewEmail);
            RelativeLayout relativeLayoutDMob=(RelativeLayout)dialog.findViewById(R.id.relativeLayoutDMob);
            RelativeLayout relativeLayoutDEmail=(RelativeLayout)dialog.findViewById(R.id.relativeLayoutDEmail);
            Button declineButton = (Button) dialog.findViewById(R.id.declineButton);
            // The placeholder avatar is always shown; the raster photo is not displayed in the
            // dialog.
            imageView.setImageResource(R.drawable.avatar);

            if(cmMessage.getMessageContent() != null)
                textViewName.setText(""+cmMessage.getMessageContent());

            // Rows without a value are set to GONE so they take no space in the layout.
            if(cmMessage.getMediaLocalURL() != null){
                relativeLayoutDMob.setVisibility(View.VISIBLE);
                textViewPh.setText(""+cmMessage.getMediaLocalURL());
            }else{
                relativeLayoutDMob.setVisibility(View.GONE);
            }

            if(cmMessage.getMediaLocalURL() != null)
                textViewPh.setText(""+cmMessage.getMediaLocalURL());

            if(cmMessage.getServerURL() != null){
                relativeLayoutDEmail.setVisibility(View.VISIBLE);
                textViewEmail.setText(""+cmMessage.getServerURL());
            }else{
                relativeLayoutDEmail.setVisibility(View.GONE);
            }

            // Tapping saves the contact on the UI thread and then closes the dialog, whether or
            // not the save succeeded.
            declineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveContact();

                    dialog.dismiss();
                }
            });
        }catch(Exception ex){
            ex.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(ex);
        }
    }

    private Bitmap decodeBase64(String base64Image)
    {
        byte[] data;
        data=Base64.decode(base64Image, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    private void saveContact(){
        try{
            if(mContext == null){
                return;
            }

            if(cmMessage == null){
                return;
            }

            // Stays null when the message has no raster, so the photo row below is skipped.
            byte[] data =null;

            // A raster that is not valid Base64 makes decode throw IllegalArgumentException. The
            // outer catch reports it and nothing is written.
            if(cmMessage.getRaster() != null)
                data =Base64.decode(cmMessage.getRaster(), Base64.DEFAULT);

            //Create a new ArrayList specifically for ContentProviderOperation objects
            ArrayList<ContentProviderOperation> cpo = new ArrayList<ContentProviderOperation>();

            //Construct the operation to create a new, empty contact in the Contact Provider
            //without an account
            cpo.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());

            // Every data row uses withValueBackReference to index 0, so it takes the
            // RAW_CONTACT_ID returned by the first insert in the batch; the raw-contact insert
            // must stay first in cpo. StructuredName.RAW_CONTACT_ID names the same Data column for
            // every kind, so it also works for the phone, email and photo rows.
            if(cmMessage.getMessageContent() != null) {
                //Construct the first Structured Name content operation
                cpo.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, cmMessage.getMessageContent()).build());
            }

            // The number is stored exactly as carried in the message and typed as mobile.
            if(cmMessage.getMediaLocalURL() != null) {
                //Construct the first phone content operation
                cpo.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,cmMessage.getMediaLocalURL())
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());
            }

            // Stored as a work email address.
            if(cmMessage.getServerURL() != null) {
                //Construct the first Email content operation
                cpo.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Email.DATA, cmMessage.getServerURL())
                        .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK).build());
            }

            //Add the photo if the message carries one
            if (data != null)
            {
                // IS_SUPER_PRIMARY set to 1 makes this photo the default for the aggregated
                // contact.
                cpo.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1)
                        .withValue(ContactsContract.CommonDataKinds.Photo.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, data).build());
            }

            try
            {
                // All inserts go to the provider in one applyBatch call. If it throws, the toast
                // is skipped and the error is reported. A message with no name, number, email or
                // photo still inserts an empty raw contact.
                mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, cpo);
                //Display some success message here
                Toast.makeText(mContext, "Contact Saved", Toast.LENGTH_LONG).show();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(e);
            }
        }catch(Exception ex){
            ex.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(ex);
        }
    }
}
