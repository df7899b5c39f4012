// Transparent view over the camera preview that draws through its callbacks.
package detection.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OverlayView extends View {
    /**
     * A copy-on-write list lets addCallback run while draw is iterating. Each draw walks a
     * snapshot, so a callback added meanwhile is first called on the next draw.
     */
    private final List<DrawCallback> callbacks = new CopyOnWriteArrayList<>();

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addCallback(DrawCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Callbacks paint after the view's own drawing, in the order they were added.
        for (DrawCallback callback : callbacks) {
            callback.drawCallback(canvas);
        }
    }

    public interface DrawCallback {
        void drawCallback(Canvas canvas);
    }
}
