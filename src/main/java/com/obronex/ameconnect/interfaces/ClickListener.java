/*
 * Callback for a tap or long press on an item at a position.
 */
package com.obronex.ameconnect.interfaces;

import android.view.View;

public interface ClickListener {
    void onClick(View view, int position);

    void onLongClick(View view, int position);
}
