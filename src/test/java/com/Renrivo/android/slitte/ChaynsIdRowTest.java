/*
 * Drives the ID row through Preferences and bus events. Each test saves login and entry data and
 * launches SlitteActivity. It then posts OnChaynsIDAreaUpdateEvent or OnUserImageChanged, or
 * clicks the user name to open the popup. It checks views, colours, started activities and
 * SlitteApp state. Native graphics mode gives real bitmap pixels, which the cover check reads.
 */
package com.Renrivo.android.slitte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.icons.IconManager;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.manager.ActionBarManager;
import com.Renrivo.android.slitte.network.events.OnChaynsIDAreaUpdateEvent;
import com.Renrivo.android.slitte.network.events.OnUserImageChanged;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The ID row, its popup and the user image.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChaynsIdRowTest {
    /**
     * Four entries: a highlighted tapp 42 with badge 3, URL params and a callback; a plain URL
     * entry without data; a disabled tapp 7 with badge 4; and a URL entry whose badge 5 is hidden.
     * The row badge is expected to read 7, the visible 3 plus 4, leaving out the hidden 5.
     */
    private static final String ENTRIES = "{\"datas\":["
            + "{\"icon\":\"ts_chayns\",\"highlight\":true,\"data\":{\"visible\":true,\"text\":\"3\"},"
            + "\"tapp\":{\"id\":42,\"showName\":\"News\",\"urlParams\":[\"a=1\",\"b=2\"],\"callback\":\"onNews\"}},"
            + "{\"url\":\"http://127.0.0.1:9/page\"},"
            + "{\"data\":{\"visible\":true,\"text\":\"4\",\"disable\":true},\"tapp\":{\"id\":7,\"showName\":\"Locked\"}},"
            + "{\"data\":{\"visible\":false,\"text\":\"5\"},\"url\":\"http://127.0.0.1:9/hidden\"}]}";

    private ActivityController<SlitteActivity> m_controller;
    private SlitteActivity                     m_activity;

    @After
    public void close() {
        // Without this, the activity would stay registered on the static bus into the next test.
        AppTestHelper.close(m_controller);
    }

    /**
     * Saves a token, the user's names, the ID-area switch turned on, and the four entries. When
     * called before launch, they are read at creation; after launch, they need an update event.
     */
    private void logInWithEntries() {
        AppTestHelper.savePreference("PREF_LOGIN_TOKEN", "token");
        AppTestHelper.savePreference("PREF_FIRST_NAME", "Ada");
        AppTestHelper.savePreference("PREF_LAST_NAME", "Lovelace");
        AppTestHelper.savePreference("PREF_CHAYNS_ID_ENABLED", "true");
        AppTestHelper.savePreference("PREF_CHAYNS_ID_AREA_DATAS", ENTRIES);
    }

    private void post(Object _event) {
        EventBus.getInstance().post(_event);
        // Otto delivers to subscribers during post; the idle then runs whatever the handlers
        // queued on the main thread.
        AppTestHelper.idle(1000);
    }

    @Test
    public void updateEventShowsOrHidesTheIdRowAndRelaysTheHeader() {
        m_controller = AppTestHelper.launch();
        m_activity = m_controller.get();
        View idRow = m_activity.findViewById(R.id.vChaynsId);
        TextView badge = (TextView) m_activity.findViewById(R.id.ChaynsIdBadge);
        View content = m_activity.findViewById(R.id.wvContent);
        // The header height before login, while the ID row is gone.
        int heightWithoutRow = ActionBarManager.getActionBarHeight();
        assertEquals(View.GONE, idRow.getVisibility());

        logInWithEntries();
        // One tab is saved; after the update, the menu adapter is expected to hold two rows.
        AppTestHelper.savePreference("PREF_TABS", "[{\"name\":\"Start\",\"url\":\"http://127.0.0.1:9/\"}]");
        post(new OnChaynsIDAreaUpdateEvent());
        assertEquals(View.VISIBLE, idRow.getVisibility());
        assertEquals("Ada", ((TextView) m_activity.findViewById(R.id.tvMenuHeaderUserName)).getText().toString());
        // 3 plus 4 from the visible badges; the hidden 5 is left out.
        assertEquals("7", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        int rowHeight = m_activity.getResources().getDimensionPixelSize(R.dimen.menu_header_user_height_normal);
        // The header grows by exactly one row height, and recalculateViews carries that growth
        // into the content padding.
        assertEquals(heightWithoutRow + rowHeight, ActionBarManager.getActionBarHeight());
        assertEquals(heightWithoutRow + rowHeight, content.getPaddingTop());
        assertEquals(2, ((ListView) m_activity.findViewById(R.id.tabs_listview)).getAdapter().getCount());

        // Switching the ID area off and posting again must remove the row and the extra height.
        AppTestHelper.savePreference("PREF_CHAYNS_ID_ENABLED", "false");
        post(new OnChaynsIDAreaUpdateEvent());
        assertEquals(View.GONE, idRow.getVisibility());
        assertEquals(heightWithoutRow, ActionBarManager.getActionBarHeight());
        assertEquals(heightWithoutRow, content.getPaddingTop());
    }

    private static PopupWindow latestPopup() {
        // Robolectric's shadow of the application records the last PopupWindow shown.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private ViewGroup openPopup() {
        // Clicking the user name in the header opens the popup; the short idle lets it show.
        m_activity.findViewById(R.id.tvMenuHeaderUserName).performClick();
        AppTestHelper.idle(100);
        assertTrue(latestPopup().isShowing());
        // menu_layout holds the name row and, after it, one row for each entry.
        return (ViewGroup) latestPopup().getContentView().findViewById(R.id.menu_layout);
    }

    @Test
    public void popupListsTheEntriesAndTheirTapsSelectTappsOrOpenPages() throws Exception {
        logInWithEntries();
        m_controller = AppTestHelper.launch();
        m_activity = m_controller.get();
        final List<OnSelectTapEvent> selected = new ArrayList<>();
        // Anonymous subscriber that records every OnSelectTapEvent posted while it is registered.
        Object listener = new Object() {
            @Subscribe
            public void onSelect(OnSelectTapEvent _event) {
                selected.add(_event);
            }
        };
        EventBus.getInstance().register(listener);

        ViewGroup rows = openPopup();
        assertEquals("Ada Lovelace", ((TextView) rows.findViewById(R.id.tvUserName)).getText().toString());
        // The name row plus all four entries; the entry with a hidden badge still gets a row.
        assertEquals(5, rows.getChildCount());
        // Index 1 is the first entry, the highlighted tapp 42.
        View tappRow = rows.getChildAt(1);
        assertEquals(IconManager.getINSTANCE().getFontAwesomeIcon("ts_chayns"), ((TextView) tappRow.findViewById(R.id.itemChaynsIdItv)).getText().toString());
        TextView tappName = (TextView) tappRow.findViewById(R.id.itemChaynsIdNameTv);
        assertEquals("News", tappName.getText().toString());
        assertEquals(ColorManager.getINSTANCE().getChaynsIDHighlighted(), tappName.getCurrentTextColor());
        assertEquals("3", ((TextView) tappRow.findViewById(R.id.itemChaynsIdtv)).getText().toString());
        // The URL entry has no data, so its badge is GONE and its name uses the normal text
        // colour.
        assertEquals(View.GONE, rows.getChildAt(2).findViewById(R.id.itemChaynsIdtv).getVisibility());
        assertEquals(ColorManager.getINSTANCE().getChaynsIDText(), ((TextView) rows.getChildAt(2).findViewById(R.id.itemChaynsIdNameTv)).getCurrentTextColor());

        // A disabled entry does nothing.
        rows.getChildAt(3).performClick();
        // The disabled tapp 7 leaves the popup open and records no event, which the final count of
        // 1 confirms.
        assertTrue(latestPopup().isShowing());

        // A URL entry opens WebActivity, which loads it.
        rows.getChildAt(2).performClick();
        // Opening a page dismisses the popup.
        assertFalse(latestPopup().isShowing());
        Intent started = shadowOf(m_activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9/page", ((Tab) started.getSerializableExtra("INTENT_EXTRA_TAPP")).getUrl());
        // Runs WebActivity from the captured intent to check that the URL reaches the WebView.
        WebActivity webActivity = Robolectric.buildActivity(WebActivity.class, started).setup().get();
        // setContentView(webView) makes the WebView the only child of the content frame.
        WebView webView = (WebView) ((ViewGroup) webActivity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1:9/page", shadowOf(webView).getLastLoadedUrl());

        // A tapp entry keeps its callback, selects the tapp and shows its cover.
        AppTestHelper.saveImage(FileManager.getImagePath(m_activity, FileManager.eImageTypes.TappCover, "background_image.png", "42"),
                320, 100, Color.GREEN, Bitmap.CompressFormat.PNG);
        // The cover must already be saved, under TappCover/42/background_image.png, before the tap
        // selects tapp 42.
        openPopup().getChildAt(1).performClick();
        AppTestHelper.idle(1000);
        // Unregistered before the asserts, so a failing assert cannot leave the listener on the
        // static bus.
        EventBus.getInstance().unregister(listener);
        assertFalse(latestPopup().isShowing());
        // The entry's callback is stored under its tapp id.
        assertEquals("onNews", SlitteApp.getTappCallback(42));
        assertEquals(1, selected.size());
        // urlParams a=1 and b=2 arrive joined with &.
        assertEquals("a=1&b=2", selected.get(0).getParams());
        // Set by SlitteActivity.onSelectTapEvent.
        assertEquals(42, SlitteApp.getCurrentTappId());
        Bitmap cover = ((BitmapDrawable) ((ImageView) m_activity.findViewById(R.id.ivMainImageView)).getDrawable()).getBitmap();
        // The main image shows the green cover saved for tapp 42.
        assertEquals(Color.GREEN, cover.getPixel(0, 0));
    }

    @Test
    public void popupWithoutAnEntryListShowsOnlyTheName() {
        logInWithEntries();
        // An object without datas leaves the list null, and the popup must still open.
        AppTestHelper.savePreference("PREF_CHAYNS_ID_AREA_DATAS", "{}");
        m_controller = AppTestHelper.launch();
        m_activity = m_controller.get();
        ViewGroup rows = openPopup();
        // Only the name row.
        assertEquals(1, rows.getChildCount());
        assertEquals("Ada Lovelace", ((TextView) rows.findViewById(R.id.tvUserName)).getText().toString());
    }

    @Test
    public void userImageChangeShowsTheSavedImageOnlyWhenItExists() throws Exception {
        m_controller = AppTestHelper.launch();
        m_activity = m_controller.get();
        // No login is saved; between the two posts, only the image file differs.
        ImageView userImage = (ImageView) m_activity.findViewById(R.id.chaynsProfileImage);
        View glyph = m_activity.findViewById(R.id.itvChaynsIDKeyLoggedIn);

        // With no file at userImagePath yet, the key glyph stays and the image is hidden.
        post(new OnUserImageChanged(true));
        assertEquals(View.VISIBLE, glyph.getVisibility());
        assertEquals(View.GONE, userImage.getVisibility());

        // A 60 by 60 blue JPEG at the path FileManager gives for the user image.
        AppTestHelper.saveImage(AppTestHelper.userImagePath(), 60, 60, Color.BLUE, Bitmap.CompressFormat.JPEG);
        post(new OnUserImageChanged(true));
        // Once the file exists, the image replaces the glyph.
        assertEquals(View.VISIBLE, userImage.getVisibility());
        assertNotNull(userImage.getDrawable());
        assertEquals(View.GONE, glyph.getVisibility());
    }
}
