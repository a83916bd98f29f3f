/*
 * Sends URL-encoded form data by HTTP POST and reports the outcome to a ResponseListener. Callers
 * build the body with appendParameter or addParameter, which percent-encode names and values and
 * join pairs with '&', then pass it to post. post decides success from the response code and a
 * custom header. On success it hands the open connection to onResponse, and on every path it then
 * calls onResult with the failed flag, error code and message. The failed, errorCode and
 * errorMessage fields hold the last outcome and are shared across calls on one instance.
 */
package com.Velletia.util;

import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpPoster {
    
    private boolean failed = false;
    private int errorCode;
    /**
     * Set on every failure path. On success it keeps the value from an earlier call, which is null
     * on a fresh instance, and is passed to onResult as it stands.
     */
    private StringBuffer errorMessage;
    private ResponseListener callback;

    public HttpPoster(ResponseListener callback) {
        errorCode = 0;
        this.callback = callback;
    }

    /**
     * Does nothing when url or postData is null. Any exception inside the request is reported
     * through onResult rather than thrown, though closing the connection or stream in finally can
     * still throw.
     */
    public final void post(String url, String postData) throws Exception {
        if ((url == null) || (postData == null)) {
            return;
        }
        HttpConnection connection = null;
        OutputStream outputStream = null;

        try {
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("User-Agent", "Mozilla/4.0");
            connection.setRequestProperty("Content-Language", "en-US");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // Counts chars, which equals the bytes written only for ASCII data. Text built by
            // appendParameter is ASCII, because every other character becomes %xx.
            connection.setRequestProperty("Content-Length", String.valueOf(postData.length()));
        
            outputStream = connection.openOutputStream();
            outputStream.write(postData.getBytes());
            outputStream.flush();

            int respCode = connection.getResponseCode();
            // A 200 alone is not success: the server must also send X-Velletia-Ok. Without that
            // header, the error code and message come from X-Velletia-ErrorCode and
            // X-Velletia-Error, defaulting to 0 and "system busy".
            if (respCode == HttpConnection.HTTP_OK) {
                String success = connection.getHeaderField("X-Velletia-Ok");
                if (success == null) {
                    failed = true;
                    String code = connection.getHeaderField("X-Velletia-ErrorCode");
                    String error = connection.getHeaderField("X-Velletia-Error");
                    if (error == null) {
                        error = "system busy";
                    }
                    if (code == null) {
                        errorCode = 0;
                    } else {
                        // A code header that is not a number throws NumberFormatException, which
                        // the catch below turns into the "cannot access network" failure.
                        errorCode = Integer.parseInt(code);
                    }
                    errorMessage = new StringBuffer(error);
                } else {
                    failed = false;
                    // onResponse reads from the connection while it is still open, before finally
                    // closes it, and always runs before onResult.
                    callback.onResponse(connection);
                }
            } else {
                failed = true;
                errorCode = 0;
                errorMessage = new StringBuffer("network connect failed. responsecode : "+respCode);
            }
            callback.onResult(errorCode, errorMessage, failed);
        } catch (Exception exception) {
            errorMessage = new StringBuffer("cannot access network");
            failed = true;
            errorCode = 0;
            callback.onResult(errorCode, errorMessage, failed);
        } finally {
            if (connection != null) {
                connection.close();
            }

            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    public final void addParameter(StringBuffer buffer, String name, String value) {
        appendParameter(buffer, name, value);
    }

    public final void appendParameter(StringBuffer buffer, String name, String value) {
        if ((buffer == null) || (name == null) || (value == null)) {
            return;
        }
        // Example: on an empty buffer, name "a" and value "b c" give "a=b%20c". A further pair
        // "x","1" makes it "a=b%20c&x=1". Any null argument appends nothing.
        if (buffer.length() > 0) {
            buffer.append('&');
            appendEncoded(buffer, name);
            buffer.append('=');
            appendEncoded(buffer, value);
        } else {
            appendEncoded(buffer, name);
            buffer.append('=');
            appendEncoded(buffer, value);
        }
    }

    /**
     * Percent-encodes every character that is not an ASCII letter or digit: one %xx for a Latin-1
     * character, its UTF-8 bytes for any other.
     */
    private void appendEncoded(StringBuffer buffer, String text) {
        if ((buffer == null) || (text == null)) {
            return;
        }
        for (int i = text.length(), j = 0; j < i; j++) {
            char c = text.charAt(j);
            if (((c < '0') || (c > '9')) && ((c < 'A') || (c > 'Z')) && ((c < 'a') || (c > 'z'))) {
                // Integer.toHexString gives lowercase digits. A space becomes %20, a newline
                // becomes %0a through the padded branch, and a character from 0x100 to 0x7ff takes
                // two bytes, e.g. 0x100 becomes %c4%80.
                if (c > 0xff) {
                    // Above Latin-1: the character's UTF-8 bytes, each as %xx.
                    if (c >= 0x800) {
                        // Three-byte case traced for 0x20ac: 0xe0|2 gives e2, 0x80|(0x82&0x3f)
                        // gives 82, then 0x80|0x2c gives ac, so the output is %e2%82%ac.
                        buffer.append("%" + Integer.toHexString(0xe0 | (c >> 12)));
                        buffer.append("%" + Integer.toHexString(0x80 | ((c >> 6) & 0x3f)));
                    } else {
                        buffer.append("%" + Integer.toHexString(0xc0 | (c >> 6)));
                    }
                    buffer.append("%" + Integer.toHexString(0x80 | (c & 0x3f)));
                } else if (c > 0xf) {
                    buffer.append("%" + Integer.toHexString(c));
                } else {
                    buffer.append("%0" + Integer.toHexString(c));
                }
            } else {
                buffer.append(c);
            }
        }
    }

}
