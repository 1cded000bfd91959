/*
 * Stands a stock horizontal SeekBar upright by swapping width and height in measuring and in size
 * handling, and by rotating the canvas, while its own touch handling maps the finger's height to a
 * value.
 */
package com.prinotra.android.YouFace;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * Vertical value slider of the editor's right bar (bottom 0, top max). The listener hears only
 * the user's drags; setNewProgress moves it silently.
 */
public class SkinSlider extends SeekBar {

	public interface Listener {
		void onTrackingStopped(int progress);

		void onProgressChanged(int progress);
	}

	private Listener listener = null;

	public SkinSlider(Context context) {
		super(context);
	}

	public void setListener(Listener l) {
		listener = l;
	}

	public void setNewProgress(int progress) {
		setProgress(progress);
		// Re-running size handling with the current size makes the base class lay out the rotated
		// track and thumb again for the new progress.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas c) {
		c.rotate(-90);
		// After the -90 degree turn, shifting by the height brings the horizontal track back into
		// the view's bounds.
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getHeight() <= 0) return false;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// With max 100 and height 400, a touch at y 100 gives 100 - 25 = 75; touches above or
			// below the view are clamped to max or 0.
			int value = getMax() - (int) (getMax() * event.getY() / getHeight());
			setNewProgress(Math.max(0, Math.min(getMax(), value)));
			if (listener == null) break;
			if (event.getAction() == MotionEvent.ACTION_UP)
				listener.onTrackingStopped(getProgress());
			else
				listener.onProgressChanged(getProgress());
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancel reports the last value without moving the slider.
			if (listener != null) listener.onTrackingStopped(getProgress());
			break;
		}
		return true;
	}
}
