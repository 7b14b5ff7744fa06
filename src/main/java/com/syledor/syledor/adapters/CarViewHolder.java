/*
 * Holds a single ImageView field for a car icon, nothing more.
 */
package com.syledor.syledor.adapters;

import android.widget.ImageView;

public class CarViewHolder {

    ImageView carIcon;
}
