/*
 * Plain JUnit checks of the FaceUtils box arithmetic around the pnet, rnet and onet outputs. The
 * tests cover picking face positions above a threshold and gathering their scores, offsets and
 * landmarks. They also cover mapping map cells back to image boxes, non-maximum suppression by
 * union or smaller box, squaring boxes inside the image, and moving boxes by refinement offsets.
 * Expected values are small hand-worked numbers.
 */
package jalsanex;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class FaceUtilsTest {

    private static void assertBox(int x1, int y1, int x2, int y2, Box b) {
        assertEquals(Arrays.asList(x1, y1, x2, y2), Arrays.asList(b.getX1(), b.getY1(), b.getX2(), b.getY2()));
    }

    private static void assertOffset(float dx1, float dy1, float dx2, float dy2, Offset o) {
        assertEquals(Arrays.asList(dx1, dy1, dx2, dy2), Arrays.asList(o.dx1, o.dy1, o.dx2, o.dy2));
    }

    @Test
    public void pnetMapsLineUpByPosition() {
        // 1x2x2x3 probabilities: channel 1 is the face; 0.6 itself is not above the threshold
        float[] scores = {0.9f, 0.9f, 0.9f, 0.9f, 0.9f, 0.9f,
                0.1f, 0.7f, 0.6f, 0.2f, 0.95f, 0.3f};
        // Filling the offsets with 0..23 makes each gathered value show the index it was read
        // from.
        float[] offsets = new float[24];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = i;
        }
        List<Integer> index = FaceUtils.nonzero(scores, 0.6f);
        // The face channel is the second half of the scores; positions 1 (0.7) and 4 (0.95) pass.
        assertEquals(Arrays.asList(1, 4), index);
        assertEquals(Arrays.asList(0.7f, 0.95f), FaceUtils.getCls(index, scores));
        List<Offset> o = FaceUtils.getOffset(index, scores.length, offsets);
        // With 12 scores there are 6 positions per plane. The four offsets for position 1
        // therefore sit at 1, 1 + 6, 1 + 12 and 1 + 18.
        assertOffset(1, 7, 13, 19, o.get(0));
        assertOffset(4, 10, 16, 22, o.get(1));
    }

    @Test
    public void singleFaceOutputsOfRAndONet() {
        // A single two-value output holds background and face; the face probability 0.8 passes
        // 0.7, giving index 0.
        float[] scores = {0.2f, 0.8f};
        List<Integer> index = FaceUtils.nonzero(scores, 0.7f);
        assertEquals(Collections.singletonList(0), index);
        assertEquals(Collections.singletonList(0.8f), FaceUtils.getCls(index, scores));
        assertOffset(0.1f, 0.2f, 0.3f, 0.4f,
                FaceUtils.getOffset(index, 1, new float[]{0.1f, 0.2f, 0.3f, 0.4f}).get(0));
        // Landmarks are read as five x values followed by five y values, so the first point is (1,
        // 6) and the fifth is (5, 10).
        Point p = FaceUtils.getPoint(index, new float[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10}).get(0);
        assertEquals(Arrays.asList(1f, 6f, 5f, 10f), Arrays.asList(p.getPx1(), p.getPy1(), p.getPx5(), p.getPy5()));

        // A face probability of 0.1 yields no index at all.
        assertEquals(0, FaceUtils.nonzero(new float[]{0.9f, 0.1f}, 0.7f).size());
    }

    @Test
    public void transeboxMapsCellsBackToTheImageAndAppliesOffsets() {
        // position 4 in a map 3 wide is x=1, y=1: the 12-pixel cell at 2,2 of an image scaled by 0.5
        List<Box> boxes = FaceUtils.transebox(3, Arrays.asList(4, 2), Arrays.asList(0.9f, 0.8f),
                Arrays.asList(new Offset(0, 0, 0, 0), new Offset(0.25f, -0.25f, 0.5f, 0)), 0.5f, 2, 12);
        assertBox(4, 4, 28, 28, boxes.get(0));
        assertEquals(0.9f, boxes.get(0).getCls(), 0);
        // Position 2 gives x = 2, y = 0, a box from (8, 0) to (32, 24), 24 pixels wide. The
        // offsets times 24 move it by (+6, -6, +12, 0) to (14, -6, 44, 24).
        assertBox(14, -6, 44, 24, boxes.get(1));
    }

    @Test
    public void nmsKeepsBestScoresAndDropsOverlapsByUnionOrSmallerBox() {
        Box a = new Box(0, 0, 10, 10, 0.8f);
        Box b = new Box(1, 0, 11, 10, 0.9f);
        Box inner = new Box(2, 2, 6, 6, 0.7f);
        Box far = new Box(20, 20, 30, 30, 0.5f);
        List<Box> boxes = Arrays.asList(a, b, inner, far);
        // a and b: 90 / 110 over the union; inner: 16 / 100 over the union, 16 / 16 over itself
        assertEquals(Arrays.asList(b, inner, far), FaceUtils.nms(boxes, 0.6f, false));
        // With the flag set, the overlap is divided by the smaller box, so the inner box is
        // dropped by b.
        assertEquals(Arrays.asList(b, far), FaceUtils.nms(boxes, 0.6f, true));
        BoxesComparator order = new BoxesComparator();
        // The comparator looks only at the score: equal scores compare as 0 whatever the box.
        assertEquals(0, order.compare(a, new Box(5, 5, 9, 9, 0.8f)));
        // A higher score sorts first.
        assertEquals(-1, Integer.signum(order.compare(b, a)));
    }

    @Test
    public void squaresStayInsideTheImage() {
        List<Box> squares = FaceUtils.convert_to_square(Arrays.asList(
                new Box(20, 20, 30, 40, 0.9f),
                new Box(90, 10, 100, 30, 0.9f),
                new Box(0, 0, 100, 30, 0.9f)), 100, 80);
        // A 10x20 box becomes a 20-side square around the same centre, x 25, giving 15..35.
        assertBox(15, 20, 35, 40, squares.get(0));
        // The square 85..105 would leave the 100-wide image, so it is shifted left to 80..100.
        assertBox(80, 10, 100, 30, squares.get(1));
        // A 100 side cannot fit the 80-pixel height, so the square is 80. It is centred on x 50
        // (10..90) and its top, at -25, is pushed down to 0.
        assertBox(10, 0, 90, 80, squares.get(2));
    }

    @Test
    public void refinementMovesBoxesAndPlacesLandmarksInTheInputBox() {
        List<Box> boxes = Collections.singletonList(new Box(10, 10, 30, 50, 0.5f));
        List<Float> score = Collections.singletonList(0.99f);
        List<Offset> offset = Collections.singletonList(new Offset(0.1f, -0.1f, 0.2f, 0));
        Box r = FaceUtils.zhenghernetbox(boxes, score, offset).get(0);
        // The 20x40 box moves by 0.1 × 20 = 2, -0.1 × 40 = -4, 0.2 × 20 = 4 and 0, giving (12, 6,
        // 34, 50). Its score becomes the new 0.99.
        assertBox(12, 6, 34, 50, r);
        assertEquals(0.99f, r.getCls(), 0);

        List<Point> points = FaceUtils.getPoint(Collections.singletonList(0),
                new float[]{0.5f, 0, 0, 0, 1, 0.25f, 0, 0, 0, 1});
        Box o = FaceUtils.zhengheonetbox(boxes, score, offset, points).get(0);
        assertBox(12, 6, 34, 50, o);
        // Landmarks are placed in the input box, not the moved one: x = 10 + 0.5 × 20 = 20 and y =
        // 10 + 0.25 × 40 = 20. The fifth point lands at the input box's far corner, (30, 50).
        assertEquals(Arrays.asList(20f, 20f, 30f, 50f),
                Arrays.asList(o.point.getPx1(), o.point.getPy1(), o.point.getPx5(), o.point.getPy5()));
    }
}
