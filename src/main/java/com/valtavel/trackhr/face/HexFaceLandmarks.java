/*
 * Holds face recognitions for up to five head poses in one map keyed "F", "L", "R", "U" and "D",
 * with a getter and setter for each pose. Gson turns the whole object into JSON and back. Separate
 * static helpers store and load a ColumnWiseResultHashMap under the "FaceData" key, in the same
 * preferences area that Configuration uses.
 */
package com.valtavel.trackhr.face;

import android.content.Context;

import com.google.gson.Gson;
import com.valtavel.hextools.Api.ColumnWiseResultHashMap;
import com.valtavel.hextools.Storage.HexSharedPreferences;

import detection.tflite.SimilarityClassifier;

import java.util.HashMap;

public class HexFaceLandmarks {
    /**
     * By default Gson skips static fields, so this value is not written into the JSON.
     */
    static String VERSION = "2";
    /**
     * Setters overwrite any earlier entry for the same pose, and getters return null for a pose
     * that was never set.
     */
    HashMap<String, SimilarityClassifier.Recognition> map = new HashMap<>();

    public String convertFaceLandmarkToJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static HexFaceLandmarks convertJsonToFaceLandmark(String sVal) {
        Gson gson = new Gson();
        return gson.fromJson(sVal, HexFaceLandmarks.class);
    }

    public static ColumnWiseResultHashMap getFaceDataFromStorage(Context activity) {
        Gson gson = new Gson();

        String key = "FaceData";
        String json = HexSharedPreferences.getString(activity, key, "-1", Configuration.locationString);
        ColumnWiseResultHashMap obj;
        try {
            // Unlike Configuration's loader, a parse failure here yields null, so callers must
            // check for null before using the result.
            obj = gson.fromJson(json, ColumnWiseResultHashMap.class);
        } catch (Exception e) {
            obj = null;
        }

        return obj;
    }

    public static void setFaceDataToStorage(Context activity, ColumnWiseResultHashMap map) {
        Gson gson = new Gson();

        String json = gson.toJson(map);
        HexSharedPreferences.saveString(activity, "FaceData", json, Configuration.locationString);
    }

    public SimilarityClassifier.Recognition getFront() {
        return map.get("F");
    }

    public void setFront(SimilarityClassifier.Recognition front) {
        map.put("F", front);
    }

    public SimilarityClassifier.Recognition getFaceleft() {
        return map.get("L");
    }

    public void setFaceleft(SimilarityClassifier.Recognition faceleft) {
        map.put("L", faceleft);
    }

    public SimilarityClassifier.Recognition getRight() {
        return map.get("R");
    }

    public void setRight(SimilarityClassifier.Recognition right) {
        map.put("R", right);
    }

    public SimilarityClassifier.Recognition getUp() {
        return map.get("U");
    }

    public void setUp(SimilarityClassifier.Recognition up) {
        map.put("U", up);
    }

    public SimilarityClassifier.Recognition getDown() {
        return map.get("D");
    }

    public void setDown(SimilarityClassifier.Recognition down) {
        map.put("D", down);
    }

}
