// Keeps the latest recognised faces and draws their boxes over the camera preview.
package detection.tracking;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.List;

import detection.env.BorderedText;
import detection.env.ImageUtils;
import detection.tflite.SimilarityClassifier.Recognition;

public class MultiBoxTracker {
    private static final float TEXT_SIZE_DIP = 18;
    /**
     * Boxes narrower or shorter than this, in frame pixels, are not kept for drawing.
     */
    private static final float MIN_SIZE = 16.0f;

    // when set, draw() labels each box with its title and distance
    public boolean debug = false;

    private final List<Recognition> tracked = new ArrayList<>();
    private final Paint boxPaint = new Paint();
    private final BorderedText borderedText;
    /**
     * The matrix is recomputed on every draw. Before the first draw it is the identity.
     */
    private Matrix frameToCanvasMatrix = new Matrix();
    private int frameWidth;
    private int frameHeight;
    private int sensorOrientation;

    public MultiBoxTracker(Context context) {
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(10.0f);
        boxPaint.setStrokeCap(Paint.Cap.ROUND);
        boxPaint.setStrokeJoin(Paint.Join.ROUND);
        float textSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_DIP,
                context.getResources().getDisplayMetrics());
        borderedText = new BorderedText(textSizePx);
    }

    /**
     * draw does nothing until this has supplied a nonzero width and height.
     */
    public synchronized void setFrameConfiguration(int width, int height, int sensorOrientation) {
        frameWidth = width;
        frameHeight = height;
        this.sensorOrientation = sensorOrientation;
    }

    public synchronized Matrix getFrameToCanvasMatrix() {
        return frameToCanvasMatrix;
    }

    public synchronized void trackResults(List<Recognition> results, long timestamp) {
        // Each call replaces the whole set. Results with no location, or with a side under
        // MIN_SIZE, are dropped.
        tracked.clear();
        for (Recognition r : results) {
            RectF location = r.getLocation();
            if (location != null && location.width() >= MIN_SIZE && location.height() >= MIN_SIZE) {
                tracked.add(r);
            }
        }
    }

    public synchronized void draw(Canvas canvas) {
        if (frameWidth == 0 || frameHeight == 0) {
            return;
        }
        // At 90 or 270 degrees the frame is drawn turned, so its sides swap before fitting.
        boolean rotated = Math.abs(sensorOrientation) % 180 == 90;
        int width = rotated ? frameHeight : frameWidth;
        int height = rotated ? frameWidth : frameHeight;
        // The smaller factor fits the whole frame inside the canvas. Example: a 640x480 frame at
        // 90 degrees on a 1080x1920 canvas is treated as 480x640, so scale = min(2.25, 3) = 2.25
        // and the target is 1080x1440.
        float scale = Math.min(canvas.getWidth() / (float) width, canvas.getHeight() / (float) height);
        frameToCanvasMatrix = ImageUtils.getTransformationMatrix(frameWidth, frameHeight,
                (int) (scale * width), (int) (scale * height), sensorOrientation, false);
        for (Recognition r : tracked) {
            // The location is copied so mapRect does not move the stored box out of frame
            // coordinates.
            RectF box = new RectF(r.getLocation());
            frameToCanvasMatrix.mapRect(box);
            boxPaint.setColor(r.getColor() == null ? Color.BLUE : r.getColor());
            // The corner radius is an eighth of the shorter mapped side, for example 20 for a
            // 200x160 box. The label is indented by the same amount.
            float corner = Math.min(box.width(), box.height()) / 8.0f;
            canvas.drawRoundRect(box, corner, corner, boxPaint);
            if (debug) {
                String label = String.format("%s %.2f", r.getTitle(), r.getDistance());
                // boxPaint serves as the label background. drawText copies it, so the box's stroke
                // style is left unchanged.
                borderedText.drawText(canvas, box.left + corner, box.top, label, boxPaint);
            }
        }
    }

    // frame geometry readings in the top left corner
    public synchronized void drawDebug(Canvas canvas) {
        Paint bg = new Paint();
        bg.setColor(Color.BLACK);
        borderedText.drawText(canvas, 0, 0, "frame " + frameWidth + "x" + frameHeight + " rot " + sensorOrientation
                + ", faces " + tracked.size(), bg);
    }
}
