/*
 * Stand-in for the native JPEG transcoder of Fresco's Android-only library "native-imagetranscoder"
 * under Robolectric: decodes the JPEG with android.graphics, scales it by scaleNumerator / 8,
 * rotates or mirrors it, and writes it again as a JPEG of the given quality.
 */
package com.pelrono.factory.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.facebook.imagepipeline.nativecode.NativeJpegTranscoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Implements(NativeJpegTranscoder.class)
public class ShadowNativeJpegTranscoder {
    private static final int SCALE_DENOMINATOR = 8;
    /** Clockwise rotation for each EXIF orientation 1 to 8; 2, 4, 5 and 7 are then mirrored. */
    private static final int[] EXIF_ROTATION = {0, 0, 0, 180, 180, 90, 90, 270, 270};

    @Implementation
    protected static void nativeTranscodeJpeg(InputStream inputStream, OutputStream outputStream, int rotationAngle, int scaleNumerator, int quality) throws IOException {
        transcode(inputStream, outputStream, rotationAngle, false, scaleNumerator, quality);
    }

    @Implementation
    protected static void nativeTranscodeJpegWithExifOrientation(InputStream inputStream, OutputStream outputStream, int exifOrientation, int scaleNumerator, int quality) throws IOException {
        boolean mirrored = exifOrientation == 2 || exifOrientation == 4 || exifOrientation == 5 || exifOrientation == 7;
        transcode(inputStream, outputStream, EXIF_ROTATION[exifOrientation], mirrored, scaleNumerator, quality);
    }

    private static void transcode(InputStream inputStream, OutputStream outputStream, int rotationAngle, boolean mirrored, int scaleNumerator, int quality) throws IOException {
        Bitmap source = BitmapFactory.decodeStream(inputStream);
        if (source == null) {
            throw new IOException("not a decodable JPEG");
        }
        float scale = (float) scaleNumerator / SCALE_DENOMINATOR;
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postRotate(rotationAngle);
        if (mirrored) {
            matrix.postScale(-1, 1);
        }
        Bitmap result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        if (!result.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)) {
            throw new IOException("JPEG encoding failed");
        }
    }
}
