/*
 * Bridges validation results and stored preferences. saveDataFromResult copies the first-row
 * ApiPath, OrgDB and AMID into storage and skips any value equal to "-1". The QR-code and AMID
 * accessors read and write under Configuration.locationString, with "-1" as the default when
 * nothing is stored.
 */
package com.valtavel.trackhr.face;

import android.content.Context;

import com.valtavel.hextools.Api.ColumnWiseResultHashMap;
import com.valtavel.hextools.Information.Information;
import com.valtavel.hextools.Storage.HexSharedPreferences;

public class UserInformation {
    public static void saveDataFromResult(Context context,ColumnWiseResultHashMap columnWiseResultHashMap){
        if(columnWiseResultHashMap.getColumn("ApiPath")!=null&&columnWiseResultHashMap.getColumnValue("ApiPath",0).equalsIgnoreCase("-1")==false){
            Information.setApiPath(context,columnWiseResultHashMap.getColumnValue("ApiPath",0));
        }
        // Unlike ApiPath, OrgDB and AMID are read without a getColumn check, so the result is
        // expected to contain both columns.
        if(columnWiseResultHashMap.getColumnValue("OrgDB",0).equals("-1") == false){
            Information.setDB(context,columnWiseResultHashMap.getColumnValue("OrgDB",0));
        }
        if(columnWiseResultHashMap.getColumnValue("AMID",0).equals("-1") == false){
            UserInformation.setAMID(context,columnWiseResultHashMap.getColumnValue("AMID",0));
        }
    }

    public static void setRegistrationQRCode(Context context,String QRCode) {
        HexSharedPreferences.saveString(context, "RegistrationQRCode", QRCode, Configuration.locationString);
    }
    public static String getRegistrationQRCode(Context context) {
        // Returns "-1" when nothing was saved, the same marker that saveDataFromResult skips.
        return HexSharedPreferences.getString(context, "RegistrationQRCode", "-1", Configuration.locationString);
    }

    public static String getAMID(Context context){
        return HexSharedPreferences.getString(context,"AMID","-1",Configuration.locationString);

    }
    public static void setAMID(Context context,String value){
        HexSharedPreferences.saveString(context,"AMID",value,Configuration.locationString);

    }
}
