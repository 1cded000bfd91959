/*
 * Draws a bitmap letterboxed in the view, darkens everything outside a crop frame, and lets
 * touches move or resize that frame. fit recomputes scale and offsets from the current view size
 * on every draw and touch. Touches map back to photo pixels by removing the view's window position
 * and the offset, then dividing by the scale. setCropMode builds the frame only when a photo
 * exists, and setPhoto reruns it. getCropRect returns the frame rounded and clipped to the photo.
 */
package com.prinotra.android.YouFace;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * The photo scaled to fit under a crop frame. Modes: 0 free, 1 the whole photo, 2 1:1, 3 3:4,
 * 4 4:6 (width:height). The frame is kept in photo pixels; dragging inside moves it, dragging a
 * corner resizes it.
 */
public class MCropView extends View {
	/**
	 * Width/height ratio per mode, indexed by mode. 0 (free and whole photo) means no ratio is
	 * enforced.
	 */
	private static final float[] ratios = { 0, 0, 1f, 3f / 4f, 4f / 6f };

	private Bitmap photo = null;
	private int cropMode = 1;
	private RectF frame = new RectF(); // in photo pixels
	private int dragCorner = -1; // 0..3 top-left, top-right, bottom-right, bottom-left; 4 move
	private float lastX, lastY;
	private float scale = 0, offX = 0, offY = 0;
	private Paint pen = new Paint(Paint.FILTER_BITMAP_FLAG);

	public MCropView(Context context) {
		super(context);
	}

	public void setPhoto(Bitmap bitmap) {
		photo = bitmap;
		// The frame is rebuilt for the new photo's size under the current mode.
		setCropMode(cropMode);
	}

	public void setCropMode(int mode) {
		cropMode = mode;
		if (photo == null) return;
		float w = photo.getWidth(), h = photo.getHeight();
		if (mode == 1) {
			frame.set(0, 0, w, h);
		} else {
			// The frame starts at 80% of each side, then one side shrinks to the ratio. Example: a
			// 1000×800 photo in mode 2 gives 800×640; 1.25 > 1, so the width becomes 640, and the
			// frame is (180, 80)-(820, 720).
			float fw = w * 0.8f, fh = h * 0.8f;
			if (ratios[mode] > 0) {
				if (fw / fh > ratios[mode]) fw = fh * ratios[mode];
				else fh = fw / ratios[mode];
			}
			frame.set((w - fw) / 2, (h - fh) / 2, (w + fw) / 2, (h + fh) / 2);
		}
		invalidate();
	}

	// The frame in photo pixels; null for the whole photo.
	public Rect getCropRect() {
		// null means the whole photo, also when no photo is set.
		if (photo == null || cropMode == 1) return null;
		Rect r = new Rect(Math.round(frame.left), Math.round(frame.top), Math.round(frame.right), Math.round(frame.bottom));
		// Clipping keeps rounding from pushing the rect past the photo's edges.
		r.intersect(0, 0, photo.getWidth(), photo.getHeight());
		return r;
	}

	// Takes the activity's touches (window coordinates).
	public void handleTouch(MotionEvent event) {
		// fit has to run before the mapping below. Before layout the scale is 0 and touches are
		// ignored.
		if (photo == null || cropMode == 1 || !fit()) return;
		int[] loc = new int[2];
		getLocationInWindow(loc);
		// Window coordinates become photo pixels: the view's window position and the letterbox
		// offset are subtracted, then the result is divided by the scale.
		float x = (event.getX() - loc[0] - offX) / scale, y = (event.getY() - loc[1] - offY) / scale;

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The grab distance is 30 dp, converted to photo pixels so it feels the same at any
			// zoom.
			float touch = 30 * getResources().getDisplayMetrics().density / scale;
			float[] cx = { frame.left, frame.right, frame.right, frame.left };
			float[] cy = { frame.top, frame.top, frame.bottom, frame.bottom };
			dragCorner = -1;
			// Later corners overwrite earlier matches, so on a tiny frame the highest-numbered
			// corner in reach wins.
			for (int i = 0; i < 4; i++)
				if (Math.abs(x - cx[i]) < touch && Math.abs(y - cy[i]) < touch) dragCorner = i;
			// A touch inside the frame but near no corner moves the whole frame.
			if (dragCorner < 0 && frame.contains(x, y)) dragCorner = 4;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (dragCorner == 4) moveFrame(x - lastX, y - lastY);
			else if (dragCorner >= 0) resizeFrame(x, y);
			invalidate();
		} else {
			// Any other action, such as up or cancel, ends the drag.
			dragCorner = -1;
		}
		// The position is stored on every event, so each move applies only the change since the
		// previous event.
		lastX = x;
		lastY = y;
	}

	private void moveFrame(float dx, float dy) {
		// Clamping keeps the frame inside the photo: dx stays between −left and width − right, so
		// the frame stops at an edge instead of changing size.
		dx = Math.max(-frame.left, Math.min(photo.getWidth() - frame.right, dx));
		dy = Math.max(-frame.top, Math.min(photo.getHeight() - frame.bottom, dy));
		frame.offset(dx, dy);
	}

	// Moves the dragged corner, the opposite one staying put, within the photo and the mode's ratio.
	private void resizeFrame(float x, float y) {
		// Corners 1 and 2 are on the right and 2 and 3 on the bottom. The anchor (ax, ay) is the
		// opposite corner, which stays fixed.
		boolean right = dragCorner == 1 || dragCorner == 2, bottom = dragCorner >= 2;
		float ax = right ? frame.left : frame.right, ay = bottom ? frame.top : frame.bottom;
		// The size is limited by the room between the anchor and the photo edge the dragged corner
		// faces.
		float maxW = right ? photo.getWidth() - ax : ax, maxH = bottom ? photo.getHeight() - ay : ay;
		// The minimum side is 40 dp in photo pixels. Where the room to the edge is smaller, that
		// room wins, because min is applied last.
		float min = 40 * getResources().getDisplayMetrics().density / scale;
		float w = Math.min(maxW, Math.max(min, Math.abs(x - ax))), h = Math.min(maxH, Math.max(min, Math.abs(y - ay)));
		float ratio = ratios[cropMode];
		if (ratio > 0) {
			// Width becomes at least height × ratio, capped so both it and its ratio height fit.
			// Example: ratio 0.75, w 300, h 500, maxW 600, maxH 700 gives w = min(375, 525) = 375
			// and h = 500.
			w = Math.min(Math.max(w, h * ratio), Math.min(maxW, maxH * ratio));
			h = w / ratio;
		}
		frame.set(right ? ax : ax - w, bottom ? ay : ay - h, right ? ax + w : ax, bottom ? ay + h : ay);
	}

	// Scales the photo to fit the view, centred.
	private boolean fit() {
		// The smaller of the two fit factors keeps the whole photo visible, and the offsets centre
		// it.
		scale = Math.min((float) getWidth() / photo.getWidth(), (float) getHeight() / photo.getHeight());
		offX = (getWidth() - photo.getWidth() * scale) / 2;
		offY = (getHeight() - photo.getHeight() * scale) / 2;
		// Before layout the view size is 0, so this returns false and callers skip drawing and
		// touch handling.
		return scale > 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (photo == null || photo.isRecycled() || !fit()) return;
		RectF dst = new RectF(offX, offY, offX + photo.getWidth() * scale, offY + photo.getHeight() * scale);
		canvas.drawBitmap(photo, null, dst, pen);

		RectF f = new RectF(offX + frame.left * scale, offY + frame.top * scale, offX + frame.right * scale, offY + frame.bottom * scale);
		Paint p = new Paint(); // no anti-aliasing: the four shades meet without seams
		p.setColor(0x99000000);
		// Four strips cover the photo around the frame: above, below, and then left and right
		// within the frame's rows, so no area is shaded twice.
		canvas.drawRect(dst.left, dst.top, dst.right, f.top, p);
		canvas.drawRect(dst.left, f.bottom, dst.right, dst.bottom, p);
		canvas.drawRect(dst.left, f.top, f.left, f.bottom, p);
		canvas.drawRect(f.right, f.top, dst.right, f.bottom, p);

		p.setColor(Color.WHITE);
		p.setAntiAlias(true);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		canvas.drawRect(f, p);
		// Corner handles appear only in modes where handleTouch allows resizing.
		if (cropMode != 1) {
			p.setStyle(Paint.Style.FILL);
			float r = 6 * getResources().getDisplayMetrics().density;
			canvas.drawCircle(f.left, f.top, r, p);
			canvas.drawCircle(f.right, f.top, r, p);
			canvas.drawCircle(f.right, f.bottom, r, p);
			canvas.drawCircle(f.left, f.bottom, r, p);
		}
	}
}
