/*
 * Runs MainActivity under Robolectric with native graphics against the StubServer and polls the
 * main looper until the terms text arrives. It then walks the view tree to print visible texts and
 * renders the decor view into a PNG. OtexApiManagerTest.startStub points the JVM's plain-http
 * proxy at the server.
 */
package in.dortavel.otexlogistics;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.dortavel.otexlogistics.service.OtexApiManagerTest;
import in.dortavel.otexlogistics.ui.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stub.StubServer;

/**
 * Starts the app as a phone does, with Robolectric as the host and the stand-in server of stubs/
 * behind it: launches MainActivity, waits for its first screen (the terms page from the server),
 * prints the screen's texts and writes its picture to target/start.png. The README's start
 * command runs it; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = OtexApiManagerTest.startStub();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out and its window has a size to draw.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        TextView terms = activity.findViewById(R.id.tncText);
        // At most 100 rounds 100 ms apart, about 10 s: the sleep lets the reply arrive on another
        // thread, and the idle runs what it posts to the main looper.
        for (int i = 0; i < 100 && !terms.getText().toString().contains("Terms and Conditions"); i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }
        // Checked again because the loop also ends after its last try without the text.
        if (!terms.getText().toString().contains("Terms and Conditions")) {
            throw new AssertionError("The terms page did not arrive");
        }
        View window = activity.getWindow().getDecorView();
        printTexts(window);
        // createBitmap throws if the window's width or height is still 0.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality of 100 has no effect; FileOutputStream fails if the
            // target directory does not exist.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: target/start.png");
        server.stop();
    }

    // Prints the text of every shown TextView (buttons and the toolbar's title among them)
    private void printTexts(View view) {
        // A hidden or gone view returns before its children are visited, so nothing under it is
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
