// Stand-in for the PulseCountDown library: called when the countdown ends.
package com.gusakov.library.java.interfaces;

public interface OnCountdownCompleted {
    void completed();
}
