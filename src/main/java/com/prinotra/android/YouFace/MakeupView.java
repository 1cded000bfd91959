package com.prinotra.android.YouFace;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.SparseIntArray;

/**
 * The makeup editing engine over PhotoEditView. An editor (startEditor) holds tools; a tool has
 * a value (the slider, channels 0 seek bar and 1 slider) and an item. After each change the
 * working result goes to native photo 2 and the listener hears onMakeupChanged; MakeupStudio
 * keeps or drops photo 2 when the editor ends. The parts keep what is in use for the details
 * dialog.
 */
public class MakeupView extends PhotoEditView {

	public static class EyesMakeup {
		Bitmap eyelash, eyeline, eyelid, eyeshadow, eyeball;

		public Bitmap getEyelashBitmap() { return eyelash; }
		public Bitmap getEyelineBitmap() { return eyeline; }
		public Bitmap getEyelidBitmap() { return eyelid; }
		public Bitmap getEyeshadowBitmap() { return eyeshadow; }
		public Bitmap getEyeballBitmap() { return eyeball; }
	}

	public static class BrowMakeup {
		Bitmap eyebrow;

		public Bitmap getEyebrowBitmap() { return eyebrow; }
	}

	public static class LipsMakeup {
		int lipColor = Color.WHITE; // white: no lipstick
		Bitmap blusher;

		public int getLipColor() { return lipColor; }
		public Bitmap getBlusherBitmap() { return blusher; }
	}

	public static class HairMakeup {
		Bitmap hair;

		public Bitmap getHairBitmap() { return hair; }
	}

	public static class CosplayMakeup {
		Bitmap eyes, lips, draw, hallo;

		public Bitmap getEyesBitmap() { return eyes; }
		public Bitmap getLipsBitmap() { return lips; }
		public Bitmap getDrawBitmap() { return draw; }
		public Bitmap getHalloBitmap() { return hallo; }
	}

	public EyesMakeup eyesMakeup = new EyesMakeup();
	public BrowMakeup browMakeup = new BrowMakeup();
	public LipsMakeup lipsMakeup = new LipsMakeup();
	public HairMakeup hairMakeup = new HairMakeup();
	public CosplayMakeup cosplayMakeup = new CosplayMakeup();

	private int editor = 0, tool = 0, lookIndex = 0, keptValue = 0;
	private SparseIntArray toolValues = new SparseIntArray(); // editor * 100 + tool -> value
	private MakeupStudio.BarItem item = null, keptItem = null;
	private Bitmap frameCover = null;

	public MakeupView(Context context) {
		super(context);
	}

	public void startEditor(int mode) {
		editor = mode;
		tool = 0;
	}

	// Returns the slider's start value (x) and the index of the item in use (y, -1 for none).
	public Point selectTool(int tool) {
		this.tool = tool;
		keptValue = toolValues.get(editor * 100 + tool, 50);
		keptItem = item = null;
		return new Point(keptValue, -1);
	}

	public void applyItem(MakeupStudio.BarItem item) {
		this.item = item;
		makeupChanged();
	}

	// Preview while dragging; 0 the seek bar, 1 the slider.
	public void changeValue(int channel, int value) {
		invalidate();
	}

	public void applyValue(int channel, int value) {
		toolValues.put(editor * 100 + tool, value);
		makeupChanged();
	}

	// Keeps or undoes the current tool's change.
	public void finishSubEdit(boolean keep) {
		if (!keep) {
			toolValues.put(editor * 100 + tool, keptValue);
			item = keptItem;
		}
		tool = 0;
		invalidate();
	}

	// MakeupStudio then ends the native editor and reloads photo 1.
	public void endEditor(boolean done) {
		editor = 0;
		tool = 0;
		item = null;
	}

	public void loadMakeupLook(int index, String path) {
		lookIndex = index;
	}

	public void loadCosplayLook(int index, String path) {
		lookIndex = index;
	}

	// Back to the photo as loaded.
	public void resetLook() {
		lookIndex = 0;
		Helpers.nativeGetPhoto(photoBitmap, 0);
		Helpers.nativeSetPhoto(photoBitmap, 1);
	}

	public void setFrameCover(Bitmap cover) {
		frameCover = cover;
	}

	// Draws what shows over the photo into it.
	public void renderOutput() {
		drawLayers(new Canvas(photoBitmap));
	}

	@Override
	protected void drawLayers(Canvas canvas) {
		if (frameCover != null && !frameCover.isRecycled())
			canvas.drawBitmap(frameCover, null, new Rect(0, 0, photoBitmap.getWidth(), photoBitmap.getHeight()),
					new Paint(Paint.FILTER_BITMAP_FLAG));
	}

	// The working result goes to native photo 2.
	private void makeupChanged() {
		Helpers.nativeSetPhoto(photoBitmap, 2);
		invalidate();
		if (listener != null) listener.onMakeupChanged();
	}
}
