/*
 * Base for objects implemented in Java that native code can call: the constructor creates a native
 * counterpart and stores its pointer, and native code calls back into invokeImpl, which runs the
 * subclass's invoke. Reference counting matches the native-backed wrapper: the count starts at
 * one, release frees the native counterpart at zero, and finalization frees it if the count never
 * reached zero.
 */
package com.qualcomm.qti.qms.api.mink;

import android.support.annotation.Keep;
import android.support.annotation.VisibleForTesting;

import java.util.concurrent.atomic.AtomicInteger;

@Keep
public abstract class JMinkObject implements IMinkObject
{
    protected AtomicInteger mRefs;
    private long mNativePtr = 0L;

    public JMinkObject()
    {
        mNativePtr = nativeInit();
        mRefs = new AtomicInteger(1);
    }

    @Override
    public void retain()
    {
        mRefs.incrementAndGet();
    }

    @Override
    public void release()
    {
        if (mRefs.decrementAndGet() == 0)
        {
            nativeRelease(mNativePtr);
        }
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        if (mRefs.get() > 0)
        {
            nativeRelease(mNativePtr);
        }
    }

    /**
     * Private and kept, so it is reached from native code; it turns the exception-based invoke
     * into an integer status, so an InvokeException(ERROR_INVALID) returns 2 and a normal return
     * gives OK, which is 0.
     */
    @Keep
    private int invokeImpl
    (
        int method,
        byte[][] inBufs,
        int[] inBufLens,
        byte[][] outBufs,
        IMinkObject[] inObjs,
        IMinkObject[] outObjs
    )
    {
        try
        {
            invoke(method, inBufs, inBufLens, outBufs, inObjs, outObjs);
        }
        catch (InvokeException e)
        {
            return e.getError();
        }
        return IMinkObject.OK;
    }

    @VisibleForTesting
    public long getNativePtr()
    {
        return mNativePtr;
    }

    @Override
    public abstract boolean isNull();

    @Override
    public abstract void invoke(
        int method,
        byte[][] inBufs,
        int[] inBufLens,
        byte[][] outBufs,
        IMinkObject[] inObjs,
        IMinkObject[] outObjs
    )throws InvokeException;

    private native long nativeInit();
    private native void nativeRelease(/*ref*/ long nativePtr);
}
