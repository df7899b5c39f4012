// The maker's library (written for this app): a modal progress message.
package com.valtavel.hextools.Widgets;

import android.app.ProgressDialog;
import android.content.Context;

public class HexProgressDialog {
    private final ProgressDialog dialog;

    public HexProgressDialog(Context context) {
        dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
    }

    public void setMessage(String message) {
        dialog.setMessage(message);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
