/*
 * Launches SlitteActivity once and idles the main looper, then prints what the header shows and
 * draws the whole window into a PNG. Nothing is asserted.
 */
package com.Renrivo.android.slitte;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app (not a test): mvn test -Dtest=StartApp. Prints what the header shows and saves
 * a picture of the screen as target/slitte.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        SlitteActivity activity = Robolectric.buildActivity(SlitteActivity.class).setup().get();
        // Two seconds of looper time let start-up tasks and animations settle before sizes and
        // texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View cover = activity.findViewById(R.id.rlActionBarContent);
        View idRow = activity.findViewById(R.id.vChaynsId);
        // %08X prints the colour as eight hex digits, alpha first.
        System.out.printf("toolbar colour: #%08X%n", ((ColorDrawable) activity.findViewById(R.id.tbMain).getBackground()).getColor());
        System.out.println("cover: " + cover.getWidth() + " x " + cover.getHeight() + " px");
        System.out.println("ID row: " + (idRow.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        System.out.println("name: " + ((TextView) activity.findViewById(R.id.tvMenuHeaderUserName)).getText());
        System.out.println("badge: " + ((TextView) activity.findViewById(R.id.ChaynsIdBadge)).getText());

        // Drawing the decor view captures the toolbar, header and content in one bitmap the size
        // of the window.
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // FileOutputStream does not create folders, so target/ must already exist in the working
        // directory, as it does under Maven.
        try (FileOutputStream out = new FileOutputStream("target/slitte.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/slitte.png");
    }
}
