package com.evdedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evdedex.standin.RelayServer;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;

/** What the app tells about itself: version, legal texts, the help button, the operator's announcements. */
public class InformationTest extends AppTestBase {

    @Test
    public void versionInfoLeadsToTheLegalNoticeThePrivacyPolicyAndTheLicences() {
        MainActivity main = register("081500000001", "alice", "123456");
        main.findViewById(R.id.side_miscellaneous).performClick();
        idle(1000);
        main.findViewById(R.id.btn_version_info_misc).performClick();
        List<String> info = visibleTexts(dialogRoot());
        assertTrue(info.toString(), info.stream().anyMatch(t -> t.startsWith("Version 1.0 (build 1)")));

        click(dialogRoot(), "Legal Notice");
        click(dialogRoot(), "Privacy Policy");
        Intent policy = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://policy.example/p2pchat/privacy-policy", policy.getAction() + " " + policy.getData());
        click(dialogRoot(), "3rd Party License");
        List<String> licences = visibleTexts(dialogRoot());
        assertEquals("Third-Party Licenses", licences.get(0));
        assertTrue(licences.get(1), licences.get(1).startsWith("THIRD-PARTY SOFTWARE LICENSES"));
    }

    @Test
    public void theFloatingHelpButtonOpensTheManualAndTheMiscellaneousSwitchRemovesIt() {
        MainActivity main = register("081500000002", "alice", "123456");
        View help = helpButton(main);
        assertNotNull("no help button on the main screen", help);
        long t = SystemClock.uptimeMillis();
        help.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        help.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 5, 5, 0));
        Intent manual = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://help.example/p2pchat/user-manual/index.html", manual.getAction() + " " + manual.getData());

        main.findViewById(R.id.side_miscellaneous).performClick();
        idle(1000);
        clickRow(main.activityPanelContainer, "Floating Help Button");
        assertNull("the help button is still on screen", helpButton(main));
        assertFalse(HelpFloatingButtonManager.isEnabled(main));
    }

    @Test
    public void announcementsShowOneAfterTheOtherAfterLoginWithTheirPicture() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap blue = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        blue.compress(Bitmap.CompressFormat.PNG, 100, png);
        long now = System.currentTimeMillis() / 1000;
        RelayServer.addAnnouncement("Maintenance tonight", "Servers restart at <b>22:00</b>.", "IMAGE", "plan.png", png.toByteArray(), now + 3600);
        RelayServer.addAnnouncement("New stickers", "Try them in any chat.", "NONE", null, null, now + 3600);

        register("081500000003", "alice", "123456");
        waitFor(() -> visibleTexts(dialogRoot()).contains("Maintenance tonight") && picture(dialogRoot()) != null);
        assertTrue(visibleTexts(dialogRoot()).contains("Servers restart at 22:00."));
        assertEquals(Color.BLUE, picture(dialogRoot()).getPixel(30, 20));
        click(dialogRoot(), "OK");
        assertTrue(visibleTexts(dialogRoot()).contains("New stickers"));
        click(dialogRoot(), "OK");
        assertFalse("a dialog is still open: " + visibleTexts(dialogRoot()), dialogRoot().isShown());
    }

    private static View helpButton(MainActivity main) {
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if ("Help".contentEquals(String.valueOf(decor.getChildAt(i).getContentDescription()))) return decor.getChildAt(i);
        }
        return null;
    }

    /** The downloaded picture an announcement shows, or null. */
    private static Bitmap picture(View v) {
        if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
            return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Bitmap b = picture(((ViewGroup) v).getChildAt(i));
                if (b != null) return b;
            }
        }
        return null;
    }
}
