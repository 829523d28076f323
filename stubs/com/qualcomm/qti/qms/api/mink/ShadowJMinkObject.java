// Stand-in for the native Mink layer, which no machine here has: a Robolectric shadow of
// JMinkObject's native methods over a table of native handles, each one's peer a JMinkObject.
package com.qualcomm.qti.qms.api.mink;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(JMinkObject.class)
public class ShadowJMinkObject {

    static final Map<Long, JMinkObject> HANDLES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong();

    @RealObject
    private JMinkObject realObject;

    @Implementation
    protected long nativeInit() {
        long handle = NEXT_HANDLE.incrementAndGet();
        HANDLES.put(handle, realObject);
        return handle;
    }

    @Implementation
    protected void nativeRelease(long nativePtr) {
        free(nativePtr);
    }

    // Freeing a handle that is already free is a fault in native code
    static void free(long nativePtr) {
        if (HANDLES.remove(nativePtr) == null) {
            throw new IllegalStateException("Native handle " + nativePtr + " is not allocated");
        }
    }
}
