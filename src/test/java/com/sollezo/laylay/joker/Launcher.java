/*
 * Starts the local audio server on port 8765, then asks the package manager for this app's
 * launcher activities. For each one it builds and resumes the activity under Robolectric, lets the
 * host settle, prints the class, the title and the visible texts, and draws the window into a PNG
 * under target/screens. The server is stopped in a finally block, so a screen that throws still
 * frees the port for the next run.
 */
package com.sollezo.laylay.joker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (not a test; run it with {@code mvn test -Dtest=Launcher}): under Robolectric as the
 * host, it starts the stand-in server and then each screen of the manifest's launcher entries, as a
 * launcher does, prints the texts on it and saves a screenshot in target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer(8765);
        server.start();
        try {
            SystemHost host = new SystemHost();
            // setPackage limits the query to this app's own activities; the same intent, copied
            // and given a class name, becomes each activity's start intent.
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
            File dir = new File("target/screens");
            // mkdirs returns false when the folder already exists and the result is ignored; each
            // PNG is named after the activity's simple class name, so reruns overwrite it.
            dir.mkdirs();
            for (ResolveInfo entry : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
                Intent intent = new Intent(launcher).setClassName(host.app, entry.activityInfo.name);
                Activity activity = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), intent)
                        .setup().get();
                host.settle();
                View root = activity.getWindow().getDecorView();
                System.out.println("== " + entry.activityInfo.name + ": " + activity.getTitle());
                printTexts(root);
                // The bitmap takes the decor view's laid-out size; a window never measured would
                // give zero, and createBitmap throws for a zero width or height.
                Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(shot));
                File file = new File(dir, activity.getClass().getSimpleName() + ".png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    shot.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("   screenshot: " + file);
            }
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // A hidden view skips its whole subtree, so texts inside a GONE or INVISIBLE group are
        // never printed; empty texts are left out too, and the walk is depth-first in child order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
