// Small replacement for the Fotoapparat camera library: resolution selectors (Camera.Size).
package io.fotoapparat.selector;

import android.hardware.Camera;

public class ResolutionSelectorsKt {
    private ResolutionSelectorsKt() {
    }

    /**
     * Works on Camera.Size values, whereas Fotoapparat's resolution selectors work on its own
     * Resolution type.
     */
    public static Selector<Camera.Size> highestResolution() {
        return available -> {
            Camera.Size best = null;
            for (Camera.Size size : available) {
                if (best == null || size.width * size.height > best.width * best.height) {
                    best = size;
                }
            }
            return best;
        };
    }
}
