/*
 * Keeps one Matrix as the image matrix. fitImage resets it to the whole drawable centred at 1x,
 * the pinch listener scales it within 1x to 4x about the fingers' focus, and single-finger moves
 * translate it. After each change fixTranslation re-centres or clamps it, and
 * canScrollHorizontally reads the resulting bounds. The moved flag decides at ACTION_UP whether
 * the gesture was a click.
 */
package fr.syvelio.androidnativeplugin2019;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * An ImageView shown whole at 1x that a pinch zooms up to 4x and a drag pans; a tap performs a click.
 * It scrolls horizontally only while a zoomed image can still move, so a ViewPager turns pages otherwise.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_SCALE = 4f;

    private final Matrix matrix = new Matrix();
    /**
     * Origin of each pan step.
     */
    private final PointF last = new PointF();
    private final PointF start = new PointF();
    private final ScaleGestureDetector scaleDetector;
    private final int touchSlop;
    /**
     * Zoom relative to the fitted image, kept in step with the matrix's scale; 1 means fitted.
     */
    private float scale = 1f;
    private boolean moved;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Keeps scale within 1..MAX_SCALE: at scale 3, a detector factor of 1.5 becomes
                // min(1.5, 4/3), which lands on 4.
                float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
                scale *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                fixTranslation();
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /** Back to 1x: the whole image centred in the view. */
    private void fitImage() {
        // Reset before the early return, so a pending zoom is dropped even before layout.
        scale = 1f;
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0) return;
        RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.setRectToRect(src, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(matrix);
    }

    private RectF imageRect() {
        RectF rect = new RectF();
        Drawable drawable = getDrawable();
        if (drawable != null) {
            rect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            matrix.mapRect(rect);
        }
        return rect;
    }

    /** Centres the image on a side where it is smaller than the view, and leaves no gap where it covers it. */
    private void fixTranslation() {
        RectF rect = imageRect();
        matrix.postTranslate(correction(rect.left, rect.right, getWidth()), correction(rect.top, rect.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    /**
     * Shift along one axis for an image spanning start..end in a view of length size. With size
     * 400, 10..310 fits, so +40 centres it; 50..850 leaves a gap at the start, so -50.
     */
    private static float correction(float start, float end, float size) {
        if (end - start <= size) return (size - (end - start)) / 2 - start;
        if (start > 0) return -start;
        if (end < size) return size - end;
        return 0;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF rect = imageRect();
        // The half-pixel margin absorbs float rounding, so a fitted or clamped image reports false
        // and the parent pager may take the swipe.
        return direction < 0 ? rect.left < -0.5f : rect.right > getWidth() + 0.5f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                start.set(last);
                moved = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A pinch is never a tap, and the pager must not take it for a swipe.
                moved = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Go on panning from the finger that stays down.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                // Otherwise the next move would be measured from the lifted finger and the image
                // would jump.
                last.set(event.getX(index), event.getY(index));
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.hypot(event.getX() - start.x, event.getY() - start.y) > touchSlop) moved = true;
                // With two fingers the scale detector already moves the image, so panning is
                // skipped.
                if (moved && event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    fixTranslation();
                }
                // Updated before the slop is passed too, so the first pan step moves by the latest
                // delta only.
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                if (!moved) performClick();
                break;
        }
        // Consuming every event keeps the rest of the gesture coming here.
        return true;
    }
}
