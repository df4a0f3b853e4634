/*
 * Stand-in for the country picker library's listener of the same name, which is not served here.
 * CountryPicker calls it when a country is tapped.
 */
package com.sithagi.countrycodepicker;

public interface CountryPickerListener {
    /**
     * @param name     the country's display name
     * @param code     its ISO 3166 alpha-2 code, upper case (e.g. "LT")
     * @param dialCode its telephone dialling code; always empty from the stand-in
     */
    void onSelectCountry(String name, String code, String dialCode);
}
