/*
 * Keeps server-supplied settings as one JSON blob in shared preferences and reads single values
 * back from it. saveConfiguration writes the whole ColumnWiseResultHashMap under the "Config" key.
 * Each getter reloads and parses that blob on every call and takes the value from the first row of
 * the named column.
 */
package com.valtavel.trackhr.face;

import android.content.Context;

import com.google.gson.Gson;
import com.valtavel.hextools.Api.ColumnWiseResultHashMap;
import com.valtavel.hextools.Storage.HexSharedPreferences;

public class Configuration {

    public static String locationString = "UserDetails";

    public static enum DetectorMode {
        TF_OD_API
    }

    public static void saveConfiguration(Context activity, ColumnWiseResultHashMap settings_data) {
        // A null map is ignored, so the settings saved earlier stay in place.
        if (settings_data == null)
            return;

        Gson gson = new Gson();

        String json = gson.toJson(settings_data);
        HexSharedPreferences.saveString(activity, "Config", json, locationString);
    }

    //region <functions>
    public static String getConfig(Context activity, String key, String defaultValue) {
        String res = defaultValue;
        ColumnWiseResultHashMap lsCols = getConfigFromStorage(activity);

        if (lsCols.getColumn(key) != null)
            res = lsCols.getColumnValue(key, 0);

        return res;
    }

    public static Float getConfigFloat(Context activity, String key, String defaultValue) {
        ColumnWiseResultHashMap lsCols = getConfigFromStorage(activity);

        if (lsCols.getColumn(key) != null)
            try {
                return Float.valueOf(lsCols.getColumnValue(key, 0));
            } catch (Exception ignore) {
                return Float.valueOf(defaultValue);
            }

        return Float.valueOf(defaultValue);
    }

    /**
     * A missing column and a stored value that does not parse both fall back to the default. The
     * default must itself be numeric or parseInt throws. For example, a stored "abc" with default
     * "5" gives 5.
     */
    public static int getConfigInt(Context activity, String key, String defaultValue) {
        ColumnWiseResultHashMap lsCols = getConfigFromStorage(activity);

        if (lsCols.getColumn(key) != null)
            try {
                return Integer.parseInt(lsCols.getColumnValue(key, 0));
            } catch (Exception ignore) {
                return Integer.parseInt(defaultValue);
            }

        return Integer.parseInt(defaultValue);
    }

    public static ColumnWiseResultHashMap getConfigFromStorage(Context activity) {
        Gson gson = new Gson();

        // "-1" is returned when nothing is stored. If Gson cannot parse the text into a map, the
        // catch puts an empty map in its place, so a parse failure does not reach callers as an
        // exception.
        String json = HexSharedPreferences.getString(activity, "Config", "-1", locationString);
        ColumnWiseResultHashMap obj;
        try {
            obj = gson.fromJson(json, ColumnWiseResultHashMap.class);
        } catch (Exception e) {
            obj = new ColumnWiseResultHashMap();
        }

        return obj;
    }

    //endregion
}
