/*
 * Launches the app as its launcher would and reports what the first screen shows. It resolves the
 * activity named by the manifest's launch intent, builds it through its full setup and waits in
 * AppHost until the engine has started. It then prints the engine state, the action-bar tabs, the
 * account status line, any alert that is showing and any next activity. Last, it draws the window
 * into a PNG file.
 */
package com.teltemex.cgphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.teltemex.cgphone.core.AppBootstrap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: runs the app in its host as a user would start it (the manifest's
 * launcher intent, the real App), then prints what the first screen shows and saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        final App app = AppHost.app();
        final Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        final Class<? extends Activity> screen =
                (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        // setup drives the activity through create, start and resume; the app's services only run
        // afterwards, when awaitStart pumps them.
        final Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
        final AppBootstrap bootstrap = AppHost.awaitStart();

        System.out.println("Started: " + screen.getSimpleName() + ", engine " + bootstrap.engine.getState());
        final ActionBar bar = activity.getActionBar();
        final StringBuilder tabs = new StringBuilder();
        // Brackets the selected tab: with tabs A, B, C and selected index 1, the printed line
        // reads Tabs: A [B] C.
        for (int i = 0; i < bar.getTabCount(); i++) {
            tabs.append(i == bar.getSelectedNavigationIndex() ? " [" : " ").append(bar.getTabAt(i).getText())
                    .append(i == bar.getSelectedNavigationIndex() ? "]" : "");
        }
        System.out.println("Tabs:" + tabs);
        final TextView status = activity.findViewById(R.id.dialpad_account_status);
        System.out.println("Account status line: '" + status.getText() + "' ("
                + bootstrap.accountController.getState().registrationStatus + ")");
        final android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // The instanceof test also covers the null returned when no dialog has been shown.
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            System.out.println("Alarm: " + shadowOf((AlertDialog) dialog).getTitle() + ": "
                    + shadowOf((AlertDialog) dialog).getMessage());
        }
        // peek leaves the intent queued; a null result means the screen opened no other activity.
        final Intent next = shadowOf(activity).peekNextStartedActivity();
        if (next != null) {
            System.out.println("Also opened: " + next.getComponent().getShortClassName());
        }

        final View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and the NATIVE graphics mode makes draw
        // put real pixels into it.
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Resolved against the working directory; the target directory must already exist or the
        // stream constructor throws.
        final File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
