/*
 * Every put goes through apply, so the value can be read back at once while the disk write
 * finishes in the background. Lists pass through org.json: putListString serialises one to a
 * string and getListString parses it back in the same order.
 */
package com.quasatec.cooee.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * Small key/value store over the app's default SharedPreferences. A list of strings is kept as
 * one JSON array under its key; a key never written reads as "", false or an empty list.
 */
public class TinyDB {

    private final SharedPreferences preferences;

    public TinyDB(Context appContext) {
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public ArrayList<String> getListString(String key) {
        ArrayList<String> list = new ArrayList<String>();
        // A null default tells "never written" apart from a stored empty array; both give an empty
        // list.
        String stored = preferences.getString(key, null);
        if (stored == null) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A stored value that isn't a JSON array gives an empty list. The error is logged and
            // reported, not thrown.
            ExceptionHandlers.ServerExceptionNotifier(e);
        }
        return list;
    }

    public void putListString(String key, ArrayList<String> list) {
        JSONArray array = new JSONArray();
        for (String value : list) {
            array.put(value);
        }
        preferences.edit().putString(key, array.toString()).apply();
    }
}
