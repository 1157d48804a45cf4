package org.simalliance.openmobileapi;

import android.content.Context;
import android.os.Handler;

/**
 * Stand-in for the phone's secure element service (Open Mobile API). It offers one reader, the
 * embedded secure element of {@link EmbeddedSecureElement}. As with a service binding,
 * serviceConnected arrives on the main thread after the constructor has returned.
 */
public class SEService {

    public interface CallBack {
        void serviceConnected(SEService service);
    }

    private final Reader[] readers = new Reader[] { new Reader("eSE1") };

    public SEService(Context context, final CallBack listener) {
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.serviceConnected(SEService.this);
            }
        });
    }

    public Reader[] getReaders() {
        return readers;
    }
}
