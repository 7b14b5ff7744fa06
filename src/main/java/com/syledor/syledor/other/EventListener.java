package com.syledor.syledor.other;

import android.view.View;

/**
 * Holds two different triggers for an event.
 * onDone trigger is called when an event is done.
 * onClick trigger is optional and allows user input in the event.
 */

public class EventListener {
    /**
     * Override this to react when the event finishes.
     * @param blockID integer argument, to identify the caller.
     */
    public void onDone(int blockID) {}

    /**
     * Override this to interact with this object.
     * @param view View that was clicked.
     * @param pos position of the clicked item.
     * @param longClick whether the click was a long click.
     */
    public void onClick(View view, int pos, boolean longClick) {}
}
