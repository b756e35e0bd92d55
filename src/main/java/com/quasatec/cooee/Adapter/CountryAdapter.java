/*
 * Reads the bundled country list once, in the constructor, into an in-memory list that backs every
 * row. getItem hands out the Country object for a position, and getView shows it in a reused
 * TextSettingsCell.
 */
package com.quasatec.cooee.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.quasatec.cooee.Cells.TextSettingsCell;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * The countries of the "countries.txt" asset ("code;shortName;name" a line, by name), each row
 * showing the name and "+code".
 */
public class CountryAdapter extends BaseFragmentAdapter {

    /**
     * Plain holder for one asset line, with fields filled in file order: code, shortName, name.
     */
    public static class Country {
        public String name;
        public String code;
        public String shortName;
    }

    private Context context;
    private ArrayList<Country> countries = new ArrayList<Country>();

    public CountryAdapter(Context context) {
        this.context = context;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().getAssets().open("countries.txt")));
            String line;
            while ((line = reader.readLine()) != null) {
                // A line with fewer than three ';'-separated fields is skipped; any fields past
                // the third are ignored.
                String[] args = line.split(";");
                if (args.length < 3) {
                    continue;
                }
                Country country = new Country();
                country.code = args[0];
                country.shortName = args[1];
                country.name = args[2];
                countries.add(country);
            }
            // A read error is only printed: countries keeps the lines read so far, possibly none,
            // and the adapter shows that shorter list.
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public Object getItem(int i) {
        return countries.get(i);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = new TextSettingsCell(context);
        }
        Country country = countries.get(i);
        ((TextSettingsCell) view).setTextAndValue(country.name, "+" + country.code, true);
        return view;
    }
}
