/*
 * Callback that reports which view was clicked and at what position.
 */
package com.belnovan.mlwallpaper.view.interfaces;

import android.view.View;

public interface ItemClickListener {

    void onClick(View view, int position);

}
