/*
 * Off-host card emulation service whose onBind returns null, so binding yields no binder.
 */
package com.lenovo.utils;

import android.content.Intent;
import android.nfc.cardemulation.OffHostApduService;
import android.os.IBinder;

public class MyOffHostApduService extends OffHostApduService {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
