package com.syledor.syledor.other;

import android.view.View;

/***
 * Implements a click listener that reports the clicked position.
 */

public abstract class ClickListener {
    /**
     * Called whenever the object is clicked.
     * @param view View that was clicked.
     * @param pos integer position, which is determined by object.
     * @param longClick Whether or not the listener was triggered by a long click.
     */
    public abstract void onClick(View view, int pos, boolean longClick);
}
