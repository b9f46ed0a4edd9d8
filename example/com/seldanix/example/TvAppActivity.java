/*
 * Runs a TV-side activity whose only view is one text field, and drives it through
 * SeldaNixTvBridgeClient. The client is created in onCreate with a pair id and a starting control
 * page. Once it reports ready, onBridgeReady registers the connect, string and sensor listeners,
 * and only then announces the activity as ready. downloadLevel is called from outside the activity
 * and opens a web view after a finished download.
 */
package com.seldanix.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;

import com.seldanix.service_client.SeldaNixTvBridgeClient;

/** A small TV app: it uses the phone as its controller through the SDK and prints what comes back. */
public class TvAppActivity extends Activity {
    public SeldaNixTvBridgeClient client;
    public EditText nameField;

    @Override
    protected void onCreate(Bundle saved_instance_state) {
        super.onCreate(saved_instance_state);
        // The field is the whole content view, so it is the EditText that phone text input can
        // fill once it has focus.
        nameField = new EditText(this);
        setContentView(nameField);
        client = SeldaNixTvBridgeClient.createSeldaNixTvBridgeInActivity(this, "example-pair",
                new SeldaNixTvBridgeClient.ControlPageSetting("menu-page", "1.0"), this::onBridgeReady);
    }

    /**
     * Listeners are registered before notifyActivityReady, so they are already in place when the
     * activity is reported ready.
     */
    private void onBridgeReady() {
        System.out.println("bridge ready, library " + client.getLibInfo() + ", service version " + client.getServiceVerName());
        client.addPhoneConnectListener(new SeldaNixTvBridgeClient.PhoneConnectListener() {
            // On each connect the activity greets the phone, turns on keyboard events and moves
            // the phone from the starting page to the game pad page.
            public void onConnected() {
                System.out.println("phone connected: " + client.getPhoneDevName());
                client.sendStringToPhone("welcome");
                client.setKeyboardEventFlag(true);
                client.changeControlPage(new SeldaNixTvBridgeClient.ControlPageSetting("game-pad", "2.0"));
            }

            public void onDisconnect() {
                System.out.println("phone disconnected");
            }
        });
        client.addStringListener((target, message) -> System.out.println("phone said to " + target + ": " + message));
        client.setSensorListener((type, timestamp, values) -> System.out.println("sensor " + type + ": " + values[0] + ", " + values[1]));
        client.notifyActivityReady();
    }

    public void downloadLevel(String url) {
        client.downloadFile(url, "level1.bin", getFilesDir() + "/levels", new SeldaNixTvBridgeClient.DownloadStatusListener() {
            public void onProgressUpdate(double progress) {
                System.out.println("download " + progress + "%");
            }

            public void onFinished() {
                // The printed path is built from the same folder and file name that were passed to
                // downloadFile above.
                System.out.println("downloaded " + getFilesDir() + "/levels/level1.bin");
                client.showWebView("help-page");
            }

            public void onFailed(int error_code) {
                System.out.println("download failed: " + error_code);
            }
        }, 0, 1, true);
    }
}
