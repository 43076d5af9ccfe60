/*
 * Reports whether the default locale's country code equals CN, ignoring case, and prints that code
 * on each call.
 */
package com.sytanor.zeroyeareducation.rainbowchat.utils;

import java.util.Locale;

public class CountryHelper {

    public static boolean isChina()
    {

        String countryISO = Locale.getDefault().getCountry();

        System.out.println("[DEBUG] 此设备的国家是(getCountry)："+countryISO);

        return countryISO!=null && countryISO.toLowerCase().equals("cn");
    }
}
