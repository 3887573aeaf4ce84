package com.evdedex;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdedex.standin.AndroidKeyStoreProvider;
import com.evdedex.standin.RelayServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The host's side of every test, as on a phone: the device keystore and the app's server are there. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void startHost() throws Exception {
        LocalRepo.closeInstance(); // a process-wide instance may still point at an earlier test's files
        AndroidKeyStoreProvider.install();
        if (RelayServer.isRunning()) RelayServer.reset();
        else RelayServer.start();
    }

    @After
    public void stopApp() {
        LocalRepo.closeInstance();
    }

    /** Runs the main looper for the given time, as the app's timers and posted work see it. */
    static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** The texts a person sees in a view tree, in order. */
    static List<String> visibleTexts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }
}
