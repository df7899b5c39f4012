// Small replacement for the PulseCountDown library: a TextView counting down once a second with a pulse.
package com.gusakov.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.gusakov.library.java.interfaces.OnCountdownCompleted;

public class PulseCountDown extends TextView {
    private final int startValue;
    private final Runnable tick = this::tick;
    private int value;
    private OnCountdownCompleted listener;

    public PulseCountDown(Context context) {
        this(context, null);
    }

    public PulseCountDown(Context context, AttributeSet attrs) {
        super(context, attrs);
        String text = getText().toString().trim();
        startValue = text.matches("\\d+") ? Integer.parseInt(text) : 10;
    }

    /** Counts down from the number in the layout's text (else 10) to 1, then calls listener.completed(). */
    public void start(OnCountdownCompleted listener) {
        this.listener = listener;
        value = startValue;
        removeCallbacks(tick);
        tick();
    }

    private void tick() {
        if (value <= 0) {
            listener.completed();
            return;
        }
        setText(String.valueOf(value--));
        setScaleX(1.5f);
        setScaleY(1.5f);
        animate().scaleX(1f).scaleY(1f).setDuration(400).start();
        postDelayed(tick, 1000);
    }
}
