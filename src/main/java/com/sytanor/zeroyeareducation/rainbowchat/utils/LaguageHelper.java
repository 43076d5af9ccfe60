/*
 * True only when the default locale's language is zh and its country is CN, so zh with country TW
 * gives false.
 */
package com.sytanor.zeroyeareducation.rainbowchat.utils;

import java.util.Locale;

public class LaguageHelper {

    public static boolean isChinese_SimplifiedChinese()
    {

        String countryISO = Locale.getDefault().getLanguage();

        System.out.println("[DEBUG] 此设备的语言是(getLanguage)："+countryISO);

        return countryISO!=null && countryISO.toLowerCase().equals("zh") && CountryHelper.isChina();
    }

}
