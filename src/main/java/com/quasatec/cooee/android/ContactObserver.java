/*
 * Watches content changes and, when the notified Uri is exactly the contacts authority root,
 * queues a full contact refresh on the search queue instead of running it in the callback. It also
 * accepts notifications that it caused itself.
 */
package com.quasatec.cooee.android;

import android.database.ContentObserver;
import android.net.Uri;

public class ContactObserver extends ContentObserver
{

    public ContactObserver() {
        super(null);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);

        // Only the exact root contacts Uri matches, so notifications for more specific contact
        // Uris are ignored.
        if(uri != null && uri.toString().equals("content://com.android.contacts"))
        {
            // This is when contact is inserted, updated or deleted
            Utilities.searchQueue.postRunnable(new Runnable() {
                @Override
                public void run() {
                    new ContactsRefesh().doInBackground();
                }
            });
        }
    }

    @Override
    public boolean deliverSelfNotifications() {
        return true;
    }
}
