// Small replacement for the Fotoapparat camera library: a FrameLayout whose SurfaceView shows the camera preview.
package io.fotoapparat.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.parameter.ScaleType;

public class CameraView extends FrameLayout implements SurfaceHolder.Callback {
    private final SurfaceView surfaceView;
    private boolean surfaceReady;
    private Camera camera;
    private Resolution previewSize;
    private ScaleType scaleType;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView);
        surfaceView.getHolder().addCallback(this);
    }

    /** Shows the camera's preview (size as displayed), or nothing when camera is null. */
    public void setPreview(Camera camera, Resolution previewSize, ScaleType scaleType) {
        this.camera = camera;
        this.previewSize = previewSize;
        this.scaleType = scaleType;
        if (camera != null && surfaceReady) {
            attach();
        }
        requestLayout();
    }

    private void attach() {
        try {
            camera.setPreviewDisplay(surfaceView.getHolder());
        } catch (IOException e) {
            Log.e("CameraView", "Cannot show the preview", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            attach();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w = right - left;
        int h = bottom - top;
        int cw = w;
        int ch = h;
        if (previewSize != null) {
            float sx = (float) w / previewSize.width;
            float sy = (float) h / previewSize.height;
            float scale = scaleType == ScaleType.CenterInside ? Math.min(sx, sy) : Math.max(sx, sy);
            cw = Math.round(previewSize.width * scale);
            ch = Math.round(previewSize.height * scale);
        }
        surfaceView.layout((w - cw) / 2, (h - ch) / 2, (w + cw) / 2, (h + ch) / 2);
    }
}
