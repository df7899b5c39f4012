// The maker's library (written for this app): the app's alert dialog builder.
package com.valtavel.hextools.Widgets;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

public class HexAlertDialog {
    public AlertDialog.Builder getBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }
}
