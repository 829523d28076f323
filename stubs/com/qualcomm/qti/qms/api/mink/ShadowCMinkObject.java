// Stand-in for the native Mink layer, which no machine here has: a Robolectric shadow of
// CMinkObject's native methods over ShadowJMinkObject's table of native handles.
package com.qualcomm.qti.qms.api.mink;

import com.qualcomm.qti.qms.api.mink.IMinkObject.InvokeException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

@Implements(CMinkObject.class)
public class ShadowCMinkObject {

    // Native code makes the Java object for a handle through its private constructor
    public static CMinkObject forHandle(long nativePtr) throws ReflectiveOperationException {
        Constructor<CMinkObject> constructor = CMinkObject.class.getDeclaredConstructor(long.class);
        constructor.setAccessible(true);
        return constructor.newInstance(nativePtr);
    }

    @Implementation
    protected boolean nativeIsNull(long nativePtr) {
        return !ShadowJMinkObject.HANDLES.containsKey(nativePtr);
    }

    @Implementation
    protected void nativeRelease(long nativePtr) {
        ShadowJMinkObject.free(nativePtr);
    }

    // Native code calls the peer's invokeImpl and raises its status when it is not OK
    @Implementation
    protected void nativeInvoke(long nativePtr, int method, byte[][] inBufs, int[] inBufLens,
            byte[][] outBufs, IMinkObject[] inObjs, IMinkObject[] outObjs)
            throws InvokeException {
        JMinkObject peer = ShadowJMinkObject.HANDLES.get(nativePtr);
        if (peer == null) {
            throw new InvokeException(IMinkObject.ERROR_BADOBJ);
        }
        int status;
        try {
            Method invokeImpl = JMinkObject.class.getDeclaredMethod("invokeImpl", int.class,
                    byte[][].class, int[].class, byte[][].class, IMinkObject[].class,
                    IMinkObject[].class);
            invokeImpl.setAccessible(true);
            status = (Integer) invokeImpl.invoke(peer, method, inBufs, inBufLens, outBufs,
                    inObjs, outObjs);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (status != IMinkObject.OK) {
            throw new InvokeException(status);
        }
    }
}
