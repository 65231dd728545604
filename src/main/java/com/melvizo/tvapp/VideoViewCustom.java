/*
 * A VideoView whose onMeasure adjusts the measured size according to scaleMode, using the
 * videoWidth and videoHeight fields. Both fields start at 0 and are public for other classes to
 * set. Until they are positive, ORIGINAL and ZOOM keep the sizes from getDefaultSize.
 */
package com.melvizo.tvapp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class VideoViewCustom extends VideoView {
    /**
     * FULL_SCREEN has no branch in onMeasure, so it measures the same as FULL.
     */
    public enum ScaleMode {
        FULL, ORIGINAL, FULL_SCREEN, ZOOM
    }

    /**
     * When null, as it is on construction, no branch in onMeasure matches and the default sizes
     * are kept.
     */
    ScaleMode scaleMode;
    public int videoWidth = 0;
    public int videoHeight = 0;

    public VideoViewCustom(Context context, AttributeSet attrs) {
        // The two-argument constructor is the one layout inflation calls. It delegates with a
        // defStyle of 0.
        this(context, attrs, 0);
    }

    public VideoViewCustom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize returns the spec's size for EXACTLY and AT_MOST, and the given value only
        // for UNSPECIFIED.
        int width = getDefaultSize(videoHeight, widthMeasureSpec);
        int height = getDefaultSize(videoWidth, heightMeasureSpec);

        if (scaleMode==ScaleMode.ORIGINAL) {

            if (videoHeight>0 && videoWidth>0) {

                // Cross-multiplying compares the two aspect ratios in integers. With videoHeight
                // 1920, videoWidth 1080 and a 1000 by 1000 area, 1920000 > 1080000, so height
                // becomes 1000 * 1080 / 1920 = 562.
                if (videoHeight * height  > width * videoWidth ) {

                    height = width * videoWidth / videoHeight;
                } else if (videoHeight * height  < width * videoWidth ) {

                    width = height * videoHeight / videoWidth;
                } else {
                    // when aspects are equal you shouln't
                    //change dimensions
                }
            }
        } else if (scaleMode==ScaleMode.FULL) {
            // we don't update sizes
        } else if (scaleMode==ScaleMode.ZOOM) {

            // With videoHeight 720, videoWidth 1280 and width 1000, 720 < 1000, so height becomes
            // 1000 * 1280 / 720 = 1777 after integer division.
            if (videoHeight>0 && videoWidth>0 && videoHeight<width) {
                    height = width * videoWidth / videoHeight;
            }

        }

        // onMeasure must end with setMeasuredDimension, or the framework throws
        // IllegalStateException.
        setMeasuredDimension(width, height);
    }

}
