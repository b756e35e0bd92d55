/*
 * Shows one of two fixed legal texts, chosen by the "type" argument. "TC" loads the terms of use
 * and "PP" loads the privacy policy, each setting the action bar title, a heading view and an HTML
 * body rendered with Html.fromHtml. Any other value, or a missing one, leaves the title and both
 * text views unset. The argument is read in onFragmentCreate, so that call has to come before
 * createView, which branches on it.
 */
package com.quasatec.cooee.ui;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quasatec.cooee.ActionBar.ActionBar;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.ExceptionHandlers;

public class TermsAndCondActivity extends BaseFragment {
    /**
     * Heading shown above the body, filled in by setTermsConditions or setPrivacyPolicy.
     */
    private TextView tvTitle;
    /**
     * Body view that receives the formatted text returned by Html.fromHtml.
     */
    private TextView textView;
    /**
     * Value of the "type" argument. It is compared with "TC" and "PP" using equals, so case
     * matters.
     */
    private String toLoad;
    public TermsAndCondActivity(Bundle args){
        super(args);
    }
    /**
     * getArguments() is dereferenced directly here, so this screen has to be created with a
     * Bundle.
     */
    @Override
    public boolean onFragmentCreate() {
        toLoad = getArguments().getString("type");
        return super.onFragmentCreate();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        // The view is built only once. Later calls detach it from its old parent, because a View
        // can have only one parent and the caller adds it again.
        if (fragmentView == null) {
            // Fully opaque ARGB colour, the same teal the status list passes as "#4db6ac".
            actionBar.setBackgroundColor(0xff4db6ac);
            actionBar.setItemsBackground(R.drawable.bar_selector);
            actionBar.setBackButtonImage(R.drawable.ic_action_back);



            actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
                @Override
                public void onItemClick(int id) {
                    // Item id -1 closes the fragment; every other id is ignored.
                    if (id == -1) {
                        finishFragment();
                    }
                }
            });

            // Inflated with the container's layout parameters but not attached to it; the caller
            // adds the returned view.
            fragmentView = inflater.inflate(R.layout.activity_terms_cond, container, false);
            tvTitle = (TextView) fragmentView.findViewById(R.id.termsTitle);
            textView = (TextView) fragmentView.findViewById(R.id.textViewTC);
            // The action bar title and the body are set together, so each value shows a matching
            // title and text.
            if(toLoad != null) {
                if (toLoad.equals("TC")) {
                    actionBar.setTitle("Terms And Conditions");
                    setTermsConditions();
                } else if (toLoad.equals("PP")) {
                    actionBar.setTitle("Privacy Policy");
                    setPrivacyPolicy();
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
    /**
     * The terms text is one HTML string, built by concatenation and rendered in a single fromHtml
     * call. h6 tags mark the numbered section headings, and br tags set line breaks between the
     * listed items.
     */
    private void setTermsConditions(){
        try{
            tvTitle.setText("TERMS AND CONDITIONS OF USE");
            // Html.fromHtml turns the markup into styled text before setText, so the TextView
            // shows headings and breaks and not the raw tags.
            textView.setText(Html.fromHtml("<h6>1.Terms and conditions</h6>" +
                    "By downloading this mobile application and/or website, you are agreeing to be bound by the terms and conditions of Use of this application/website, and all applicable laws and regulations, and to be responsible for compliance with any applicable local laws. If you do not agree with any of these terms, you are prohibited from using or accessing this application/website. The materials contained in this application are protected by applicable patent, copyright and trade mark law." +
                    "<h6>2.Use License</h6>"+
                    "Permission is granted by Example Corp for you to temporarily download one copy of the materials (information and/or software) for personal, non-commercial transitory use only. This is the grant of a license, not a transfer of title, and under this license you may not:<br><br>" +
                    "'\tmodify or copy the materials; <br>" +
                    "'\tuse the materials for any commercial purpose, or for any public display (commercial or non-commercial);<br>" +
                    "'\tattempt to decompile or reverse engineer any software contained in the application; <br>" +
                    "'\tremove any copyright or other proprietary notations from the materials; or<br>"+
                    "'\ttransfer the materials to another person or 'mirror' the materials on any other server. <br><br>"+
                    "This license shall automatically terminate if you violate any of these restrictions and may be terminated by Example Corp at any time. Upon terminating your use of these materials or upon the termination of this license, you must destroy any downloaded materials in your possession whether in electronic or printed format.<h6>3.Disclaimer</h6>"+
                    "The materials are provided as Example Corp makes no warranties, expressed or implied, and hereby disclaims and negates all other warranties, including without limitation, implied warranties or conditions of merchantability, fitness for a particular purpose, or non-infringement of intellectual property or other violation of rights. Further, Example Corp does not warrant or make any representations concerning the accuracy, likely results, or reliability of the use of the materials in its application/website or otherwise relating to such materials or on any sites linked to this site.<br><br>"+
                    "Example Corp disclaims any and all liabilities arising from accidents caused directly or indirectly as a result of the usage of the application/website, especially while driving a vehicle.<h6>4.Limitations</h6>" +
                    "In no event shall Example Corp or its suppliers be liable for any damages (including, without limitation, damages for loss of data or profit, or due to business interruption,) arising out of the use or inability to use the materials in its application/website, even if Example Corp authorized representative has been notified orally or in writing of the possibility of such damage. Because some jurisdictions do not allow limitations on implied warranties, or limitations of liability for consequential or incidental damages, these limitations may not apply to you.<h6>5.Revisions and Errata</h6>"+
                    "The materials appearing in the application/website could include technical, typographical, or photographic errors. Example Corp does not warrant that any of the materials in its application/website are accurate, complete, or current. Example Corp may make changes to the materials contained in the application/website at any time without notice.  Example Corp does not, however, make any commitment to update the materials.<h6>6.Links</h6>"+
                    "Example Corp has not reviewed all of the sites linked to its application/website and is not responsible for the contents of any such linked site. The inclusion of any link does not imply endorsement by Example Corp of the site. Use of any such linked website is at the user's own risk.<h6>7.Terms and Conditions of Use Modifications</h6>"+
                    "Example Corp may revise the terms of use for its application/website at any time without notice. It is your responsibility to review these Terms and Conditions of Use for any changes.  By continuing to use this application/website you are agreeing to be bound by the then current version of these Terms and Conditions of Use.<h6>8.Governing Law</h6>" +
                    "Any claim relating to Example Corp's application /website shall be governed by the laws of the Republic of Singapore without regard to its conflict of laws provisions.  You agree that any cause of action arising out of or related to the use of this application/website must commence within one (1) year after the cause of action accrues. Otherwise, such cause of action if permanently barred.<br><br>"+
                    "This Terms and Conditions of Use was last modified on 5 December 2014"
                    ));

        }catch (Exception e){

        }
    }
    /**
     * Same pattern as setTermsConditions for the privacy text: h6 headings, p and br for paragraph
     * and line breaks, and one fromHtml call into the shared body view.
     */
    private void setPrivacyPolicy(){
        try{
            tvTitle.setText("Privacy Policy");
            textView.setText(Html.fromHtml("<h6>Your Privacy is Important to Us</h6>"+
                    "The security of your personal data is important to us.  Example Corp has in place safeguards to protect your personal data stored with us.  This policy describes how we may collect, use, disclose, process and manage your personal data.  It applies to any individual personal data which is in our possession or under our control.<p>"+
                    "Should we ask you to provide certain information by which you can be identified when using this mobile application and/or website, then you can be assured that it will only be used in accordance with this Privacy Policy.<p>"+
                    "We are committed to ensuring that your information is secure. In order to prevent unauthorized access or disclosure we have put in place suitable physical, electronic and managerial procedures to safeguard and secure the information we collect.<h6>What Personal Data We Collect</h6>"+
                    "'Personal data' is data that can be used to identify a natural person.  Some examples of personal data we may collect are:" +
                    "<p>'\tName <br>"+
                    "'\tTelephone number and email address <br>"+
                    "'\tYour geographic location <br>"+
                    "'\tYour personal preferences<br>"+
                    "'\tPersonal opinions made known to us  (e.g. feedback or responses to surveys) <br>" +
                    "'\tWe may periodically access your address book or contact list on your mobile phone to locate the mobile phone numbers of other users of the app<h6>How do we use your Personal Data</h6><p>"+
                    "We require this information to enable you to use our application/website and provide you with the services you need.  It also helps us understand your needs and provide you with a better service.  The other ways we use your personal date are for:<p>"+
                    "'\tInternal record keeping. <br>"+
                    "'\tCarrying out research, planning and statistical analysis <br>"+
                    "'\tAnalytics for the purpose of developing or improving our products and services. <br>"+
                    "'\tCustomizing the application/website according to your interests.<p>" +
                    "We will never sell or disclose your information to third parties.<h6>Use of Personal Data for Marketing Purposes</h6><p>"+
                    "We may use your personal data to send you promotional materials about new products, special offers or other information which we think you may find interesting.  Such marketing materials will be sent to you by email or short message service.  In doing so we will comply with the Personal Data Protection Act of Singapore and other applicable data protection and privacy laws.<p>"+
                    "You may at any time request that we stop contacting you for marketing purposes via selected or all modes.  To find out more on how you can change the way we use your personal data for marketing purposes, please contact us (see 'How to contact us' section below).<h6>How we use cookies</h6><p>"+
                    "Our mobile application and/or website may use cookies.  A cookie is a small text file placed on your computer or mobile device when you visit a website or use an application.  Cookies collect information about users and their visit to the web site or use of the application.  We use cookies and other technologies to facilitate your internet sessions and use of our website/application, offer you products and/or services according to your preferred settings, track use of web sites and applications and to compile statistics about activities carried out on our web site and/or through our apps.<p>"+
                    "Overall, cookies help us provide you with a better website/application, by enabling us to monitor which pages you find useful and which you do not. A cookie in no way gives us access to your computer or any information about you, other than the data you choose to share with us.<p>"+
                    "You can choose to accept or decline cookies. Most web browsers automatically accept cookies, but you can usually modify your browser setting to decline cookies if you prefer. This may prevent you from taking full advantage of the website.<h6>Links to other websites</h6><p>"+
                    "Our web site and mobile application may contain links to enable you to visit other web sites of interest easily. However, once you have used these links to leave our site, you should note that we do not have any control over that other web site. Therefore, we cannot be responsible for the protection and privacy of any information, which you provide whilst visiting such sites as they are not governed by this privacy statement. You should exercise caution and look at the privacy statement applicable to the web site/application in question.<h6>Retention of Personal Data</h6><p>"+
                    "Your personal data is retained for as long as the purpose for which it was collected remains and until it is no longer necessary for any other legal or business purposes.<h6>Your Information</h6><p>"+
                    "If you believe that any information we are holding on you is incorrect or incomplete, contact us as soon as possible. We will promptly correct any information found to be incorrect.<h6>How to Contact Us</h6><p>"+
                    "You may contact us through email at info@examplecorp.example<h6>Changes and updates to the Privacy Policy</h6><p>"+
                    "This Privacy Policy may be revised periodically and this will be reflected by the 'effective date' below.  " +
                    "Please revisit this page to stay aware of any changes.  Your continued use of the website/app constitutes your agreement to this Privacy Policy and any amendments.<p>" +
                    "This Privacy Notice was last modified on 5 December 2014"));


        }catch (Exception e){
            // A failure while setting the text is printed and then reported through
            // ExceptionHandlers.ServerExceptionNotifier; the screen stays open with whatever was
            // already set.
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }


}
