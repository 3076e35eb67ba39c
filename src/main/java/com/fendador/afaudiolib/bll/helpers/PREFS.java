package com.fendador.afaudiolib.bll.helpers;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.fendador.afaudiolib.bll.app.ApplicationBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Preferences helper.
 */
public final class PREFS {

    public static SharedPreferences getPrefs() {

        // Depends on ApplicationBase holding a context; every helper here reads the default shared
        // preferences for it.
        return PreferenceManager.getDefaultSharedPreferences(ApplicationBase.getAppContext());
    }

    /**
     * Remove the preference by key.
     *
     * @param key the key
     */
    public static void remove(@NonNull String key) {

        SharedPreferences.Editor editor = getPrefs().edit();

        editor.remove(key);
        // apply writes asynchronously; the in-memory value is visible right away, but the disk
        // write may not have finished.
        editor.apply();
    }

    /**
     * Reset all preferences.
     */
    public static void reset() {

        SharedPreferences.Editor editor = getPrefs().edit();

        editor.clear();
        // Unlike the other writers, commit blocks until the clear reaches disk, so avoid calling
        // this on the main thread.
        editor.commit();
    }

    /**
     * Does preference exist.
     *
     * @param key the key
     * @return the boolean
     */
    public static boolean contains(@NonNull String key) {

        return getPrefs().contains(key);
    }

    /**
     * Put batch strings, skipping blank keys; values are stored trimmed.
     *
     * @param stringsMap the strings map (key, value).
     */
    public static void putBatchStrings(@NonNull HashMap<String, String> stringsMap) {
        SharedPreferences.Editor editor = getPrefs().edit();
        for (Map.Entry<String,String> item : stringsMap.entrySet()){
            // Blank or whitespace-only keys are skipped, but non-blank keys are stored untrimmed.
            // A null key or value throws NullPointerException.
            if (!"".equals(item.getKey().trim())) {
                editor.putString(item.getKey(), item.getValue().trim());
            }
        }

        // All entries go out in one batched edit, so listeners see a single apply.
        editor.apply();
    }

    /**
     * Put string set preference.
     *
     * @param key  the key
     * @param list the list
     */
    public static void putStringSet(@NonNull String key, @NonNull ArrayList<String> list) {

        SharedPreferences.Editor editor = getPrefs().edit();
        // Duplicates collapse and order is lost, so getStringSet may return the items in a
        // different order.
        editor.putStringSet(key, new HashSet<>(list));
        editor.apply();
    }

    /**
     * Get string set preference.
     *
     * @param key          the key
     * @param defaultValue the default value
     * @return the string set
     */
    @NonNull
    public static ArrayList<String> getStringSet(@NonNull String key, @Nullable ArrayList<String> defaultValue) {

        if (defaultValue == null)
            defaultValue = new ArrayList<>();
        // The returned list is a copy, so changing it does not affect the stored set.
        return new ArrayList<>(getPrefs().getStringSet(key, new HashSet<>(defaultValue)));
    }

    /**
     * Get int array list preference.
     *
     * @param key          the key
     * @param defaultArray the default array
     * @return the int array list
     */
    @NonNull
    public static ArrayList<Integer> getIntegerSet(@NonNull String key, @Nullable ArrayList<Integer> defaultArray) {

        // A missing key yields a copy of the default, when one is given.
        if (defaultArray != null && !contains(key))
            return new ArrayList<>(defaultArray);
        ArrayList<String> preferenceArray = getStringSet(key, new ArrayList<String>());
        ArrayList<Integer> intArray = new ArrayList<>();
        if (preferenceArray != null && preferenceArray.size() > 0) {
            for (String id : preferenceArray) {
                // A stored non-numeric string throws NumberFormatException here. Values are
                // deduplicated, e.g. "07" and "7" both map to 7.
                int newId = Integer.valueOf(id);
                if (!intArray.contains(newId))
                    intArray.add(newId);
            }
        }
        return intArray;

    }

    /**
     * Put int array list preference.
     *
     * @param key      the key
     * @param intArray the int array
     */
    public static void putIntegerSet(@NonNull String key, @NonNull ArrayList<Integer> intArray) {

        ArrayList<String> stringArray = new ArrayList<>();
        for (Integer id : intArray) {
            // A null element throws NullPointerException when unboxed.
            if (!stringArray.contains(String.valueOf(id.intValue())))
                stringArray.add(String.valueOf(id.intValue()));
        }
        // An empty list writes nothing, so the previous stored set stays in place; use remove to
        // clear it.
        if (stringArray.size() > 0)
            putStringSet(key, stringArray);

    }

    /**
     * Put string preference.
     *
     * @param key   the key
     * @param value the value
     */
    public static void putString(@NonNull String key, String value) {

        SharedPreferences.Editor editor = getPrefs().edit();

        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Get string preference.
     *
     * @param key          the key
     * @param defaultValue the default value
     * @return the string
     */
    public static String getString(@NonNull String key, @Nullable String defaultValue) {

        return getPrefs().getString(key, defaultValue);
    }

    /**
     * Put int preference.
     *
     * @param key   the key
     * @param value the value
     */
    public static void putInt(@NonNull String key, int value) {

        SharedPreferences.Editor editor = getPrefs().edit();

        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Get int preference.
     *
     * @param key          the key
     * @param defaultValue the default value
     * @return the int
     */
    public static int getInt(@NonNull String key, int defaultValue) {

        return getPrefs().getInt(key, defaultValue);
    }

    /**
     * Put long preference.
     *
     * @param key   the key
     * @param value the value
     */
    public static void putLong(@NonNull String key, long value) {

        SharedPreferences.Editor editor = getPrefs().edit();

        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * Get long preference.
     *
     * @param key          the key
     * @param defaultValue the default value
     * @return the long
     */
    public static long getLong(@NonNull String key, int defaultValue) {

        // The default is an int widened to long, so defaults beyond the int range cannot be
        // passed.
        return getPrefs().getLong(key, defaultValue);
    }

    /**
     * Put boolean preference.
     *
     * @param key   the key
     * @param value the value
     */
    public static void putBoolean(@NonNull String key, boolean value) {

        SharedPreferences.Editor editor = getPrefs().edit();

        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Get boolean preference.
     *
     * @param key          the key
     * @param defaultValue the default value
     * @return the boolean
     */
    public static boolean getBoolean(@NonNull String key, boolean defaultValue) {

        return getPrefs().getBoolean(key, defaultValue);
    }

    /**
     * Put float preference.
     *
     * @param key   the key
     * @param value the value
     */
    public static void putFloat(@NonNull String key, float value) {

        SharedPreferences.Editor editor = getPrefs().edit();

        editor.putFloat(key, value);
        editor.apply();
    }

    /**
     * Get float preference.
     *
     * @param key          the key
     * @param defaultValue the default value
     * @return the float
     */
    public static float getFloat(@NonNull String key, float defaultValue) {

        return getPrefs().getFloat(key, defaultValue);
    }

    /**
     * Put double preference.
     *
     * @param key   the key
     * @param value the value
     */
    public static void putDouble(@NonNull String key, double value) {

        // Stored as a float, so precision drops to about 7 digits, e.g. 0.1 reads back as
        // 0.10000000149011612; values beyond the float range become infinity. Read it back with
        // getFloat.
        PREFS.putFloat(key, (float) value);
    }

}
