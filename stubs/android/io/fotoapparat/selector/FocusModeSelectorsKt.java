// Small replacement for the Fotoapparat camera library: focus mode selectors (Camera.Parameters focus modes).
package io.fotoapparat.selector;

import android.hardware.Camera;

public class FocusModeSelectorsKt {
    private FocusModeSelectorsKt() {
    }

    public static Selector<String> continuousFocusPicture() {
        return SelectorsKt.single(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    }

    public static Selector<String> autoFocus() {
        return SelectorsKt.single(Camera.Parameters.FOCUS_MODE_AUTO);
    }

    public static Selector<String> fixed() {
        return SelectorsKt.single(Camera.Parameters.FOCUS_MODE_FIXED);
    }
}
