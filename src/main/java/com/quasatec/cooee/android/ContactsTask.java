/*
 * Reads every phone number from the device contacts in the background, strips separator characters
 * and records each as an unregistered contact in ContactDatabase. It then posts the comma-joined
 * numbers to the contact API, but only when the connection is authenticated. A successful reply's
 * contacts array is parsed into registered database entries and a number-to-name map. On the main
 * thread that map goes to the packet listener's interface. phoneContacts is filled by getNumber,
 * read by both getNumberName overloads during parsing and cleared in onPostExecute.
 */
package com.quasatec.cooee.android;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.Model.Logs;
import com.quasatec.cooee.Model.RosterDetails;
import com.quasatec.cooee.R;
import com.quasatec.cooee.messenger.CMPacketListener;
import com.quasatec.cooee.messenger.UserConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.ConnectionManager;
import org.json.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ContactsTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Filled in getNumber with the stripped number and display name of each contact row; the
     * parsing step matches server numbers against it.
     */
    private ArrayList<PhoneContact> phoneContacts = new ArrayList<PhoneContact>();
    /**
     * Rebuilt by each one-argument getNumberName call with all display names sharing that number;
     * parseJsonArray reads it right after such a call.
     */
    private List<String> nameList;
    String contacts = null;
    /**
     * Keyed by the "c" value of each server entry; stays null unless parseJsonArray runs, and
     * onPostExecute passes it on as is.
     */
    private HashMap<String, String> conMap;

    public class PhoneContact {
        String name, phoneNo;
        Boolean isRegistered;

        public PhoneContact(String name, String phoneNo, Boolean isRegistered) {
            this.name = name;
            this.phoneNo = phoneNo;
            this.isRegistered = isRegistered;
        }
    }

    public ContactsTask(Context context) {
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // get contacts
        contacts = getNumber(ApplicationLoader.applicationContext.getContentResolver());
        try {
            // An empty contact string or an unauthenticated connection skips the server call and
            // yields false.
            if (!TextUtils.isEmpty(contacts) && ConnectionManager.getInstance().isAuthenticated()) {
                String conAPI = ApplicationLoader.applicationContext.getResources().getString(R.string.conAPI);
                // The payload is the trailing-comma number list, e.g. "15551234567,5550001,", plus
                // the country code and own jid joined by a comma.
                APIResponse response = new ServiceHandler().makeContactServiceCall(conAPI, 2, contacts, UserConfig.getCountryCode() + "," + UserConfig.getJid());

                if (response != null && response.getStatusCode() == 200
                        && !TextUtils.isEmpty(response.getBody())) {
                    String jsonNobj = response.getBody();
                    parseJsonObject(jsonNobj);
                }
                // Returns true once the call was made, even for a non-200 or empty reply, so
                // onPostExecute may pass a null conMap.
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        try {
            // The listener is notified only when doInBackground returned true.
            if (result) {
                CMPacketListener.getInstance().packetsRecieverCenterInterface.on_contactsDidLoaded(conMap);
            }
            // Clears the list once parsing is finished, since only the parse steps read it.
            if (phoneContacts != null && phoneContacts.size() > 0) {
                phoneContacts.clear();
            }
            contacts = null;
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    private String getNumber(ContentResolver cr) {
        String name, phoneNo;
        StringBuilder allContacts = new StringBuilder();
        Cursor pCur = null;
        try {
            pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
            // Matches whitespace, hyphen, plus, dot, caret, colon, comma and parentheses; "+1
            // (555) 123-4567" becomes "15551234567". Removing commas keeps one number from
            // splitting the comma-joined list.
            Pattern pattern = Pattern.compile("[\\s\\-\\+\\.\\^:,\\(\\)]");
            // A null cursor throws here; the catch reports it and the method returns whatever was
            // built, possibly "".
            while (pCur.moveToNext()) {
                name = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                Matcher matcher = pattern.matcher(phoneNo);
                String phone = matcher.replaceAll("");
                allContacts.append(phone + ",");
                PhoneContact phoneContact = new PhoneContact(name, phone, false);
                phoneContacts.add(phoneContact);
                RosterDetails rosterDetails = new RosterDetails();
                rosterDetails.setJid(phoneContact.phoneNo);
                rosterDetails.setName(phoneContact.name);
                rosterDetails.setRegistered(false);
                // Each row is stored with the stripped number as jid and registered set to false,
                // before any server reply.
                ContactDatabase.getInstance().addContacts(rosterDetails);
                // Adding/updating user data to Database
                ContactDatabase.getInstance().addUserProfileData(rosterDetails);
            }

            Log.e(" 1 allcontacts", "allcontactsallcontacts " + allContacts.toString());
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } finally {
            if (pCur != null) {
                // Closed in finally so the cursor is released even when a row fails.
                pCur.close();
            }
        }
        return allContacts.toString();
    }

    private void parseJsonObject(String jsonObject) {

        try {
            Object obj = null;
            org.json.simple.parser.JSONParser parser = new JSONParser();
            obj = parser.parse(jsonObject);
            JSONObject jsonObj = (JSONObject) obj;
            // A reply with no "error" key makes get return null and toString throw; the generic
            // catch below handles it.
            if (jsonObj.get("error").toString().equalsIgnoreCase("0")) {
                String contacts = jsonObj.get("contacts").toString();
                // The json-simple value is turned back into text and parsed again as an org.json
                // JSONArray.
                parseJsonArray(new JSONArray(contacts));
            } else if (jsonObj.get("error").toString().equals("1")) {

            }

        } catch (ParseException e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    private void parseJsonArray(JSONArray contacts) {
        try {
            if (contacts != null && contacts.length() >= 0) {
                conMap = new HashMap<>();
                // Called once per reply, before any of its entries are added.
                ContactDatabase.getInstance().deleteAllContacts();
                Logs.error("parseJsonArray"+contacts.toString());
                for (int i = 0; i < contacts.length(); i++) {
                    org.json.JSONObject jobj = contacts.getJSONObject(i);
                    RosterDetails details = new RosterDetails();
                    // A "c" key sets the jid and marks the entry registered; "s" and "o" only fill
                    // the other fields.
                    if(jobj.has("c")){
                        details.setJid(jobj.get("c").toString());
                        details.setRegistered(true);
                    }
                    if(jobj.has("s")){
                        details.setAltNo(jobj.get("s").toString());
                    }
                    if(jobj.has("o")){
                        // Looks up the "o" value among the phone numbers; this call also refills
                        // nameList for that number.
                        details.setName(getNumberName(jobj.get("o").toString()));
                        details.setNickName(getNumberName(jobj.get("o").toString()));
                    }

                    // put returns the name stored earlier under the same "c", so a repeated "c"
                    // with a named first entry takes the branch below.
                    String nameCon = conMap.put(jobj.get("c").toString(), details.getName());
                    if(nameCon != null){
                        // Each name sharing the number is swapped for a different one, and the
                        // last non-empty result wins. With "555" saved as Ann and then Bob, the
                        // first entry gets Bob. The repeat checks Ann (finds Bob), then Bob (finds
                        // Ann), so it ends as Ann.
                        for (String nameSame : nameList){
                            String updatedName = getNumberName(jobj.get("o").toString(), nameSame);
                            if(!TextUtils.isEmpty(updatedName)){
                                details.setName(updatedName);
                            }
                        }
                    }

                    // The entry whose jid equals the user's own jid is left out of the database.
                    if(!details.getJid().equals(UserConfig.getJid())){
                        ContactDatabase.getInstance().addContacts(details);
                        // Adding/updating user data to Database
                        ContactDatabase.getInstance().addUserProfileData(details);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    /**
     * Returns the last contact name whose stripped number equals the argument, or null if none
     * matches; a null number leaves nameList untouched.
     */
    private String getNumberName(String number) {
        String name = null;
        if (number != null) {
            nameList = new ArrayList<>();
            for (PhoneContact contact : phoneContacts) {
                if (contact.phoneNo.equals(number)) {
                    nameList.add(contact.name);
                    name = contact.name;
                }
            }
        }
        return name;
    }

    /**
     * Returns the first contact with the same number whose name differs from the given one, or
     * null.
     */
    private String getNumberName(String number, String name) {
        if (number != null) {
            for (PhoneContact contact : phoneContacts) {
                if (contact.phoneNo.equals(number) && !name.equals(contact.name)) {
                    return contact.name;
                }
            }
        }
        return null;
    }
}
