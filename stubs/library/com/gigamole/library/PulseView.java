// Local stand-in for the third-party PulseView library (com.gigamole.library.PulseView), which no
// registry here serves. It keeps the class name the layouts inflate and offers startPulse() and
// finishPulse(), which draw a growing, fading circle behind the view's image while started.
package com.gigamole.library;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PulseView extends ImageView
{
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    private float fraction;

    public PulseView(Context context)
    {
        this(context, null);
    }

    public PulseView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        paint.setColor(0xFF2196F3);
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(animation ->
        {
            fraction = (float) animation.getAnimatedValue();
            invalidate();
        });
    }

    public void startPulse()
    {
        if (!animator.isStarted())
            animator.start();
    }

    public void finishPulse()
    {
        animator.cancel();
        fraction = 0f;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        finishPulse();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (fraction > 0f)
        {
            paint.setAlpha((int) (255 * (1f - fraction)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, fraction * Math.min(getWidth(), getHeight()) / 2f, paint);
        }
        super.onDraw(canvas);
    }
}
