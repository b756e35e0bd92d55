/*
 * Builds a sectioned contact list for a list view, grouping contacts by the uppercased first
 * character of their display name. The constructor refills the shared static
 * RosterController.contacts (letter key to contact list) and RosterController.sortedContacts (the
 * keys in order), then sorts the keys and each bucket. The keys come either from the phone book
 * merged with ContactDatabase's registered numbers or from ContactDatabase.getAllContacts. Every
 * section and row callback reads those two shared collections, so they must stay unchanged between
 * a layout pass and its row lookups. With onlyMembers set there are letter sections only.
 * Otherwise section 0 holds fixed rows and section n shows bucket sortedContacts[n-1], and every
 * letter section except the last ends with one divider row.
 */
package com.quasatec.cooee.Adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.Cells.DividerCell;
import com.quasatec.cooee.Cells.GreySectionCell;
import com.quasatec.cooee.Cells.LetterSectionCell;
import com.quasatec.cooee.Cells.TextCell;
import com.quasatec.cooee.Cells.UserCell;
import com.quasatec.cooee.Model.RosterDetails;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.RosterController;
import com.quasatec.cooee.messenger.UserConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.regex.Pattern;

public class ContactsAdapter extends BaseSectionsAdapter {

    private Context mContext;
    /**
     * Selects phone-book loading in the constructor and the two-row first section (Invite Friends
     * plus the grey header) instead of three rows.
     */
    private boolean onlyUsers;
    /**
     * Keys are compared against contact jids to draw a row as checked; it is read only in the
     * onlyMembers layout, and null leaves check state untouched.
     */
    private HashMap<String,?> checkedMap;
    /**
     * Passed inverted, together with the SDK 10 check, as the second argument of
     * UserCell.setChecked.
     */
    private boolean scrolling;
    /**
     * Checked first in every callback, so it overrides onlyUsers; in this layout section indexes
     * map straight to sortedContacts with no fixed first section.
     */
    private boolean onlyMembers;

    public ContactsAdapter(Context context, boolean onlyUsersValue,boolean onlyMembersValue) {
        try {
            mContext = context;
            onlyUsers = onlyUsersValue;
            onlyMembers = onlyMembersValue;

            // The maps are static and shared, so without this a second adapter would append into
            // the previous instance's buckets. sortedContacts is cleared only when contacts is
            // non-empty.
            if (!RosterController.contacts.isEmpty()) {
                RosterController.contacts.clear();
                RosterController.sortedContacts.clear();
            }

            if (onlyUsers) {
                // One row per phone number, so a person with two numbers produces two rows;
                // duplicates are merged through lstAddedForMerge below.
                Cursor phones = ApplicationLoader.applicationContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
                // Strips spaces, '-', '+', '.', '^', ':', ',' and parentheses, e.g. "+1 (555)
                // 010-2000" becomes "15550102000".
                Pattern pattern = Pattern.compile("[\\s\\-\\+\\.\\^:,\\(\\)]");
                ContactDatabase.getInstance().getContacts(true);
                ArrayList<RosterDetails> emptyList = new ArrayList<>();
                ArrayList<String> registeredContacts = ContactDatabase.getInstance().getRegisteredContact();
                // Holds the adjusted jids already placed in a bucket, so a number seen in several
                // rows is listed once.
                ArrayList<String> lstAddedForMerge = new ArrayList<>();

                try {
                while (phones.moveToNext()) {
                    int jidLength = UserConfig.getJid().length();
                    // This is the length of the user's own jid without its first two characters,
                    // used below to spot a leading zero. A jid shorter than two characters throws
                    // here, and the outer catch then abandons the whole load.
                    int cleanedJidLength = UserConfig.getJid().substring(2, jidLength).length();
                    String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    String jidValue = pattern.matcher(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))).replaceAll("");

                    RosterDetails objDetails = new RosterDetails();
                    objDetails.setJid(jidValue);
                    objDetails.setName(name);

                    String finaJid = objDetails.getJid();

                    // Only an exact match with the user's own jid is skipped; a number that merely
                    // contains it is kept.
                    if (finaJid.contains(UserConfig.getJid())) {
                        if (finaJid.equals(UserConfig.getJid())) {
                            continue;
                        }
                    }
                    if (!finaJid.startsWith("+")) {
                        // Example: if cleanedJidLength is 10, then "05550102000" (11 chars)
                        // becomes "5550102000", while a 10- or 12-character number keeps its
                        // digits.
                        if (finaJid.startsWith("0") && finaJid.length() == cleanedJidLength + 1) {
                            objDetails.setJid(finaJid.substring(1));
                        } else {
                            objDetails.setJid(finaJid);
                        }
                    }

                    // Deduplication uses the adjusted jid. The registration check below tests the
                    // unadjusted finaJid as is, with "+" in front and with "0" in front, and the
                    // status lookup uses the adjusted jid.
                    if (!lstAddedForMerge.contains(objDetails.getJid())) {
                        if (registeredContacts.contains("+" + finaJid) || registeredContacts.contains(finaJid) || registeredContacts.contains("0" + finaJid)) {
                            String statusValue = ContactDatabase.getInstance().loadStatus(objDetails.getJid());
                            if (!TextUtils.isEmpty(statusValue)) {
                                objDetails.setStatus(statusValue);
                            }
                            objDetails.setRegistered(false);
                        } else {
                            objDetails.setRegistered(true);
                            objDetails.setStatus(" v");
                        }

                        // The section key is the uppercased first character of the display name.
                        // A row with an empty or null name is skipped.
                        if (TextUtils.isEmpty(name)) {
                            continue;
                        }
                        // Because this skip comes before the jid is recorded, a later row with the
                        // same number and a real name can still be added.
                        String upperCaseName = name.substring(0, 1);
                        // A bucket and its key are created together only when the key is new, so
                        // sortedContacts holds each key once and every key has a non-null bucket.
                        ArrayList<RosterDetails> childValue = RosterController.contacts.get(upperCaseName.toUpperCase());
                        if (childValue == null) {
                            childValue = new ArrayList<RosterDetails>();
                            childValue.add(objDetails);
                            RosterController.contacts.put(upperCaseName.toUpperCase(), childValue);
                            RosterController.sortedContacts.add(upperCaseName.toUpperCase());
                        } else {
                            childValue.add(objDetails);
                        }
                        lstAddedForMerge.add(objDetails.getJid());
                    }
                }
                } finally {
                    // Closed even when a row throws, before the outer catch reports the error.
                    phones.close();
                }
            } else {
                // No phone-book merge happens on this path; the sorting below works on whatever
                // the shared maps hold after this call.
                ContactDatabase.getInstance().getAllContacts(false);
            }

            // String.compareTo orders by UTF-16 code unit, so digits come before "A" and uppercase
            // Latin letters come before other scripts.
            Collections.sort(RosterController.sortedContacts, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return lhs.compareTo(rhs);
                }
            });

            for (ArrayList<RosterDetails> childList : RosterController.contacts.values()) {
                // This ordering is case-sensitive: within bucket "A", "Amy" sorts before "alice"
                // because 'm' (0x6D) is less than 'l'... rather, 'A' (0x41) is less than 'a'
                // (0x61). A null name throws and ends the sort through the outer catch.
                Collections.sort(childList, new Comparator<RosterDetails>() {
                    @Override
                    public int compare(RosterDetails lhs, RosterDetails rhs) {
                        String name1 = lhs.getName();
                        String name2 = rhs.getName();
                        return name1.compareTo(name2);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
    }

    public void setCheckedMap(HashMap<String,?> map) {
        checkedMap = map;
    }

    public void setIsScrolling(boolean value) {
        scrolling = value;
    }

    @Override
    public Object getItem(int section, int position) {
        try {
            if (onlyMembers) {
                if (section >= 0 && section < RosterController.sortedContacts.size()) {
                    ArrayList<RosterDetails> arr = RosterController.contacts.get(RosterController.sortedContacts.get(section));
                    if (position >= 0 && position < arr.size()) {
                        return arr.get(position);
                    }
                    return null;
                }
                return null;
            } else {
                if (onlyUsers) {
                    if (section == 0) {
                        return null;
                    } else {
                        // Undoes the offset of the fixed first section so that section 1 reads
                        // sortedContacts[0].
                        section--;
                        if (section < RosterController.sortedContacts.size()) {
                            ArrayList<RosterDetails> arr = RosterController.contacts.get(RosterController.sortedContacts.get(section));
                            if (position < arr.size()) {
                                return arr.get(position);
                            }
                        }
                        return null;
                    }
                } else {
                    if (section == 0) {
                        return null;
                    } else {
                        section--;
                        if (section < RosterController.sortedContacts.size()) {
                            ArrayList<RosterDetails> arr = RosterController.contacts.get(RosterController.sortedContacts.get(section));
                            if (position < arr.size()) {
                                return arr.get(position);
                            }
                        }
                        return null;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
        return null;
    }

    @Override
    public boolean isRowEnabled(int section, int position) {
        try {
            if (onlyMembers) {
                ArrayList<RosterDetails> arr = RosterController.contacts.get(RosterController.sortedContacts.get(section));
                return position < arr.size();
            } else {
                if (onlyUsers) {
                    if (section == 0) {
                        return !(position == 1);
                    } else {
                        section--;
                        if (section < RosterController.sortedContacts.size()) {
                            ArrayList<RosterDetails> arr = RosterController.contacts.get(RosterController.sortedContacts.get(section));
                            return position < arr.size();
                        }
                    }
                } else {
                    if (section == 0) {
                        return !(position == 2);
                    } else {
                        section--;
                        if (section < RosterController.sortedContacts.size()) {
                            ArrayList<RosterDetails> arr = RosterController.contacts.get(RosterController.sortedContacts.get(section));
                            return position < arr.size();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
        return true;
    }

    @Override
    public int getSectionCount() {
        if (onlyMembers)
            return RosterController.sortedContacts.size();
        else {
            // One extra section is added for the fixed rows, plus one more with onlyUsers. With 3
            // keys and onlyUsers this gives 5 sections, and the fifth maps past the last key, so
            // getCountForSection returns 0 for it.
            int count = RosterController.sortedContacts.size() + (onlyUsers ? 2 : 1);
            return count;
        }
    }

    @Override
    public int getCountForSection(int section) {
        try {
            if (onlyMembers) {
                ArrayList<RosterDetails> arr = RosterController.contacts.get(RosterController.sortedContacts.get(section));
                int count = arr.size();
                // A divider row is added after each bucket except the last.
                return section != RosterController.sortedContacts.size() - 1 ? count + 1 : count;
            } else {
                if (onlyUsers) {
                    if (section == 0) {
                        // Invite Friends and the grey "Contacts" header.
                        return 2;
                    } else {
                        section--;
                        if (section < RosterController.sortedContacts.size()) {
                            ArrayList<RosterDetails> arr = RosterController.contacts.get(RosterController.sortedContacts.get(section));
                            int count = arr.size();
                            return section != RosterController.sortedContacts.size() - 1 ? count + 1 : count;
                        }
                    }
                } else {
                    if (section == 0) {
                        // New Group, New Broadcast and the grey "Contacts" header.
                        return 3;
                    } else {
                        section--;
                        if (section < RosterController.sortedContacts.size()) {
                            ArrayList<RosterDetails> arr = RosterController.contacts.get(RosterController.sortedContacts.get(section));
                            int count = arr.size();
                            return section != RosterController.sortedContacts.size() - 1 ? count + 1 : count;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
        return 0;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        if (onlyMembers) {
            if (convertView == null) {
                // The 48dp height is set only when the cell is created; recycled cells keep it.
                convertView = new LetterSectionCell(mContext);
                ((LetterSectionCell) convertView).setCellHeight(AndroidUtilities.dp(48));
            }
            ((LetterSectionCell) convertView).setLetter(RosterController.sortedContacts.get(section).toUpperCase());
            return convertView;
        } else {

            // A section beyond the key list keeps whatever letter the recycled cell already
            // showed.
            if (convertView == null) {
                convertView = new LetterSectionCell(mContext);
            }
            if (onlyUsers) {
                if (section == 0) {
                    ((LetterSectionCell) convertView).setLetter("");
                } else if (section <= RosterController.sortedContacts.size()) {
                    ((LetterSectionCell) convertView).setLetter(RosterController.sortedContacts.get(section - 1));
                }
            } else {
                if (section == 0) {
                    ((LetterSectionCell) convertView).setLetter("");
                } else if (section <= RosterController.sortedContacts.size()) {
                    ((LetterSectionCell) convertView).setLetter(RosterController.sortedContacts.get(section - 1));
                }
            }

        }
        return convertView;
    }

    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
        // In onlyMembers mode, type 0 is a contact and 1 is a divider. Otherwise 0 is a contact, 2
        // is an action row, 3 is the grey header, 4 is a divider, and 1 (the fallback type) is an
        // empty TextCell.
        int type = getItemViewType(section, position);
        if (onlyMembers) {
            if (type == 1) {
                if (convertView == null) {
                    convertView = new DividerCell(mContext);
                    convertView.setPadding(AndroidUtilities.dp(72), 0, AndroidUtilities.dp(24), 0);
                }
            } else if (type == 0) {
                if (convertView == null) {
                    convertView = new UserCell(mContext, 18);
                    convertView.setPadding(AndroidUtilities.dp(54), 0, AndroidUtilities.dp(16), 0);
                }
                ArrayList<RosterDetails> arr = RosterController.contacts.get(RosterController.sortedContacts.get(section));
                RosterDetails user = arr.get(position);
                ((UserCell) convertView).setData(user, R.drawable.ic_abd_contact, true);
                if (checkedMap != null) {
                    ((UserCell) convertView).setChecked(checkedMap.containsKey(user.getJid()), !(scrolling || Build.VERSION.SDK_INT <= 10));
                }
            }
        } else {
            if (type == 4) {
                if (convertView == null) {
                    convertView = new DividerCell(mContext);
                    convertView.setPadding(AndroidUtilities.dp(72), 0, AndroidUtilities.dp(28), 0);
                }
            } else if (type == 3) {
                if (convertView == null) {
                    // The header text is constant, so it is set only when the cell is created;
                    // action-row text below is reset on every bind because TextCells are recycled
                    // across positions.
                    convertView = new GreySectionCell(mContext);
                    ((GreySectionCell) convertView).setText("Contacts".toUpperCase());
                }
            } else if (type == 2) {
                if (convertView == null) {
                    convertView = new TextCell(mContext);
                }
                if (onlyUsers) {
                    ((TextCell) convertView).setTextAndIcon("Invite Friends", R.drawable.ic_invite);
                } else {
                    // Position 2 of this section is the grey header (type 3), so only positions 0
                    // and 1 reach this branch.
                    if (position == 0) {
                        ((TextCell) convertView).setTextAndIcon("New Group", R.drawable.ic_new_chat);
                    } else if (position == 1) {
                        ((TextCell) convertView).setTextAndIcon("New Broadcast", R.drawable.ic_broadcast);
                    }
                }
            } else if (type == 1) {
                if (convertView == null) {
                    convertView = new TextCell(mContext);
                }
            } else if (type == 0) {
                try {
                    if (convertView == null) {
                        convertView = new UserCell(mContext, 48);
                        ((UserCell) convertView).setStatusColors(0xffa8a8a8, 0xff3b84c0);
                    }
                    // section - 1 skips the fixed first section, matching the mapping in getItem.
                    ArrayList<RosterDetails> arr = RosterController.contacts.get(RosterController.sortedContacts.get(section - 1));

                    RosterDetails user = arr.get(position);
                    ((UserCell) convertView).setData(user, R.drawable.avatar, false);
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandlers.ServerExceptionNotifier(e);
                }
            }
        }
        return convertView;
    }

    @Override
    public int getItemViewType(int section, int position) {
        try {
            if (onlyMembers) {
                ArrayList<RosterDetails> arr = RosterController.contacts.get(RosterController.sortedContacts.get(section));
                return position < arr.size() ? 0 : 1;
            } else {
                if (onlyUsers) {
                    if (section == 0) {
                        if (position == 1) {
                            return 3;
                        } else {
                            return 2;
                        }
                    } else {
                        section--;
                        if (section < RosterController.sortedContacts.size()) {
                            ArrayList<RosterDetails> arr = RosterController.contacts.get(RosterController.sortedContacts.get(section));
                            return position < arr.size() ? 0 : 4;
                        }
                    }
                } else {
                    if (section == 0) {
                        if (position == 2) {
                            return 3;
                        } else {
                            return 2;
                        }
                    } else {
                        section--;
                        if (section < RosterController.sortedContacts.size()) {
                            ArrayList<RosterDetails> arr = RosterController.contacts.get(RosterController.sortedContacts.get(section));
                            return position < arr.size() ? 0 : 4;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
        // Fallback for sections past the key list and for lookups that throw.
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        // This covers type numbers 0 to 4 used by the non-member layout.
        return 5;
    }

    public HashMap<String, ArrayList<RosterDetails>> getContacts() {
        // This is the shared static map itself, so the next ContactsAdapter construction clears
        // and refills the same object any caller holds.
        return RosterController.contacts;
    }

}
