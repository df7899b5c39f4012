// MTCNN helpers: reads P-, R- and O-Net outputs into face boxes, suppresses overlaps and crops faces.
package jalsanex;

import android.content.Context;
import android.graphics.Bitmap;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FaceUtils {

    public static int minmum(int a, int b) {
        return Math.min(a, b);
    }

    /**
     * Copies an asset into the app's files directory and returns its path, for code that needs a
     * real file. An existing file is kept, so a changed asset is not copied again.
     */
    public static String assetFilePath(Context context, String name) throws IOException {
        File file = new File(context.getFilesDir(), name);
        if (!file.exists()) {
            try (InputStream in = context.getAssets().open(name)) {
                FileUtils.copyInputStreamToFile(in, file);
            }
        }
        return file.getAbsolutePath();
    }

    // scores is 1x2xHxW (or 1x2): channel 1 holds the face probabilities; returns positions i in HxW.
    public static List<Integer> nonzero(float[] scores, float threshold) {
        // half is H*W. For a 1x2x3x4 map it is 12, and index 5 means row 1, column 1. A score
        // equal to the threshold is not kept, and indices come out ascending.
        int half = scores.length / 2;
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < half; i++) {
            if (scores[half + i] > threshold) {
                indices.add(i);
            }
        }
        return indices;
    }

    /**
     * Reads the same channel as nonzero, so given its indices the two lists line up entry by
     * entry.
     */
    public static List<Float> getCls(List<Integer> indices, float[] scores) {
        List<Float> cls = new ArrayList<>();
        for (int i : indices) {
            cls.add(scores[scores.length / 2 + i]);
        }
        return cls;
    }

    // offsets is 1x4xHxW (or 1x4); the channel size comes from it, so n is not needed.
    public static List<Offset> getOffset(List<Integer> indices, int n, float[] offsets) {
        int area = offsets.length / 4;
        List<Offset> result = new ArrayList<>();
        for (int i : indices) {
            // Channel c of position i sits at c*area + i, and the channels are read in the order
            // dx1, dy1, dx2, dy2.
            result.add(new Offset(offsets[i], offsets[area + i], offsets[2 * area + i], offsets[3 * area + i]));
        }
        return result;
    }

    // landmarks is Nx10: five x then five y, as fractions of the face's box.
    public static List<Point> getPoint(List<Integer> indices, float[] landmarks) {
        List<Point> points = new ArrayList<>();
        for (int i : indices) {
            // A unit box at the origin keeps the points as fractions here. zhengheonetbox later
            // places them in image pixels.
            points.add(point(landmarks, i * 10, 0, 0, 1, 1));
        }
        return points;
    }

    public static List<Box> transebox(int width, List<Integer> pick, List<Float> score, List<Offset> offset,
                                      float scale, int stride, int cell) {
        List<Box> boxes = new ArrayList<>();
        for (int k = 0; k < pick.size(); k++) {
            // pick is a flat index into a score map of the given width, and pick, score and offset
            // must be parallel. Example: width 10, pick 23, stride 2, cell 12 and scale 0.5 give
            // column 3 and row 2, so x = 12, y = 8, side = 24, and the box is (12, 8)-(36, 32)
            // before offsets.
            float x = stride * (pick.get(k) % width) / scale;
            float y = stride * (pick.get(k) / width) / scale;
            float side = cell / scale;
            boxes.add(refine(x, y, x + side, y + side, offset.get(k), score.get(k)));
        }
        return boxes;
    }

    /**
     * Greedy suppression: repeatedly take the box BoxesComparator orders first, keep it, and drop
     * every remaining box whose overlap with it exceeds threshold. The input list is copied, not
     * changed, and kept boxes come out in the order chosen.
     */
    public static List<Box> nms(List<Box> boxes, float threshold, boolean useMin) {
        BoxesComparator order = new BoxesComparator();
        List<Box> left = new ArrayList<>(boxes);
        List<Box> keep = new ArrayList<>();
        while (!left.isEmpty()) {
            Box top = left.get(0);
            for (Box b : left) {
                if (order.compare(b, top) < 0) {
                    top = b;
                }
            }
            Box best = top;
            keep.add(best);
            left.remove(best);
            left.removeIf(b -> overlap(best, b, useMin) > threshold);
        }
        return keep;
    }

    // Squares each box about its centre, shrinking it to fit and moving it inside the image.
    public static List<Box> convert_to_square(List<Box> boxes, int width, int height) {
        List<Box> squares = new ArrayList<>();
        for (Box b : boxes) {
            int w = b.getX2() - b.getX1();
            int h = b.getY2() - b.getY1();
            // The side is the longer edge, capped at the image's shorter one so the square always
            // fits. Example: (10,20)-(50,100) in a 640x480 image gives side 80 and x1 = 10 - 20 =
            // -10, clamped to 0, so the result is (0,20)-(80,100). The score is kept; landmarks
            // are not.
            int side = Math.min(Math.max(w, h), Math.min(width, height));
            int x1 = Math.round(b.getX1() + (w - side) / 2f);
            int y1 = Math.round(b.getY1() + (h - side) / 2f);
            x1 = Math.max(0, Math.min(x1, width - side));
            y1 = Math.max(0, Math.min(y1, height - side));
            squares.add(new Box(x1, y1, x1 + side, y1 + side, b.getCls()));
        }
        return squares;
    }

    public static Bitmap crop_and_resize(Bitmap bitmap, Box box, int size) {
        // Bitmap.createBitmap throws if the box leaves the bitmap. convert_to_square's clamping
        // keeps the boxes it makes inside.
        Bitmap crop = Bitmap.createBitmap(bitmap, box.getX1(), box.getY1(),
                box.getX2() - box.getX1(), box.getY2() - box.getY1());
        // The crop is scaled to size by size with filtering.
        return Bitmap.createScaledBitmap(crop, size, size, true);
    }

    /**
     * Applies the next network's offsets and scores to each box, with boxes, score and offset
     * parallel. Landmarks on the input boxes are not carried over.
     */
    public static List<Box> zhenghernetbox(List<Box> boxes, List<Float> score, List<Offset> offset) {
        List<Box> result = new ArrayList<>();
        for (int i = 0; i < boxes.size(); i++) {
            Box b = boxes.get(i);
            result.add(refine(b.getX1(), b.getY1(), b.getX2(), b.getY2(), offset.get(i), score.get(i)));
        }
        return result;
    }

    // Landmarks are placed in the box O-Net saw, before its offsets move it.
    public static List<Box> zhengheonetbox(List<Box> boxes, List<Float> score, List<Offset> offset,
                                           List<Point> points) {
        List<Box> result = zhenghernetbox(boxes, score, offset);
        for (int i = 0; i < boxes.size(); i++) {
            Box b = boxes.get(i);
            Point p = points.get(i);
            float[] v = {p.getPx1(), p.getPx2(), p.getPx3(), p.getPx4(), p.getPx5(),
                    p.getPy1(), p.getPy2(), p.getPy3(), p.getPy4(), p.getPy5()};
            // Each landmark becomes the box's corner plus its size times the fraction. For
            // example, 0.3 across a box from x 100 to 200 gives 130.
            result.get(i).point = point(v, 0, b.getX1(), b.getY1(), b.getX2() - b.getX1(), b.getY2() - b.getY1());
        }
        return result;
    }

    private static Box refine(float x1, float y1, float x2, float y2, Offset o, float cls) {
        // Offsets are scaled by the box's own width and height, then rounded. Example:
        // (100,100)-(200,180) with dx1 0.1 and dy2 -0.05 becomes x1 = 110 and y2 = 176.
        float w = x2 - x1;
        float h = y2 - y1;
        return new Box(Math.round(x1 + o.dx1 * w), Math.round(y1 + o.dy1 * h),
                Math.round(x2 + o.dx2 * w), Math.round(y2 + o.dy2 * h), cls);
    }

    private static float overlap(Box a, Box b, boolean useMin) {
        float iw = Math.max(0, Math.min(a.getX2(), b.getX2()) - Math.max(a.getX1(), b.getX1()));
        float ih = Math.max(0, Math.min(a.getY2(), b.getY2()) - Math.max(a.getY1(), b.getY1()));
        float inter = iw * ih;
        float areaA = (a.getX2() - a.getX1()) * (a.getY2() - a.getY1());
        float areaB = (b.getX2() - b.getX1()) * (b.getY2() - b.getY1());
        // useMin divides by the smaller area, otherwise by the union. Example: (0,0)-(10,10) and
        // (5,0)-(15,10) share 50, giving 50/150 = 0.33 as IoU or 50/100 = 0.5 with useMin.
        return inter / (useMin ? Math.min(areaA, areaB) : areaA + areaB - inter);
    }

    private static Point point(float[] v, int base, float x, float y, float w, float h) {
        // v holds five x fractions starting at base, then five y fractions starting at base + 5.
        Point p = new Point();
        p.setPx1(x + w * v[base]);
        p.setPx2(x + w * v[base + 1]);
        p.setPx3(x + w * v[base + 2]);
        p.setPx4(x + w * v[base + 3]);
        p.setPx5(x + w * v[base + 4]);
        p.setPy1(y + h * v[base + 5]);
        p.setPy2(y + h * v[base + 6]);
        p.setPy3(y + h * v[base + 7]);
        p.setPy4(y + h * v[base + 8]);
        p.setPy5(y + h * v[base + 9]);
        return p;
    }
}
