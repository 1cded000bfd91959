/*
 * The engine keys every edit by editor × 100 + tool and keeps three maps of them. edits holds the
 * running editor's edits. shown holds what is on the photo, for the part getters. shownKept is the
 * copy of shown taken at startEditor and restored on cancel. render repaints the base copy and
 * replays every edit in ascending key order, so every change redraws the whole stack rather than
 * adding to it. startEditor must come before tools and selectTool before items or values, because
 * they set base and the undo copy kept. photoBitmap, landmarks and listener come from
 * PhotoEditView.
 */
package com.prinotra.android.YouFace;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.prinotra.android.YouFace.libapi.ResMgr;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The makeup editing engine over PhotoEditView. An editor (startEditor) holds tools; a tool has
 * a value (the slider, channels 0 seek bar and 1 slider) and an item. Each tool's edit is kept as
 * editor * 100 + tool -> item and value, and every change draws all edits again over the photo as
 * it was when the editor started, by the landmarks. The working result goes to native photo 2 and
 * the listener hears onMakeupChanged; MakeupStudio keeps or drops photo 2 when the editor ends.
 * The parts keep what is on the photo for the details dialog.
 */
public class MakeupView extends PhotoEditView {

	/**
	 * These getters read shown, so they report what is on the photo, including edits of earlier
	 * editors that endEditor(true) kept.
	 */
	public class EyesMakeup {
		public Bitmap getEyelashBitmap() { return shownBitmap(202); }
		public Bitmap getEyelineBitmap() { return shownBitmap(201); }
		public Bitmap getEyelidBitmap() { return shownBitmap(203); }
		public Bitmap getEyeshadowBitmap() { return shownBitmap(204); }
		public Bitmap getEyeballBitmap() { return shownBitmap(205); }
	}

	public class BrowMakeup {
		public Bitmap getEyebrowBitmap() { return shownBitmap(101); }
	}

	public class LipsMakeup {
		// white: no lipstick
		public int getLipColor() { return shown.get(301) == null ? Color.WHITE : shown.get(301).color; }
		public Bitmap getBlusherBitmap() { return shownBitmap(303); }
	}

	public class HairMakeup {
		public Bitmap getHairBitmap() { return shownBitmap(401); }
	}

	public class CosplayMakeup {
		public Bitmap getEyesBitmap() { return shownBitmap(1001); }
		public Bitmap getLipsBitmap() { return shownBitmap(1002); }
		public Bitmap getDrawBitmap() { return shownBitmap(1003); }
		public Bitmap getHalloBitmap() { return shownBitmap(1004); }
	}

	// One tool's edit: an asset or a colour, the value, and the touches of the touch tools.
	static class Edit {
		/**
		 * index −1 means no item chosen, and value 50 matches the slider start selectTool reports
		 * for an empty tool. bmp caches the bitmap loaded from path.
		 */
		String path = null;
		int color = 0, index = -1, value = 50;
		Bitmap bmp = null;
		ArrayList<float[]> strokes = new ArrayList<float[]>();

		Edit copy() {
			Edit e = new Edit();
			e.path = path; e.color = color; e.index = index; e.value = value; e.bmp = bmp;
			// The stroke list is new but holds the same arrays, so strokes added to the live Edit
			// later never reach the copy.
			e.strokes.addAll(strokes);
			return e;
		}
	}

	// A look file's lines are "part=item,value": item an asset path or a #RRGGBB colour.
	static final String[] PARTS = { "eyebrow", "browcolor", "eyeline", "eyelash", "eyedlid", "shadow", "eyeball",
			"lipstick", "blusher", "hair", "haircolor", "eyes", "lips", "draw", "hallo" };
	/**
	 * KEYS runs parallel to PARTS. For example, "lipstick" at index 7 maps to key 301.
	 */
	static final int[] KEYS = { 101, 102, 201, 202, 203, 204, 205, 301, 303, 401, 402, 1001, 1002, 1003, 1004 };

	public EyesMakeup eyesMakeup = new EyesMakeup();
	public BrowMakeup browMakeup = new BrowMakeup();
	public LipsMakeup lipsMakeup = new LipsMakeup();
	public HairMakeup hairMakeup = new HairMakeup();
	public CosplayMakeup cosplayMakeup = new CosplayMakeup();

	private int editor = 0, tool = 0;
	/**
	 * shownKept stays null until the first startEditor. The cancel paths in finishSubEdit and
	 * endEditor read it, so they rely on an editor having started.
	 */
	private SparseArray<Edit> edits = new SparseArray<Edit>(), shown = new SparseArray<Edit>(), shownKept = null;
	private Edit kept = null;
	private Bitmap base = null, frameCover = null, coverKept = null;
	private float downX = 0, downY = 0;

	public MakeupView(Context context) {
		super(context);
	}

	public void startEditor(int mode) {
		editor = mode;
		tool = 0;
		// base is an immutable copy of the photo as the editor began. render always starts from
		// it, so edits never stack on their own earlier results.
		base = photoBitmap.copy(Bitmap.Config.ARGB_8888, false);
		edits.clear();
		// The entries already in shown stay as they were through this editor, because edits starts
		// empty and edit() creates new Edit objects rather than reusing them.
		shownKept = shown.clone();
		coverKept = frameCover;
	}

	// Returns the slider's start value (x) and the index of the item in use (y, -1 for none).
	public Point selectTool(int tool) {
		// For example, editor 3 with tool 1 gives key 301.
		this.tool = tool;
		Edit e = edits.get(editor * 100 + tool);
		// A copy is kept so cancelling can bring back the earlier item and value even after the
		// live Edit changes.
		kept = e == null ? null : e.copy();
		return e == null ? new Point(50, -1) : new Point(e.value, e.index);
	}

	public void applyItem(MakeupStudio.BarItem item) {
		Edit e = edit();
		e.index = item.index;
		e.color = item.color;
		e.path = item.path;
		// Clearing bmp makes render load the bitmap for the new path. For the skin filters, item 0
		// leaves path null, which draw's 1602/1603 case skips.
		e.bmp = null;
		if (editor == 16 && tool == 2) // skin filters: entry 0 is no filter, others look up beauty_texel/<Name>.png
			e.path = item.index == 0 ? null : "beauty_texel/" + item.label + ".png";
		if (editor == 5 && tool == 5) { // magazine covers lie over the whole photo
			// The cover is not drawn by render; drawLayers draws it on screen. The Edit made for
			// key 505 has no case in draw, so render never draws anything for it.
			setFrameCover(item.index == 0 ? null : ResMgr.getBitmapPath(item.path, 1));
			makeupChanged();
		} else
			render(true);
	}

	// Preview while dragging; 0 the seek bar, 1 the slider.
	public void changeValue(int channel, int value) {
		// channel is not read: both channels set the tool's single value.
		setValue(value);
		// render(false) only invalidates. Photo 2 and the listener are updated only when the value
		// is applied.
		render(false);
	}

	public void applyValue(int channel, int value) {
		setValue(value);
		render(true);
	}

	// Keeps or undoes the current tool's change.
	public void finishSubEdit(boolean keep) {
		// On cancel, an earlier edit is restored from its copy. If there was none, the edit is
		// removed and shown gets back what it held when the editor started.
		int key = editor * 100 + tool;
		if (!keep && kept != null) {
			edits.put(key, kept);
		} else if (!keep) {
			edits.remove(key);
			// shownKept may hold nothing for this key, and the part getters treat that as nothing
			// shown.
			shown.put(key, shownKept.get(key));
		}
		// Keeping skips the redraw because the photo already shows the change.
		if (!keep) render(true);
		tool = 0;
	}

	// MakeupStudio then ends the native editor and reloads photo 1.
	public void endEditor(boolean done) {
		if (!done) {
			// On cancel, shown and the cover go back to their state at startEditor.
			shown = shownKept;
			frameCover = coverKept;
		}
		editor = 0;
		tool = 0;
		edits.clear();
		base = null;
		showKeyPoints(false);
	}

	public void loadMakeupLook(int index, String path) {
		loadLook(path);
	}

	public void loadCosplayLook(int index, String path) {
		loadLook(path);
	}

	// Back to the photo as loaded.
	public void resetLook() {
		// The frame cover is not cleared here. Photo 0 is copied into the view and saved as photo
		// 1, so kept edits are dropped as well.
		shown.clear();
		Helpers.nativeGetPhoto(photoBitmap, 0);
		Helpers.nativeSetPhoto(photoBitmap, 1);
	}

	public void setFrameCover(Bitmap cover) {
		frameCover = cover;
	}

	// Draws what shows over the photo into it.
	public void renderOutput() {
		// This bakes the cover into photoBitmap, the same drawing drawLayers does over the screen.
		drawLayers(new Canvas(photoBitmap));
	}

	@Override
	protected void drawLayers(Canvas canvas) {
		// The cover is stretched to the photo's full size whatever its own aspect.
		if (frameCover != null && !frameCover.isRecycled())
			canvas.drawBitmap(frameCover, null, new Rect(0, 0, photoBitmap.getWidth(), photoBitmap.getHeight()),
					new Paint(Paint.FILTER_BITMAP_FLAG));
	}

	// Slimming takes a drag from its start to its end, blemish removal the place a drag ends.
	@Override
	protected void touchPhoto(int action, float x, float y) {
		// Only editor 15's tools 5 and 6 take touches; keys 1505 and 1506 are their cases in draw.
		if (editor != 15 || (tool != 5 && tool != 6)) return;
		if (action == MotionEvent.ACTION_DOWN) {
			downX = x;
			downY = y;
		} else if (action == MotionEvent.ACTION_UP) {
			Edit e = edit();
			// A slim stroke holds its start and end. A blemish stroke holds x, y and radius faceW
			// × (value + 10)/1000, for example 400 × 60/1000 = 24 px at value 50. Every render
			// replays all strokes over base in order.
			e.strokes.add(tool == 5 ? new float[] { downX, downY, x, y } : new float[] { x, y, faceW() * (e.value + 10) / 1000 });
			render(true);
		}
	}

	@Override
	protected void keysMoved() {
		// base is set only while an editor runs or a look loads, so moved landmarks redraw only
		// then.
		if (base != null) render(true);
	}

	// A look starts again from the photo as loaded and becomes photo 1.
	private void loadLook(String path) {
		SparseArray<Edit> look = new SparseArray<Edit>();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(getContext().getAssets().open(path)));
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				// The item runs from '=' to the last comma. A line with no '=' gets part −1, and a
				// last comma before '=' (or none) is skipped by the check below.
				int eq = line.indexOf('='), comma = line.lastIndexOf(',');
				int part = eq > 0 ? Arrays.asList(PARTS).indexOf(line.substring(0, eq).trim()) : -1;
				// Lines starting with #, unknown parts and malformed lines are passed over without
				// stopping the load.
				if (line.startsWith("#") || part < 0 || comma < eq) continue;
				Edit e = new Edit();
				String item = line.substring(eq + 1, comma).trim();
				// A bad colour or number throws and is caught below, so one bad line drops the
				// whole look before the photo is touched.
				if (item.startsWith("#")) e.color = Color.parseColor(item);
				else e.path = item;
				e.value = Integer.parseInt(line.substring(comma + 1).trim());
				// A repeated part replaces the earlier one, so the last line wins.
				look.put(KEYS[part], e);
			}
			in.close();
		} catch (Exception e) {
			// The photo, edits and shown stay as they were.
			e.printStackTrace();
			return;
		}
		// The photo goes back to slot 0 first, so the look replaces the previous one instead of
		// stacking on it.
		Helpers.nativeGetPhoto(photoBitmap, 0);
		base = photoBitmap.copy(Bitmap.Config.ARGB_8888, false);
		// The look is used as edits just for this render. render(false) draws it without touching
		// photo 2 or the listener. The result is then saved as photo 1, and edits and base go back
		// to the idle state.
		edits = look;
		// shown is cleared so the getters report only the look's parts.
		shown.clear();
		render(false);
		Helpers.nativeSetPhoto(photoBitmap, 1);
		edits = new SparseArray<Edit>();
		base = null;
	}

	private Edit edit() {
		Edit e = edits.get(editor * 100 + tool);
		// The Edit is created on first use and stored under the same key in the same statement.
		if (e == null) edits.put(editor * 100 + tool, e = new Edit());
		return e;
	}

	private void setValue(int value) {
		Edit e = edit();
		e.value = value;
		// Value 0-100 becomes hue 0-360 at saturation and brightness 0.8; for example, 50 gives
		// hue 180.
		if (editor == 4 && tool == 2) // the hair colour slider is a hue
			e.color = Color.HSVToColor(new float[] { value * 3.6f, 0.8f, 0.8f });
	}

	private Bitmap shownBitmap(int key) {
		return shown.get(key) == null ? null : shown.get(key).bmp;
	}

	// Draws every edit over the photo the editor started from.
	private void render(boolean keep) {
		// Nothing happens outside an editor or look load, or before landmarks exist.
		if (base == null || landmarks == null) return;
		Canvas c = new Canvas(photoBitmap);
		// Drawing base first wipes the previous render, so each render is a full replay.
		c.drawBitmap(base, 0, 0, null);
		// SparseArray keeps keys in ascending order, so lower-numbered tools draw first and later
		// ones act on their result.
		for (int i = 0; i < edits.size(); i++) {
			Edit e = edits.valueAt(i);
			// Bitmaps load lazily and stay cached in the Edit until applyItem clears them.
			if (e.path != null && e.bmp == null) e.bmp = ResMgr.getBitmapPath(e.path, 1);
			draw(c, edits.keyAt(i), e);
			// shown gets the same Edit object, so later changes to it show there too.
			shown.put(edits.keyAt(i), e);
		}
		if (keep) makeupChanged();
		else invalidate();
	}

	private void draw(Canvas c, int key, Edit e) {
		Bitmap b = e.bmp;
		// Value 0-100 becomes alpha 0-255 in integer steps; for example, 50 gives 127.
		Paint p = paint(e.value * 255 / 100);
		// fh runs from brow point 19 to chin point 8, and eyeW is the corner-to-corner width of
		// the eye at 36-39.
		float fw = faceW(), fh = y(8) - y(19), eyeW = dist(36, 39);
		switch (key) {
		case 101: pair(c, b, p, 1.2f, 0, 17, 21, 22, 26); break;
		// The box around the brow points 17-26 grows by 6% of the face height, so brow hairs just
		// outside the points are included.
		case 102: recolor(bounds(17, 27, fh * 0.06f), false, e.color, e.value, true); break;
		// Dark brow pixels take the flat colour found under point 27, with no shading.
		case 103: recolor(bounds(17, 27, fh * 0.06f), false, pixel(27), e.value, false); break;
		case 201: pair(c, b, p, 1.1f, -0.1f, 36, 39, 42, 45); break;
		case 202: pair(c, b, p, 1.1f, -0.37f, 36, 39, 42, 45); break;
		case 203: pair(c, b, p, 1.2f, -0.22f, 36, 39, 42, 45); break;
		case 204: pair(c, b, p, 1.4f, -0.38f, 36, 39, 42, 45); break;
		case 205: // irises, kept inside each eye
			for (int s = 36; s < 48; s += 6) {
				c.save();
				// Clipping to each eye's outline keeps the iris from spilling onto the lids.
				c.clipPath(polygon(s, s + 6));
				put(c, b, (x(s) + x(s + 3)) / 2, (y(s) + y(s + 3)) / 2, eyeW * 0.45f, 0, false, p);
				c.restore();
			}
			break;
		case 206:
			// At value 100 the strength is 0.3, so each eye centre reads from 70% of its distance.
			for (int s = 36; s < 48; s += 6)
				bulge((x(s) + x(s + 3)) / 2, (y(s) + y(s + 3)) / 2, eyeW * 0.7f, e.value * 0.003f);
			break;
		case 301: // lips: outer contour less the inner one
			// Colour 0 means no lipstick colour was chosen.
			if (e.color == 0) break;
			Path lips = polygon(48, 60);
			lips.addPath(polygon(60, 68));
			// Even-odd filling leaves the inner mouth (points 60-67) unpainted.
			lips.setFillType(Path.FillType.EVEN_ODD);
			p.setColor(e.color);
			// setColor also sets alpha, so alpha is set after it. The cap of 150 at value 100
			// keeps the lips partly see-through.
			p.setAlpha(e.value * 150 / 100);
			c.drawPath(lips, p);
			break;
		case 302: // teeth: paler and brighter inside the mouth
			ColorMatrix m = new ColorMatrix();
			m.setSaturation(0.2f);
			m.postConcat(new ColorMatrix(new float[] { 1.2f, 0, 0, 0, 20, 0, 1.2f, 0, 0, 20, 0, 0, 1.2f, 0, 20, 0, 0, 0, 1, 0 }));
			Path mouth = polygon(60, 68);
			RectF r = new RectF();
			mouth.computeBounds(r, true);
			Rect ri = new Rect();
			r.roundOut(ri);
			// The mouth box is clipped to the photo and skipped if it falls outside, because
			// createBitmap needs an in-bounds region.
			if (!ri.intersect(0, 0, photoBitmap.getWidth(), photoBitmap.getHeight())) break;
			p.setColorFilter(new ColorMatrixColorFilter(m));
			c.save();
			c.clipPath(mouth);
			// The region is copied out first and drawn back through the filter, clipped to the
			// inner lips, so the canvas never draws its own bitmap onto itself.
			c.drawBitmap(Bitmap.createBitmap(photoBitmap, ri.left, ri.top, ri.width(), ri.height()), ri.left, ri.top, p);
			c.restore();
			break;
		case 303: // cheeks
			// Each blush is centred on the average of a jaw, nose and eye point; the left one is
			// mirrored.
			put(c, b, (x(2) + x(31) + x(40)) / 3, (y(2) + y(31) + y(40)) / 3, fw * 0.3f, 0, true, p);
			put(c, b, (x(14) + x(35) + x(47)) / 3, (y(14) + y(35) + y(47)) / 3, fw * 0.3f, 0, false, p);
			break;
		case 401: // the item's face opening over the face, its top on the forehead
			float hw = fw / 0.55f * 1.05f;
			put(c, b, (x(0) + x(16)) / 2, y(19) - fh * 0.3f - hw * 0.23f + hw / 2, hw, angle(0, 16), false, p);
			break;
		case 402:
			RectF head = new RectF(x(0) - fw * 0.5f, y(19) - fh * 0.9f, x(16) + fw * 0.5f, y(8) + fh * 0.3f);
			// Hair uses a fixed strength of 50 over a box wider and taller than the face, and
			// skips the face oval.
			recolor(head, true, e.color, 50, true);
			break;
		case 501: // earrings below the jaw's ends
			put(c, b, x(1) - fw * 0.03f, y(2) + fw * 0.06f, fw * 0.12f, 0, true, p);
			put(c, b, x(15) + fw * 0.03f, y(14) + fw * 0.06f, fw * 0.12f, 0, false, p);
			break;
		case 502:
			put(c, b, (x(17) + x(26)) / 2, y(19) - fh * 0.25f, fw * 1.1f, angle(17, 26), false, p);
			break;
		case 503:
			put(c, b, x(8), y(8) + fh * 0.2f, fw * 1.2f, 0, false, p);
			break;
		case 504:
		// Both keys centre the item between the outer eye corners, 36 and 45, at 1.4 times that
		// distance and tilted with the eye line.
		case 1001:
			put(c, b, (x(36) + x(45)) / 2, (y(36) + y(45)) / 2, dist(36, 45) * 1.4f, angle(36, 45), false, p);
			break;
		case 1002:
			put(c, b, (x(48) + x(54)) / 2, (y(51) + y(57)) / 2, dist(48, 54) * 1.2f, angle(48, 54), false, p);
			break;
		case 1003: // a tattoo on the cheek
			put(c, b, (x(2) + x(31) + x(40)) / 3, (y(2) + y(31) + y(40)) / 3, fw * 0.2f, 0, false, p);
			break;
		case 1004: // face art over the face box and forehead
			// The art is stretched to a box from jaw point 0 to jaw point 16, and from above the
			// brows to the chin.
			if (b != null) c.drawBitmap(b, null, new RectF(x(0), y(19) - fh * 0.25f, x(16), y(8)), p);
			break;
		// These tools change photoBitmap's pixels directly. It is the same bitmap the canvas draws
		// into, so they act on everything drawn before them.
		case 1501: BeautyTools.smoothSkin(photoBitmap, landmarks, e.value); break;
		case 1502: BeautyTools.whitenSkin(photoBitmap, landmarks, e.value); break;
		case 1504: BeautyTools.faceShape(photoBitmap, landmarks, e.value); break;
		case 1505:
			// Every stored stroke is replayed, each with a radius of 15% of the face width.
			for (float[] s : e.strokes) BeautyTools.slim(photoBitmap, s[0], s[1], s[2], s[3], fw * 0.15f);
			break;
		case 1506:
			for (float[] s : e.strokes) BeautyTools.removeBlemish(photoBitmap, s[0], s[1], s[2]);
			break;
		case 1601: BeautyTools.skinRetouch(photoBitmap, e.value); break;
		case 1602:
		case 1603:
			if (e.path != null) BeautyTools.applyLookup(photoBitmap, e.path, e.value);
			break;
		}
	}

	// The item on the left part (points l0 to l1, mirrored) and the right part (r0 to r1), w times
	// as wide as the part and moved up by dy of that width.
	private void pair(Canvas c, Bitmap b, Paint p, float w, float dy, int l0, int l1, int r0, int r1) {
		float lw = dist(l0, l1), rw = dist(r0, r1);
		// dy scales with each part's width. y grows downward, so a negative dy lifts the item.
		put(c, b, (x(l0) + x(l1)) / 2, (y(l0) + y(l1)) / 2 + dy * lw, lw * w, angle(l0, l1), true, p);
		put(c, b, (x(r0) + x(r1)) / 2, (y(r0) + y(r1)) / 2 + dy * rw, rw * w, angle(r0, r1), false, p);
	}

	// Draws b centred at (cx, cy), w wide, turned by deg degrees, mirrored when flip.
	private void put(Canvas c, Bitmap b, float cx, float cy, float w, float deg, boolean flip, Paint p) {
		if (b == null) return;
		// Scale comes from width alone, so the height follows the bitmap's own aspect.
		float s = w / b.getWidth();
		c.save();
		c.translate(cx, cy);
		c.rotate(deg);
		// The translate comes first, so a negative x scale mirrors the item about its own centre.
		c.scale(flip ? -s : s, s);
		c.drawBitmap(b, -b.getWidth() / 2f, -b.getHeight() / 2f, p);
		c.restore();
	}

	private Paint paint(int alpha) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		p.setAlpha(alpha);
		return p;
	}

	// Dark pixels inside r (outside the face oval when skipFace) take the colour by strength
	// (0-100): below half the skin's light (between the eyes) keeping their shade when shade,
	// else below 85% of it, flat.
	private void recolor(RectF r, boolean skipFace, int color, int strength, boolean shade) {
		Rect ri = new Rect();
		r.roundOut(ri);
		if (color == 0 || !ri.intersect(0, 0, photoBitmap.getWidth(), photoBitmap.getHeight())) return;
		// Skin brightness is taken from the pixel under nose-bridge point 27.
		int w = ri.width(), h = ri.height(), skin = luma(pixel(27));
		int[] px = new int[w * h];
		photoBitmap.getPixels(px, 0, w, ri.left, ri.top, w, h);
		float ox = (x(0) + x(16)) / 2, oy = (y(8) + y(19) - faceW() * 0.3f) / 2;
		float rx = faceW() / 2, ry = (y(8) - y(19) + faceW() * 0.3f) / 2, k = strength / 100f;
		for (int i = 0; i < px.length; i++) {
			float dx = (ri.left + i % w - ox) / rx, dy = (ri.top + i / w - oy) / ry;
			int l = luma(px[i]);
			// Pixels brighter than the threshold are skipped, and so are pixels inside the oval
			// when skipFace is set.
			if ((shade ? l * 2 > skin : l > skin * 0.85f) || (skipFace && dx * dx + dy * dy < 1)) continue;
			// With shade, the colour is scaled by the pixel's light, f = (0.6 × l +
			// 50)/luma(color). Example: l 100 and a colour luma of 80 give f = 110/80 = 1.375,
			// with channels capped at 255.
			float f = shade ? (l * 0.6f + 50) / Math.max(luma(color), 1) : 1;
			px[i] = BeautyTools.mix(px[i], Color.rgb(Math.min(255, (int) (Color.red(color) * f)),
					Math.min(255, (int) (Color.green(color) * f)), Math.min(255, (int) (Color.blue(color) * f))), k);
		}
		photoBitmap.setPixels(px, 0, w, ri.left, ri.top, w, h);
	}

	// Magnifies the disc of radius r around (cx, cy) by k at its centre.
	private void bulge(float cx, float cy, float r, float k) {
		Rect ri = new Rect((int) (cx - r), (int) (cy - r), (int) (cx + r) + 1, (int) (cy + r) + 1);
		if (k <= 0 || !ri.intersect(0, 0, photoBitmap.getWidth(), photoBitmap.getHeight())) return;
		int w = ri.width(), h = ri.height();
		int[] src = new int[w * h], dst = new int[w * h];
		photoBitmap.getPixels(src, 0, w, ri.left, ri.top, w, h);
		for (int i = 0; i < src.length; i++) {
			// d is the squared distance scaled so the rim is 1.
			float dx = ri.left + i % w - cx, dy = ri.top + i / w - cy, d = (dx * dx + dy * dy) / (r * r);
			// Inside the disc, f < 1 reads nearer the centre, which magnifies. f reaches 1 at the
			// rim, so the edge stays continuous.
			float f = d < 1 ? 1 - k * (1 - d) : 1;
			// Reads come from src and are clamped to the region, so moved pixels never feed other
			// reads.
			int sx = Math.max(0, Math.min(w - 1, (int) (cx + dx * f) - ri.left));
			int sy = Math.max(0, Math.min(h - 1, (int) (cy + dy * f) - ri.top));
			dst[i] = src[sy * w + sx];
		}
		photoBitmap.setPixels(dst, 0, w, ri.left, ri.top, w, h);
	}

	private static int luma(int c) {
		// Weights 0.3, 0.6 and 0.1 in integer arithmetic; for example, white gives 255 × 10/10 =
		// 255.
		return (Color.red(c) * 3 + Color.green(c) * 6 + Color.blue(c)) / 10;
	}

	private Path polygon(int from, int to) {
		Path path = new Path();
		path.moveTo(x(from), y(from));
		for (int i = from + 1; i < to; i++) path.lineTo(x(i), y(i));
		path.close();
		return path;
	}

	// Bounds of points from to to (excluded), grown by m.
	private RectF bounds(int from, int to, float m) {
		RectF r = new RectF(x(from), y(from), x(from), y(from));
		// The rect starts as the first point and grows over points from to to − 1.
		for (int i = from; i < to; i++) r.union(x(i), y(i));
		r.inset(-m, -m);
		return r;
	}

	private int pixel(int i) {
		// The landmark is clamped into the photo, so points off the edge read the nearest edge
		// pixel.
		return photoBitmap.getPixel(Math.max(0, Math.min(photoBitmap.getWidth() - 1, (int) x(i))),
				Math.max(0, Math.min(photoBitmap.getHeight() - 1, (int) y(i))));
	}

	private float x(int i) { return landmarks[i * 2]; }
	private float y(int i) { return landmarks[i * 2 + 1]; }
	/**
	 * Face width here is the face box (136 to 138), not the jaw-point distance BeautyTools uses.
	 */
	private float faceW() { return landmarks[138] - landmarks[136]; }
	private float dist(int i, int j) { return (float) Math.hypot(x(j) - x(i), y(j) - y(i)); }
	private float angle(int i, int j) { return (float) Math.toDegrees(Math.atan2(y(j) - y(i), x(j) - x(i))); }

	// The working result goes to native photo 2.
	private void makeupChanged() {
		// Photo 2 receives photoBitmap as drawn, without the cover, which appears only through
		// drawLayers until renderOutput.
		Helpers.nativeSetPhoto(photoBitmap, 2);
		invalidate();
		if (listener != null) listener.onMakeupChanged();
	}
}
