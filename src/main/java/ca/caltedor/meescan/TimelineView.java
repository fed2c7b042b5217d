/*
 * Draws a horizontal track of four dots joined by a line. A background line spans every step, a
 * filled line runs up to the progress, and each dot is coloured by whether its index is at or
 * below the progress. Both setters store their value and invalidate, so the next onDraw uses it.
 */
package ca.caltedor.meescan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import ca.caltedor.meescan.c84068422.R;

/**
 * The curbside pickup timeline: a bar of four steps (received, in progress, in delivery,
 * completed), filled up to the progress, from 0 to 3, with a red last step on an error ending.
 */
public class TimelineView extends View
{
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float progress = 0f;
    private boolean errorEnding = false;

    public TimelineView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    void setProgress(float progress)
    {
        // Clamped to the four steps, e.g. 5 becomes 3 and -1 becomes 0; a fraction such as 1.5
        // fills half of the second segment.
        this.progress = Math.max(0f, Math.min(3f, progress));
        invalidate();
    }

    void setErrorEnding(boolean errorEnding)
    {
        this.errorEnding = errorEnding;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        float height = getHeight();
        float radius = height / 2f;
        float left = getPaddingLeft() + radius;
        // Dot centres are inset by one radius at each end. For example, width 330, height 30 and
        // no padding give radius 15, left 15 and step (330 - 15 - 15) / 3 = 100, so the centres
        // fall at 15, 115, 215 and 315.
        float step = (getWidth() - getPaddingRight() - radius - left) / 3f;
        int done = getResources().getColor(R.color.colorCurbsidePickupProgressBar);
        int waiting = getResources().getColor(R.color.colorCurbsidePickupProgressBarBackground);

        paint.setStrokeWidth(height / 3f);
        paint.setColor(waiting);
        canvas.drawLine(left, radius, left + 3 * step, radius, paint);
        paint.setColor(done);
        canvas.drawLine(left, radius, left + progress * step, radius, paint);
        for (int i = 0; i < 4; i++)
        {
            // The error colour replaces only the last dot, even when progress has reached 3.
            if (i == 3 && errorEnding) paint.setColor(getResources().getColor(R.color.colorCurbsidePickupProgressBarError));
            else paint.setColor(i <= progress ? done : waiting);
            canvas.drawCircle(left + i * step, radius, radius, paint);
        }
    }
}
