/*
 * Overlay that dims its whole area except a circular hole near the top-right corner, used as the
 * backdrop for a first-use hint. onDraw clips a rectangle over the view, cuts the circle out of
 * that clip, and then fills what is left with translucent black.
 */
package com.pribenia.cast.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import timber.log.Timber;

import com.pribenia.cast.R;

public class FirstUseHintBgView extends View {

    private static final String TAG = FirstUseHintBgView.class.getSimpleName();

    public FirstUseHintBgView(Context context) {
        this(context, null);
    }

    public FirstUseHintBgView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FirstUseHintBgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Path circlePath = new Path();
        float circleRadius = getContext().getResources().getDimension(R.dimen.first_use_circle_radius);
        // The centre sits half a radius in from the right and top edges. For example, a 40px
        // radius on a 1080px-wide canvas gives a centre of (1060, 20), with part of the circle
        // off-screen.
        circlePath.addCircle(canvas.getWidth() - circleRadius / 2, circleRadius / 2, circleRadius, Path.Direction.CW);
        Path path = new Path();
        path.addRect(0, 0, getRight(), getBottom(), Path.Direction.CCW);
        // Hardware-accelerated canvases before API 18 do not support clipPath, so older devices
        // draw this view in a software layer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // If clipping still fails, the fill below covers the whole view with no hole.
        try {
            canvas.clipPath(path);
            canvas.clipPath(circlePath, Region.Op.DIFFERENCE);
        } catch (UnsupportedOperationException e) {
            Timber.d(TAG, "clipPath() is not supported.");
        }
        // Alpha 205 of 255 gives black at about 80% opacity.
        canvas.drawARGB(205, 0, 0, 0);
    }
}
