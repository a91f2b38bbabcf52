/*
 * Checks the toolbar logo: a saved logo preference with a URL makes the app download the image and
 * show it in place of the title, while an empty or unreachable URL leaves the title shown. A JDK
 * HttpServer on a free local port serves a PNG and records the request's query. Each test saves
 * the preference, launches, and polls until the logo appears or 5 s pass. @After then closes the
 * activity and stops any server.
 */
package com.Renrivo.android.slitte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The toolbar shows the saved logo, or the title without one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolbarLogoTest {
    private ActivityController<SlitteActivity> m_controller;
    private HttpServer                         m_server;

    @After
    public void close() {
        AppTestHelper.close(m_controller);
        // Only the download test starts a server, so it may be null here.
        if (m_server != null) {
            m_server.stop(0);
        }
    }

    private View toolbarView(int _id) {
        // The logo and the title live in the action bar's custom view, not in the activity's
        // content.
        return m_controller.get().getSupportActionBar().getCustomView().findViewById(_id);
    }

    /**
     * Launches with the logo saved, and waits up to 5 s for the download to show or fail.
     */
    private void launchWithLogo(String _url) throws Exception {
        // The preference is JSON with the url and a timestamp of 5; the download test expects that
        // timestamp back as the request's query.
        AppTestHelper.savePreference("PREF_ACTIONBAR_LOGO_IMAGE_DATA", "{\"url\":\"" + _url + "\",\"timestamp\":5}");
        m_controller = AppTestHelper.launch();
        // The loop ends early once the logo is visible; when no logo comes it runs all 50 rounds
        // of 100 ms.
        for (int i = 0; i < 50 && toolbarView(R.id.ivToolbarLogo).getVisibility() != View.VISIBLE; i++) {
            // The real sleep gives the network transfer time, and the short idle runs whatever has
            // been queued on the main looper.
            Thread.sleep(100);
            AppTestHelper.idle(10);
        }
    }

    @Test
    public void savedLogoIsDownloadedAndReplacesTheTitle() throws Exception {
        Bitmap logo = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.MAGENTA);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        logo.compress(Bitmap.CompressFormat.PNG, 100, png);
        // A one-element array lets the handler lambda store the query it saw.
        final String[] query = new String[1];
        // Port 0 lets the system pick a free port, read back through getAddress.
        m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        m_server.createContext("/logo.png", exchange -> {
            query[0] = exchange.getRequestURI().getQuery();
            // The response length is the exact PNG size, so the body is sent with a fixed length.
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png.toByteArray());
            }
        });
        m_server.start();

        launchWithLogo("http://127.0.0.1:" + m_server.getAddress().getPort() + "/logo.png");
        assertEquals(View.VISIBLE, toolbarView(R.id.ivToolbarLogo).getVisibility());
        assertNotNull(((ImageView) toolbarView(R.id.ivToolbarLogo)).getDrawable());
        assertEquals(View.GONE, toolbarView(R.id.tvToolbarTitle).getVisibility());
        // The query must be the saved timestamp, 5.
        assertEquals("5", query[0]);
    }

    @Test
    public void emptyUrlShowsTheTitle() throws Exception {
        // An empty url never shows the logo, so this waits the full 5 s.
        launchWithLogo("");
        assertEquals(View.GONE, toolbarView(R.id.ivToolbarLogo).getVisibility());
        assertEquals(View.VISIBLE, toolbarView(R.id.tvToolbarTitle).getVisibility());
    }

    @Test
    public void unloadableUrlLeavesTheTitle() throws Exception {
        // Binds a free port and closes it again, so a later connection to that port finds nothing
        // listening.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        launchWithLogo("http://127.0.0.1:" + closedPort + "/logo.png");
        assertEquals(View.GONE, toolbarView(R.id.ivToolbarLogo).getVisibility());
        assertEquals(View.VISIBLE, toolbarView(R.id.tvToolbarTitle).getVisibility());
    }
}
