/*
 * Shows the about screen with a fixed version label and a credits page. The credits are read as
 * UTF-8 HTML from a raw resource and loaded into a WebView, and the window is marked secure.
 */
package com.teltemex.cgphone.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.teltemex.cgphone.R;
import com.dorsarex.logging.Log2;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AboutActivity extends Activity {
    private static final String TAG = AboutActivity.class.getSimpleName();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        this.setContentView(R.layout.fragment_about);
        final TextView versionTextView = (TextView) this.findViewById(R.id.about_version);
        versionTextView.setText("v2.1.0");

        final InputStream is = getResources().openRawResource(R.raw.credits);
        final char[] buffer = new char[1024];
        final StringBuilder sb = new StringBuilder();
        final InputStreamReader reader;
        try {
            reader = new InputStreamReader(is, "UTF-8");
            int read;
            // Reads in chunks of up to 1024 chars until read returns -1 at end of stream; for
            // example, a 2500-char file takes reads of 1024, 1024 and 452.
            while ((read = reader.read(buffer, 0, buffer.length)) > 0) {
                sb.append(buffer, 0, read);
            }
            reader.close();
            is.close();
            ((WebView) this.findViewById(R.id.about_credits)).loadData(
                    sb.toString(), "text/html; charset=UTF-8", null);

        } catch (final IOException e) {
            Log2.error(TAG, e.getMessage());
            Log2.logThrowable(e);
            // A failed read logs the error and then aborts onCreate with an unchecked exception,
            // so the activity does not continue without its credits.
            throw new RuntimeException("Can't load credits page. Giving up.", e);
        }
    }
}
