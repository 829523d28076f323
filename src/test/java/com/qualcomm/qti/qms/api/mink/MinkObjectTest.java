/*
 * Checks under Robolectric that a CMinkObject wrapping a JMinkObject's native handle forwards
 * invoke to that Java peer and raises a failing status as InvokeException. It also checks that
 * retain and release free a handle once, when the count reaches zero. Echo is the peer in both
 * tests, and its handles come from getNativePtr.
 */
package com.qualcomm.qti.qms.api.mink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MinkObjectTest {

    // Copies its first input to its first output for method 0; any other method fails with its number
    private static class Echo extends JMinkObject {
        @Override
        public boolean isNull() {
            return false;
        }

        @Override
        public void invoke(int method, byte[][] inBufs, int[] inBufLens, byte[][] outBufs,
                IMinkObject[] inObjs, IMinkObject[] outObjs) throws InvokeException {
            if (method != 0) {
                throw new InvokeException(method);
            }
            outBufs[0] = inBufs[0].clone();
        }
    }

    @Test
    public void invokeReachesThePeerAndRaisesItsError() throws Exception {
        CMinkObject object = ShadowCMinkObject.forHandle(new Echo().getNativePtr());
        byte[][] out = new byte[1][];
        object.invoke(0, new byte[][] {{1, 2}}, new int[] {2}, out, null, null);
        assertArrayEquals(new byte[] {1, 2}, out[0]);
        try {
            // The null arrays are never touched, because Echo throws for any method other than 0
            // before reading them.
            object.invoke(IMinkObject.ERROR_USERBASE + 1, null, null, null, null, null);
            fail();
        } catch (IMinkObject.InvokeException e) {
            assertEquals(IMinkObject.ERROR_USERBASE + 1, e.getError());
            // The message shows the error as 11, which ties ERROR_USERBASE to 10.
            assertEquals("InvokeException, err=11", e.getMessage());
        }
    }

    @Test
    public void handleIsFreedOnceWhenTheCountReachesZero() throws Exception {
        CMinkObject object = ShadowCMinkObject.forHandle(new Echo().getNativePtr());
        // The first call has the CMinkObject count its own references. The second counts on the
        // JMinkObject and watches its handle through a separate CMinkObject.
        assertFreedOnceAtZero(object, object);
        JMinkObject peer = new Echo();
        assertFreedOnceAtZero(peer, ShadowCMinkObject.forHandle(peer.getNativePtr()));
    }

    // The stand-in throws when a freed handle is released again
    private static void assertFreedOnceAtZero(IMinkObject owner, CMinkObject handle) {
        owner.retain();
        owner.release();
        assertFalse(handle.isNull());
        // The handle survives a retain followed by a release, so the count starts at 1 and this
        // release takes it to zero.
        owner.release();
        assertTrue(handle.isNull());
        owner.release();
    }
}
