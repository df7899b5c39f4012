// Small replacement for the Fotoapparat camera library: android.hardware.Camera preview into a CameraView, frames to a FrameProcessor.
package io.fotoapparat;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.selector.Selector;
import io.fotoapparat.view.CameraView;

public class Fotoapparat {
    private final Builder choices;
    private Camera camera;
    private ThreadPoolExecutor worker;

    private Fotoapparat(Builder choices) {
        this.choices = choices;
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public void start() {
        if (camera != null) {
            return;
        }
        List<Integer> facings = new ArrayList<>();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            facings.add(info.facing);
        }
        Integer facing = pick(choices.lensPosition, facings);
        int id = facing == null ? 0 : facings.indexOf(facing);
        try {
            camera = Camera.open(id);
        } catch (RuntimeException e) {
            Log.e("Fotoapparat", "Cannot open camera " + id, e);
            return;
        }
        Camera.Parameters params = camera.getParameters();
        // Unlike Fotoapparat, where photoResolution picks the size of captured photos, this stub
        // applies that selector to the preview size, so it sets the size of every Frame sent to
        // the processor.
        Camera.Size size = pick(choices.resolution, params.getSupportedPreviewSizes());
        if (size != null) {
            params.setPreviewSize(size.width, size.height);
        }
        String focus = pick(choices.focusMode, params.getSupportedFocusModes());
        if (focus != null) {
            params.setFocusMode(focus);
        }
        camera.setParameters(params);
        Camera.Size preview = camera.getParameters().getPreviewSize();
        Resolution frameSize = new Resolution(preview.width, preview.height);

        int orientation = id < facings.size() ? displayOrientation(id) : 0;
        camera.setDisplayOrientation(orientation);
        Resolution shown = orientation % 180 == 0 ? frameSize : new Resolution(frameSize.height, frameSize.width);

        // one worker; while it is busy only the newest frames wait
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(2), new ThreadPoolExecutor.DiscardOldestPolicy());
        executor.allowCoreThreadTimeOut(true);
        worker = executor;
        FrameProcessor processor = choices.frameProcessor;
        camera.setPreviewCallback((data, cam) -> executor.execute(() -> processor.process(new Frame(frameSize, data))));
        choices.cameraView.setPreview(camera, shown, choices.scaleType);
        camera.startPreview();
    }

    public void stop() {
        if (camera == null) {
            return;
        }
        camera.setPreviewCallback(null);
        camera.stopPreview();
        choices.cameraView.setPreview(null, null, choices.scaleType);
        camera.release();
        camera = null;
        worker.shutdown();
    }

    private int displayOrientation(int id) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        WindowManager wm = (WindowManager) choices.context.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 90 * wm.getDefaultDisplay().getRotation();
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    private static <T> T pick(Selector<T> selector, List<T> available) {
        return selector == null || available == null ? null : selector.select(available);
    }

    public static class Builder {
        private final Context context;
        private CameraView cameraView;
        private ScaleType scaleType = ScaleType.CenterCrop;
        private Selector<Camera.Size> resolution;
        private Selector<Integer> lensPosition;
        private Selector<String> focusMode;
        private FrameProcessor frameProcessor;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder into(CameraView cameraView) {
            this.cameraView = cameraView;
            return this;
        }

        public Builder previewScaleType(ScaleType scaleType) {
            this.scaleType = scaleType;
            return this;
        }

        public Builder photoResolution(Selector<Camera.Size> resolution) {
            this.resolution = resolution;
            return this;
        }

        public Builder lensPosition(Selector<Integer> lensPosition) {
            this.lensPosition = lensPosition;
            return this;
        }

        public Builder focusMode(Selector<String> focusMode) {
            this.focusMode = focusMode;
            return this;
        }

        public Builder frameProcessor(FrameProcessor frameProcessor) {
            this.frameProcessor = frameProcessor;
            return this;
        }

        public Fotoapparat build() {
            return new Fotoapparat(this);
        }
    }
}
