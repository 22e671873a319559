/*
 * Sizes a TextureView for the VM's picture: the default VM width and height, swapped in landscape,
 * are scaled by the smaller of the screen-to-VM ratios so the whole picture fits, and the view is
 * centred in a FrameLayout.
 */
package com.vm5.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.vm5.adplay.Constants;

/**
 * Shows the VM's picture, fitted into the screen with the VM's aspect ratio and centred.
 */
public class AdplayView extends TextureView {

    public AdplayView(Context context, int screenWidth, int screenHeight, int orientation, int statsSize) {
        super(context);
        int vmWidth = Constants.DEFAULT_VM_WIDTH;
        int vmHeight = Constants.DEFAULT_VM_HEIGHT;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            vmWidth = Constants.DEFAULT_VM_HEIGHT;
            vmHeight = Constants.DEFAULT_VM_WIDTH;
        }
        // E.g. a 720 by 1280 VM on a 1080 by 2000 screen: min(1.5, 1.5625) = 1.5 gives 1080 by
        // 1920, with bands above and below.
        float scale = Math.min((float) screenWidth / vmWidth, (float) screenHeight / vmHeight);
        setLayoutParams(new FrameLayout.LayoutParams(Math.round(vmWidth * scale), Math.round(vmHeight * scale),
                Gravity.CENTER));
    }
}
