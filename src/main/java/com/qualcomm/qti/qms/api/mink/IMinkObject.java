/*
 * Declares the reference-counted object contract shared by native-backed and Java-implemented
 * objects, the integer status codes used by invoke, and the exception that carries such a code.
 */
package com.qualcomm.qti.qms.api.mink;

import android.support.annotation.Keep;
import android.util.AndroidException;

@Keep
public interface IMinkObject
{
    int OK = 0;
    int ERROR = 1;
    int ERROR_INVALID = 2;
    int ERROR_USERBASE = 10;
    int ERROR_DEFUNCT = -90;
    int ERROR_ABORT = -91;
    int ERROR_BADOBJ = -92;
    int ERROR_NOSLOTS = -93;
    int ERROR_MAXARGS = -94;
    int ERROR_MAXDATA = -95;
    int ERROR_UNAVAIL = -96;
    int ERROR_KMEM = -97;
    int ERROR_REMOTE = -98;

    void retain();
    void release();
    boolean isNull();
    /**
     * Input buffers and their lengths are passed as parallel arrays, and outObjs is marked inout,
     * so its slots may be both read and filled by the call.
     */
    void invoke(
        int                 method,
        byte                inBufs[][],
        int                 inBufLens[],
        byte                outBufs[][],
        IMinkObject         inObjs[],
        /*inout*/ IMinkObject   outObjs[])
    throws InvokeException;

    class InvokeException extends AndroidException
    {
        @Keep
        public InvokeException(int err)
        {
            mErr = err;
        }

        public int getError()
        {
            return mErr;
        }

        @Override
        public String getMessage()
        {
            // For example, an exception built with ERROR_BADOBJ gives the message
            // "InvokeException, err=-92".
            return getClass().getSimpleName() + ", err=" + mErr;
        }

        private int mErr;
    }

}
