/*
 * Static wrapper over the app's SharedPreferences, reached through the App context. It holds the
 * working width, the current track id and the license string in one private file named
 * security_preferences. Each typed getter has a fixed fallback for a missing key: "" for strings,
 * 5.0 for floats and 1 for ints. So getWidth reads 5.0 and getTrackId reads 1 before anything is
 * saved. Every setter writes with commit(), which stores to disk before returning; its success
 * result is ignored.
 */
package ru.ralratra.plowman.db;

import android.content.Context;
import android.content.SharedPreferences;

import ru.ralratra.plowman.App;

public class Preferences {
    private static final String SECURITY_PREFERENCES = "security_preferences";

    /**
     * The preferences object is looked up again on every call rather than kept here.
     */
    protected static SharedPreferences getPreferences(String preferences) {
        return App.get().getSharedPreferences(preferences, Context.MODE_PRIVATE);
    }

    protected static boolean contains(String preferences, String key) {
        return getPreferences(preferences).contains(key);
    }

    protected static String getStringValue(String preferences, String key) {
        return getPreferences(preferences).getString(key, "");
    }

    protected static void setStringValue(String preferences, String key, String value) {
        getPreferences(preferences).edit().putString(key, value).commit();
    }

    protected static float getFloatValue(String preferences, String key) {
        return getPreferences(preferences).getFloat(key, 5.0f);
    }

    protected static void setFloatValue(String preferences, String key, float value) {
        getPreferences(preferences).edit().putFloat(key, value).commit();
    }

    protected static int getIntValue(String preferences, String key) {
        return getPreferences(preferences).getInt(key, 1);
    }

    protected static void setIntValue(String preferences, String key, int value) {
        getPreferences(preferences).edit().putInt(key, value).commit();
    }

    public static Float getWidth() {
        return getFloatValue(SECURITY_PREFERENCES, "width");
    }

    /**
     * newWidth is unboxed to float, so passing null throws NullPointerException.
     */
    public static void setWidth(Float newWidth) {
        setFloatValue(SECURITY_PREFERENCES, "width", newWidth);
    }

    public static int getTrackId() {
        return getIntValue(SECURITY_PREFERENCES, "track_id");
    }

    public static void setTrackId(int newTrackId) {
        setIntValue(SECURITY_PREFERENCES, "track_id", newTrackId);
    }

    public static String getLicense() {
        return getStringValue(SECURITY_PREFERENCES, "license");
    }

    public static void setLicense(String newLicense) {
        setStringValue(SECURITY_PREFERENCES, "license", newLicense);
    }
}
