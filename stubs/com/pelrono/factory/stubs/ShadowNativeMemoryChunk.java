/*
 * Stand-in for Fresco's Android-only native library "imagepipeline" under Robolectric: a shadow of
 * NativeMemoryChunk whose static block loads nothing and whose native memory is kept in Java
 * arrays, addressed by the pointers it hands out (a pointer plus an offset reaches into a block).
 */
package com.pelrono.factory.stubs;

import com.facebook.imagepipeline.memory.NativeMemoryChunk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.TreeMap;

@Implements(NativeMemoryChunk.class)
public class ShadowNativeMemoryChunk {
    private static final TreeMap<Long, byte[]> BLOCKS = new TreeMap<>();
    private static long sNextAddress = 1;

    /**
     * Empty, so no native library is loaded, unlike NativeMemoryChunk's own static block.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static synchronized long nativeAllocate(int size) {
        long address = sNextAddress;
        BLOCKS.put(address, new byte[size]);
        sNextAddress += size + 1;
        return address;
    }

    @Implementation
    protected static synchronized void nativeFree(long address) {
        BLOCKS.remove(address);
    }

    @Implementation
    protected static synchronized void nativeCopyToByteArray(long fromPtr, byte[] byteArray, int offset, int count) {
        System.arraycopy(block(fromPtr), offsetInBlock(fromPtr), byteArray, offset, count);
    }

    @Implementation
    protected static synchronized void nativeCopyFromByteArray(long toPtr, byte[] byteArray, int offset, int count) {
        System.arraycopy(byteArray, offset, block(toPtr), offsetInBlock(toPtr), count);
    }

    @Implementation
    protected static synchronized void nativeMemcpy(long toPtr, long fromPtr, int count) {
        System.arraycopy(block(fromPtr), offsetInBlock(fromPtr), block(toPtr), offsetInBlock(toPtr), count);
    }

    @Implementation
    protected static synchronized byte nativeReadByte(long fromPtr) {
        return block(fromPtr)[offsetInBlock(fromPtr)];
    }

    private static byte[] block(long pointer) {
        return BLOCKS.floorEntry(pointer).getValue();
    }

    private static int offsetInBlock(long pointer) {
        return (int) (pointer - BLOCKS.floorKey(pointer));
    }
}
