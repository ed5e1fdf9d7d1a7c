/*
 * Checks that starting the app puts the camera screen on top with the main menu as the first
 * fragment, and that two clicks on the camera screen's root view, once settled, bring the main
 * menu back.
 */
package io.qualetor.otgcamera;

import io.qualetor.otgcamera.fragments.IntubateFragment;
import io.qualetor.otgcamera.fragments.MainMenuFragment;

import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    @Test
    public void opensOnCameraScreenOverMainMenuAndDoubleTapReturns() {
        start();
        assertTrue(top() instanceof IntubateFragment);
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof MainMenuFragment);

        View root = top().getView();
        root.performClick();
        root.performClick();
        settle();
        assertTrue(top() instanceof MainMenuFragment);
    }
}
