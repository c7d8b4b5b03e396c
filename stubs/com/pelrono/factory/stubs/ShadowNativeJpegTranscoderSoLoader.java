/*
 * Stand-in for loading Fresco's Android-only native library "native-imagetranscoder" under
 * Robolectric: there is nothing to load, since ShadowNativeJpegTranscoder does the transcoding.
 */
package com.pelrono.factory.stubs;

import com.facebook.imagepipeline.nativecode.NativeJpegTranscoderSoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeJpegTranscoderSoLoader.class)
public class ShadowNativeJpegTranscoderSoLoader {
    /**
     * Loads nothing, unlike Fresco, where ensure() loads the native library.
     */
    @Implementation
    protected static void ensure() {
    }
}
