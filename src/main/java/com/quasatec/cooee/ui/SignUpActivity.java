/*
 * Builds a sign-up screen in code that collects a country and a mobile number, validates the
 * number with libphonenumber, and asks the user to confirm it before a verification SMS is
 * requested. createView lays out the fields once, prefills the number from the device's line
 * number and the country from the SIM, then reuses that view on later calls. The countryCode field
 * is shared state: getCountryCode sets it from the SIM and didSelectCountry sets it from the
 * country picker, and the text watcher, next and confirmation all read it. next assembles and
 * checks the full number into the phoneNumber field, and the dialog from confirmation passes it to
 * SMSRegistrationTask.
 */
package com.quasatec.cooee.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasatec.cooee.ActionBar.ActionBar;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.Adapter.CountryAdapter;
import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.SMSRegistrationTask;
import com.quasatec.cooee.messenger.NetworkUtil;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Also acts as the delegate of CountrySelectActivity, which reports the chosen country back
 * through didSelectCountry.
 */
public class SignUpActivity extends BaseFragment implements CountrySelectActivity.CountrySelectActivityDelegate {

    private EditText countryCodeField, phoneNumberField;
    private TextWatcher phoneNumberWatcher;
    /**
     * Dialling code digits without a leading plus, taken from the first column of countries.txt or
     * from the picker's result; empty until a country is known, and next refuses to continue while
     * it is empty.
     */
    private String countryCode;
    /**
     * Set by next to the number in E.164 form once it validates; confirmation drops its leading
     * plus before sending it.
     */
    private String phoneNumber;


    /**
     * Builds the layout only on the first call and returns the same cached view afterwards, so the
     * fields and their listeners are created once per fragment instance.
     */
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {

        if (fragmentView == null) {

            actionBar.setAllowOverlayTitle(true);
            actionBar.setTitle("Sign Up");

            actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
                @Override
                public void onItemClick(int id) {
                    // Id 1 is the next-arrow item added to the menu just below, so tapping it runs
                    // the same validation as the keyboard's next action.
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

            TextView textView = new TextView(getParentActivity());
            textView.setText("Country");
            textView.setTextColor(Color.parseColor("#00bcd4"));
            textView.setGravity(Gravity.LEFT);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            textView.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Regular.ttf"));
            linearLayout.addView(textView);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
            layoutParams.topMargin = AndroidUtilities.dp(64);
            layoutParams.leftMargin = AndroidUtilities.dp(54);
            layoutParams.rightMargin = AndroidUtilities.dp(54);
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            textView.setLayoutParams(layoutParams);


            countryCodeField = new EditText(getParentActivity());
            countryCodeField.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
            countryCodeField.setHintTextColor(0xff979797);
            countryCodeField.setTextColor(0xff212121);
            countryCodeField.setMaxLines(1);
            countryCodeField.setLines(1);
            countryCodeField.setSingleLine(true);
            // The field cannot be typed into; it is only clickable, so the country can change only
            // through the picker or the SIM preselection.
            countryCodeField.setFocusable(false);
            countryCodeField.setHint("Select country code...");
            countryCodeField.setClickable(true);

            countryCodeField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CountrySelectActivity fragment = new CountrySelectActivity();
                    // Registering this fragment as delegate is what routes the picked country back
                    // into didSelectCountry.
                    fragment.setCountrySelectActivityDelegate(SignUpActivity.this);

                    presentFragment(fragment);
                }
            });
            AndroidUtilities.clearCursorDrawable(countryCodeField);
            linearLayout.addView(countryCodeField);
            LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) countryCodeField.getLayoutParams();
            layoutParams1.topMargin = AndroidUtilities.dp(0);
            layoutParams1.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams1.leftMargin = AndroidUtilities.dp(50);
            layoutParams1.rightMargin = AndroidUtilities.dp(54);
            layoutParams1.width = ViewGroup.LayoutParams.MATCH_PARENT;
            countryCodeField.setLayoutParams(layoutParams1);


            TextView textView1 = new TextView(getParentActivity());
            textView1.setText("Mobile Number");
            textView1.setTextColor(Color.parseColor("#00bcd4"));
            textView1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            textView1.setTypeface(AndroidUtilities.getTypeface("fonts/Roboto-Regular.ttf"));
            linearLayout.addView(textView1);
            LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) textView1.getLayoutParams();
            layoutParams2.topMargin = AndroidUtilities.dp(24);
            layoutParams2.leftMargin = AndroidUtilities.dp(54);
            layoutParams2.rightMargin = AndroidUtilities.dp(54);
            layoutParams2.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams2.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            textView1.setLayoutParams(layoutParams2);


            phoneNumberField = new EditText(getParentActivity());
            phoneNumberField.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
            phoneNumberField.setHintTextColor(0xff979797);
            phoneNumberField.setTextColor(0xff212121);
            phoneNumberField.setMaxLines(1);
            phoneNumberField.setLines(1);
            phoneNumberField.setSingleLine(true);
            // Phone input type brings up a numeric dial-style keyboard for the number field.
            phoneNumberField.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
            phoneNumberField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            phoneNumberField.setHint("without country code");
            fragmentView.setFocusable(true);
            fragmentView.setFocusableInTouchMode(true);



            // Prefills the number field with the device's line number when the platform reports
            // one; any failure, such as a missing permission, is reported and leaves the field
            // empty.
            try {
                TelephonyManager tm = (TelephonyManager) ApplicationLoader.applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
                String tempcountryCode = tm.getLine1Number();

                if(!TextUtils.isEmpty(tempcountryCode)) {
                    phoneNumberField.setText("");
                    phoneNumberField.append(tempcountryCode);
                }

            } catch (Exception e) {
                e.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(e);
            }

            AndroidUtilities.clearCursorDrawable(phoneNumberField);
            linearLayout.addView(phoneNumberField);
            LinearLayout.LayoutParams layoutParams3 = (LinearLayout.LayoutParams) phoneNumberField.getLayoutParams();
            layoutParams3.topMargin = AndroidUtilities.dp(0);
            layoutParams3.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams3.leftMargin = AndroidUtilities.dp(50);
            layoutParams3.rightMargin = AndroidUtilities.dp(54);
            layoutParams3.width = ViewGroup.LayoutParams.MATCH_PARENT;
            phoneNumberField.setLayoutParams(layoutParams3);

            // The keyboard's next action runs next(), matching the menu item; other actions are
            // left to the default handling.
            phoneNumberField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        next();
                        return true;
                    }
                    return false;
                }
            });

            // Preselect the country of the SIM card
            try {
                // Runs only when the SIM is ready; getCountryCode also sets countryCode as a side
                // effect, so a matched SIM country makes the screen usable without opening the
                // picker.
                TelephonyManager tm = (TelephonyManager) ApplicationLoader.applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
                        String  countryName = getCountryCode(tm.getSimCountryIso());
                        if (!TextUtils.isEmpty(countryName)) {
                            countryCodeField.setText(countryName);
                            phoneNumberField.requestFocus();
                            AndroidUtilities.showKeyboard(phoneNumberField);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(e);
            }

            // Attached only after both prefill steps, so neither the line number nor the SIM
            // preselection triggers the formatting below.
            phoneNumberField.addTextChangedListener(phoneNumberWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Formatting needs a dialling code, so nothing is done until a country has
                    // been chosen or preselected.
                    if (!TextUtils.isEmpty(countryCode)) {
                        // Waits for more than six characters before trying to parse, since shorter
                        // input is not expected to form a valid number.
                        if (s.toString().length() > 6) {
                            // The watcher detaches itself before rewriting the text; otherwise
                            // setText would call afterTextChanged again from inside itself.
                            phoneNumberField.removeTextChangedListener(phoneNumberWatcher);
                            try {
                                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                                // For example countryCode "44" and typed "2079460000" give
                                // "+442079460000", which is parsed with an empty region because
                                // the plus makes the country explicit.
                                String an = "+" + countryCode + s.toString();
                                Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(an, "");

                                // A number that does not validate is left as typed; only a valid
                                // one is replaced by its international form with spaces.
                                if (phoneUtil.isValidNumber(phoneNumber)) {
                                    String format = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                                    phoneNumberField.setText(format, TextView.BufferType.EDITABLE);
                                    // Moves the caret to the end, because setText would otherwise
                                    // leave it at the start and the next keystroke would land
                                    // before the number.
                                    phoneNumberField.setSelection(phoneNumberField.getText().length());
                                }
                            } catch (NumberParseException e) {
                                e.printStackTrace();
                                ExceptionHandlers.ServerExceptionNotifier(e);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Re-attached after the try block, so the watcher is restored whether
                            // parsing succeeded, failed or threw.
                            phoneNumberField.addTextChangedListener(phoneNumberWatcher);
                        }
                    }
                }
            });


        } else {
            // A reused view may still be attached to the container from a previous display; it
            // must be detached, because Android refuses to add a view that already has a parent.
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null) {
                parent.removeView(fragmentView);
            }
        }
        // Runs on every createView call, so the stored preset list is overwritten from resources
        // each time the screen is shown.
        addPresetMesseges();

        return fragmentView;
    }


    /**
     * The picker's string is split with Smack's address helpers: the part after '@' becomes
     * countryCode and the part before it is shown, e.g. "France@33" gives code "33" and label
     * "France".
     */
    @Override
    public void didSelectCountry(String name) {
        try {
            if (!TextUtils.isEmpty(name)) {
                if (countryCodeField != null && fragmentView != null) {
                    if (phoneNumberField != null) {
                        // Clears any typed number first, because digits entered under the previous
                        // country would be combined with the new code.
                        phoneNumberField.setText("");
                    }
                    countryCode = StringUtils.parseServer(name);
                    countryCodeField.setText(StringUtils.parseName(name));
                    if (phoneNumberField != null) {
                        // Focus and keyboard move to the number field so the user can type right
                        // away after choosing a country.
                        phoneNumberField.requestFocus();
                        AndroidUtilities.showKeyboard(phoneNumberField);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    /**
     * Copies the preset_messages string array from resources into TinyDB under "PresetMessages",
     * replacing any earlier list; failures are only reported.
     */
    private void addPresetMesseges () {
        try {
            String[] presetMessages = getParentActivity().getResources().getStringArray(R.array.preset_messages);

            ArrayList<String> messages = new ArrayList<String>(Arrays.asList(presetMessages));

            ApplicationLoader.getTinyDB().putListString("PresetMessages", messages);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    /**
     * Scans assets/countries.txt for the SIM's ISO code and returns the country's display name,
     * setting countryCode to its dialling code as a side effect; returns null on no match, an
     * empty code or a read error.
     */
    private String getCountryCode(String shortName) {

        InputStream stream = null;
        try {
            stream = ApplicationLoader.applicationContext.getResources().getAssets().open("countries.txt");

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Each line is read as code;shortName;name, so "1;US;United States" gives code
                // "1", shortName "US" and name "United States".
                String[] args = line.split(";");

                CountryAdapter.Country country = new CountryAdapter.Country();
                country.name = args[2];
                country.code = args[0];
                country.shortName = args[1];
                // The SIM code is upper-cased and compared exactly, so entries in the file must
                // use upper-case short names to match, for example "us" matches "US".
                if (!TextUtils.isEmpty(shortName) && !TextUtils.isEmpty(country.shortName) && shortName.toUpperCase().equals(country.shortName)) {
                    countryCode = country.code;
                    return country.name;
                }
            }
            bufferedReader.close();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            // The finally block closes the stream on every path, including the early return on a
            // match, which skips the closes above.
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ignored) {
                }
            }
        }

        return null;
    }


    /**
     * Checks that a country and a number exist, builds the full international number, validates it
     * and, when the network is up, opens the confirmation dialog; each failure shows an alert and
     * returns without changing screens.
     */
    private void next() {

        try {
            phoneNumber = phoneNumberField.getText().toString();
            // Removes the spaces that the watcher's international formatting adds, so "+44 20 7946
            // 0000" becomes "+442079460000".
            phoneNumber = phoneNumber.replace(" ", "");
            if (TextUtils.isEmpty(countryCode)) {
                needShowAlert("Choose a country.");
                return;
            }
            if (TextUtils.isEmpty(phoneNumber)) {
                needShowAlert("Enter mobile number.");
                return;
            }
            // Input without a plus is treated as a local number: countryCode "91" and "9876543210"
            // become "+919876543210"; input already starting with a plus keeps its own country
            // code.
            if (!phoneNumber.startsWith("+")) {
                phoneNumber = "+" + countryCode + phoneNumber;
            }

            try {
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                String formattedNumber = phoneNumber;
                // Inside this block the local phoneNumber shadows the field. A valid number is
                // kept in the field in E.164 form for confirmation().
                Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(formattedNumber, "");
                if (phoneUtil.isValidNumber(phoneNumber)) {
                    this.phoneNumber = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                    // A connectivity status of 0 is handled as no network, so the user is told to
                    // retry instead of being asked to confirm.
                    if (NetworkUtil.getConnectivityStatus(ApplicationLoader.applicationContext)!=0) {
                        // The dialog shows the readable international form, while the field keeps
                        // the E.164 form set just above.
                        formattedNumber = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);

                        String confirmationText = "We will verify your phone number : \n\n " +formattedNumber+ " \n\n is this OK, or would you like to edit the number?";
                        confirmation(confirmationText);
                    } else {
                        String confirmationText = "Network not available, try again";
                        needShowAlert(confirmationText);
                    }
                } else {
                    String confirmationText = "Mobile number not valid";
                    needShowAlert(confirmationText);
                }
            } catch (NumberParseException e) {
                needShowAlert("Mobile number not valid.");
                e.printStackTrace();
                ExceptionHandlers.ServerExceptionNotifier(e);
            }

        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    /**
     * Shows a single-button alert with the given text; it does nothing when the text is null or
     * the fragment has no parent activity.
     */
    public void needShowAlert(String text) {
        if (text != null && getParentActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
            builder.setTitle("Cooee");
            builder.setMessage(text);
            builder.setPositiveButton("OK", null);
            showAlertDialog(builder);
        }
    }

    /**
     * Shows the number for confirmation; OK sends the verification request and EDIT only closes
     * the dialog so the number can be changed.
     */
    public void confirmation(String message) {
        if (message != null && getParentActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());

            builder.setMessage(message);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Connectivity is checked again because the network may have dropped while the
                    // dialog was open.
                    if (NetworkUtil.getConnectivityStatus(ApplicationLoader.applicationContext)!=0) {
                        // The E.164 number loses its plus here, so "+919876543210" is sent as
                        // "919876543210" along with countryCode "91".
                        SMSRegistrationTask sMSTask = new SMSRegistrationTask(getParentActivity(), phoneNumber.substring(1), countryCode);
                        sMSTask.setRegistrationTaskDelegate(new SMSRegistrationTask.RegistrationTaskDelegate() {
                            @Override
                            public void didSMSRequestSent(String result) {
                                try {
                                    if (!TextUtils.isEmpty(result)) {
                                        // A result of "0" is handled as success: the request time
                                        // is saved under "time" and the SMS code screen is shown;
                                        // any other non-empty result is shown to the user as an
                                        // error message.
                                        if (result.equals("0")) {
                                            ApplicationLoader.getTinyDB().putLong("time", System.currentTimeMillis());
                                            presentFragment(new LoginActivitySmsView(), true);
                                        } else {
                                            needShowAlert(result);
                                        }
                                    } else {
                                        // An empty or null result is reported as an unreachable
                                        // network.
                                        needShowAlert("Network is unreachable");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ExceptionHandlers.ServerExceptionNotifier(e);
                                }
                            }
                        });
                        sMSTask.execute();
                    } else {
                        needShowAlert("Check network status, try again");
                    }
                }
                    });
                    // A null listener means the button just dismisses the dialog, leaving the
                    // number field as it was for editing.
                    builder.setNeutralButton("EDIT", null);

                    showAlertDialog(builder);
                }
            }
}
