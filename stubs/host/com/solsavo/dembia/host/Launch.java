package com.solsavo.dembia.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solsavo.dembia.R;
import com.solsavo.dembia.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The start: launches the app as a user does, in Robolectric, its host here, with the stub server
 * serving the sample site (or the folder given with -Dsite=...). Prints what the screen shows and
 * saves it to target/screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        CatalogServer.serve(Paths.get(System.getProperty("site", "stubs/site")));
        Host.startProviders();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, Host.launcherIntent())
                .setup().get();
        RecyclerView list = activity.findViewById(R.id.mobile_list);

        if (!Host.waitFor(() -> list != null && list.getAdapter().getItemCount() > 0))
            System.out.println("No catalog was loaded.");
        // Runs the main looper's tasks that fall due within three more seconds of its clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        for (int i = 0; list != null && i < list.getChildCount(); i++)
            System.out.println(rowText((ViewGroup) list.getChildAt(i)));
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        if (snackbar != null)
            System.out.println("Snackbar: " + snackbar.getText());

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target folder must already exist, since FileOutputStream creates none.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    /**
     * Recurses into nested groups whatever their visibility, and adds each visible TextView's text
     * followed by " | ".
     */
    private static String rowText(ViewGroup row) {
        StringBuilder text = new StringBuilder();

        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (child instanceof ViewGroup)
                text.append(rowText((ViewGroup) child));
            else if (child instanceof TextView && child.getVisibility() == View.VISIBLE)
                text.append(((TextView) child).getText()).append(" | ");
        }
        return text.toString();
    }
}
