/*
 * Draws a translucent white layer over the whole view except a rectangular hole; the hole starts
 * empty, so the layer covers everything until setHoleRect supplies one.
 */
package uk.co.alvadex.hdcamerapreviewandroid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ExposureCutView extends View {
    private RectF holeRect;

    public ExposureCutView(Context context) {
        super(context);
        holeRect = new RectF(0, 0, 0, 0);
    }

    public ExposureCutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        holeRect = new RectF(0, 0, 0, 0);
    }

    public ExposureCutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        holeRect = new RectF(0, 0, 0, 0);
    }

    /**
     * Keeps the given rectangle itself and invalidates, so the next draw cuts the new hole.
     */
    public void setHoleRect(RectF rect) {
        holeRect = rect;
        this.invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // Even-odd fill leaves the hole rectangle uncovered by the overlay
        Path path = new Path();
        path.addRect(0, 0, this.getWidth(), this.getHeight(), Path.Direction.CW);
        // Both rectangles are clockwise; under even-odd the hole area is inside two shapes and so
        // is left unfilled.
        path.addRect(holeRect, Path.Direction.CW);
        path.setFillType(Path.FillType.EVEN_ODD);

        Paint overlayPaint = new Paint();
        // Alpha 0x40 is 64 of 255, so the white layer is about 25% opaque.
        overlayPaint.setColor(0x40FFFFFF);

        canvas.drawPath(path, overlayPaint);
    }
}
