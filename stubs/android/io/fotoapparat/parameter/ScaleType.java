// Small replacement for the Fotoapparat camera library: how the preview fills the CameraView.
package io.fotoapparat.parameter;

public enum ScaleType {
    CenterCrop,
    CenterInside
}
