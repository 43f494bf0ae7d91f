/*
 * Launches the app, prints the text of each shown TextView in the window depth-first, and draws
 * the decor view into a PNG under target. It uses native graphics so the picture holds real
 * pixels.
 */
package cn.com.sydator.smartringernew;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Starts the app as a phone would and shows its main screen: the texts here, a picture in target/main-screen.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends PhoneHost {
    @Test
    public void start() throws Exception {
        launch();
        // Gives background threads a second of real time; idle then runs what they posted to the
        // main thread before the screen is captured.
        Thread.sleep(1100);
        idle();
        View root = activity.getWindow().getDecorView();
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, because FileOutputStream does not create it.
        try (FileOutputStream out = new FileOutputStream(new File("target", "main-screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
