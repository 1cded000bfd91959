/*
 * A countdown overlay that shows a shrinking number once per second and hides itself when it
 * reaches zero. startCountdown makes the view visible and shows the first count. Each count
 * schedules message 1001 one second later, and the handler shows the next lower count. Every
 * count, including zero, goes to the listener's onTick; at zero the view hides and onFinish
 * follows. Each number pulses outward from the centre of previewArea.
 */
package com.prinotra.android.YouFace;

import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.photo.prettymakeup.photoeditor.snappycamera.R;

import java.util.Locale;

public class TimerView extends FrameLayout {

    public interface TimerListener {
        void onTick(int secondsLeft);

        void onFinish();
    }

    private TimerListener listener;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the view, so ticks run
     * on that thread.
     */
    private final Handler tickHandler = new TickHandler();
    /**
     * Seconds still to show; a value above zero means a countdown is running.
     */
    private int remaining = 0;

    /**
     * The number is centred on this area; onLayout resets it to the view's full bounds, replacing
     * any value passed to setPreviewArea.
     */
    private final RectF previewArea = new RectF();
    private TextView numberView;

    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        numberView = (TextView) findViewById(R.id.tvNumber);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        previewArea.set(0, 0, right - left, bottom - top);
    }

    public boolean isRunning() {
        return remaining > 0;
    }

    public void setPreviewArea(RectF area) {
        previewArea.set(area);
    }


    /**
     * For startCountdown(3), onTick receives 3, 2, 1, then 0, followed by onFinish, about three
     * seconds after the start.
     */
    private void showCount(int num) {
        remaining = num;
        if (listener != null) listener.onTick(remaining);

        if (remaining == 0) {
            setVisibility(View.GONE);
            if (listener != null) listener.onFinish();
            return;
        }

        Locale locale = getResources().getConfiguration().locale;
        // Formats the count with the device's configured locale.
        String txt = String.format(locale, "%d", remaining);
        numberView.setText(txt);

        animatePulse();
        tickHandler.sendEmptyMessageDelayed(1001, 1000);
    }

    private void animatePulse() {
        int viewWidth = numberView.getMeasuredWidth();
        int viewHeight = numberView.getMeasuredHeight();
        float targetScale = 2.5f;

        numberView.setScaleX(1f);
        numberView.setScaleY(1f);
        // Centres the text on the area: with a 1080x1920 area and a 100x100 text view, the
        // translation is (490, 910). Integer halves mean odd sizes round down.
        numberView.setTranslationX(previewArea.centerX() - viewWidth / 2);
        numberView.setTranslationY(previewArea.centerY() - viewHeight / 2);

        // The pivot at the view's centre makes the scale grow from the middle.
        numberView.setPivotX(viewWidth / 2);
        numberView.setPivotY(viewHeight / 2);
        numberView.setAlpha(1f);

        // Grows from 1x to 2.5x while fading to invisible over 800 ms, which ends before the next
        // tick at 1000 ms.
        numberView.animate()
                .scaleX(targetScale)
                .scaleY(targetScale)
                .alpha(0f)
                .setDuration(800)
                .start();
    }

    public void setTimerListener(TimerListener l) {
        this.listener = l;
    }

    public void startCountdown(int seconds) {
        // Counts of zero or less are ignored; a running countdown is stopped first so its pending
        // tick cannot interleave.
        if (seconds <= 0) return;

        if (isRunning()) stopCountdown();

        setVisibility(View.VISIBLE);
        showCount(seconds);
    }

    public void stopCountdown() {
        // Acts only while running; it clears the pending tick and hides the view without calling
        // onFinish.
        if (remaining > 0) {
            remaining = 0;
            tickHandler.removeMessages(1001);
            setVisibility(View.GONE);
        }
    }

    private class TickHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Only message 1001 advances the count.
            if (msg.what == 1001) {
                showCount(remaining - 1);
            }
        }
    }
}
