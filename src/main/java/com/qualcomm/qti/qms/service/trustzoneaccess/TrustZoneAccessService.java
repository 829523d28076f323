/*
 * Bound service that loads the trustzoneaccess native library when the class loads and answers
 * each bind with a new IMinkSocketFdImpl.
 */
package com.qualcomm.qti.qms.service.trustzoneaccess;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class TrustZoneAccessService extends Service {

    static {
        System.loadLibrary("trustzoneaccess");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IMinkSocketFdImpl(this);
    }
}
