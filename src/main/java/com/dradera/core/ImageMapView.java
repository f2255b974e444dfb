package com.dradera.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The booth map image with a pin at each item's position on the image. A tap on a pin tells the
 * listener which item it belongs to.
 */
public class ImageMapView extends ImageView {
    private List<ImageMapItem> items = new ArrayList<ImageMapItem>();
    private ImageMapListener listener;
    private final Drawable pin;

    public ImageMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pin = context.getResources().getDrawable(R.drawable.ic_action_pin);
    }

    public List<ImageMapItem> items() {
        return items;
    }

    public void setItems(List<ImageMapItem> items) {
        this.items = items;
        invalidate();
    }

    public void setImageMapListener(ImageMapListener listener) {
        this.listener = listener;
    }

    /**
     * Where the item's pin stands on screen: its tip is the item's image position as the image is
     * shown. Null while no image is shown.
     */
    private Rect pinBounds(ImageMapItem item) {
        if (getDrawable() == null) {
            return null;
        }
        float[] point = { item.getPos().x, item.getPos().y };
        getImageMatrix().mapPoints(point);
        int x = (int) point[0] + getPaddingLeft();
        int y = (int) point[1] + getPaddingTop();
        int w = pin.getIntrinsicWidth();
        return new Rect(x - w / 2, y - pin.getIntrinsicHeight(), x + w - w / 2, y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (ImageMapItem item : items) {
            Rect bounds = pinBounds(item);
            if (bounds != null) {
                pin.setBounds(bounds);
                pin.draw(canvas);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            for (int i = items.size() - 1; i >= 0; i--) {
                Rect bounds = pinBounds(items.get(i));
                if (bounds != null && bounds.contains((int) event.getX(), (int) event.getY())) {
                    listener.itemTapped(items.get(i));
                    break;
                }
            }
        }
        return true;
    }
}
