/*
 * Builds the main screen: a toolbar with a custom logo view, a WebView for tapp content, and a
 * ListView menu over TabManager's tab list. WebView scrolls and every lifecycle step go to
 * ActionBarManager. It is handed the activity and can call back through scrollWebView,
 * resizeAppIcon and recalculateViews. From creation until destroy, the activity listens on the app
 * bus for tapp selections.
 */
package com.Renrivo.android.slitte;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnBackgroundImageUpdate;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.manager.ActionBarManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.squareup.otto.Subscribe;

/**
 * The main screen: the collapsing header over the web content, and the left menu.
 */
public class SlitteActivity extends AppCompatActivity {
    /**
     * Logo scale when small: resizeAppIcon(false) draws the logo at 60 percent of its size, and
     * true restores 1.
     */
    private static final float SMALL_LOGO_SCALE = 0.6f;

    private ActionBarManager m_actionBarManager;
    private WebView          m_wvContent;
    private ListView         m_lvTabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slitte);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tbMain);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        // resizeAppIcon looks up ivToolbarLogo inside this custom view, so the view must be set
        // before any resize.
        getSupportActionBar().setCustomView(R.layout.toolbar_logo);
        toolbar.setNavigationIcon(android.R.drawable.ic_menu_sort_by_size);
        toolbar.setNavigationOnClickListener(v -> toggleMenu());

        // While the menu is open, the menu list drives the header instead. Closed, the list is
        // kept laid out (invisible) so that it follows the header.
        m_wvContent = (WebView) findViewById(R.id.wvContent);
        m_wvContent.setOnScrollChangeListener((v, x, y, oldX, oldY) -> {
            if (m_lvTabs.getVisibility() != View.VISIBLE) {
                // Passes the change as old minus new, then the new offset: scrolling from 100 to
                // 130 sends -30 and 130.
                m_actionBarManager.onTappScroll(oldY - y, y);
            }
        });

        m_lvTabs = (ListView) findViewById(R.id.tabs_listview);
        // ArrayAdapter keeps the very list TabManager returns, so refeshTabs refilling that list
        // and notifying the adapter redraws the menu; each row shows Tab.toString, the tab name.
        ArrayAdapter<Tab> tabsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, TabManager.getINSTANCE().getTabs());
        TabManager.getINSTANCE().setAdapter(tabsAdapter);
        m_lvTabs.setAdapter(tabsAdapter);

        m_actionBarManager = new ActionBarManager(this, true, true);
        m_actionBarManager.setLogo(getSupportActionBar());
        // Registered only after m_actionBarManager exists, because onSelectTapEvent uses it.
        EventBus.getInstance().register(this);
    }

    private void toggleMenu() {
        // Closing hides the list before closeMenu, while opening calls openMenu before the list
        // appears; the scroll listener checks this same visibility.
        if (m_lvTabs.getVisibility() == View.VISIBLE) {
            m_lvTabs.setVisibility(View.INVISIBLE);
            m_actionBarManager.closeMenu();
        } else {
            m_actionBarManager.openMenu();
            m_lvTabs.setVisibility(View.VISIBLE);
        }
    }

    public ActionBarManager getActionBarManager() {
        return m_actionBarManager;
    }

    public void scrollWebView(int _y) {
        m_wvContent.scrollTo(0, _y);
    }

    public void resizeAppIcon(boolean _big) {
        View logo = getSupportActionBar().getCustomView().findViewById(R.id.ivToolbarLogo);
        logo.setScaleX(_big ? 1f : SMALL_LOGO_SCALE);
        logo.setScaleY(_big ? 1f : SMALL_LOGO_SCALE);
    }

    /**
     * Lays the web content out below the header.
     */
    public void recalculateViews() {
        // The header height becomes the top padding, so content starts below the header; the tests
        // expect the padding to follow when the ID row appears or goes.
        m_wvContent.setPadding(0, ActionBarManager.getActionBarHeight(), 0, 0);
    }

    @Subscribe
    public void onSelectTapEvent(OnSelectTapEvent _event) {
        // Stores the new tapp id first, so the background update that follows sees it; true marks
        // a video change.
        SlitteApp.setCurrentTappId(_event.getTappId());
        m_actionBarManager.onBackgroundImageUpdate(new OnBackgroundImageUpdate(true));
    }

    @Override
    protected void onResume() {
        super.onResume();
        m_actionBarManager.onResume();
    }

    @Override
    protected void onPause() {
        m_actionBarManager.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The bus is static and outlives the activity; unregistering first keeps events from
        // reaching a destroyed screen.
        EventBus.getInstance().unregister(this);
        m_actionBarManager.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        m_actionBarManager.onConfigurationChanged();
    }
}
