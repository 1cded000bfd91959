/*
 * Stand-in for libYouFace, the app's native face engine (not available): the JNI side of
 * NativeFunc and of Helpers' nativeInitPhoto, nativeSetPhoto and nativeGetPhoto.
 * Photo slots: 0 the photo as loaded, 1 the photo with every kept edit, 2 the editor's result.
 * Face model: Venus/mean_shape.txt under the cache folder, "68" then 68 "x y" pairs of a mean
 * face shape in a unit box; facialDetect fits it into a skin-colour box on slot 0, and finds no
 * face (returns 0) when there is no such box.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <math.h>

#define NPTS 68

static jint *slotPix[3];
static int slotW[3], slotH[3];
static float *model = NULL;

static void dropSlot(int s) {
	free(slotPix[s]);
	slotPix[s] = NULL;
	slotW[s] = slotH[s] = 0;
}

static void copySlot(int from, int to) {
	if (from == to || slotPix[from] == NULL) return;
	size_t n = (size_t) slotW[from] * slotH[from];
	jint *p = malloc(n * sizeof(jint));
	if (p == NULL) return;
	memcpy(p, slotPix[from], n * sizeof(jint));
	dropSlot(to);
	slotPix[to] = p; slotW[to] = slotW[from]; slotH[to] = slotH[from];
}

static jint callInt(JNIEnv *env, jobject bmp, const char *name) {
	jclass c = (*env)->GetObjectClass(env, bmp);
	return (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, c, name, "()I"));
}

/* Bitmap.getPixels / setPixels(int[] pixels, int offset, int stride, int x, int y, int w, int h) */
static void bitmapPixels(JNIEnv *env, jobject bmp, const char *name, jintArray arr, int stride, int w, int h) {
	jclass c = (*env)->GetObjectClass(env, bmp);
	jmethodID m = (*env)->GetMethodID(env, c, name, "([IIIIIII)V");
	(*env)->CallVoidMethod(env, bmp, m, arr, 0, stride, 0, 0, w, h);
}

static void readBitmap(JNIEnv *env, jobject bmp, int s) {
	if (bmp == NULL) return;
	int w = callInt(env, bmp, "getWidth"), h = callInt(env, bmp, "getHeight");
	if (w <= 0 || h <= 0) return;
	jintArray arr = (*env)->NewIntArray(env, w * h);
	if (arr == NULL) return;
	bitmapPixels(env, bmp, "getPixels", arr, w, w, h);
	if (!(*env)->ExceptionCheck(env)) {
		jint *p = malloc((size_t) w * h * sizeof(jint));
		if (p != NULL) {
			(*env)->GetIntArrayRegion(env, arr, 0, w * h, p);
			dropSlot(s);
			slotPix[s] = p; slotW[s] = w; slotH[s] = h;
		}
	}
	(*env)->DeleteLocalRef(env, arr);
}

JNIEXPORT void JNICALL Java_com_prinotra_android_YouFace_Helpers_nativeInitPhoto(JNIEnv *env, jclass cls, jobject bmp) {
	readBitmap(env, bmp, 0);
	copySlot(0, 1);
	copySlot(0, 2);
}

JNIEXPORT void JNICALL Java_com_prinotra_android_YouFace_Helpers_nativeSetPhoto(JNIEnv *env, jclass cls, jobject bmp, jint s) {
	if (s >= 0 && s < 3) readBitmap(env, bmp, s);
}

/* Copies slot s into the bitmap; a bitmap of another size gets the overlapping part. */
JNIEXPORT void JNICALL Java_com_prinotra_android_YouFace_Helpers_nativeGetPhoto(JNIEnv *env, jclass cls, jobject bmp, jint s) {
	if (bmp == NULL || s < 0 || s > 2 || slotPix[s] == NULL) return;
	int w = callInt(env, bmp, "getWidth"), h = callInt(env, bmp, "getHeight");
	if (w > slotW[s]) w = slotW[s];
	if (h > slotH[s]) h = slotH[s];
	jintArray arr = (*env)->NewIntArray(env, slotW[s] * h);
	if (arr == NULL) return;
	(*env)->SetIntArrayRegion(env, arr, 0, slotW[s] * h, slotPix[s]);
	bitmapPixels(env, bmp, "setPixels", arr, slotW[s], w, h);
	(*env)->DeleteLocalRef(env, arr);
}

JNIEXPORT void JNICALL Java_com_prinotra_android_YouFace_NativeFunc_setCacheFolder(JNIEnv *env, jclass cls, jstring folder) {
	const char *dir = (*env)->GetStringUTFChars(env, folder, NULL);
	char path[1024];
	snprintf(path, sizeof(path), "%s/Venus/mean_shape.txt", dir);
	(*env)->ReleaseStringUTFChars(env, folder, dir);

	FILE *f = fopen(path, "r");
	if (f == NULL) return;
	float *m = malloc(NPTS * 2 * sizeof(float));
	int n = 0, i = 0;
	if (m != NULL && fscanf(f, "%d", &n) == 1 && n == NPTS)
		while (i < NPTS * 2 && fscanf(f, "%f", &m[i]) == 1) i++;
	fclose(f);
	if (i < NPTS * 2) { free(m); return; }
	free(model);
	model = m;
}

/* Bounding box of the skin-coloured pixels (YCbCr rule, dark hair left out), as mean +- sqrt(3)
 * deviations; 0 when unsure. */
static int skinBox(float *box) {
	int w = slotW[0], h = slotH[0], step = (w > h ? w : h) / 200 + 1;
	double n = 0, sx = 0, sy = 0, sxx = 0, syy = 0;
	for (int y = 0; y < h; y += step)
		for (int x = 0; x < w; x += step) {
			jint c = slotPix[0][y * w + x];
			int r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
			double cb = 128 - 0.168736 * r - 0.331264 * g + 0.5 * b;
			double cr = 128 + 0.5 * r - 0.418688 * g - 0.081312 * b;
			if (0.299 * r + 0.587 * g + 0.114 * b < 80 || cb < 77 || cb > 127 || cr < 133 || cr > 173) continue;
			n++; sx += x; sy += y; sxx += (double) x * x; syy += (double) y * y;
		}
	double total = (double) ((w + step - 1) / step) * ((h + step - 1) / step);
	if (n < total * 0.02) return 0;
	double mx = sx / n, my = sy / n;
	double dx = sqrt(fmax(sxx / n - mx * mx, 0)) * 1.732, dy = sqrt(fmax(syy / n - my * my, 0)) * 1.732;
	box[0] = fmax(mx - dx, 0); box[1] = fmax(my - dy, 0);
	box[2] = fmin(mx + dx, w - 1); box[3] = fmin(my + dy, h - 1);
	float bw = box[2] - box[0], bh = box[3] - box[1];
	return bw > w * 0.1f && bh > h * 0.1f && bh > bw * 0.6f && bh < bw * 2.5f;
}

JNIEXPORT jint JNICALL Java_com_prinotra_android_YouFace_NativeFunc_facialDetect(JNIEnv *env, jclass cls, jfloatArray out, jint len) {
	if (model == NULL || slotPix[0] == NULL || out == NULL) return 0;
	float r[NPTS * 2 + 4], *box = r + NPTS * 2;
	if (!skinBox(box)) return 0;
	box[1] += (box[3] - box[1]) * 0.25f; /* the model's box runs from the brows to the chin */
	for (int i = 0; i < NPTS; i++) {
		r[i * 2] = box[0] + model[i * 2] * (box[2] - box[0]);
		r[i * 2 + 1] = box[1] + model[i * 2 + 1] * (box[3] - box[1]);
	}
	int n = (*env)->GetArrayLength(env, out);
	if (len < n) n = len;
	if (n > NPTS * 2 + 4) n = NPTS * 2 + 4;
	(*env)->SetFloatArrayRegion(env, out, 0, n, r);
	return 1;
}

JNIEXPORT void JNICALL Java_com_prinotra_android_YouFace_NativeFunc_onStartEditor(JNIEnv *env, jclass cls, jint mode) {
	copySlot(1, 2);
}

JNIEXPORT void JNICALL Java_com_prinotra_android_YouFace_NativeFunc_onEndEditor(JNIEnv *env, jclass cls, jint done) {
	if (done == 1) copySlot(2, 1);
	dropSlot(2);
}

JNIEXPORT void JNICALL Java_com_prinotra_android_YouFace_NativeFunc_exit(JNIEnv *env, jclass cls) {
	for (int s = 0; s < 3; s++) dropSlot(s);
	free(model);
	model = NULL;
}
