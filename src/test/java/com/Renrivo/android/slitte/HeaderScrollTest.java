/*
 * Checks how the header bar, its image layers, the left menu and the content view move together
 * when the content or the menu scrolls. Each test saves preferences, launches, scrolls through
 * SlitteActivity.scrollWebView or the menu's ListView, and idles the main looper after each step.
 * It then reads translations, scroll positions and visibilities.
 */
package com.Renrivo.android.slitte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.Renrivo.android.slitte.animation.ActionBarShowAnimation;
import com.Renrivo.android.slitte.manager.ActionBarManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The header follows the web content and the left menu. On the default screen
 * (320 px wide, density 1) the cover is 118 px and a row 56 px.
 */
@RunWith(RobolectricTestRunner.class)
public class HeaderScrollTest {
    /**
     * Tolerance for comparing float translations.
     */
    private static final float DELTA = 0.01f;

    private ActivityController<SlitteActivity> m_controller;
    private SlitteActivity                     m_activity;
    private View                               m_bar;

    private void launch() {
        m_controller = AppTestHelper.launch();
        m_activity = m_controller.get();
        m_bar = m_activity.findViewById(R.id.rlActionBar);
    }

    @After
    public void close() {
        AppTestHelper.close(m_controller);
    }

    /**
     * The 100 ms idle lets the handlers and layout that the scroll sets off run before any assert.
     */
    private void scrollContent(int _y) {
        m_activity.scrollWebView(_y);
        AppTestHelper.idle(100);
    }

    /**
     * Clicks every ImageButton child of the toolbar; the menu button is found this way.
     */
    private void clickMenuButton() {
        Toolbar toolbar = (Toolbar) m_activity.findViewById(R.id.tbMain);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        AppTestHelper.idle(100);
    }

    private void logIn() {
        AppTestHelper.savePreference("PREF_LOGIN_TOKEN", "token");
        AppTestHelper.savePreference("PREF_FIRST_NAME", "Ada");
        AppTestHelper.savePreference("PREF_CHAYNS_ID_ENABLED", "true");
    }

    /**
     * Thirty tabs, each with a name and a local url, make the menu long enough to scroll well past
     * its header row.
     */
    private void saveTabs() {
        StringBuilder tabs = new StringBuilder("[");
        for (int i = 0; i < 30; i++) {
            tabs.append(i == 0 ? "" : ",").append("{\"name\":\"Tab ").append(i).append("\",\"url\":\"http://127.0.0.1/\"}");
        }
        AppTestHelper.savePreference("PREF_TABS", tabs.append("]").toString());
    }

    @Test
    public void scrollingTheContentMovesTheBarWithParallaxAndTheClosedMenu() {
        saveTabs();
        launch();
        ActionBarManager manager = m_activity.getActionBarManager();
        ListView menu = (ListView) m_activity.findViewById(R.id.tabs_listview);

        scrollContent(50);
        // The bar moves one to one with the content, to -50.
        assertEquals(-50, m_bar.getTranslationY(), DELTA);
        assertEquals(-50, manager.getScrollY(), DELTA);
        // Inside the bar the layers move back down, 27.5 for the main image and the video and 21.5
        // for the second layer, so on screen they move -22.5 and -28.5 against the bar's -50.
        assertEquals(27.5f, m_activity.findViewById(R.id.ivMainImageView).getTranslationY(), DELTA);
        assertEquals(21.5f, m_activity.findViewById(R.id.ivSecondLayer).getTranslationY(), DELTA);
        assertEquals(27.5f, m_activity.findViewById(R.id.vtvVideo).getTranslationY(), DELTA);
        // The closed menu's first row follows the bar as well.
        assertEquals(-50, menu.getChildAt(0).getTop());

        // Clamped at its limit: the toolbar row stays.
        scrollContent(400);
        // A scroll of 400 is past the 118 px cover, so the bar stops at -118 and leaves the 56 px
        // toolbar row.
        assertEquals(-118, m_bar.getTranslationY(), DELTA);

        // A jump back near the top shows the whole bar.
        scrollContent(10);
        // Going back to 10 does not give -10; the whole bar comes back to 0.
        assertEquals(0, m_bar.getTranslationY(), DELTA);
    }

    @Test
    public void showActionBarAnimatesAMovedBarBackAndResetsTheLayers() {
        launch();
        scrollContent(80);
        m_activity.getActionBarManager().showActionBar();

        // The bar gets an ActionBarShowAnimation while the image layers are reset at once; the bar
        // itself reaches 0 only after the animation has run.
        assertTrue(m_bar.getAnimation() instanceof ActionBarShowAnimation);
        assertEquals(0, m_activity.findViewById(R.id.ivMainImageView).getTranslationY(), DELTA);
        assertEquals(0, m_activity.findViewById(R.id.ivSecondLayer).getTranslationY(), DELTA);
        AppTestHelper.idle(1000);
        assertEquals(0, m_bar.getTranslationY(), DELTA);
    }

    @Test
    public void theToolbarOpensTheMenuWhichThenDrivesTheBar() {
        saveTabs();
        launch();
        ListView menu = (ListView) m_activity.findViewById(R.id.tabs_listview);
        View placeholder = menu.getAdapter().getView(0, null, menu).findViewById(R.id.vMenuHeaderPlaceholder);
        View logo = m_activity.getSupportActionBar().getCustomView().findViewById(R.id.ivToolbarLogo);
        View content = m_activity.findViewById(R.id.wvContent);

        // Opened on a bar collapsed by the content: no placeholder, the first tab at the top.
        scrollContent(400);
        clickMenuButton();
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals(View.GONE, placeholder.getVisibility());
        // Position 0 is the menu's header row, so 1 means the list starts at the first tab.
        assertEquals(1, menu.getFirstVisiblePosition());
        clickMenuButton();
        // Closing leaves the menu INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, menu.getVisibility());

        // Opened on a whole bar: scrolling the menu moves the bar and the content.
        scrollContent(0);
        clickMenuButton();
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        // 60 px of menu scroll moves the bar up and scrolls the content too, while the logo keeps
        // its full scale.
        menu.scrollListBy(60);
        assertTrue(m_bar.getTranslationY() < 0);
        assertTrue(content.getScrollY() > 0);
        assertEquals(1f, logo.getScaleX(), DELTA);
        // 200 px more clamps the bar at -118, pushes the content past 118, and by then the logo
        // has scaled below 1.
        for (int i = 0; i < 10; i++) {
            menu.scrollListBy(20);
        }
        assertEquals(-118, m_bar.getTranslationY(), DELTA);
        assertTrue(content.getScrollY() > 118);
        assertTrue(logo.getScaleX() < 1f);
    }

    @Test
    public void collapsedBarHoldsOnSlowScrollsAndShowsTheIdRowOnAFastOne() {
        // Saved before launch so the ID row is shown from the start.
        logIn();
        launch();
        View idRow = m_activity.findViewById(R.id.vChaynsId);

        // With the ID row shown the bar collapses whole; the ID row slides with it.
        scrollContent(600);
        // With the ID row, the bar collapses by 118 + 56 + 56 = 230: the cover, the toolbar row
        // and the ID row.
        assertEquals(-230, m_bar.getTranslationY(), DELTA);
        assertTrue(idRow.getTranslationY() < 0);

        // A 50 px step back keeps the bar fully collapsed.
        scrollContent(550);
        assertEquals(-230, m_bar.getTranslationY(), DELTA);

        // A 150 px step back brings 56 px back, -174 = -(118 + 56), and the ID row returns to
        // translation 0.
        scrollContent(400);
        assertEquals(-174, m_bar.getTranslationY(), DELTA);
        assertEquals(0, idRow.getTranslationY(), DELTA);
    }
}
