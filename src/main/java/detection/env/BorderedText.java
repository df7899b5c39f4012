// White text with a black border, for labels drawn over the camera preview.
package detection.env;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class BorderedText {
    private final Paint interiorPaint;
    private final Paint exteriorPaint;

    public BorderedText(float textSize) {
        interiorPaint = new Paint();
        interiorPaint.setTextSize(textSize);
        interiorPaint.setColor(Color.WHITE);
        interiorPaint.setAntiAlias(true);
        exteriorPaint = new Paint();
        exteriorPaint.setTextSize(textSize);
        exteriorPaint.setColor(Color.BLACK);
        exteriorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        exteriorPaint.setStrokeWidth(textSize / 8);
        exteriorPaint.setAntiAlias(true);
    }

    public void setTypeface(Typeface typeface) {
        interiorPaint.setTypeface(typeface);
        exteriorPaint.setTypeface(typeface);
    }

    // draws text whose top left is (x, y), on a translucent box of the given paint's colour
    public void drawText(Canvas canvas, float x, float y, String text, Paint bgPaint) {
        float size = interiorPaint.getTextSize();
        Paint bg = new Paint(bgPaint);
        bg.setStyle(Paint.Style.FILL);
        bg.setAlpha(160);
        canvas.drawRect(x, y, x + exteriorPaint.measureText(text), y + size, bg);
        canvas.drawText(text, x, y + size, exteriorPaint);
        canvas.drawText(text, x, y + size, interiorPaint);
    }
}
