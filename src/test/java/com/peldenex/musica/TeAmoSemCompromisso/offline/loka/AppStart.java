/*
 * Opens the app's launcher activity under Robolectric, taps each row of its home list in turn,
 * opens the activity that tap starts and saves a 720 by 1280 PNG of every screen it reaches. All
 * screens are opened through one ScreenHost. Each tapped screen's intent is read from the home
 * activity's shadow, so the click has to happen before getNextStartedActivity is called.
 */
package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The README's start command: launches the home screen as Android would, opens each audio screen
 * from it as a tap would and saves a screenshot of each to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void run() throws Exception {
        ScreenHost screens = new ScreenHost();
        Intent launcher = launcherIntent();
        Activity home = screens.open(launcher);
        File folder = new File("target/screens");
        // mkdirs leaves an existing folder as it is, so a second run writes over the same files.
        folder.mkdirs();
        save(home, new File(folder, "home.png"));
        ListView list = (ListView) home.findViewById(R.id.home_list);
        for (int i = 0; i < list.getCount(); i++) {
            // Passes the row's view, its position and an id equal to the position, the arguments a
            // real tap on that row would produce.
            list.performItemClick(list.getChildAt(i), i, i);
            Intent intent = shadowOf(home).getNextStartedActivity();
            Activity screen = screens.open(intent);
            // Files are named after the activity class, so two rows that open the same class leave
            // one file, the later screenshot replacing the earlier.
            save(screen, new File(folder, screen.getClass().getSimpleName() + ".png"));
            System.out.println("Screen " + (i + 1) + ": " + list.getItemAtPosition(i) + " -> " + screen.getClass().getName());
        }
    }

    /**
     * The package manager's own launch intent for this app, the same intent a launcher icon tap
     * sends; Android gives null when no activity is declared as launcher.
     */
    private static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    private static void save(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out at a fixed 720 by 1280 before drawing, so every
        // screenshot has the bitmap's exact size.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Android ignores the quality argument of 100 for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
