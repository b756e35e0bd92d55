/*
 * Shows a contact screen with three underlined, clickable texts: a website, an info mail address
 * and a problem report. Taps are dispatched by view id. The website opens in a browser through
 * openWeb, and the other two go to sendMail, whose flag picks the recipient of an email chooser
 * with a fixed subject. The view is inflated once and reused on later createView calls.
 */
package com.quasatec.cooee.ui;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quasatec.cooee.ActionBar.ActionBar;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.ExceptionHandlers;

public class ContactUsActivity extends BaseFragment implements View.OnClickListener
{
    private TextView tvWeb, tvInfoMail, tvReportProblem;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {

        // Built only once. Later calls just detach the view from its previous parent.
        if (fragmentView == null)
        {
            actionBar.setBackgroundColor(0xFF4DB6AC);
            actionBar.setItemsBackground(R.drawable.bar_selector);
            actionBar.setBackButtonImage(R.drawable.ic_action_back);
            actionBar.setTitle("Contact Us");

            actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
                @Override
                public void onItemClick(int id) {
                    // Id -1 is the back button, which closes the screen.
                    if (id == -1) {
                        finishFragment();
                    }
                }
            });

            fragmentView = inflater.inflate(R.layout.activity_contact_us, container, false);
            tvWeb = (TextView) fragmentView.findViewById(R.id.textViewWeb);
            tvInfoMail = (TextView) fragmentView.findViewById(R.id.textViewInfoMail);
            tvReportProblem = (TextView) fragmentView.findViewById(R.id.textViewReportProblem);

            // Html.fromHtml renders the u tags, so the three texts appear underlined like links.
            tvWeb.setText(Html.fromHtml("<u>www.company.example</u>"));
            tvInfoMail.setText(Html.fromHtml("<u>info@vendor.example</u>"));
            tvReportProblem.setText(Html.fromHtml("<u>Report a problem</u>"));
            tvWeb.setClickable(true);
            tvInfoMail.setClickable(true);
            tvReportProblem.setClickable(true);
            tvWeb.setOnClickListener(this);
            tvInfoMail.setOnClickListener(this);
            tvReportProblem.setOnClickListener(this);
        }
        else
        {
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null)
            {
                parent.removeView(fragmentView);
            }
        }
        return fragmentView;
    }

    @Override
    public void onClick(View v) {
        // Only the three wired text views are handled. Any other id falls through with no action.
        switch (v.getId())
        {
            case R.id.textViewWeb:
            {
                openWeb();
                break;
            }
            case R.id.textViewInfoMail:
            {
                sendMail(true);
                break;
            }
            case R.id.textViewReportProblem:
            {
                sendMail(false);
                break;
            }
        }
    }

    private void openWeb()
    {
        try {
            // ACTION_VIEW on an http URI is handled by whatever browser the system picks.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.company.example"));
            getParentActivity().startActivity(browserIntent);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(ex);
        }
    }
    /**
     * true addresses the info mailbox and false the support mailbox. Both use the same "Cooee
     * Feedback" subject.
     */
    private void sendMail(boolean from)
    {
        try
        {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type limits the chooser to apps that can send email.
            emailIntent.setType("message/rfc822");
            if (from)
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "info@company.example" }); // recipients
            else
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@company.example" }); // recipients
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Cooee Feedback");
            // The chooser is given an empty title and lets the user pick the mail app.
            getParentActivity().startActivity(Intent.createChooser(emailIntent,""));
        }
        catch (Exception ex)
        {
        }
    }
}
