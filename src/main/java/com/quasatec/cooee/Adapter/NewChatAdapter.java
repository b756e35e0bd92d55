/*
 * Builds an alphabetical, sectioned list of the device's phone contacts that appear in the
 * registered-contact list, and serves it to a sectioned list view. The constructor scans the phone
 * contacts, filters them and groups them by first letter into the static structures held by
 * RosterController, then sorts the letters and the names. Every later call reads those shared
 * structures. Constructor flags choose one of three layouts: letter sections only, or a leading
 * fixed section (an invite row, or new group and broadcast rows) followed by the letter sections.
 * Section counts, row counts, view types, enabled flags and views must all apply the same section
 * offset for each layout.
 */
package com.quasatec.cooee.Adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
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

/**
 * Sections map to letters by index into RosterController.sortedContacts, and rows index into that
 * letter's list in RosterController.contacts. Each letter section except the last gets one extra
 * row that shows a divider.
 */
public class NewChatAdapter extends BaseSectionsAdapter {

	private Context mContext;
	private ArrayList<RosterDetails> searchResult;
	/**
	 * Keyed by contact jid. Only key presence is read, to show a contact as checked in the
	 * letter-only layout.
	 */
	private HashMap<String, ?> checkedMap;
	/**
	 * While true, check changes are applied without animation.
	 */
	private boolean scrolling;
	/**
	 * Selects the layout whose leading section holds an invite row and a header row, plus one
	 * trailing section with no rows.
	 */
	private boolean onlyUsers;
	/**
	 * Selects the letter-only layout and takes precedence over onlyUsers in every method.
	 */
	private boolean onlyMembers;

	public void setCheckedMap(HashMap<String, ?> checkedMap) {
		this.checkedMap = checkedMap;
	}

	public void setIsScrolling(boolean scroll) {
		scrolling = scroll;
	}

	/**
	 * Because contacts and sortedContacts are static on RosterController, creating an adapter
	 * rebuilds the lists seen by every other reader of them.
	 */
	public NewChatAdapter(Context context, boolean usersAsSections, boolean onlyMem) {
		mContext = context;
		onlyUsers = usersAsSections;
		onlyMembers = onlyMem;

		if (!RosterController.contacts.isEmpty()) {
			RosterController.contacts.clear();
			RosterController.sortedContacts.clear();
		}
		Cursor pCur = null;
		try {
			ContentResolver cr = ApplicationLoader.applicationContext.getContentResolver();
			// Each cursor row is one phone number, so a person with several numbers can yield
			// several rows.
			pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
			// Strips spaces, dashes, plus signs, dots, carets, colons, commas and parentheses. For
			// example, "+1 (555) 010-2030" becomes "15550102030".
			Pattern pattern = Pattern.compile("[\\s\\-\\+\\.\\^:,\\(\\)]");

			ContactDatabase.getInstance().getContacts(true);

			final ArrayList<String> arrCountries = new ArrayList<String>();

			// Numbers of the phone contacts that are registered users
			ArrayList contactName = ContactDatabase.getInstance().getRegisteredContact();

			ArrayList<String> uniqueContact = new ArrayList<String>();
			// A row whose number is null throws inside the matcher call, which ends the scan.
			// Contacts collected up to then are kept and are still sorted below.
			while (pCur.moveToNext()) {
				int contactNumberLength = 0;

				contactNumberLength = UserConfig.getJid().length();
				UserConfig.getJid().substring(2, contactNumberLength).length();
				String display_name =
						pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
				String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				phoneNo = pattern.matcher(phoneNo).replaceAll("");
				RosterDetails obj = new RosterDetails();
				obj.setJid(phoneNo);
				obj.setName(display_name);		
				String phoneNumber = obj.getJid();
				if (!(phoneNumber.contains(UserConfig.getJid())) || !(phoneNumber.equals(UserConfig.getJid()))) {
							if (phoneNumber.startsWith("+")) {
							obj.setJid(phoneNumber.substring(1,
									phoneNumber.length()));
						} else if (phoneNumber.startsWith(UserConfig.getCountryCode())
								) {
							if (phoneNumber.length() == contactNumberLength) {
								obj.setJid(phoneNumber);
							}
						}
				}

				// A later row whose jid was already added is dropped. So the same number saved
				// under two names appears once, under the first name met.
				if (!uniqueContact.contains(obj.getJid())) {
					// A number is kept only if the registered list contains it as is, with a
					// leading plus, or with a leading zero. For example, "15550102030" also
					// matches "+15550102030" or "015550102030". The empty branches mean a match;
					// otherwise continue skips the row.
					if (contactName.contains("+" + phoneNumber)) {

					} else {
						if (contactName.contains(phoneNumber)) {

						} else {
							if (contactName.contains("0" + phoneNumber)) {

							} else {
								continue;
							}
						}
					}
					// Nameless rows are skipped before their jid is recorded, so a later row with
					// the same number and a name can still be added.
					if (display_name == null || display_name.isEmpty()) {
						continue;
					}
					// The bucket key is the uppercased first character, so "anna" and "Anna" share
					// section "A". A letter joins sortedContacts only when its bucket is first
					// created, which keeps the two structures in step.
					String letter = display_name.substring(0, 1).toUpperCase();
					ArrayList<RosterDetails> al = RosterController.contacts.get(letter.toUpperCase());
					if (al == null) {
						al = new ArrayList<RosterDetails>();
						al.add(obj);
						RosterController.contacts.put(letter.toUpperCase(), al);
						RosterController.sortedContacts.add(letter.toUpperCase());
					} else {
						al.add(obj);
					}
					uniqueContact.add(obj.getJid());
				}
			}

		} catch (Exception e) {
			// Any failure in the scan is logged and reported, and the finally block still closes
			// the cursor.
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		} finally {
			if (pCur != null) {
				pCur.close();
			}
		}

		try {
			// Letters are sorted with String.compareTo, which orders by character code, so a key
			// such as a digit comes before "A".
			Collections.sort(RosterController.sortedContacts, new Comparator<String>() {
				@Override
				public int compare(String s, String s2) {
					return s.compareTo(s2);
				}
			});

			for (ArrayList<RosterDetails> arr : RosterController.contacts.values()) {
				// Names in each bucket sort case-sensitively by character code, so "Zoe" comes
				// before "adam". Names are never null here because nameless rows were skipped.
				Collections.sort(arr, new Comparator<RosterDetails>() {
					@Override
					public int compare(RosterDetails o1, RosterDetails o2) {
						return o1.getName().compareTo(o2.getName());
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}
	}

	/**
	 * Uses the section as a direct index into sortedContacts, with no offset for a leading
	 * section, and hands that letter's list to the UI thread.
	 */
	public void getItems(int section) {
		ArrayList<RosterDetails> arrCounties = RosterController.contacts.get(RosterController.sortedContacts.get(section));
		updateSearchResults(arrCounties);

	}

	/**
	 * Returns the contact at a row, or null for the leading section, divider rows and out-of-range
	 * indexes. Outside the letter-only layout, the section is shifted down by one before lookup. A
	 * thrown exception is reported and also yields null.
	 */
	@Override
	public RosterDetails getItem(int section, int position) {
		try {
			if (onlyMembers) {
				if (section >= 0 && section < RosterController.sortedContacts.size()) {
					ArrayList<RosterDetails> arr = RosterController.contacts.get(RosterController.sortedContacts.get(section));
					if (position >= 0 && position < arr.size()) {
						return arr.get(position);
					}
				}
			} else if (onlyUsers) {
				if (section == 0) {
					return null;
				}
				section--;
				if (section < RosterController.sortedContacts.size()) {
					ArrayList<RosterDetails> arr = RosterController.contacts.get(RosterController.sortedContacts.get(section));
					if (position < arr.size()) {
						return arr.get(position);
					}
				}

			} else {
				if (section == 0) {
					return null;
				}
				section--;
				if (section < RosterController.sortedContacts.size()) {
					ArrayList<RosterDetails> arr = RosterController.contacts.get(RosterController.sortedContacts.get(section));
					if (position < arr.size()) {
						return arr.get(position);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);

		}
		return null;
	}

	/**
	 * Divider rows and the grey header row are disabled. Contact rows, action rows and sections
	 * past the last letter are enabled.
	 */
	@Override
	public boolean isRowEnabled(int section, int row) {
		if (onlyMembers) {
			return row < RosterController.contacts.get(RosterController.sortedContacts.get(section)).size();
		} else if (onlyUsers) {
			if (section == 0) {
				// Row 1 here is the grey contacts header.
				return row != 1;
			}
			section--;
			if (section < RosterController.sortedContacts.size()) {
				return row < RosterController.contacts.get(RosterController.sortedContacts.get(section)).size();
			}

		} else {
			if (section == 0) {
				// Row 2 here is the grey contacts header; rows 0 and 1 are the new group and new
				// broadcast actions.
				return row != 2;
			}
			section--;
			if (section < RosterController.sortedContacts.size()) {
				return row < RosterController.contacts.get(RosterController.sortedContacts.get(section)).size();
			}
		}
		return true;
	}

	/**
	 * For example, with letters A and B the letter-only layout gives 2 sections, the default
	 * layout 3, and the invite layout 4.
	 */
	@Override
	public int getSectionCount() {

		if (onlyMembers) {
			return RosterController.sortedContacts.size();
		} else {
			int result =  1 + RosterController.sortedContacts.size();
			if (onlyUsers)
				result+=1;

			return  result;

		}
	}


	/**
	 * Traced for the invite layout, with A holding 3 contacts and B holding 2: section 0 gives 2,
	 * section 1 gives 3 plus a divider for 4, section 2 (the last letter) gives 2, and section 3
	 * falls through to 0.
	 */
	@Override
	public int getCountForSection(int section) {
		try {
			if (onlyMembers) {
				int result = RosterController.contacts.get(RosterController.sortedContacts.get(section)).size();
				if (section != RosterController.sortedContacts.size() - 1) {
					return ++result;
				}
				return  result;
			}
			if (onlyUsers) {
				if (section == 0) {
					return 1 + 1; // need to return number of row not contacts count

				}
				section--;
				if (section < RosterController.sortedContacts.size()) {

					int result = RosterController.contacts.get(RosterController.sortedContacts.get(section)).size();
					if (section != RosterController.sortedContacts.size() - 1) {
						return ++result;
					}
					return  result;

				}
			} else {
				// Three rows: new group, new broadcast and the grey header.
				if (section == 0) {
					return 2 + 1;
				}
				section--;
				if (section < RosterController.sortedContacts.size()) {
					int result = RosterController.contacts.get(RosterController.sortedContacts.get(section)).size();
					if (section != RosterController.sortedContacts.size() - 1) {
						return ++result;
					}
					return  result;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}
		return 0;
	}

	/**
	 * Types are 0 for a contact, 1 for a divider in the letter-only layout or the fallback, 2 for
	 * an action row, 3 for the grey header and 4 for a divider in the other layouts. A contact
	 * section's row at an index equal to its contact count is the divider.
	 */
	@Override
	public int getItemViewType(int section, int position) {
		if (onlyMembers) {
			if (position >= RosterController.contacts.get(RosterController.sortedContacts.get(section)).size()) {
				return 1;
			} else {
				return 0;
			}
		} else if (onlyUsers) {
			if (section == 0) {
				if (position == 1) {
					return 3;
				} else {
					return 2;
				}
			}
			section--;
			if (section < RosterController.sortedContacts.size()) {

				if (position >= RosterController.contacts.get(RosterController.sortedContacts.get(section)).size()) {
					return 4;
				} else {
					return 0;
				}
			}
		} else {
			if (section == 0) {
				if (position == 2) {
					return 3;
				} else {
					return 2;
				}
			}
			section--;
			if (section < RosterController.sortedContacts.size()) {
				if (position >= RosterController.contacts.get(RosterController.sortedContacts.get(section)).size()) {
					return 4;
				} else {
					return 0;
				}
			}
		}
		return 1;
	}

	/**
	 * In the letter-only layout, the cell is created with a fixed height and shows the section's
	 * letter. Otherwise the leading section shows an empty letter and section n shows letter n-1.
	 */
	@Override
	public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
		if (onlyMembers) {
			if (convertView == null) {
				convertView = new LetterSectionCell(mContext);
				((LetterSectionCell) convertView).setCellHeight(AndroidUtilities.dp(48));
			}
			((LetterSectionCell) convertView).setLetter(RosterController.sortedContacts.get(section).toUpperCase());
			return convertView;

		}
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
		return convertView;
	}

	/**
	 * A cell is created only when convertView is null. Otherwise the recycled view is cast to the
	 * class expected for the row's type, which relies on the list recycling views by the type from
	 * getItemViewType.
	 */
	@Override
	public View getItemView(int section, int position, View convertView, ViewGroup parent) {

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
					((UserCell) convertView).setPadding(AndroidUtilities.dp(54), 0, AndroidUtilities.dp(16), 0);
				}

				RosterDetails user = RosterController.contacts.get(RosterController.sortedContacts.get(section)).get(position);
				((UserCell) convertView).setData(user, R.drawable.ic_abd_contact, true);
				// The check mark follows whether the jid is a key in checkedMap, and it animates
				// only when not scrolling and the API level is above 10.
				if (checkedMap != null) {
					((UserCell) convertView).setChecked(checkedMap.containsKey(user.getJid()), !scrolling && Build.VERSION.SDK_INT > 10);
				}
			}
		} else {
			// Divider and grey header cells carry no per-row data, so they are set up only when
			// created.
			if (type == 4) {
				if (convertView == null) {
					convertView = new DividerCell(mContext);
					convertView.setPadding(AndroidUtilities.dp(72), 0, AndroidUtilities.dp(28), 0);
				}
			} else if (type == 3) {
				if (convertView == null) {
					convertView = new GreySectionCell(mContext);
					((GreySectionCell) convertView).setText("Contacts".toUpperCase());
				}
			} else if (type == 2) {
				if (convertView == null) {
					convertView = new TextCell(mContext);
				}

				TextCell textCell = (TextCell) convertView;
				// In the invite layout, the single action row is Invite Friends; in the default
				// layout, rows 0 and 1 are New Group and New Broadcast.
				if (onlyUsers) {
					textCell.setTextAndIcon("Invite Friends", R.drawable.ic_invite);
				} else {
					if (position == 0) {
						textCell.setTextAndIcon("New Group", R.drawable.ic_new_chat);
					} else if (position == 1) {
						textCell.setTextAndIcon("New Broadcast", R.drawable.ic_broadcast);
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
						((UserCell) convertView).setStatusColors(0xFFa8a8a8, 0xFF3b84c0);
					}

					// Here section still has its original value, so the leading section is skipped
					// by subtracting one inline.
					RosterDetails user = RosterController.contacts.get(RosterController.sortedContacts.get(section - 1)).get(position);

					((UserCell) convertView).setData(user, R.drawable.avatar, false);


				} catch (Exception e) {

					e.printStackTrace();
					ExceptionHandlers.ServerExceptionNotifier(e);
				}
			}
		}
		return convertView;
	}

	/**
	 * Must cover view types 0 to 4 returned by getItemViewType.
	 */
	@Override
	public int getViewTypeCount() {
		return 5;
	}

	/**
	 * Returns the shared static map itself, so changes made through it alter what this adapter and
	 * any other reader display.
	 */
	public HashMap<String, ArrayList<RosterDetails>> getContacts() {
		return RosterController.contacts;
	}

	/**
	 * Posts the assignment and the refresh to the UI thread, so notifyDataSetChanged runs there.
	 */
	private void updateSearchResults(final ArrayList<RosterDetails> arrCounties) {
		AndroidUtilities.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				searchResult = arrCounties;
				notifyDataSetChanged();
			}
		});
	}
}
