/*
 * Tab where the user picks a contact to transfer credits to. The transfer button and the contact
 * label both open NewChatActivity with isFromT set. The pick comes back as an onContactSelect
 * notification, and its first two arguments are written into the label. The subscription lasts
 * from construction until onDestroy, so a notification can arrive while no view exists; the
 * handler covers that by checking the label for null.
 */
package com.quasatec.cooee.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.MessageNotificationCenter;

public class TransferCreditTab extends Fragment implements MessageNotificationCenter.NotificationCenterDelegate{

    private Button btnTransfer;
    /**
     * txtSelectContact stays null until onCreateView runs, but contact notifications can arrive
     * before that.
     */
    private TextView txtTransferAmount,txtSelectContact;


    public TransferCreditTab() {
        super();
        // Subscribing in the constructor, not in onCreateView, keeps the listener across view
        // recreation; onDestroy removes it.
        MessageNotificationCenter.getInstance().addObserver(this, MessageNotificationCenter.onContactSelect);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passing false leaves attaching to the fragment framework, which adds the returned view
        // to container itself.
        View layout = inflater.inflate(R.layout.tab_transfer_credits,container,false);
        btnTransfer = (Button)layout.findViewById(R.id.btn_transfer);
        txtTransferAmount = (TextView)layout.findViewById(R.id.txtAmount);
        txtSelectContact=(TextView)layout.findViewById(R.id.txtSelectContact);


        btnTransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("btnTransfer","btnTransfer");
                // Both pickers send isFromT. This one clears onlyUsers and onlyMembers, while the
                // contact label sets both, so the list opens with different flags. The host
                // activity must be a CMHomeActivity, or the cast below throws ClassCastException.
                Bundle bundle=new Bundle();
                bundle.putBoolean("onlyUsers",false);
                bundle.putBoolean("onlyMembers",false);
                bundle.putBoolean("isFromT", true);
                ((CMHomeActivity) getActivity()).presentFragment(new NewChatActivity(bundle));
            }
        });


        txtSelectContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.e("txtSelectContact","txtSelectContact");
                Bundle bundle=new Bundle();
                bundle.putBoolean("onlyUsers", true);
                bundle.putBoolean("onlyMembers",true);
                bundle.putBoolean("isFromT", true);
                ((CMHomeActivity) getActivity()).presentFragment(new NewChatActivity(bundle));

            }
        });


        return layout;
    }

    @Override
    public void onDestroy() {
        MessageNotificationCenter.getInstance().removeObserver(this, MessageNotificationCenter.onContactSelect);
        super.onDestroy();
    }

    @Override
    public void didReceivedNotification(int id, final Object... args) {
        if(id==MessageNotificationCenter.onContactSelect){
            Log.e("onContactSelect","onContactSelect");
            // The label is changed on the UI thread because Android views may only be touched
            // there. args needs at least two entries; for example ("Kim", "42") gives "Kim (42)".
            AndroidUtilities.runOnUIThread(new Runnable() {
                @Override
                public void run() {

                    if(args!=null && txtSelectContact!=null) {

                        String name = args[0].toString();
                        String phn_no = args[1].toString();
                        phn_no = phn_no != null ? "(" + phn_no + ")" : "";
                        txtSelectContact.setText("" + name + " " + phn_no);

                    }

                }
            });

        }

    }
}
