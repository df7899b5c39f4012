// Face recogniser: registered faces, and the nearest of them to a face image.
package detection.tflite;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.List;

public interface SimilarityClassifier {

    /**
     * In the model shown here, registering under a name already in use replaces the earlier entry.
     */
    void register(String name, Recognition recognition);

    // storeExtra: the answer's extra carries the image's embedding
    List<Recognition> recognizeImage(Bitmap bitmap, boolean storeExtra);

    void setNumThreads(int numThreads);

    void setUseNNAPI(boolean isChecked);

    void close();

    // a recognised face; stored with Gson, without the crop bitmap
    class Recognition {
        private final String id;
        private final String title;
        /**
         * In the shown model, distance is the Euclidean gap between an image's embedding and the
         * nearest registered one, so lower means closer.
         */
        private final Float distance;
        private RectF location;
        private Integer color;
        /**
         * Holds the embedding as a 1xN array. A registered face without it is skipped by the
         * nearest-face search.
         */
        private float[][] extra;
        /**
         * transient keeps the bitmap out of Gson's output. There is no getter, so the crop is only
         * stored.
         */
        private transient Bitmap crop;

        public Recognition(String id, String title, Float distance, RectF location) {
            this.id = id;
            this.title = title;
            this.distance = distance;
            this.location = location;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public Float getDistance() {
            return distance;
        }

        public RectF getLocation() {
            return location;
        }

        public void setLocation(RectF location) {
            this.location = location;
        }

        public Integer getColor() {
            return color;
        }

        public void setColor(Integer color) {
            this.color = color;
        }

        public float[][] getExtra() {
            return extra;
        }

        public void setExtra(float[][] extra) {
            this.extra = extra;
        }

        public void setCrop(Bitmap crop) {
            this.crop = crop;
        }
    }
}
