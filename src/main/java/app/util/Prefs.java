/*
 * Static helpers that read and write single keys in the app's default SharedPreferences, fetched
 * from CommonUtils.getContext on every call. Writers follow one rule: null removes the key instead
 * of storing it, as do zero for ints and a blank value for strings, so each of these reads back as
 * that reader's absent-key result. Objects and lists are stored as JSON text and parsed back
 * through CommonUtils. Every write goes through apply, which updates the in-memory copy at once
 * and saves to disk in the background.
 */
package app.util;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.model.JsonReadable;
import app.model.JsonWritable;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class Prefs {
    public static Boolean getBoolean(String str) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CommonUtils.getContext());
        // Returns null when the key is absent, giving three states; putBoolean(null) removes the
        // key to bring back that state.
        return preferences.contains(str) ? preferences.getBoolean(str, false) : null;
    }

    public static int getInt(String str) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CommonUtils.getContext());
        // 0 stands for absent, matching putInt, which removes the key instead of storing 0.
        return preferences.contains(str) ? preferences.getInt(str, 0) : 0;
    }

    public static <T extends JsonReadable> List<T> getList(String str, Class<T> cls) {
        return CommonUtils.parseList(PreferenceManager.getDefaultSharedPreferences(CommonUtils.getContext()).getString(str, null), cls);
    }

    public static <T extends JsonReadable> T getObject(String str, Class<T> cls) {
        return CommonUtils.parseObject(PreferenceManager.getDefaultSharedPreferences(CommonUtils.getContext()).getString(str, null), cls);
    }

    public static String getString(String str) {
        return PreferenceManager.getDefaultSharedPreferences(CommonUtils.getContext()).getString(str, null);
    }

    public static Set<String> getStringSet(String str) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CommonUtils.getContext());
        return preferences != null ? preferences.getStringSet(str, null) : null;
    }

    public static void putBoolean(String str, Boolean bool) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(CommonUtils.getContext()).edit();
        if (bool != null) {
            edit.putBoolean(str, bool.booleanValue());
        } else {
            edit.remove(str);
        }
        edit.apply();
    }

    public static void putInt(String str, int i) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(CommonUtils.getContext()).edit();
        if (i != 0) {
            edit.putInt(str, i);
        } else {
            edit.remove(str);
        }
        edit.apply();
    }

    public static void putList(String str, Collection<? extends JsonWritable> collection) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(CommonUtils.getContext()).edit();
        if (collection != null) {
            // The whole collection is stored as one JSON array string, which getList parses back
            // with the element class it is given.
            edit.putString(str, CommonUtils.toJsonArrayString(collection));
        } else {
            edit.remove(str);
        }
        edit.apply();
    }

    public static void putObject(String str, JsonWritable jsonWritable) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(CommonUtils.getContext()).edit();
        if (jsonWritable != null) {
            edit.putString(str, CommonUtils.toJsonString(jsonWritable));
        } else {
            edit.remove(str);
        }
        edit.apply();
    }

    public static void putString(String str, String str2) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(CommonUtils.getContext()).edit();
        // A blank string is removed, so getString later returns null rather than the blank value.
        if (!CommonUtils.isBlank(str2)) {
            edit.putString(str, str2);
        } else {
            edit.remove(str);
        }
        edit.apply();
    }

    public static void putStringSet(String str, Set<String> set) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(CommonUtils.getContext()).edit();
        if (set != null) {
            edit.putStringSet(str, set);
        } else {
            edit.remove(str);
        }
        edit.apply();
    }
}
