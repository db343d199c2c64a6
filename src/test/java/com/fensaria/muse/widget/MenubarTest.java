/*
 * Checks the Muse menubar attached to a game activity or to a given ViewGroup. It covers the
 * toolbar page load, the show, hide, open and close state, and how the bar moves while
 * LoginActivity is on screen. Opening and closing animate, so the main looper is idled for a
 * second after each before state is read. Expand and collapse take effect at once.
 */
package com.fensaria.muse.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.fensaria.muse.Harness;
import com.fensaria.muse.LoginActivity;
import com.fensaria.muse.Muse;
import com.fensaria.muse.internal.MuseInternal;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MenubarTest {
    private Activity game;

    @Before
    public void setUp() {
        Harness.reset();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        Harness.initialize(game);
    }

    private View find(Activity activity, String name) {
        return activity.findViewById(MuseInternal.getResourceId(activity, name, "id"));
    }

    private void animate() {
        // One second of looper time lets an open or close animation finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void attachedBarLoadsToolbarAndShowsOpensClosesExpandsCollapses() {
        Muse.attachMenubar(game);
        Menubar bar = Muse.getMenubar();
        View button = find(game, "muse_menubar_button");
        MuseWebView items = (MuseWebView) find(game, "muse_menubar_items");
        // Attaching loads the toolbar page into the items web view.
        assertEquals("javascript:location.href='https://app.design.gameportal.example/Home/Toolbar'",
                shadowOf(items).getLastLoadedUrl());

        Muse.hideMenubar();
        assertFalse(bar.isVisible());
        // Opening a hidden bar does nothing, so the button stays unselected.
        Muse.openMenubar();
        assertFalse(button.isSelected());
        Muse.showMenubar();
        assertTrue(bar.isVisible());

        Muse.openMenubar();
        animate();
        assertTrue(button.isSelected());
        assertTrue(bar.isOpened());
        Muse.closeMenubar();
        animate();
        assertFalse(button.isSelected());
        assertFalse(bar.isOpened());

        Muse.expandMenubar();
        assertTrue(bar.isOpened());
        Muse.collapseMenubar();
        assertFalse(bar.isOpened());

        // Each click on the button toggles the bar between open and closed.
        button.performClick();
        animate();
        assertTrue(bar.isOpened());
        button.performClick();
        animate();
        assertFalse(bar.isOpened());
    }

    @Test
    public void barAttachesToViewGroupAndLoginActivityPushesAndPopsIt() {
        FrameLayout container = new FrameLayout(game);
        game.setContentView(container);
        Muse.attachMenubar(container);
        View bar = container.getChildAt(0);

        Intent intent = new Intent(game, LoginActivity.class).putExtra("url", "http://app.design.gameportal.example/Home/Index");
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        // While LoginActivity is up, the bar is moved out of the container into that screen's
        // window.
        assertEquals(0, container.getChildCount());
        assertSame(login.get().getWindow().getDecorView(), bar.getRootView());

        // Finishing the screen puts the same view back in the container, shown and closed.
        login.get().finish();
        assertSame(bar, container.getChildAt(0));
        assertTrue(Muse.getMenubar().isVisible());
        assertFalse(Muse.getMenubar().isOpened());
    }
}
