/*
 * Wraps a native object handle in a Java object with its own reference count, so callers can test,
 * call and free the native object through the IMinkObject contract. The count starts at one, and
 * retain and release move it. The native handle is released when the count reaches zero, or at
 * finalization if it never did. invoke passes every argument straight to native code along with
 * the stored pointer.
 */
package com.qualcomm.qti.qms.api.mink;

import android.support.annotation.Keep;

import java.util.concurrent.atomic.AtomicInteger;

@Keep
public class CMinkObject implements IMinkObject
{
    private AtomicInteger mRefs;
    private long mNativePtr;

    @Override
    public boolean isNull()
    {
        return nativeIsNull(mNativePtr);
    }

    /**
     * The constructor is private and kept from shrinking, so instances come from native code or
     * reflection rather than from Java callers.
     */
    @Keep
    private CMinkObject(long nativePtr)
    {
        mNativePtr = nativePtr;
        mRefs = new AtomicInteger(1);
    }

    @Override
    protected void finalize()
    throws Throwable
    {
        super.finalize();
        // A count above zero means release never brought it to zero, so the handle is freed here.
        // At zero, release has already freed it, so it is skipped.
        if (mRefs.get() > 0) {
            nativeRelease(mNativePtr);
        }
    }

    @Override
    public void retain()
    {
        mRefs.incrementAndGet();
    }

    @Override
    public void release()
    {
        if (mRefs.decrementAndGet() == 0) {
            nativeRelease(mNativePtr);
        }
    }

    @Override
    public void invoke(
        int                      method,
        byte                    inBufs[][],
        int                     inBufLens[],
        byte                    outBufs[][],
        IMinkObject             inObjs[],
        /*inout*/ IMinkObject   outObjs[])
    throws InvokeException
    {
        nativeInvoke(mNativePtr, method, inBufs, inBufLens, outBufs, inObjs, outObjs);
    }

    public long getNativePtr()
    {
        return mNativePtr;
    }

    private native boolean nativeIsNull(/*ref*/ long nativePtr);
    private native void nativeRelease(/*ref*/ long nativePtr);

    private native void nativeInvoke(
        /*ref*/ long        nativePtr,
        int                 method,
        byte                inBufs[][],
        int                 inBufLens[],
        byte                outBufs[][],
        IMinkObject         inObjs[],
        /*inout*/ IMinkObject   outObjs[])
    throws InvokeException;

}
