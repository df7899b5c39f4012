// Stand-in for ML Kit face detection: finds at most one face, the box of the pixels that differ from the corner colour.
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

public class FaceDetector {
    private static final int THRESHOLD = 40;
    private boolean closed;

    FaceDetector() {
    }

    /**
     * Unlike ML Kit's trained model, which may find several faces, this gives at most one: the box
     * of all pixels whose red, green or blue differs by over 40 from the top-left pixel.
     */
    public Task<List<Face>> process(InputImage image) {
        if (closed) {
            return Tasks.forException(new IllegalStateException("The face detector is closed"));
        }
        List<Face> faces = new ArrayList<>();
        Bitmap bitmap = image.getBitmapInternal();
        if (bitmap != null) {
            Rect box = findBox(bitmap);
            if (box != null) {
                faces.add(new Face(box));
            }
        }
        return Tasks.forResult(faces);
    }

    public void close() {
        closed = true;
    }

    private static Rect findBox(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        int corner = px[0];
        int left = w, top = h, right = -1, bottom = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (differs(px[y * w + x], corner)) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        return right < 0 ? null : new Rect(left, top, right + 1, bottom + 1);
    }

    private static boolean differs(int a, int b) {
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs(((a >> shift) & 0xff) - ((b >> shift) & 0xff)) > THRESHOLD) {
                return true;
            }
        }
        return false;
    }
}
