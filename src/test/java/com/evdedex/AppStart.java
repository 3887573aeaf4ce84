package com.evdedex;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: the launcher opens the app as Android does (EvdeDexApp, then MainActivity), prints what
 * the screen shows and writes it to target/screen.png. README: `mvn -B test -Dtest=AppStart`.
 */
public class AppStart extends AppTestBase {

    @Test
    public void launcherOpensTheFirstScreen() throws Exception {
        MainActivity activity = launch();
        View screen = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        draw(screen, canvas, 1920);
        List<String> texts = visibleTexts(screen);
        System.out.println("The screen shows: " + texts);

        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            System.out.println("Over it, a dialog shows: " + visibleTexts(top));
            canvas.drawColor(0x99000000);
            draw(top, canvas, View.MeasureSpec.UNSPECIFIED);
            texts.addAll(visibleTexts(top));
        }
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        assertTrue(texts.toString(), texts.contains("Accept & Continue"));
    }

    private static void draw(View v, Canvas canvas, int height) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                height == View.MeasureSpec.UNSPECIFIED ? height : View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, v.getMeasuredHeight());
        v.draw(canvas);
    }

    @Test
    public void theTamperScanFiresWhenTheBuildIsSignedWithTestKeys() {
        ShadowBuild.setTags("test-keys");
        register("081234567800", "carol", "123456");
        waitFor(() -> visibleTexts(dialogRoot()).contains("Environment Security Warning"));
    }
}
