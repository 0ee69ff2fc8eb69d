/* Native side of draw.image.CameraImageInput: turns an NV21 preview frame into ARGB ints. */
#include <jni.h>

static int clamp255(int v)
{
	return v < 0 ? 0 : (v > 255 ? 255 : v);
}

/*
 * data holds mw*mh Y bytes, then V,U pairs for each 2x2 block. mbuffer gets one 0xFFRRGGBB int
 * per pixel. tvtype is not used here.
 */
JNIEXPORT jboolean JNICALL Java_draw_image_CameraImageInput_InputImage(JNIEnv *env, jclass clazz,
		jbyteArray data, jintArray mbuffer, jint mw, jint mh, jstring tvtype)
{
	jlong frameSize, chromaStride, needed;
	jbyte *yuv;
	jint *argb;
	int x, y;

	(void) clazz;
	(void) tvtype;
	if (data == NULL || mbuffer == NULL || mw <= 0 || mh <= 0)
		return JNI_FALSE;
	frameSize = (jlong) mw * mh;
	/* chroma rows are as wide as the frame, rounded up to whole V,U pairs */
	chromaStride = ((jlong) mw + 1) / 2 * 2;
	needed = frameSize + chromaStride * (((jlong) mh + 1) / 2);
	if ((jlong) (*env)->GetArrayLength(env, data) < needed)
		return JNI_FALSE;
	if ((jlong) (*env)->GetArrayLength(env, mbuffer) < frameSize)
		return JNI_FALSE;

	yuv = (*env)->GetPrimitiveArrayCritical(env, data, NULL);
	if (yuv == NULL)
		return JNI_FALSE;
	argb = (*env)->GetPrimitiveArrayCritical(env, mbuffer, NULL);
	if (argb == NULL) {
		(*env)->ReleasePrimitiveArrayCritical(env, data, yuv, JNI_ABORT);
		return JNI_FALSE;
	}

	for (y = 0; y < mh; y++) {
		const unsigned char *yRow = (const unsigned char *) yuv + (jlong) y * mw;
		const unsigned char *uvRow = (const unsigned char *) yuv + frameSize + (jlong) (y >> 1) * chromaStride;
		jint *out = argb + (jlong) y * mw;
		for (x = 0; x < mw; x++) {
			/* BT.601 studio range, 8-bit fixed point */
			int c = yRow[x] - 16;
			int e = uvRow[x & ~1] - 128;
			int d = uvRow[(x & ~1) + 1] - 128;
			int r, g, b;
			if (c < 0)
				c = 0;
			r = clamp255((298 * c + 409 * e + 128) >> 8);
			g = clamp255((298 * c - 100 * d - 208 * e + 128) >> 8);
			b = clamp255((298 * c + 516 * d + 128) >> 8);
			out[x] = (jint) (0xFF000000u | ((unsigned) r << 16) | ((unsigned) g << 8) | (unsigned) b);
		}
	}

	/* the frame is only read, so it is not copied back */
	(*env)->ReleasePrimitiveArrayCritical(env, mbuffer, argb, 0);
	(*env)->ReleasePrimitiveArrayCritical(env, data, yuv, JNI_ABORT);
	return JNI_TRUE;
}
