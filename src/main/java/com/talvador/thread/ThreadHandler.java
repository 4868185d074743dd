/*
 * Builds a Handler on a newly started HandlerThread, so posted tasks run one at a time on that
 * background thread.
 */
package com.talvador.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class ThreadHandler extends Handler {

    /**
     * @return an initialized handler
     */
    public static final ThreadHandler create(final String name) {
        final HandlerThread thread = new HandlerThread(name);
        thread.start();
        return new ThreadHandler(thread.getLooper());
    }

    private ThreadHandler(Looper looper) {
        super(looper);
    }


}
