/*
 * Looks up the package that owns a caller's uid and reads either the public key of its first
 * signing certificate or its group ids from PackageInfo. Both public methods go through
 * getPackageInfo, so a uid that no package owns surfaces as NameNotFoundException from either one.
 */
package com.qualcomm.qti.qms.credential.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

public class CredentialHelper {

    // Encoded public key of the certificate that signed the caller's package
    public static byte[] getCredentials(Context context, int pid, int uid)
            throws PackageManager.NameNotFoundException, CertificateException {
        // GET_SIGNATURES is what fills info.signatures, and only its first entry is read.
        PackageInfo info = getPackageInfo(context, uid, PackageManager.GET_SIGNATURES);
        // Bytes that don't parse as an X.509 certificate throw CertificateException, as a
        // signature of {1, 2, 3} does in the tests.
        return CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(info.signatures[0].toByteArray()))
                .getPublicKey().getEncoded();
    }

    // Group ids granted to the caller's package
    public static int[] getWhitelist(Context context, int pid, int uid)
            throws PackageManager.NameNotFoundException {
        return getPackageInfo(context, uid, 0).gids;
    }

    private static PackageInfo getPackageInfo(Context context, int uid, int flags)
            throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        String packageName = pm.getNameForUid(uid);
        // getNameForUid answers null for a uid that no package owns.
        if (packageName == null) {
            throw new PackageManager.NameNotFoundException("No package for uid " + uid);
        }
        return pm.getPackageInfo(packageName, flags);
    }
}
