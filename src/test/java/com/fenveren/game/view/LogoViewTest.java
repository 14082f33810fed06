/*
 * Checks, with Robolectric's main looper on virtual time, that LogoView.logoWindow adds one view
 * to the activity's decor view and removes it after a delay set by its argument. Type 0 is gone
 * between 900 and 1100 ms and calls the static remove listener. Type 1 shows webGif and is gone
 * between 1500 and 2100 ms.
 */
package com.fenveren.game.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.fenveren.game.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogoViewTest {

    @Test
    public void imageSplashStaysOneSecondAndTellsListenerGifSplashTwo() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int children = decor.getChildCount();
        // A one-element array lets the lambda count calls, because a lambda can capture only
        // effectively final locals.
        int[] removed = new int[1];
        LogoView.setOnRemoveViewListener(() -> removed[0]++);

        new LogoView(activity).logoWindow(0);
        assertEquals(children + 1, decor.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(children + 1, decor.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(children, decor.getChildCount());
        assertEquals(1, removed[0]);

        new LogoView(activity).logoWindow(1);
        assertTrue(decor.findViewById(R.id.webGif) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(children + 1, decor.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(decor.findViewById(R.id.webGif) != null);
        // The count is still 1, so removing the gif splash does not call the listener.
        assertEquals(1, removed[0]);
    }
}
