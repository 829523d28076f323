// Stand-in for the native TrustZone layer (libtrustzoneaccess and the daemons behind it), which no
// machine here has: a Robolectric shadow of IMinkSocketFdImpl's native methods. Each accepted
// connection is a fresh descriptor (opened on /dev/null, as no daemon listens) and a fresh message
// handle; an environment connection for a caller without groups is refused.
package com.qualcomm.qti.qms.service.trustzoneaccess;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(IMinkSocketFdImpl.class)
public class ShadowIMinkSocketFdImpl extends ShadowBinder {

    private static final AtomicInteger NEXT_HANDLE = new AtomicInteger();

    @Implementation
    protected int[] nativeGetEnvHandle(String name, String packageName,
            byte[] pubDomain, int[] processGroupId) {
        return processGroupId.length == 0 ? new int[] {-1, -1} : connect();
    }

    @Implementation
    protected int[] nativeGetOpenerHandle(String name) {
        return connect();
    }

    // Opens a descriptor and hands its number over, as native code does
    private static int[] connect() {
        try {
            FileDescriptor fd = new FileInputStream("/dev/null").getFD();
            Method unregisterCleanup = FileDescriptor.class.getDeclaredMethod("unregisterCleanup");
            unregisterCleanup.setAccessible(true);
            unregisterCleanup.invoke(fd);
            Field number = FileDescriptor.class.getDeclaredField("fd");
            number.setAccessible(true);
            int[] handles = {number.getInt(fd), NEXT_HANDLE.incrementAndGet()};
            number.setInt(fd, -1);
            return handles;
        } catch (IOException | ReflectiveOperationException e) {
            return new int[] {-1, -1};
        }
    }
}
