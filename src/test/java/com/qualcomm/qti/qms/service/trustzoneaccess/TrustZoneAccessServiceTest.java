/*
 * Exercises the service the way a remote client would. bind resolves the service by its action,
 * binds it and sets the calling uid. installCaller registers a package for that uid with a chosen
 * signature and group ids. request sends the first transaction by hand and unpacks the descriptor
 * and int array from the reply, which the tests check for the interface descriptor, accepted
 * connections, each kind of refusal and the credential key.
 */
package com.qualcomm.qti.qms.service.trustzoneaccess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;

import com.qualcomm.qti.qms.credential.utils.CredentialHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class TrustZoneAccessServiceTest {

    private static final String ACTION = TrustZoneAccessService.class.getName();
    private static final String DESCRIPTOR = "com.qualcomm.qti.qms.api.minksocket.IMinkSocketFd";
    /**
     * bind makes this the calling uid and installCaller maps it to the caller's package, which is
     * how the service finds whose package is asking.
     */
    private static final int CALLER_UID = 10123;
    // A self-signed X.509 certificate, the caller package's signature
    private static final byte[] CERT = Base64.getDecoder().decode("MIIBOTCB4aADAgECAggZvBSb2xTpbjAKBggqhkjOPQQDAjARMQ8wDQYDVQQDEwZjYWxsZXIwIBcNMjYxMjEyMDgzNzQ0WhgPMjEyNjExMTgwODM3NDRaMBExDzANBgNVBAMTBmNhbGxlcjBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABIBR2lk5hZlDlbs4tMrkXh3XqWEU6DF9+yUFoRfhtaGYc9tjHUKlVUtxVgSe3CTFyHl3Uiih7MvZGjR30yMPTx+jITAfMB0GA1UdDgQWBBRUbkF+OM0lWtw6dwQW9MwS6lR0IjAKBggqhkjOPQQDAgNHADBEAiABJri37bwSBI2BZZnn40TG2iSOlOTcl9Gj4BrUnl2WpAIgY9yeM8klZhvm+u4BJ/IXoIW0uvKhGcNgTv7r0c9WwHY=");

    private final Context context = RuntimeEnvironment.getApplication();
    private IBinder binder;

    /**
     * fd is null when a request is refused, and handles is null when no array came back.
     */
    private record Reply(ParcelFileDescriptor fd, int[] handles) {}

    @Before
    public void bind() {
        // Setting the package makes the intent resolve within this app, so the assertion checks
        // that the manifest binds the action to this service.
        Intent intent = new Intent(ACTION).setPackage(context.getPackageName());
        ResolveInfo resolved = context.getPackageManager().resolveService(intent, 0);
        assertEquals(TrustZoneAccessService.class.getName(), resolved.serviceInfo.name);
        binder = Robolectric.buildService(TrustZoneAccessService.class, intent).create().get()
                .onBind(intent);
        ShadowBinder.setCallingUid(CALLER_UID);
    }

    private void installCaller(byte[] signature, int... gids) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.caller";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.uid = CALLER_UID;
        info.signatures = new Signature[] {new Signature(signature)};
        info.gids = gids;
        shadowOf(context.getPackageManager()).installPackage(info);
        // CredentialHelper finds the package through getNameForUid, so without this mapping the
        // uid counts as having no package.
        shadowOf(context.getPackageManager()).setNameForUid(CALLER_UID, info.packageName);
    }

    // Sends request(name, int[length]) the way a client without a proxy does
    private Reply request(String name, int length) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        data.writeString(name);
        data.writeInt(length);
        binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
        // Rethrows any exception the service wrote first, so a failure shows up here instead of as
        // misread fields.
        reply.readException();
        return new Reply(reply.readTypedObject(ParcelFileDescriptor.CREATOR), reply.createIntArray());
    }

    @Test
    public void bindingTheActionGivesTheInterface() throws Exception {
        Parcel reply = Parcel.obtain();
        binder.transact(IBinder.INTERFACE_TRANSACTION, Parcel.obtain(), reply, 0);
        assertEquals(DESCRIPTOR, reply.readString());
    }

    @Test
    public void environmentAndOpenerConnectionsGiveDescriptorAndHandle() throws Exception {
        installCaller(CERT, 3003);
        Set<Integer> handles = new HashSet<>();
        // The first three names go to the environment path, which a caller with group 3003 passes,
        // and opener goes to the opener path.
        for (String name : new String[] {"", "ssgtzd", "qwes_ipc", "opener"}) {
            Reply reply = request(name, 1);
            assertNotNull(name, reply.fd());
            handles.add(reply.handles()[0]);
        }
        // Every accepted connection gets a fresh handle, so four requests give four distinct
        // values.
        assertEquals(4, handles.size());
    }

    @Test
    public void refusalsGiveNoDescriptor() throws Exception {
        assertNull(request("ssgtzd", 1).fd()); // uid without package
        installCaller(new byte[] {1, 2, 3}, 3003);
        assertNull(request("ssgtzd", 1).fd()); // signature that is not a certificate
        // With no gids the package carries an empty group array, which the environment path
        // refuses.
        installCaller(CERT);
        Reply noArray = request("ssgtzd", -1);
        assertNull(noArray.fd());
        assertNull(noArray.handles());
        assertNull(request("ssgtzd", 0).fd());
        for (String name : new String[] {"", "ssgtzd", "qwes_ipc"}) {
            Reply refused = request(name, 1); // environment refused to a caller without groups
            assertNull(name, refused.fd());
            // A refused connection still sends back one element, -1, in place of a handle.
            assertArrayEquals(new int[] {-1}, refused.handles());
        }
        // The opener path does not look at groups, so the same caller still connects.
        assertNotNull(request("opener", 1).fd());
    }

    @Test
    public void credentialsAreTheSigningCertificatesPublicKey() throws Exception {
        installCaller(CERT, 3003);
        // The expected key is derived from CERT on its own, by the same X.509 parsing that
        // CredentialHelper uses.
        byte[] key = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(CERT)).getPublicKey().getEncoded();
        assertArrayEquals(key, CredentialHelper.getCredentials(context, 0, CALLER_UID));
    }
}
