/*
 * Stand-in for the country picker library's dialog of the same name, which is not served here.
 * Holds only what the app's code calls: newInstance(title), setListener, and show / dismiss from
 * DialogFragment. It lists the countries the JDK knows (Locale.getISOCountries), by display name,
 * in a ListView built in code. The JDK has no telephone dialling codes, so dialCode is empty.
 */
package com.sithagi.countrycodepicker;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * A dialog with the title given to newInstance and one row per country, sorted by name. A tap on
 * a row calls the listener with the country's name and ISO alpha-2 code; the dialog stays open
 * until it is dismissed. The list has the id android.R.id.list.
 */
public class CountryPicker extends DialogFragment {
    private static final String ARG_TITLE = "title";

    private CountryPickerListener mListener;

    public static CountryPicker newInstance(String title) {
        CountryPicker picker = new CountryPicker();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        picker.setArguments(args);
        return picker;
    }

    public void setListener(CountryPickerListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<Country> countries = getCountries();
        List<String> names = new ArrayList<>();
        for (Country country : countries) {
            names.add(country.name);
        }

        ListView listView = new ListView(getActivity());
        listView.setId(android.R.id.list);
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListener != null) {
                    Country country = countries.get(position);
                    mListener.onSelectCountry(country.name, country.code, "");
                }
            }
        });

        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments() != null ? getArguments().getString(ARG_TITLE) : null)
                .setView(listView)
                .create();
    }

    /** The countries the JDK knows, with names in the default locale, sorted by name. */
    private static List<Country> getCountries() {
        List<Country> countries = new ArrayList<>();
        for (String code : Locale.getISOCountries()) {
            countries.add(new Country(new Locale("", code).getDisplayCountry(), code));
        }
        final Collator collator = Collator.getInstance();
        Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country a, Country b) {
                return collator.compare(a.name, b.name);
            }
        });
        return countries;
    }

    private static class Country {
        final String name;
        final String code;

        Country(String name, String code) {
            this.name = name;
            this.code = code;
        }
    }
}
