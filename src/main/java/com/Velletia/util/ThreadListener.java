/*
 * Callbacks through which a worker thread reports its start, its finish or an error message.
 */
package com.Velletia.util;

public interface ThreadListener {
    public abstract void onError(Thread thread, String err);
    public abstract void onStart(Thread thread);
    public abstract void onFinish(Thread thread);
}
