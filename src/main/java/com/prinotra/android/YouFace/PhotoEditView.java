/*
 * Maps between view pixels and photo pixels using one fit scale and two centring offsets, which
 * fit recomputes on every draw and every touch. The view draws the photo, then the subclass
 * layers, then the key points and a sparkle animation on top. Touches come in from outside through
 * handleTouch. With key points shown, a touch picks a landmark and drags it, reporting
 * onEditBegin, then onEditEnd and keysMoved. Otherwise touches go to subclasses through
 * touchPhoto. The landmarks array is the view's own copy, and drags edit it in place.
 */
package com.prinotra.android.YouFace;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.Random;

/**
 * Shows the photo scaled to fit, centred, with the face's 68 landmarks (x, y pairs, then the face
 * box in slots 136 to 139). When key points are shown, dragging one moves it.
 */
public class PhotoEditView extends View {

	/**
	 * Callbacks for a key point drag: begin on the grab, end on release, and makeup changes for
	 * subclasses to report.
	 */
	public interface Listener {
		void onEditBegin();

		void onEditEnd();

		void onMakeupChanged();
	}

	public Bitmap photoBitmap = null;
	protected float[] landmarks = null;
	protected Listener listener = null;
	protected ImageView hintView = null;
	protected int etMode = 0;
	private boolean showKeys = false, skipDraw = false;
	private Bitmap[] animBitmaps = null;
	private Bitmap moveIcon = null;
	private int animFrames = 0, dragIndex = -1;
	private float scale = 0, offX = 0, offY = 0;
	private Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private Random random = new Random();

	public PhotoEditView(Context context) {
		super(context);
	}

	public void setListener(Listener l) {
		listener = l;
	}

	public void setHintView(ImageView view) {
		hintView = view;
	}

	public void setEtMode(int mode) {
		etMode = mode;
	}

	public void setAnimBitmaps(Bitmap[] bitmaps) {
		animBitmaps = bitmaps;
	}

	public void setMoveIcon(Bitmap icon) {
		moveIcon = icon;
	}

	// The view draws into the photo (landmarks, save), so it keeps a mutable one.
	public void setPhoto(Bitmap bitmap) {
		photoBitmap = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
		invalidate();
	}

	public void setFaceLandmarks(float[] points) {
		// Kept as a copy, so drags never write into the caller's array; it needs at least 140
		// values, because the animation reads the face box.
		landmarks = points.clone();
		postInvalidate();
	}

	public void showKeyPoints(boolean show) {
		showKeys = show;
		invalidate();
	}

	// While set, only the photo is drawn (compare, detection).
	public void setSkipDraw(boolean skip) {
		skipDraw = skip;
		invalidate();
	}

	// Sparkles over the face for the given number of frames.
	public void playAnimation(int frames) {
		animFrames = frames;
		invalidate();
	}

	// Takes the activity's touches (window coordinates): drags the key point under the finger, or,
	// with the key points hidden, hands the touch in photo pixels to touchPhoto.
	public void handleTouch(MotionEvent event) {
		// Nothing happens before both the photo and the landmarks are set, or while the view has
		// no size yet.
		if (landmarks == null || !fit()) return;
		int[] loc = new int[2];
		getLocationInWindow(loc);
		// For example, with the view at window x 0, offX 0 and scale 0.5, a touch at x 300 lands
		// on photo x 600.
		float x = (event.getX() - loc[0] - offX) / scale, y = (event.getY() - loc[1] - offY) / scale;

		if (!showKeys) {
			touchPhoto(event.getAction(), x, y);
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The grab radius is 30 dp on screen, turned into photo pixels, so at density 2 and
			// scale 0.5 it is 120 photo pixels; the nearest point inside it wins.
			float best = 30 * getResources().getDisplayMetrics().density / scale;
			dragIndex = -1;
			for (int i = 0; i < 68; i++) {
				float d = (float) Math.hypot(landmarks[i * 2] - x, landmarks[i * 2 + 1] - y);
				if (d < best) {
					best = d;
					dragIndex = i;
				}
			}
			if (dragIndex >= 0 && listener != null) listener.onEditBegin();
		} else if (dragIndex >= 0 && event.getAction() == MotionEvent.ACTION_MOVE) {
			// Clamped so a dragged point never leaves the photo bounds.
			landmarks[dragIndex * 2] = Math.max(0, Math.min(photoBitmap.getWidth(), x));
			landmarks[dragIndex * 2 + 1] = Math.max(0, Math.min(photoBitmap.getHeight(), y));
		} else if (dragIndex >= 0) {
			dragIndex = -1;
			if (listener != null) listener.onEditEnd();
			keysMoved();
		} else {
			// Moves that are not part of a drag leave the view as it is, without a redraw.
			return;
		}
		invalidate();
	}

	// Draws what lies over the photo, in photo pixels; MakeupView adds its layers.
	protected void drawLayers(Canvas canvas) {
	}

	// A touch on the photo (photo pixels) while the key points are hidden.
	protected void touchPhoto(int action, float x, float y) {
	}

	// A key point was dragged to a new place.
	protected void keysMoved() {
	}

	private boolean fit() {
		if (photoBitmap == null || photoBitmap.isRecycled()) return false;
		// The smaller ratio keeps the whole photo visible; a 2000x1000 photo in a 1080x1440 view
		// gets scale 0.54, offX 0 and offY 450.
		scale = Math.min((float) getWidth() / photoBitmap.getWidth(), (float) getHeight() / photoBitmap.getHeight());
		offX = (getWidth() - photoBitmap.getWidth() * scale) / 2;
		offY = (getHeight() - photoBitmap.getHeight() * scale) / 2;
		return scale > 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!fit()) return;
		canvas.save();
		canvas.translate(offX, offY);
		canvas.scale(scale, scale);
		canvas.drawBitmap(photoBitmap, 0, 0, pen);
		// Layers are drawn inside the photo transform, so subclasses work in photo pixels.
		if (!skipDraw) drawLayers(canvas);
		canvas.restore();
		// Skip mode also pauses the animation without using up its frames.
		if (skipDraw || landmarks == null) return;

		if (showKeys) {
			// Key points are drawn after the restore, in view pixels, so their 3 dp size does not
			// change with the scale.
			float r = 3 * getResources().getDisplayMetrics().density;
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			for (int i = 0; i < 68; i++) {
				p.setColor(i == dragIndex ? Color.RED : Color.GREEN);
				canvas.drawCircle(offX + landmarks[i * 2] * scale, offY + landmarks[i * 2 + 1] * scale, r, p);
			}
			if (dragIndex >= 0 && moveIcon != null)
				canvas.drawBitmap(moveIcon, offX + landmarks[dragIndex * 2] * scale - moveIcon.getWidth() / 2,
						offY + landmarks[dragIndex * 2 + 1] * scale - moveIcon.getHeight() / 2, pen);
		}

		if (animFrames > 0 && animBitmaps != null) {
			animFrames--;
			// Slots 136 to 139 are read as left, top, right and bottom, so w and h span the face
			// box.
			float w = landmarks[138] - landmarks[136], h = landmarks[139] - landmarks[137];
			for (int i = 0; i < 3; i++) {
				Bitmap star = animBitmaps[random.nextInt(animBitmaps.length)];
				if (star == null) continue;
				float sx = offX + (landmarks[136] + random.nextFloat() * w) * scale - star.getWidth() / 2;
				float sy = offY + (landmarks[137] + random.nextFloat() * h) * scale - star.getHeight() / 2;
				canvas.drawBitmap(star, sx, sy, pen);
			}
			// Each frame draws three random stars and asks for the next frame 50 ms later, so 20
			// frames last about one second.
			postInvalidateDelayed(50);
		}
	}
}
