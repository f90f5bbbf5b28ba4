/*
 * Turns a protocol key into a modal dialog: ProtocolResult.obtain supplies the name and HTML, a
 * new WebView renders it, and the OK button only dismisses the dialog.
 */
package com.gardevo.privacysupport;

import android.app.Activity;
import android.app.AlertDialog;
import android.webkit.WebView;

/**
 * Shows the protocol pages of ProtocolResult over an activity: each page is a dialog titled with
 * the protocol's name that renders its HTML content.
 */
public class Privacy {
    private final Activity activity;

    public Privacy(Activity activity) {
        this.activity = activity;
    }

    /**
     * Shows the page for key ("user", "policy", "third" or "first"); any other key shows nothing.
     */
    public void showProtocol(String key) {
        ProtocolResult result = ProtocolResult.obtain(key);
        if (result == null) {
            return;
        }
        WebView content = new WebView(activity);
        // With a null base URL the HTML is loaded as plain data, so relative links and images in
        // it have no origin to resolve against.
        content.loadDataWithBaseURL(null, result.getContent(), "text/html", "utf-8", null);
        new AlertDialog.Builder(activity)
                .setTitle(result.getName())
                .setView(content)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
