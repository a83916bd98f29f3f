package com.Velletia.util;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

/**
 * Receives what HttpPoster.post gets back: the open connection on success, then the outcome.
 */
public interface ResponseListener {
    public abstract void onResponse(HttpConnection connection) throws IOException;
    public abstract void onResult(int errorCode, StringBuffer errorMessage, boolean failed);
}
