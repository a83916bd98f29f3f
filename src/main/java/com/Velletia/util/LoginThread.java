/*
 * Performs the login request on its own thread and updates the login screen with the result. run
 * builds a form body through HttpPoster and posts it. The body holds the id and password, both
 * encrypted with CipherUtil, the plain id, their lengths, the device platform and the app version.
 * HttpPoster calls back into this object. onResponse marks the profile signed in and passes the
 * connection to SyncThread.readSyncHeaders. onResult then either returns the screen to start or
 * shows the error message as an alert.
 */
package com.Velletia.util;

import com.Velletia.Velletia;
import com.Velletia.vo.UserProfile;
import com.Velletia.screen.LoginScreen;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

public final class LoginThread extends Thread implements ResponseListener {
    LoginScreen screen = null;
    HttpPoster poster = null;
    String loginUrl = "http://www.app-server.example:80/mobile/login.php";
    String password;
    String velletiaId;

    public LoginThread(LoginScreen screen, String velletiaId, String username, String password) {
        this.screen = screen;
        this.velletiaId = velletiaId;
        this.password = password;
        // The poster reports back to this thread object through the ResponseListener methods
        // below.
        poster = new HttpPoster(this);
    }

    private void sendLogin() {
        try {
            screen.hideLoading();
            try {
                StringBuffer requestData = new StringBuffer();
                String e_user_id = CipherUtil.encryptToBase64(password, velletiaId, CipherUtil.AES_KEY_SIZE);
                String e_password = CipherUtil.encryptToBase64(password, password, CipherUtil.AES_KEY_SIZE);

                poster.appendParameter(requestData, "VelletiaIDEn", e_user_id);
                poster.appendParameter(requestData, "VelletiaIDEnLength", ""+velletiaId.length());

                poster.appendParameter(requestData, "VelletiaID", velletiaId);

                poster.appendParameter(requestData, "Passwd", e_password);
                poster.appendParameter(requestData, "PasswdLength", ""+password.length());

                // Devices that do not report microedition.platform send "none".
                String platform = System.getProperty("microedition.platform");
                if (platform == null) {
                    platform = "none";
                }
                poster.appendParameter(requestData, "Platform", platform);

                poster.appendParameter(requestData, "Version", Velletia.version);

                // post makes its onResponse and onResult calls before it returns, so the poster
                // can be dropped in finally without losing the result.
                poster.post(loginUrl, requestData.toString());

            } catch (Exception exception) {
                exception.printStackTrace();
            } finally {
                poster = null;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            screen.showError(ex);
        }
    }

    /**
     * Called only for a 200 response that carries the success header, while the connection is
     * still open. Exceptions here are printed and swallowed, so onResult still follows.
     */
    public final void onResponse(HttpConnection conn) throws IOException {
        try {
            UserProfile.getInstance().signedIn = true;

            SyncThread.readSyncHeaders(conn);

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void onResult(int code, StringBuffer errorMessage, boolean failed) {
        if (!failed) {
            screen.returnToStart();
        } else {
            // errorMessage is non-null here, because HttpPoster sets it on every failure path.
            screen.loadingPanel.hide();
            screen.alertShowing = true;
            screen.alertMessage = errorMessage.toString();
            screen.repaint();
        }
    }
    
    public final void run() {
        sendLogin();
    }

}
