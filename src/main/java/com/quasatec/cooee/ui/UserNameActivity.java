/*
 * Collects a first and last name on a sign-up screen, registers a new account over a connection
 * built from string resources, and then moves on to the messages screen. createView builds the
 * whole layout in code once and reuses it afterwards. Both the action-bar item 1 and the next
 * action on the last-name field call next(). next() checks the two names, joins them into
 * userDetails and starts CreateAccount, whose background step reads userDetails together with the
 * jid, password and country code held by UserConfig. The avatar view, when clicked, starts an
 * image picker whose result goes through PhotoCropActivity and comes back in didFinishEdit.
 */
package com.quasatec.cooee.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quasatec.cooee.ActionBar.ActionBar;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.Model.RosterDetails;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.Utilities;
import com.quasatec.cooee.component.CircularImageView;
import com.quasatec.cooee.messenger.UserConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionManager;
import org.jivesoftware.smack.XMPPException;

/**
 * Implements the crop delegate so that PhotoCropActivity can hand the edited bitmap back through
 * didFinishEdit.
 */
public class UserNameActivity extends BaseFragment implements PhotoCropActivity.PhotoEditActivityDelegate {

    private CircularImageView circularImageView;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText emailField;
    /**
     * Full name in the form "first last". next() writes it on the UI thread before CreateAccount
     * starts, and doInBackground reads it as both the registration name and the local profile's
     * name and nickname.
     */
    private String userDetails;
    /**
     * Holds the result of the last createAccount call. It is written on the background thread and
     * only checked there.
     */
    private boolean isRegistered = false;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        // The view is built only on the first call. Later calls detach the cached view from its
        // old parent so the caller can attach it again, since a View can have only one parent at a
        // time.
        if (fragmentView == null) {


            actionBar.setAllowOverlayTitle(true);
            actionBar.setTitle("Sign Up");
            actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
                @Override
                public void onItemClick(int id) {
                    // Id 1 matches the single menu item added below with addItemWithWidth, so this
                    // is the only item that submits.
                    if (id == 1) {
                        next();
                    }
                }
            });

            actionBar.createMenu().addItemWithWidth(1, R.drawable.ic_action_next, AndroidUtilities.dp(56));

            fragmentView = new LinearLayout(getParentActivity());
            fragmentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            LinearLayout linearLayout = (LinearLayout) fragmentView;
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            // Turns off the base fragment's swipe-back flag for this screen.
            swipeBackEnabled = false;

            circularImageView = new CircularImageView(getParentActivity());
            circularImageView.setClickable(true);
            circularImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            circularImageView.setVisibility(View.GONE);
            linearLayout.addView(circularImageView);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) circularImageView.getLayoutParams();
            layoutParams.topMargin = AndroidUtilities.dp(34);
            layoutParams.height = AndroidUtilities.dp(105);
            layoutParams.width = AndroidUtilities.dp(105);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            circularImageView.setLayoutParams(layoutParams);
            circularImageView.setImageResource(R.drawable.avatar);
            circularImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                    photoPickerIntent.setType("image/*");
                    // Request code 1 is the value onActivityResultFragment checks to recognise
                    // this picker's result.
                    startActivityForResult(photoPickerIntent, 1);
                }
            });

            // One filter array is shared by both name fields and caps each at 16 characters. Typed
            // or pasted text beyond that is cut off, not rejected.
            InputFilter[] inputFilters = new InputFilter[1];
            inputFilters[0] = new InputFilter.LengthFilter(16);

            TextView textView = new TextView(getParentActivity());
            textView.setText("First Name");
            textView.setTextColor(0xff00bcd4);
            textView.setGravity(Gravity.LEFT);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            textView.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Regular.ttf"));
            linearLayout.addView(textView);
            LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) textView.getLayoutParams();
            layoutParams1.topMargin = AndroidUtilities.dp(120);
            layoutParams1.leftMargin = AndroidUtilities.dp(54);
            layoutParams1.rightMargin = AndroidUtilities.dp(54);
            layoutParams1.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            layoutParams1.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            textView.setLayoutParams(layoutParams1);

            firstNameField = new EditText(getParentActivity());
            firstNameField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            firstNameField.setHintTextColor(0xff979797);
            firstNameField.setTextColor(0xff212121);
            firstNameField.setMaxLines(1);
            firstNameField.setFilters(inputFilters);
            firstNameField.setLines(1);
            firstNameField.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            // The next action set here is what the listener below checks in order to move focus on
            // to the last-name field.
            firstNameField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            firstNameField.setSingleLine(true);
            AndroidUtilities.clearCursorDrawable(firstNameField);
            linearLayout.addView(firstNameField);
            LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) firstNameField.getLayoutParams();
            layoutParams2.topMargin = AndroidUtilities.dp(12);
            layoutParams2.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            layoutParams2.leftMargin = AndroidUtilities.dp(50);
            layoutParams2.rightMargin = AndroidUtilities.dp(54);
            layoutParams2.width = LinearLayout.LayoutParams.MATCH_PARENT;
            firstNameField.setLayoutParams(layoutParams2);

            lastNameField = new EditText(getParentActivity());
            lastNameField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            lastNameField.setHintTextColor(0xff979797);
            lastNameField.setTextColor(0xff212121);
            lastNameField.setMaxLines(1);
            lastNameField.setFilters(inputFilters);
            lastNameField.setLines(1);
            lastNameField.setHint("Last Name");
            lastNameField.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            // IME_FLAG_NO_EXTRACT_UI keeps the field visible in landscape instead of a full-screen
            // editor. On this field the next action submits the form rather than moving focus.
            lastNameField.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            lastNameField.setSingleLine(true);
            AndroidUtilities.clearCursorDrawable(lastNameField);
            linearLayout.addView(lastNameField);
            LinearLayout.LayoutParams layoutParams3 = (LinearLayout.LayoutParams) lastNameField.getLayoutParams();
            layoutParams3.topMargin = AndroidUtilities.dp(20);
            layoutParams3.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            layoutParams3.leftMargin = AndroidUtilities.dp(50);
            layoutParams3.rightMargin = AndroidUtilities.dp(54);
            layoutParams3.width = LinearLayout.LayoutParams.MATCH_PARENT;
            lastNameField.setLayoutParams(layoutParams3);

            emailField = new EditText(getParentActivity());
            emailField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            emailField.setHintTextColor(0xff979797);
            emailField.setTextColor(0xff212121);
            emailField.setMaxLines(1);
            emailField.setLines(1);
            emailField.setHint("Email");
            // Created hidden. Its editor listener below consumes the next action without moving
            // focus.
            emailField.setVisibility(View.GONE);
            emailField.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            emailField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            emailField.setSingleLine(true);
            AndroidUtilities.clearCursorDrawable(emailField);
            linearLayout.addView(emailField);
            LinearLayout.LayoutParams layoutParams4 = (LinearLayout.LayoutParams) emailField.getLayoutParams();
            layoutParams4.topMargin = AndroidUtilities.dp(20);
            layoutParams4.height = AndroidUtilities.dp(36);
            layoutParams4.leftMargin = AndroidUtilities.dp(50);
            layoutParams4.rightMargin = AndroidUtilities.dp(54);
            layoutParams4.width = LinearLayout.LayoutParams.MATCH_PARENT;
            emailField.setLayoutParams(layoutParams4);


            firstNameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    // Returning true marks the action as handled, so the framework does not also
                    // run its own focus search.
                    if (i == EditorInfo.IME_ACTION_NEXT) {
                        lastNameField.requestFocus();
                        return true;
                    }
                    return false;
                }
            });

            lastNameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    if (i == EditorInfo.IME_ACTION_NEXT) {
                        // The last visible field's next action submits, the same as the action-bar
                        // item does.
                        next();
                        return true;
                    }
                    return false;
                }
            });

            emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    // Consumes the next action and does nothing else, so focus stays in this
                    // field.
                    return i == EditorInfo.IME_ACTION_NEXT;
                }
            });
        } else {
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null) {
                parent.removeView(fragmentView);
            }
        }
        return fragmentView;
    }

    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        super.onActivityResultFragment(requestCode, resultCode, data);
        // Only the picker started with request code 1 is handled. A cancelled pick is ignored.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            try {
                // A result without a URI does nothing. Any exception here, including one from a
                // null intent, lands in the catch below and is reported.
                Uri imageUri = data.getData();
                if (imageUri != null) {
                    Bundle args = new Bundle();
                    args.putParcelable("photoUri", imageUri);
                    // Only the URI carries the image; the path key is present but holds null.
                    args.putString("photoPath", null);
                    PhotoCropActivity f = new PhotoCropActivity(args);
                    // Registering this fragment as the delegate is what lets the cropped bitmap
                    // come back through didFinishEdit.
                    f.setDelegate(this);
                    presentFragment(f);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(e);
            }
        }
    }

    /**
     * Checks both names, then starts registration. The checks run in order, so with both fields
     * empty only the first-name alert appears. Whitespace-only text passes TextUtils.isEmpty, so "
     * " is accepted. For example, "Ann" and "Lee" give userDetails "Ann Lee".
     */
    private void next() {
        try {
            String firstName = firstNameField.getText().toString();
            String lastName = lastNameField.getText().toString();
            if (TextUtils.isEmpty(firstName)) {
                needShowAlert("Enter first name.");
                return;
            } else if (TextUtils.isEmpty(lastName)) {
                needShowAlert("Enter last name.");
                return;
            }

            // Without a host activity, neither the alert nor the progress dialog in CreateAccount
            // could be built, so nothing is started.
            if (getParentActivity() == null) {
                return;
            }

            userDetails = firstName + " " + lastName;
            // A new task is created on each call, because an AsyncTask instance can be executed
            // only once.
            new CreateAccount().execute();
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }

    }

    /**
     * Does nothing for a null message or a detached fragment. Otherwise it builds a dialog with a
     * single OK button that only closes it, and hands it to the base fragment's showAlertDialog.
     */
    private void needShowAlert(String text) {
        if (text == null || getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle("Cooee");
        builder.setMessage(text);
        builder.setPositiveButton("OK", null);
        showAlertDialog(builder);
    }

    @Override
    public void didFinishEdit(Bitmap bitmap, Bundle arg) {
        if (bitmap != null) {
            if (circularImageView != null) {
                circularImageView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Runs registration off the UI thread. onPreExecute shows a blocking dialog, and
     * doInBackground connects and creates the account, returning "0" on success and null on every
     * failure. onPostExecute then closes the dialog and the connection and acts on that result.
     */
    private class CreateAccount extends AsyncTask<Void, Void, String> {

        private ProgressDialog progressDialog;

        /**
         * Kept as a field so onPostExecute can disconnect it after the background step, whatever
         * the outcome.
         */
        private ConnectionManager connection;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getParentActivity());
            progressDialog.setMessage("creating account.");
            // Not cancelable, so the user cannot touch the screen until onPostExecute dismisses
            // it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... voids) {

            // A missing jid, password or name returns null before any connection is made, which
            // onPostExecute reports as a failed registration.
            if (TextUtils.isEmpty(UserConfig.getJid()))
                return null;

            if (TextUtils.isEmpty(UserConfig.getPassword()))
                return null;

            if (TextUtils.isEmpty(userDetails))
                return null;

            Resources rs = ApplicationLoader.applicationContext.getResources();

            // Host, port and resource all come from string resources, and the port string must
            // parse as an int.
            ConnectionConfiguration connConfig = new ConnectionConfiguration(rs.getString(R.string.host), Integer.parseInt(rs.getString(R.string.port)), rs.getString(R.string.resource));
            // API 14 and later use the system "AndroidCAStore" trust store, so its password and
            // path are cleared. Older versions use a BKS file taken from the
            // javax.net.ssl.trustStore property or, if that is unset, from
            // java.home/etc/security/cacerts.bks.
            if (Build.VERSION.SDK_INT >= 14) {
                connConfig.setTruststoreType("AndroidCAStore");
                connConfig.setTruststorePassword(null);
                connConfig.setTruststorePath(null);
            } else {
                connConfig.setTruststoreType("BKS");
                String path = System.getProperty("javax.net.ssl.trustStore");
                if (path == null)
                    path = System.getProperty("java.home") + File.separator + "etc" + File.separator + "security"
                            + File.separator + "cacerts.bks";
                connConfig.setTruststorePath(path);
            }

            try {
                connection = new ConnectionManager(connConfig);

                // The account manager wraps the connection before connect() is called, and it is
                // only used after connect() returns.
                AccountManager accountManager = new AccountManager(connection);

                connection.connect();
                // Account creation is attempted only on a live connection whose server supports
                // it. Otherwise control falls through to return null.
                if (accountManager.supportsAccountCreation() && connection.isConnected() && accountManager.supportsAccountCreation() && connection.isConnected()) {

                    // Attributes sent with the new account: the full name, a fixed resource, a
                    // fixed email value and the stored country code.
                    Map<String, String> mapAttributes = new HashMap<String, String>();
                    mapAttributes.put("nm", userDetails);
                    mapAttributes.put("resource", "a");
                    mapAttributes.put("el", "android@mail.example");
                    mapAttributes.put("ccode", UserConfig.getCountryCode());

                    // Only a true result leads to the local profile row and the "0" result. A
                    // false result falls through to null.
                    isRegistered = accountManager.createAccount(UserConfig.getJid(), UserConfig.getPassword(), mapAttributes);
                    if (isRegistered) {

                        RosterDetails userPrfDet = new RosterDetails();
                        userPrfDet.setJid(UserConfig.getJid());
                        userPrfDet.setNickName(userDetails);
                        userPrfDet.setName(userDetails);
                        // The profile is saved locally before the UI step runs, so later screens
                        // can read the user's own name.
                        ContactDatabase.getInstance().addUserProfileData(userPrfDet);

                        return "0";
                    }
                }
            } catch (XMPPException e) {
                // XMPP errors are only printed, while any other exception is also reported through
                // ExceptionHandlers. Both paths end in null.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // Dismissed first, so the screen is unblocked on every outcome.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // The connection used only for registration is closed on both outcomes. It is
                // still null if doInBackground returned before creating it.
                if (connection != null) {
                    connection.disconnect();
                }
                // null covers every failure path, from missing credentials to a server refusal,
                // and they all get the same toast.
                if (result == null) {
                    Toast.makeText(getParentActivity(), "Registration failed, try again", Toast.LENGTH_SHORT).show();
                } else if (result.equals("0")) {
                    // User state and status are written before MessagesActivity is presented and
                    // before the push connection starts.
                    UserConfig.saveUserState("3");
                    UserConfig.setUserStatus("3");
                    UserConfig.saveUserState("3");

                    Bundle args = new Bundle();
                    Log.e("Activitiy UserName","UserName");
                    Utilities.refreshContacts();
                    // Contacts are refreshed first, then MessagesActivity is presented. Only after
                    // that does the shared connection start its push connection and the push
                    // service launch.
                    presentFragment(new MessagesActivity(args), true);
                    ConnectionManager.getInstance().initPushConnection();
                    ApplicationLoader.startPushService();
                }

            } catch (Exception e) {
                e.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(e);
            }
        }
    }

}
