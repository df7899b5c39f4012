// Small replacement for Fotoapparat's FaceDetector: a view drawing Rectangles with its rectanglesColor and rectanglesStrokeWidth.
package io.fotoapparat.facedetector.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import io.fotoapparat.facedetector.R;
import io.fotoapparat.facedetector.Rectangle;

public class RectanglesView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Rectangle> rectangles = new ArrayList<>();

    public RectanglesView(Context context) {
        this(context, null);
    }

    public RectanglesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RectanglesView);
        paint.setColor(a.getColor(R.styleable.RectanglesView_rectanglesColor, Color.GREEN));
        paint.setStrokeWidth(a.getDimension(R.styleable.RectanglesView_rectanglesStrokeWidth, 4f));
        a.recycle();
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setRectangles(List<Rectangle> rectangles) {
        this.rectangles.clear();
        this.rectangles.addAll(rectangles);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        for (Rectangle r : rectangles) {
            canvas.drawRect(r.x * w, r.y * h, (r.x + r.width) * w, (r.y + r.height) * h, paint);
        }
    }
}
