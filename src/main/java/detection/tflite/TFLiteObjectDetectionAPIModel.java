// Face embedding model (TensorFlow Lite) answering the nearest registered face.
package detection.tflite;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.RectF;

import org.tensorflow.lite.Interpreter;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TFLiteObjectDetectionAPIModel implements SimilarityClassifier {
    /**
     * create strips this prefix from the label path only. The model file name goes to openFd
     * unchanged.
     */
    private static final String ASSET_PREFIX = "file:///android_asset/";
    /**
     * The model must produce this many values, because tfLite.run fills a 1x192 array.
     */
    private static final int EMBEDDING_SIZE = 192;
    /**
     * Float inputs map each 0..255 channel to (c - 128) / 128. For example, 255 gives 0.9921875
     * and 0 gives -1.
     */
    private static final float IMAGE_MEAN = 128.0f;
    private static final float IMAGE_STD = 128.0f;

    /**
     * The map is keyed by name. The key, not the stored Recognition's title, becomes the title of
     * a match.
     */
    private final Map<String, Recognition> registered = new HashMap<>();
    private final MappedByteBuffer model;
    private final int inputSize;
    private final boolean isQuantized;
    private final int[] pixels;
    private final ByteBuffer imgData;
    private final Interpreter.Options options = new Interpreter.Options();
    private Interpreter tfLite;

    private TFLiteObjectDetectionAPIModel(MappedByteBuffer model, int inputSize, boolean isQuantized) {
        this.model = model;
        this.inputSize = inputSize;
        this.isQuantized = isQuantized;
        pixels = new int[inputSize * inputSize];
        // Each pixel takes three channels, one byte each when quantised or a 4-byte float
        // otherwise. With inputSize 112 as floats this is 112*112*3*4 = 150528 bytes. Native order
        // makes putFloat write what the interpreter reads.
        imgData = ByteBuffer.allocateDirect(inputSize * inputSize * 3 * (isQuantized ? 1 : 4));
        imgData.order(ByteOrder.nativeOrder());
        tfLite = new Interpreter(model, options);
    }

    // the files are checked before any TensorFlow Lite class is touched: its natives may be missing
    public static SimilarityClassifier create(AssetManager assetManager, String modelFile, String labelFile,
                                              int inputSize, boolean isQuantized) throws IOException {
        String labelPath = labelFile.startsWith(ASSET_PREFIX) ? labelFile.substring(ASSET_PREFIX.length()) : labelFile;
        // Opening and closing the label asset reads nothing from it. A missing file throws
        // IOException here.
        assetManager.open(labelPath).close();
        MappedByteBuffer buffer;
        try (AssetFileDescriptor fd = assetManager.openFd(modelFile);
             FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            // The model is memory-mapped read-only from its place in the asset's file, using the
            // descriptor's start offset and declared length.
            buffer = in.getChannel().map(FileChannel.MapMode.READ_ONLY, fd.getStartOffset(), fd.getDeclaredLength());
        }
        return new TFLiteObjectDetectionAPIModel(buffer, inputSize, isQuantized);
    }

    // the registered face closest (Euclidean) to the embedding; "?" at infinite distance when none
    static Recognition nearest(Map<String, Recognition> faces, float[] embedding) {
        String name = "?";
        String id = "0";
        float best = Float.MAX_VALUE;
        for (Map.Entry<String, Recognition> e : faces.entrySet()) {
            Recognition face = e.getValue();
            // Faces without a stored embedding cannot be measured and are passed over.
            if (face == null || face.getExtra() == null) {
                continue;
            }
            float[] known = face.getExtra()[0];
            float sum = 0;
            // The stored embedding must be at least as long as the new one.
            for (int i = 0; i < embedding.length; i++) {
                float diff = embedding[i] - known[i];
                sum += diff * diff;
            }
            float distance = (float) Math.sqrt(sum);
            // Strict less-than keeps the first of equal distances, in HashMap iteration order.
            if (distance < best) {
                best = distance;
                name = e.getKey();
                id = face.getId();
            }
        }
        return new Recognition(id, name, best, new RectF());
    }

    @Override
    public synchronized void register(String name, Recognition recognition) {
        registered.put(name, recognition);
    }

    @Override
    public synchronized List<Recognition> recognizeImage(Bitmap bitmap, boolean storeExtra) {
        // Only the top-left inputSize square is read, so the bitmap is expected to be already
        // cropped and scaled to that size. getPixels throws if the bitmap is smaller.
        bitmap.getPixels(pixels, 0, inputSize, 0, 0, inputSize, inputSize);
        // pixels and imgData are reused on every call, which synchronized keeps apart. rewind
        // restarts the buffer before it is refilled.
        imgData.rewind();
        for (int p : pixels) {
            // Shifts of 16, 8 and 0 write red, green and blue in that order, and alpha is dropped.
            for (int shift = 16; shift >= 0; shift -= 8) {
                int c = (p >> shift) & 0xFF;
                if (isQuantized) {
                    imgData.put((byte) c);
                } else {
                    imgData.putFloat((c - IMAGE_MEAN) / IMAGE_STD);
                }
            }
        }
        float[][] embedding = new float[1][EMBEDDING_SIZE];
        tfLite.run(imgData, embedding);

        List<Recognition> results = new ArrayList<>();
        // Each call returns exactly one result, the nearest registered face, even when nothing is
        // registered.
        Recognition result = nearest(registered, embedding[0]);
        if (storeExtra) {
            // With storeExtra the result carries its own embedding, so it can be passed to
            // register to add this face.
            result.setExtra(embedding);
        }
        results.add(result);
        return results;
    }

    /**
     * Options only take effect when an interpreter is built. So each setter closes the current
     * interpreter and builds another from the same mapped model.
     */
    private void rebuild() {
        tfLite.close();
        tfLite = new Interpreter(model, options);
    }

    @Override
    public synchronized void setNumThreads(int numThreads) {
        options.setNumThreads(numThreads);
        rebuild();
    }

    @Override
    public synchronized void setUseNNAPI(boolean isChecked) {
        options.setUseNNAPI(isChecked);
        rebuild();
    }

    @Override
    public synchronized void close() {
        tfLite.close();
    }
}
