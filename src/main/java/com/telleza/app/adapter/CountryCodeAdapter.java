/*
 * Builds one sorted list of phone calling regions per process and shows it in a spinner. The
 * closed view shows a region code with its calling code, and the drop-down shows the localized
 * country name with its code. When the class loads, loadCountries fills the static list and both
 * static indexes together, so every instance shares the same items and the same default.
 * getDefaultPosition, getPositionForCode and getPositionForNumber each return an index into that
 * shared list, for use as the initial selection.
 */
package com.telleza.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.telleza.R;
import com.telleza.app.model.SortableEntry;
import com.telleza.app.util.AppUtils;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class CountryCodeAdapter extends ArrayAdapter<SortableEntry> {
    /**
     * Built once with the default locale at class load, so a later locale change does not rename
     * or reorder the entries.
     */
    private final static List<SortableEntry> countries = loadCountries();
    /**
     * Must stay without an initializer: static initializers run in source order, so one here would
     * overwrite the value loadCountries has just set while countries was being initialized.
     */
    private static int localIndex;
    private static int brIndex;

    /**
     * Null means the closed spinner view uses the platform's simple_spinner_item layout.
     */
    private Integer layoutRes;

    public CountryCodeAdapter(Context context) {
        // Resource id 0 is passed because both view methods inflate their own layouts.
        super(context, 0, countries);
    }

    public CountryCodeAdapter(Context context, int layoutRes) {
        this(context);

        this.layoutRes = layoutRes;
    }

    private static List<SortableEntry> loadCountries() {
        List<SortableEntry> countries = new ArrayList<>();
        SortableEntry localCountry = null;
        SortableEntry brazilianCountry = null;

        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        String localRegion = Locale.getDefault().getCountry();

        Set<String> regions = phoneNumberUtil.getSupportedRegions();

        for (String region : regions) {
            // Pairs the user's language with each region so that display names come out in that
            // language.
            Locale locale = new Locale(Locale.getDefault().getLanguage(), region);

            SortableEntry country = new SortableEntry();
            country.setId(region);
            country.setName(locale.getDisplayCountry());
            country.setPosition(phoneNumberUtil.getCountryCodeForRegion(region));

            if (region.equals(localRegion)) {
                localCountry = country;
            }

            if (region.equals("BR")) {
                brazilianCountry = country;
            }

            countries.add(country);
        }

        Collections.sort(countries);

        // Indexes are taken after sorting, so they match adapter positions. indexOf gives -1 when
        // the default locale has no country or a region that is not supported.
        localIndex = countries.indexOf(localCountry);
        brIndex = countries.indexOf(brazilianCountry);

        return countries;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            int res = layoutRes != null ? layoutRes : android.R.layout.simple_spinner_item;
            view = LayoutInflater.from(getContext())
                    .inflate(res, parent, false);
        }

        SortableEntry country = getItem(position);

        TextView textView = ButterKnife.findById(view, android.R.id.text1);
        textView.setText(getContext().getString(R.string.phone_number_country, country.getId(), country.getPosition()));

        return view;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_country_code, parent, false);
        }

        SortableEntry country = getItem(position);

        TextView countryView = ButterKnife.findById(view, R.id.country);
        countryView.setText(country.getName());

        TextView codeView = ButterKnife.findById(view, R.id.code);
        codeView.setText(getContext().getString(R.string.phone_number_country_code, country.getPosition()));

        return view;
    }

    public int getDefaultPosition() {
        // Falls back to Brazil when the device region is not in the list, and returns -1 if
        // neither was found.
        return localIndex != -1 ? localIndex : brIndex;
    }

    /**
     * A linear scan that compares region ids. A null or unknown code gives the default position
     * rather than -1.
     */
    public int getPositionForCode(String regionCode) {
        for (int i = 0; i < countries.size(); i++) {
            SortableEntry country = getItem(i);

            if (country.getId().equals(regionCode)) {
                return i;
            }
        }

        return getDefaultPosition();
    }

    public int getPositionForNumber(Phonenumber.PhoneNumber number) {
        String regionCode = AppUtils.getRegionCode(number);
        return getPositionForCode(regionCode);
    }
}
