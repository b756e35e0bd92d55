/*
 * Syncs the local contact database with the server, using the device address book as input.
 * doInBackground reads every phone row into phoneContacts and a comma-separated number string,
 * then posts it with the country code and own jid to the contact API. On a 200 response with a
 * body, the JSON is parsed. When the error field is "0", all stored contacts are deleted and
 * rebuilt from the returned array, with names looked up by number in the address book.
 * phoneContacts, nameList and conMap hold per-run state, and getNumber must fill phoneContacts
 * before parsing reads it.
 */
package com.quasatec.cooee.android;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.Model.RosterDetails;
import com.quasatec.cooee.R;
import com.quasatec.cooee.messenger.UserConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ContactsRefesh {
    private ArrayList<PhoneContact> phoneContacts = new ArrayList<>();
    private List<String> nameList;
    private HashMap<String, String> conMap;

    String contacts = null;

    public ContactsRefesh() {
    }

    /**
     * Network and database work run on the calling thread. Returns true once a request was sent
     * with a non-empty number list, even if the response was not 200 or had no body. Returns false
     * when the address book gave no numbers or an exception occurred.
     */
    public Boolean doInBackground() {

        ContentResolver cr = ApplicationLoader.applicationContext.getContentResolver();
        contacts = getNumber(cr);

        try {
            if (!TextUtils.isEmpty(contacts)) {
                String cAPI = ApplicationLoader.applicationContext.getResources().getString(R.string.conAPI);

                APIResponse response = new ServiceHandler().makeContactServiceCall(cAPI, 2
                        , contacts, UserConfig.getCountryCode() + "," + UserConfig.getJid());
                if (response != null && response.getStatusCode() == 200 && !TextUtils.isEmpty(response.getBody())) {
                    parseJsonObject(response.getBody());
                }
                Log.i("TextNS", "Contact refreshed successfully");
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(ex);
        }
        return false;
    }

    /**
     * Each number has spaces, hyphens, plus signs, dots, carets, colons, commas and parentheses
     * removed, so "+1 (555) 010-2000" becomes "15550102000". Every number is followed by a comma,
     * including the last. If the query returns null or a row fails, the catch keeps whatever was
     * built up to that point.
     */
    private String getNumber(ContentResolver cr) {
        StringBuilder builder = new StringBuilder();
        Cursor phones = null;
        try {
            phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);

            // Strips separators so numbers compare with the server's format
            Pattern p = Pattern.compile("[\\s\\-\\+\\.\\^:,\\(\\)]");

            while (phones.moveToNext()) {
                String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                Matcher m = p.matcher(phoneNumber);
                phoneNumber = m.replaceAll("");
                builder.append(phoneNumber + ",");

                PhoneContact pc = new PhoneContact(name, phoneNumber);
                phoneContacts.add(pc);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(ex);
        } finally {
            if (phones != null) {
                phones.close();
            }
        }
        return builder.toString();
    }

    /**
     * Only an error value of "0" leads to parsing "contacts"; any other value leaves the database
     * untouched. A missing "error" key makes toString throw on null, which is reported. The
     * json-simple value is turned back into text and parsed again as an org.json JSONArray.
     */
    private void parseJsonObject(String body) {
        JSONObject jsonObj;
        try {
            JSONParser parser = new JSONParser();
            jsonObj = (JSONObject) parser.parse(body);
            if (jsonObj.get("error").toString().equalsIgnoreCase("0")) {
                String jsonStr = jsonObj.get("contacts").toString();
                parseJsonArray(new JSONArray(jsonStr));
            } else if (jsonObj.get("error").toString().equals("1")) {
            }
        } catch (ParseException e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        } catch (Exception ex) {
            ex.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(ex);
        }
    }

    /**
     * All contacts are deleted before the loop, so the database reflects only this response. An
     * exception partway through leaves only the entries added up to that point. From each entry,
     * "c" becomes the jid, "s" the alternate number, and "o" is the number matched against the
     * local phone list.
     */
    private void parseJsonArray(JSONArray jsonArray) {
        try {
            if (jsonArray == null || jsonArray.length() < 0) {
                return;
            }
            conMap = new HashMap<>();
            ContactDatabase.getInstance().deleteAllContacts();

            for (int i = 0; i < jsonArray.length(); i++) {
                org.json.JSONObject obj = jsonArray.getJSONObject(i);
                RosterDetails detais = new RosterDetails();
                if (obj.has("c")) {
                    detais.setJid(obj.get("c").toString());
                }
                if (obj.has("s")) {
                    detais.setAltNo(obj.get("s").toString());
                }
                if (obj.has("o")) {
                    // Each getNumberName call also rebuilds nameList with every local name saved
                    // for this number, and the name returned is the last match.
                    detais.setName(getNumberName(obj.get("o").toString()));
                    detais.setNickName(getNumberName(obj.get("o").toString()));
                }

                // Same jid seen before: pick another local name saved for that number
                if (conMap.put(obj.get("c").toString(), detais.getName()) != null) {
                    for (String s : nameList) {
                        String st = getNumberName(obj.get("o").toString(), s);
                        if (!TextUtils.isEmpty(st)) {
                            detais.setName(st);
                        }
                    }
                }

                // The user's own jid is skipped so the account is not stored as its own contact.
                // Every other entry goes through both addContacts and addUserProfileData.
                if (!detais.getJid().equals(UserConfig.getJid())) {
                    ContactDatabase.getInstance().addContacts(detais);
                    ContactDatabase.getInstance().addUserProfileData(detais);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    /**
     * Compares exact strings against the stripped local numbers, so a server number matches only
     * in that same stripped form. Returns null when no local row has the number.
     */
    private String getNumberName(String number) {
        String name = null;
        if (number != null) {
            nameList = new ArrayList<>();
            for (PhoneContact pc : phoneContacts) {
                if (pc.phoneNo.equals(number)) {
                    nameList.add(pc.name);
                    name = pc.name;
                }
            }
        }
        return name;
    }

    /**
     * Returns the first local name for this number that differs from newName, or null when every
     * match equals it.
     */
    private String getNumberName(String number, String newName) {
        if (number != null) {
            for (PhoneContact pc : phoneContacts) {
                if (pc.phoneNo.equals(number)) {
                    if (!newName.equals(pc.name)) {
                        return pc.name;
                    }
                }
            }
        }
        return null;
    }

    /**
     * One address-book row: its display name and its number after separator stripping.
     */
    public class PhoneContact {
        String name;
        String phoneNo;

        public PhoneContact(String s, String p) {
            name = s;
            phoneNo = p;
        }
    }
}
