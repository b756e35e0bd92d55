/*
 * Shows a contact-picking screen whose title and tap behaviour depend on flags in its argument
 * bundle. createView builds the action bar, with a search field and a refresh item, and a
 * sectioned list backed by NewChatAdapter; a ContactsSearchAdapter over the same contacts replaces
 * it while search text is entered, and the original comes back when the search collapses. Tapping
 * a contact does one of two things: with isFromT it posts the choice to MessageNotificationCenter
 * and CMPacketListener and closes, and otherwise it stores the jid in UserConfig and opens
 * ContactsInformation. Rows in the first section can instead send an invite or start group or
 * broadcast creation. onFragmentCreate registers three notification observers and hands the
 * fragment to CMPacketListener; contact-load and group-create events then refresh the list or
 * remove the screen from the stack.
 */
package com.quasatec.cooee.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quasatec.cooee.ActionBar.ActionBar;
import com.quasatec.cooee.ActionBar.ActionBarMenu;
import com.quasatec.cooee.ActionBar.ActionBarMenuItem;
import com.quasatec.cooee.ActionBar.BaseFragment;
import com.quasatec.cooee.Adapter.ContactsSearchAdapter;
import com.quasatec.cooee.Adapter.NewChatAdapter;
import com.quasatec.cooee.Interfaces.PacketsRecieverCenter;
import com.quasatec.cooee.Model.RosterDetails;
import com.quasatec.cooee.R;
import com.quasatec.cooee.android.AndroidUtilities;
import com.quasatec.cooee.android.ContactDatabase;
import com.quasatec.cooee.android.ExceptionHandlers;
import com.quasatec.cooee.android.MessageNotificationCenter;
import com.quasatec.cooee.android.Utilities;
import com.quasatec.cooee.component.SectionsListView;
import com.quasatec.cooee.messenger.CMPacketListener;
import com.quasatec.cooee.messenger.UserConfig;

public class NewChatActivity extends BaseFragment implements
		MessageNotificationCenter.NotificationCenterDelegate,
		PacketsRecieverCenter {

	/**
	 * Kept so both the menu handler and the load callbacks can reach it: tapping refresh swaps its
	 * icon to contacts_refresh_drawable, and a contacts-loaded event swaps it back to
	 * ic_action_refresh.
	 */
	private ActionBarMenuItem contactsRefreshButton;
	private ContactsSearchAdapter searchListViewAdapter;
	private NewChatAdapter listViewAdapter;
	/**
	 * True while the search field is expanded. Taps are read from the search adapter only when
	 * both this and searchWas are true.
	 */
	private boolean searching;
	/**
	 * Set once non-empty text has been typed and cleared only on collapse. Deleting the text back
	 * to empty leaves it true, so the search adapter stays on screen.
	 */
	private boolean searchWas;
	private SectionsListView listView;
	/**
	 * Read from the arguments, but createView clears it when onlyMember is set. The adapter
	 * therefore never receives both flags as true.
	 */
	private boolean onlyUsers;
	private boolean onlyMember;
	private TextView emptyTextView;
	private String tempSearch;
	/**
	 * When true, a contact tap hands the chosen jid back through notifications and closes this
	 * screen instead of opening ContactsInformation.
	 */
	private boolean isFromT = false;

	/**
	 * Read from the arguments with a default of true.
	 */
	private boolean allowUsernameSearch = true;

	/**
	 * The bundle goes to BaseFragment, and onFragmentCreate reads the boolean flags from it.
	 */
	public NewChatActivity(Bundle args) {
		super(args);
	}

	/**
	 * Reads the flags before any view exists, so createView can choose the title and adapter
	 * options from them. Returns true so creation continues.
	 */
	@Override
	public boolean onFragmentCreate() {
		super.onFragmentCreate();

		if (arguments != null) {
			onlyUsers = getArguments().getBoolean("onlyUsers", false);
			onlyMember = getArguments().getBoolean("onlyMembers", false);
			isFromT = getArguments().getBoolean("isFromT", false);
			allowUsernameSearch = arguments.getBoolean("allowUsernameSearch",
					true);
		}

		// Hands this fragment to CMPacketListener.setInterface, which gives its on_ callbacks
		// below their events.
		CMPacketListener.getInstance().setInterface(NewChatActivity.this);
		// Subscribes to exactly the three ids that didReceivedNotification handles.
		// onFragmentDestroy removes the same three.
		MessageNotificationCenter.getInstance().addObserver(this,
				MessageNotificationCenter.didGroupCreate);
		MessageNotificationCenter.getInstance().addObserver(this,
				MessageNotificationCenter.contactsDidLoaded);
		MessageNotificationCenter.getInstance().addObserver(this,
				MessageNotificationCenter.mainUserInfoChanged);
		return true;
	}

	/**
	 * Unregisters the three observers before the base class tears down, so no notification reaches
	 * this fragment afterwards.
	 */
	@Override
	public void onFragmentDestroy() {
		MessageNotificationCenter.getInstance().removeObserver(this,
				MessageNotificationCenter.didGroupCreate);
		MessageNotificationCenter.getInstance().removeObserver(this,
				MessageNotificationCenter.contactsDidLoaded);
		MessageNotificationCenter.getInstance().removeObserver(this,
				MessageNotificationCenter.mainUserInfoChanged);
		super.onFragmentDestroy();
	}

	/**
	 * Builds the view tree only on the first call. Later calls reuse fragmentView and only detach
	 * it from its old parent, because a View with a parent cannot be added to another container.
	 */
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container) {
		if (fragmentView == null) {

			searching = false;
			searchWas = false;
			actionBar.setBackgroundColor(Color.parseColor("#4db6ac"));
			actionBar.setBackButtonImage(R.drawable.ic_action_back);
			actionBar.setAllowOverlayTitle(true);

			// onlyMember takes priority over onlyUsers. For example, onlyMember=true and
			// onlyUsers=true gives the title "New Group" and resets onlyUsers to false. The third
			// branch is reached only when both flags are false, so there the title depends on
			// isFromT alone.
			if (onlyMember) {
				actionBar.setTitle("New Group");
				onlyUsers = false;
			} else if (onlyUsers) {
				actionBar.setTitle("Contacts");
			} else if (!onlyUsers && !onlyMember && isFromT) {
				actionBar.setTitle("Select Contact");
			} else {
				actionBar.setTitle("New Chat");
				onlyUsers = false;
			}
			actionBar
					.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
						@Override
						public void onItemClick(int id) {
							// Id -1 closes the screen through a runnable passed to
							// AndroidUtilities.runOnUIThread. Id 0 shows the refresh icon state
							// and reloads the contacts.
							if (id == -1) {
								try {
									AndroidUtilities
											.runOnUIThread(new Runnable() {
												@Override
												public void run() {
													finishFragment(true);
												}
											});

								} catch (Exception e) {
									e.printStackTrace();
								}
							} else if (id == 0) {
								if (contactsRefreshButton != null) {
									contactsRefreshButton
											.changeIcon(R.drawable.contacts_refresh_drawable);
								}

								// On API 23 and above without READ_CONTACTS, it requests the
								// permission with request code 5 and returns without refreshing.
								// The icon stays on the refresh drawable until a contacts-loaded
								// event resets it.
								if (Build.VERSION.SDK_INT >= 23) {
									if (getParentActivity()
											.checkSelfPermission(
													Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
										getParentActivity()
												.requestPermissions(
														new String[] { Manifest.permission.READ_CONTACTS },
														5);
										return;
									}
								}
								Utilities.refreshContacts();
							}
						}
					});

			ActionBarMenu menu = actionBar.createMenu();
			// The search item is created first and its listener keeps searching, searchWas and the
			// list's adapter in step.
			menu.addItem(0, R.drawable.ic_search)
					.setIsSearchField(true)
					.setActionBarMenuItemSearchListener(
							new ActionBarMenuItem.ActionBarMenuItemSearchListener() {
								@Override
								public void onSearchExpand() {
									searching = true;
								}

								@Override
								public void onSearchCollapse() {
									// Collapsing clears the search with null, resets both flags
									// and puts the sectioned adapter back with fast scroll shown.
									searchListViewAdapter.search(null);
									searching = false;
									searchWas = false;
									listView.setAdapter(listViewAdapter);
									if (Build.VERSION.SDK_INT >= 11) {
										listView.setFastScrollAlwaysVisible(true);
									}
									listView.setFastScrollEnabled(true);
									listView.setVerticalScrollBarEnabled(false);
								}

								@Override
								public void onTextChanged(EditText editText) {
									// Every change, including an empty string, is passed to the
									// search adapter. Only non-empty text switches the list over
									// and sets searchWas, so typing "a" then deleting it keeps the
									// search results adapter in place.
									String text = editText.getText().toString();
									tempSearch = text;

									Log.e("tempSearch", "tempSearch"
											+ tempSearch);
									searchListViewAdapter.search(text);
									if (text.length() != 0) {
										searchWas = true;
										if (listView != null) {
											listView.setAdapter(searchListViewAdapter);
											if (Build.VERSION.SDK_INT >= 11) {
												listView.setFastScrollAlwaysVisible(false);
											}
											listView.setFastScrollEnabled(false);
											listView.setVerticalScrollBarEnabled(false);
										}
										if (emptyTextView != null) {
											emptyTextView
													.setText("No match found");
										}
									}
								}
							}).getSearchField().setHint("Search");

			// Reset again so a fresh view never starts in search mode, whatever the listener setup
			// did.
			searching = false;
			searchWas = false;

			// Built after the title logic, so it sees the final onlyUsers value. The search
			// adapter is given this adapter's contact list rather than loading its own.
			listViewAdapter = new NewChatAdapter(getParentActivity(),
					onlyUsers, onlyMember);
			searchListViewAdapter = new ContactsSearchAdapter(
					getParentActivity(), listViewAdapter.getContacts(), false);

			// Stored so the menu handler and the load callbacks can change this item's icon.
			contactsRefreshButton = menu.addItem(0,
					R.drawable.ic_action_refresh);

			fragmentView = new FrameLayout(getParentActivity());

			LinearLayout emptyTextLayout = new LinearLayout(getParentActivity());
			// Starts hidden. setEmptyView on the list later shows it only while the adapter has no
			// items.
			emptyTextLayout.setVisibility(View.INVISIBLE);
			emptyTextLayout.setOrientation(LinearLayout.VERTICAL);
			((FrameLayout) fragmentView).addView(emptyTextLayout);
			// The cast works only after addView, because the FrameLayout parent supplies
			// FrameLayout.LayoutParams when the child is added.
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) emptyTextLayout
					.getLayoutParams();
			layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
			layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
			layoutParams.gravity = Gravity.TOP;
			emptyTextLayout.setLayoutParams(layoutParams);
			// Swallow touches on the empty view
			emptyTextLayout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});

			emptyTextView = new TextView(getParentActivity());
			emptyTextView.setTextColor(0xff808080);
			emptyTextView.setTextSize(20);
			emptyTextView.setGravity(Gravity.CENTER);

			emptyTextView.setText("No Contacts");

			emptyTextLayout.addView(emptyTextView);
			// The message and the blank FrameLayout below it both fill the parent with weight 0.5,
			// so they split the height equally. The centred text therefore sits in the upper half.
			LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) emptyTextView
					.getLayoutParams();
			layoutParams1.width = LinearLayout.LayoutParams.MATCH_PARENT;
			layoutParams1.height = LinearLayout.LayoutParams.MATCH_PARENT;
			layoutParams1.weight = 0.5f;
			emptyTextView.setLayoutParams(layoutParams1);

			FrameLayout frameLayout = new FrameLayout(getParentActivity());
			emptyTextLayout.addView(frameLayout);
			layoutParams1 = (LinearLayout.LayoutParams) frameLayout
					.getLayoutParams();
			layoutParams1.width = LinearLayout.LayoutParams.MATCH_PARENT;
			layoutParams1.height = LinearLayout.LayoutParams.MATCH_PARENT;
			layoutParams1.weight = 0.5f;
			frameLayout.setLayoutParams(layoutParams1);

			// Starts with fast scroll off and the scrollbar on. The first search collapse turns
			// fast scroll on and the scrollbar off for the rest of the view's life.
			listView = new SectionsListView(getParentActivity());
			listView.setEmptyView(emptyTextLayout);
			listView.setDivider(null);
			listView.setDividerHeight(0);

			if (Build.VERSION.SDK_INT >= 11) {
				listView.setFastScrollAlwaysVisible(false);
			}
			listView.setFastScrollEnabled(false);
			listView.setVerticalScrollBarEnabled(true);
			listView.setAdapter(listViewAdapter);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int i, long l) {
					// Position i means different things on the two paths: a direct index into
					// search results, or a flat position that the sectioned adapter splits into
					// section and row.
					RosterDetails user = null;
					if ((searching && searchWas)) {
						user = searchListViewAdapter.getItem(i);
						if (user == null) {
							return;
						}
						Log.e("isFromT", "isFromT" + isFromT);

						// Posts onContactSelect with jid and name, then calls on_onContactSelect
						// on CMPacketListener's packetsRecieverCenterInterface with the jid. It
						// closes only after both calls.
						if (isFromT) {
							Log.e("isFromT", "isFromT3" + isFromT);
							MessageNotificationCenter.getInstance()
									.postNotificationName(
											MessageNotificationCenter.onContactSelect,
											user.getJid(), user.getName());
							CMPacketListener
									.getInstance()
									.packetsRecieverCenterInterface
									.on_onContactSelect(user.getJid());

							finishFragment();
						} else {
							// The jid is stored as the current user before ContactsInformation
							// opens. A null registration flag becomes false, so unboxing the
							// Boolean cannot throw.
							UserConfig.setCurrentUserJid(user.getJid());
							Bundle bundle = new Bundle();
							bundle.putString("jid", user.getJid());
							bundle.putString("name", user.getName());
							bundle.putInt("state", user.getPresenceStatus());
							bundle.putString("count", user.getCount());
							bundle.putBoolean(
									"cooeeUser",
									user.getRegistered() != null ? user
											.getRegistered() : false);

							presentFragment(new ContactsInformation(bundle),
									true, true);
						}
					} else {
						// A negative section or row is ignored, so only positions that map to an
						// item act.
						int section = listViewAdapter.getSectionForPosition(i);
						int row = listViewAdapter
								.getPositionInSectionForPosition(i);
						if (row < 0 || section < 0) {
							return;
						}
						// Section 0 holds action rows, except under onlyMember, where a tap on it
						// only shows a toast with the contact's name.
						if (section == 0) {
							if (onlyMember) {
								Object contact = listViewAdapter.getItem(
										section, row);
								if (contact == null) {
									return;
								}
								if (contact instanceof RosterDetails) {
									RosterDetails contactdetails = (RosterDetails) contact;
									Toast.makeText(getParentActivity(),
											"Name : " + contactdetails.getName(),
											Toast.LENGTH_LONG).show();
								}

							} else {
								// With onlyUsers, row 0 opens a share chooser carrying an invite
								// text. Failures are printed and passed to
								// ExceptionHandlers.ServerExceptionNotifier.
								if (row == 0 && onlyUsers) {
									try {
										Intent i1 = new Intent(
												Intent.ACTION_SEND);
										i1.setType("text/plain");
										i1.putExtra(
												Intent.EXTRA_TEXT,
												"Hey, let's switch to COOEE Messenger. It has amazing features like \n\n"
														+ " - "
														+ "Fastest Image sending" + " \n"
														+ " - "
														+ "Enjoy messeging even in low Internet Connection"
														+ " \n" + "\n"
														+ " - "
														+ "Preset Messages for Instant Responses"
														+ "\n"
														+ " - "
														+ "Group Chats"
														+ " \n"
														+ " - "+"Share Hi-Res Photos over Wi-Fi/3G"+" \n - Keep ongoing conversation on Desktop using COOEE Web" +
														" \n\nGrab it now from,"+"\n\n"+
														"- "+"Play Store (Google)  \"https://invite.example/app\""+"\n");
										getParentActivity()
												.startActivity(
														Intent.createChooser(
																i1,
																"Invite a friend via..."));
									} catch (Exception e) {
										e.printStackTrace();
										ExceptionHandlers
												.ServerExceptionNotifier(e);
									}
								} else if (row == 0) {
									Bundle bundle = new Bundle();
									bundle.putBoolean("broadcast", false);
									CreateGroupActivity createGroupActivity = new CreateGroupActivity(
											bundle);
									presentFragment(createGroupActivity);
									try {
										AndroidUtilities
												.runOnUIThread(new Runnable() {
													@Override
													public void run() {
														removeSelfFromStack();
													}
												});
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else if (row == 1) {
									Bundle bundle = new Bundle();
									bundle.putBoolean("broadcast", true);
									CreateGroupActivity createGroupActivity = new CreateGroupActivity(
											bundle);
									presentFragment(createGroupActivity);
									try {
										AndroidUtilities
												.runOnUIThread(new Runnable() {
													@Override
													public void run() {
														removeSelfFromStack();
													}
												});
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						} else {
							// Other sections hold contacts looked up by section and row. A missing
							// item is ignored.
							Object contact = listViewAdapter.getItem(section,
									row);
							if (contact == null) {
								return;
							}

							// Same hand-back as the search path, but inside a try. finishFragment
							// runs even when the item is not a RosterDetails or a call throws.
							if (isFromT) {
								try {

									if (contact instanceof RosterDetails) {
										RosterDetails contactdetails = (RosterDetails) contact;
										MessageNotificationCenter
												.getInstance()
												.postNotificationName(
														MessageNotificationCenter.onContactSelect,
														contactdetails.getJid(),
														contactdetails.getName());
										CMPacketListener
												.getInstance()
												.packetsRecieverCenterInterface
												.on_onContactSelect(
														contactdetails.getJid());
									}
								} catch (Exception e) {

									e.printStackTrace();
								}

								finishFragment();
								return;
							}

							// Items that are not RosterDetails take no action here.
							if (contact instanceof RosterDetails) {
								RosterDetails contactdetails = (RosterDetails) contact;
								UserConfig.setCurrentUserJid(contactdetails
										.getJid());
								Bundle bundle = new Bundle();
								bundle.putString("jid", contactdetails.getJid());
								bundle.putString("name",
										contactdetails.getName());
								bundle.putInt("state",
										contactdetails.getPresenceStatus());
								bundle.putString("count",
										contactdetails.getCount());
								bundle.putBoolean("cooeeUser",
										contactdetails.getRegistered() != null ? contactdetails.getRegistered() : false);

								presentFragment(
										new ContactsInformation(bundle), true,
										true);
							}
						}
					}
				}
			});

			((FrameLayout) fragmentView).addView(listView);
			// The list is added after the empty layout, so the FrameLayout draws it on top of the
			// layout.
			FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) listView
					.getLayoutParams();
			layoutParams2.width = FrameLayout.LayoutParams.MATCH_PARENT;
			layoutParams2.height = FrameLayout.LayoutParams.MATCH_PARENT;
			listView.setLayoutParams(layoutParams2);
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView absListView,
						int scrollState) {
					// A scrollState of 1 is AbsListView.SCROLL_STATE_TOUCH_SCROLL. The keyboard is
					// hidden when the user starts dragging search results.
					if (scrollState == 1 && searching && searchWas) {
						AndroidUtilities.hideKeyboard(getParentActivity()
								.getCurrentFocus());
					}
				}

				@Override
				public void onScroll(AbsListView absListView,
						int firstVisibleItem, int visibleItemCount,
						int totalItemCount) {
					// Acts only while fast scroll is enabled, which in this code happens only on
					// the main list after a search has collapsed.
					if (absListView.isFastScrollEnabled()) {
						AndroidUtilities.clearDrawableAnimation(absListView);
					}
				}
			});

		} else {
			// The cached view may still be attached to its previous container, so it is removed
			// before being returned for re-adding.
			ViewGroup parent = (ViewGroup) fragmentView.getParent();
			if (parent != null) {
				parent.removeView(fragmentView);
			}
		}
		return fragmentView;
	}

	/**
	 * Notifies the adapter so contact changes made while the screen was paused show on return.
	 */
	@Override
	public void onResume() {
		super.onResume();
		AndroidUtilities.requestAdjustResize(getParentActivity(), 1);
		if (listViewAdapter != null) {
			listViewAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Closes the action bar's search field when the screen pauses.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (actionBar != null) {
			actionBar.closeSearchField();
		}
	}

	/**
	 * Handles the three ids registered in onFragmentCreate. Contact loads keep the existing
	 * adapter and only notify it, unlike on_contactsDidLoaded, which builds a new one.
	 */
	@Override
	public void didReceivedNotification(int id, Object... args) {
		if (id == MessageNotificationCenter.contactsDidLoaded) {
			AndroidUtilities.runOnUIThread(new Runnable() {
				@Override
				public void run() {
					if (contactsRefreshButton != null) {
						contactsRefreshButton
								.changeIcon(R.drawable.ic_action_refresh);
					}
					// Calls ContactDatabase.getAllContacts(false) before the adapter is notified.
					ContactDatabase.getInstance().getAllContacts(false);
					listViewAdapter.notifyDataSetChanged();
				}
			});
		} else if (id == MessageNotificationCenter.didGroupCreate) {
			try {
				AndroidUtilities.runOnUIThread(new Runnable() {
					@Override
					public void run() {
						removeSelfFromStack();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (id == MessageNotificationCenter.mainUserInfoChanged) {
			// Notified directly on the calling thread, not through runOnUIThread as the
			// contact-load branch is.
			listViewAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Of the on_ callbacks, only on_contactsDidLoaded, on_mainUserInfoChanged and
	 * on_didGroupCreate act. Every other one, including on_onContactSelect, has an empty body, so
	 * those events do nothing on this screen.
	 */
	@Override
	public void on_onTranslation(Object... args) {

	}

	@Override
	public void on_didLoadGroupName(Object... args) {

	}

	@Override
	public void on_didLoadGroupMembers(Object... args) {

	}

	@Override
	public void on_onContactSelect(Object... args) {

	}

	@Override
	public void on_recentImagesDidLoaded(Object... args) {
	}

	@Override
	public void on_stopEncodingService(Object... args) {

	}

	@Override
	public void on_filePreparingStarted(Object... args) {

	}

	@Override
	public void on_fileNewChunkAvailable(Object... args) {

	}

	@Override
	public void on_filePreparingFailed(Object... args) {

	}

	@Override
	public void on_didUpdatedConnectionState(Object... args) {
	}

	/**
	 * Replaces listViewAdapter with one built from the current onlyUsers and onlyMember values and
	 * sets it on the list.
	 */
	@Override
	public void on_contactsDidLoaded(Object... args) {
		// Posted to the UI thread because the list must be changed there; failures are only
		// printed. A new adapter reads the phone's contacts and the matched ones again.
		AndroidUtilities.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (contactsRefreshButton != null) {
						contactsRefreshButton
								.changeIcon(R.drawable.ic_action_refresh);
					}
					listViewAdapter = new NewChatAdapter(getParentActivity(), onlyUsers, onlyMember);
					listView.setAdapter(listViewAdapter);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

	}

	/**
	 * Runs on the calling thread. Any exception from the notify is only printed.
	 */
	@Override
	public void on_mainUserInfoChanged(Object... args) {
		try {
			listViewAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void on_didReceivedNewMessages(Object... args) {

	}

	@Override
	public void on_didReceivedChatNewMessages(Object... args) {
	}

	@Override
	public void on_didReceiveNewPresence(Object... args) {

	}

	@Override
	public void on_didGroupContact(Object... args) {

	}

	@Override
	public void on_offlineMessage(Object... args) {

	}

	@Override
	public void on_videoFileDidLoaded(Object... args) {

	}

	@Override
	public void on_didGroupInfoMessage(Object... args) {

	}

	@Override
	public void on_typing(Object... args) {

	}

	@Override
	public void on_typingClose(Object... args) {

	}

	@Override
	public void on_recordStopped(Object... args) {

	}

	@Override
	public void on_didLeftGroup(Object... args) {

	}

	@Override
	public void on_fileDidFailUpload(Object... args) {

	}

	/**
	 * Has the same effect as the didGroupCreate notification: the screen removes itself from the
	 * stack through a runnable, and a throw is only printed.
	 */
	@Override
	public void on_didGroupCreate(Object... args) {
		try {

			AndroidUtilities.runOnUIThread(new Runnable() {
				@Override
				public void run() {
					removeSelfFromStack();
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void on_fileUploadProgressChanged(Object... args) {

	}

	@Override
	public void on_fileDidLoaded(Object... args) {

	}

	@Override
	public void on_messageState(Object... args) {

	}

	@Override
	public void on_didReceiveSmsCode(Object... args) {

	}

	@Override
	public void on_didNotificationSettingChanged(Object... args) {

	}

	@Override
	public void on_restoreCompleted(Object... args) {

	}

	@Override
	public void on_didAvatarLoaded(Object... args) {

	}

	@Override
	public void on_closeChats(Object... args) {

	}

	@Override
	public void on_updateInterfaces(Object... args) {

	}

	@Override
	public void on_albumsDidLoaded(Object... args) {

	}

	@Override
	public void on_emojiDidLoaded(Object... args) {

	}

	@Override
	public void on_hideEmojiKeyboard(Object... args) {

	}

	/**
	 * Empty: a created chat does not close or refresh this screen; only group creation does.
	 */
	@Override
	public void on_chatDidCreated(Object... args) {

	}

	@Override
	public void on_chatBackgroundChanged(Object... args) {

	}
}
