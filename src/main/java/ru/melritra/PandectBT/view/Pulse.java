/*
 * Wraps a PulseView found inside the given view and tracks whether it is pulsing, so start and
 * stop act only on a real change: each returns true when it changed the state and false when the
 * view was already in that state.
 */
package ru.melritra.PandectBT.view;

import android.view.View;

import com.gigamole.library.PulseView;

public class Pulse {

    private PulseView pulseView;
    /**
     * Starts false, so calling stop before any start does nothing and returns false.
     */
    private boolean running;

    public Pulse(View view, int pulseViewId, View.OnClickListener listener) {
        pulseView = (PulseView) view.findViewById(pulseViewId);
        pulseView.setOnClickListener(listener);
        this.running = false;
    }

    public boolean start() {
        if (!running) {
            pulseView.startPulse();
            running = true;
            return true;
        }else {
            return false;
        }
    }

    public boolean stop() {
        if (running) {
            pulseView.finishPulse();
            running = false;
            return true;
        }else {
            return false;
        }
    }
}
