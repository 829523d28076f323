/*
 * Hands a Binder caller a socket file descriptor opened in native code. request reads the caller's
 * identity, credentials, whitelist and package name. It then picks one of two native calls by
 * socket name. The chosen call returns a pair of handles that request splits between the caller's
 * array and the returned descriptor. A credential lookup failure returns null.
 */
package com.qualcomm.qti.qms.service.trustzoneaccess;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.qualcomm.qti.qms.api.minksocket.IMinkSocketFd;
import com.qualcomm.qti.qms.credential.utils.CredentialHelper;

import java.security.cert.CertificateException;

class IMinkSocketFdImpl extends IMinkSocketFd.Stub {

    /**
     * Used both for the credential lookups and for the package manager.
     */
    private Context mContext;

    public IMinkSocketFdImpl(Context context) {
        mContext = context;
    }

    // Retrieve file descriptors corresponding to socket specified by name
    public ParcelFileDescriptor request(String name, int[] msgHandles)
            throws RemoteException {
        // If no handle array or it's size is less than 1, return immediately
        if (msgHandles == null || msgHandles.length < 1) {
            Log.e("IMinkSocketFdImpl", "No handle array provided, cannot return socket");
            return null;
        }
        try {
            // Binder.getCallingPid and getCallingUid report the remote caller only while this
            // binder call is being handled.
            byte pubDomain[] = CredentialHelper.getCredentials(mContext,
                    Binder.getCallingPid(), Binder.getCallingUid());

            int processGroupId[] = CredentialHelper.getWhitelist(mContext,
                    Binder.getCallingPid(), Binder.getCallingUid());

            String packageName = mContext.getPackageManager()
                    .getNameForUid(Binder.getCallingUid());

            int[] handles;
            // A null or empty name, or one containing either substring, takes the
            // credential-carrying path. Any other name passes only the name itself.
            if (TextUtils.isEmpty(name) || name.contains("ssgtzd")
                    || name.contains("qwes_ipc")) {
                handles = nativeGetEnvHandle(name, packageName, pubDomain,
                        processGroupId);
            } else {
                handles = nativeGetOpenerHandle(name);
            }
            // The second native handle goes back to the caller; the first
            // one is adopted as the returned descriptor.
            msgHandles[0] = handles[1];
            // If either handle is -1, null is returned, but msgHandles[0] has already been set.
            // For example, {7, -1} leaves -1 in msgHandles[0] and returns null.
            return (handles[0] != -1 && handles[1] != -1)
                ? ParcelFileDescriptor.adoptFd(handles[0]) : null;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("IMinkSocketFdImpl", "Failed to get credentials: " + e.getMessage());
            return null;
        } catch (CertificateException e) {
            Log.e("IMinkSocketFdImpl", "Failed to get credentials: " + e.getMessage());
            return null;
        }
    }

    /**
     * Callers read indices 0 and 1, so the array must hold at least two entries.
     */
    private native int[] nativeGetEnvHandle(String name, String packageName,
            byte[] pubDomain, int[] processGroupId);

    private native int[] nativeGetOpenerHandle(String name);
}
