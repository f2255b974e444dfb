/*
 * Draws five stars across the view's width and lets the user set a rating of 1 to 5 by touching or
 * dragging over them. onDraw and onTouchEvent compute the same star size and spacing, so each
 * touch zone lines up with the drawn star. Dragging updates the rating and redraws as it goes. On
 * release the listener hears the new value only if it differs from the value before the gesture,
 * and a cancel restores that earlier value. The star bitmap and both paints are static, built by
 * the first instance and reused by later ones.
 */
package com.dradera.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Five-star rating control.
 */
public class RatingView extends View {

    public interface OnRatingChangeListener {
        void onRatingChanged(View v, int rating);
    }

    private static Bitmap star = null;
    private static Paint selected_paint;
    private static Paint unselected_paint;
    private OnRatingChangeListener listener = null;
    /**
     * Number of filled stars; star i is filled when rating is at least i + 1, so rating 3 fills
     * the first three.
     */
    private int rating = 0;
    /**
     * Rating captured at ACTION_DOWN, compared at ACTION_UP and restored at ACTION_CANCEL.
     */
    private static int prev_rating = 0;
    private Matrix matrix = new Matrix();

    public RatingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (star == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decoded as an alpha-only bitmap; the two paints differ only in their multiply colour
            // filters, which tint filled and empty stars differently.
            options.inPreferredConfig = Bitmap.Config.ALPHA_8;
            star = BitmapFactory.decodeResource(getResources(), R.drawable.rating_star, options);
            selected_paint = new Paint();
            selected_paint.setFilterBitmap(true);
            selected_paint.setColorFilter(new PorterDuffColorFilter(Color.rgb(122, 190, 225), PorterDuff.Mode.MULTIPLY));
            unselected_paint = new Paint();
            unselected_paint.setFilterBitmap(true);
            unselected_paint.setColorFilter(new PorterDuffColorFilter(Color.rgb(147, 147, 147), PorterDuff.Mode.MULTIPLY));
        }
    }

    public int getRating() {
        return rating;
    }

    /**
     * Redraws only on a real change and never calls the listener, so setting a rating from code
     * does not trigger a save.
     */
    public void setRating(int value) {
        if (value != rating) {
            rating = value;
            postInvalidate();
        }
    }

    public void setOnRatingChangeListener(OnRatingChangeListener l) {
        listener = l;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Width 500 and height 60 give size min(100, 60) = 60 and spacing (500 - 300) / 4 = 50,
        // placing stars at x = 0, 110, 220, 330 and 440; when width/5 fits the height, spacing is
        // 0.
        float size = width / 5.0f;
        size = Math.min(size, height);
        float spacing = (width - 5.0f * size) / 4.0f;

        RectF imageRect = new RectF(0, 0, star.getWidth(), star.getHeight());
        float y = (height - size) / 2.0f;
        for (int i = 0; i < 5; ++i) {
            float x = i * (size + spacing);
            RectF viewRect = new RectF(x, y, x + size, y + size);
            matrix.setRectToRect(imageRect, viewRect, Matrix.ScaleToFit.CENTER);
            if (rating >= (i + 1)) {
                canvas.drawBitmap(star, matrix, selected_paint);
            } else {
                canvas.drawBitmap(star, matrix, unselected_paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean result = false;
        int action = e.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            if (action == MotionEvent.ACTION_DOWN) {
                // Remembering the starting value lets the up event tell whether the gesture
                // changed anything.
                prev_rating = rating;
            }
            // Determine which star the user is pointing at
            result = true;
            int width = getWidth();
            int height = getHeight();
            // The star size is the drawn one, width/5 capped by the height. Each star's hit zone
            // reaches half a gap past either edge. A touch outside every zone leaves the rating
            // unchanged.
            float size = Math.min(width / 5.0f, height);
            float spacing = (width - 5 * size) / 4.0f;
            float x = e.getX();
            for (int i = 0; i < 5; ++i) {
                float left = (float)i * (size + spacing);
                float right = left + size;
                // With the 500 by 60 example, x = 130 falls in star 1's zone (85 to 195), giving
                // rating 2; adjacent zones meet at each gap's midpoint, and a touch exactly there
                // matches both, so the later star wins.
                if (x >= left - spacing / 2.0f && x <= right + spacing / 2.0f) {
                    rating = i + 1;
                    postInvalidate();
                }
            }
        } else if (action == MotionEvent.ACTION_UP) {
            if (rating != prev_rating) {
                if (listener != null) {
                    listener.onRatingChanged(this, rating);
                }
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            // A cancelled gesture puts back the rating from before it; the listener hears nothing.
            rating = prev_rating;
            postInvalidate();
        }
        // Only down and move return true; returning true on down is what keeps the later move and
        // up events coming to this view.
        return result;
    }
}
