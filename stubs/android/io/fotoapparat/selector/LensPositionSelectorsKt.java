// Small replacement for the Fotoapparat camera library: lens position selectors (Camera.CameraInfo facing).
package io.fotoapparat.selector;

import android.hardware.Camera;

public class LensPositionSelectorsKt {
    private LensPositionSelectorsKt() {
    }

    public static Selector<Integer> front() {
        return SelectorsKt.single(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }
}
