/*
 * Drives SlitteActivity under Robolectric with native graphics to check how the header's cover
 * reacts to saved images, a saved video, screen width, hiding, and the activity lifecycle. Each
 * test writes files or preferences through FileManager paths and AppTestHelper. It then posts
 * events on the shared EventBus and idles the main looper so the header can react. Finally it
 * asserts on views and on ActionBarManager's static heights. launch must run before any helper
 * that reads m_activity, and close releases the controller after each test unless a test has
 * already closed it and set the field to null.
 */
package com.Renrivo.android.slitte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.events.OnBackgroundImageUpdate;
import com.Renrivo.android.slitte.manager.ActionBarManager;
import com.Renrivo.android.slitte.network.events.OnUserImageChanged;
import com.Renrivo.android.slitte.utils.events.EventBus;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The cover, the header's heights, hiding the title image and the lifecycle.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoverTest {
    /**
     * Set only by launch; it stays null in the test that builds its own plain Activity, which is
     * why close checks it.
     */
    private ActivityController<SlitteActivity> m_controller;
    private SlitteActivity                     m_activity;

    private void launch() {
        m_controller = AppTestHelper.launch();
        m_activity = m_controller.get();
    }

    /**
     * Runs after every test, including failed ones; the lifecycle test closes the controller
     * itself and nulls the field so it is not closed twice.
     */
    @After
    public void close() {
        if (m_controller != null) {
            AppTestHelper.close(m_controller);
        }
    }

    /**
     * Tapp covers are stored under the current tapp id, so they need the four-argument
     * getImagePath; every other image type uses the three-argument form.
     */
    private static String path(FileManager.eImageTypes _type, String _fileName) {
        return _type == FileManager.eImageTypes.TappCover
                ? FileManager.getImagePath(SlitteApp.getAppContext(), _type, _fileName, String.valueOf(SlitteApp.getCurrentTappId()))
                : FileManager.getImagePath(SlitteApp.getAppContext(), _type, _fileName);
    }

    /**
     * A 320 x 100 PNG of one colour lets a test read pixel (0, 0) of the shown bitmap to tell
     * which file the cover was loaded from.
     */
    private static void saveColour(FileManager.eImageTypes _type, String _fileName, int _color) throws Exception {
        AppTestHelper.saveImage(path(_type, _fileName), 320, 100, _color, Bitmap.CompressFormat.PNG);
    }

    /**
     * A video file that Robolectric's media player knows, one second long.
     */
    private static void saveVideo() throws Exception {
        // The video sits among the background images, under the name the cover looks for.
        File video = new File(path(FileManager.eImageTypes.BackgroundImage, "background_title_video.mp4"));
        video.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(video)) {
            // A few bytes are enough for the file to exist on disk; Robolectric's
            // ShadowMediaPlayer takes the duration from the media info registered below, not from
            // the file's content.
            out.write(new byte[]{0, 0, 0, 24});
        }
        // MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay, registered under
        // the absolute path so a player opened on that file can start at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * The 1000 ms idle gives the event's handlers and any fade that follows time to finish before
     * the test reads the views.
     */
    private void postCoverUpdate(boolean _videoChange) {
        EventBus.getInstance().post(new OnBackgroundImageUpdate(_videoChange));
        AppTestHelper.idle(1000);
    }

    /**
     * Casts straight to BitmapDrawable, so it only suits views that show a bitmap; where no
     * drawable is expected the tests call getDrawable directly.
     */
    private int coverPixel(int _viewId) {
        return ((BitmapDrawable) ((ImageView) m_activity.findViewById(_viewId)).getDrawable()).getBitmap().getPixel(0, 0);
    }

    /**
     * Reads the video view's private m_mediaPlayer field by reflection; it is null when no player
     * was created.
     */
    private MediaPlayer player() {
        return ReflectionHelpers.getField(m_activity.findViewById(R.id.vtvVideo), "m_mediaPlayer");
    }

    @Test
    public void coverPrefersTheTappsThenTheGeneralOneAndFallsBackOnUndecodableFiles() throws Exception {
        launch();
        saveColour(FileManager.eImageTypes.BackgroundImage, "background_image.png", Color.RED);
        saveColour(FileManager.eImageTypes.BackgroundImage, "background_second_layer.png", Color.BLUE);
        // With only general images, the main cover shows the red file and the second layer the
        // blue one.
        postCoverUpdate(false);
        assertEquals(Color.RED, coverPixel(R.id.ivMainImageView));
        assertEquals(Color.BLUE, coverPixel(R.id.ivSecondLayer));

        // A tapp cover wins and clears the general second layer.
        saveColour(FileManager.eImageTypes.TappCover, "background_image.png", Color.GREEN);
        postCoverUpdate(false);
        assertEquals(Color.GREEN, coverPixel(R.id.ivMainImageView));
        assertNull(((ImageView) m_activity.findViewById(R.id.ivSecondLayer)).getDrawable());

        // Overwriting the tapp cover with text makes it undecodable, so the cover falls back to
        // the general red image instead of keeping the green one.
        try (FileOutputStream out = new FileOutputStream(path(FileManager.eImageTypes.TappCover, "background_image.png"))) {
            out.write("not an image".getBytes());
        }
        postCoverUpdate(false);
        assertEquals(Color.RED, coverPixel(R.id.ivMainImageView));
    }

    @Test
    public void videoPlaysAndFadesInAfterAChangedCoverThenTheContentIsReset() throws Exception {
        launch();
        // The content is scrolled to 300 first so that the later reset to 0 can be seen.
        m_activity.scrollWebView(300);
        AppTestHelper.idle(100);
        saveColour(FileManager.eImageTypes.BackgroundImage, "background_image.png", Color.RED);
        saveVideo();
        EventBus.getInstance().post(new OnBackgroundImageUpdate(true));
        // The video is posted first; the cover's fade would run the clock past its delay.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // After that single task the video is visible and playing but still at alpha 0, and the
        // content is still at 300, because the reset comes later.
        View video = m_activity.findViewById(R.id.vtvVideo);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertTrue(player().isPlaying());
        assertEquals(0f, video.getAlpha(), 0.01f);
        assertEquals(300, m_activity.findViewById(R.id.wvContent).getScrollY());

        // 500 ms later the content is laid out again and scrolled to the top.
        for (int i = 0; i < 100 && m_activity.findViewById(R.id.wvContent).getScrollY() != 0; i++) {
            Thread.sleep(50);
            AppTestHelper.idle(50);
        }
        // A further second of looper time lets the fade-in reach alpha 1.
        AppTestHelper.idle(1000);
        assertEquals(1f, video.getAlpha(), 0.01f);
        assertEquals(0, m_activity.findViewById(R.id.wvContent).getScrollY());
        // After the reset, the content's top padding equals the full header height, the cover plus
        // one row.
        assertEquals(ActionBarManager.getActionBarHeight(), m_activity.findViewById(R.id.wvContent).getPaddingTop());
    }

    @Test
    public void productDeviceSkipsTheVideo() throws Exception {
        // Saved before launch so the activity reads the flag on start-up.
        AppTestHelper.savePreference("PREF_PRODUCT_DEVICE", "true");
        launch();
        saveVideo();
        postCoverUpdate(true);
        // The video view is gone and no player was created.
        assertEquals(View.GONE, m_activity.findViewById(R.id.vtvVideo).getVisibility());
        assertNull(player());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void heightsFollowTheScreenWidthAndAWideCover() throws Exception {
        launch();
        // row is the height in px of one header row at this density.
        int row = m_activity.getResources().getDimensionPixelSize(R.dimen.menu_header_user_height_normal);
        assertEquals(236, ActionBarManager.getRawActionBarHeight());
        // The full height is the cover plus one row; the web view gets half of it, by integer
        // division.
        assertEquals(236 + row, ActionBarManager.getActionBarHeight());
        assertEquals((236 + row) / 2, ActionBarManager.getActionBarHeightForWebView());

        // A 640 x 100 cover on a 640 px wide screen gives a raw height of 640 x 100 / 640 = 100;
        // it is asserted straight after the file is written, with no event posted.
        AppTestHelper.saveImage(path(FileManager.eImageTypes.BackgroundImage, "background_image.png"), 640, 100, Color.RED, Bitmap.CompressFormat.PNG);
        assertEquals(100, ActionBarManager.getRawActionBarHeight());

        // "+land" turns the screen to landscape, 470 dp x 2 = 940 px wide, so the header content
        // is 940 x 100 / 640 = 146 px, by integer division of 94000 / 640.
        RuntimeEnvironment.setQualifiers("+land");
        m_controller.configurationChange();
        AppTestHelper.idle(100);
        assertEquals(940 * 100 / 640, m_activity.findViewById(R.id.rlActionBarContent).getLayoutParams().height);
    }

    @Test
    public void hideTitleImageHidesTheCoverOnceAndBringsItBack() {
        launch();
        ActionBarManager manager = m_activity.getActionBarManager();
        // The bar is first moved by a scroll of 60 so the test can see that hiding puts its
        // translation back to 0.
        m_activity.scrollWebView(60);
        AppTestHelper.idle(100);

        // hideTitleImage returns true only when the state changes, so hiding a second time returns
        // false.
        assertTrue(manager.hideTitleImage(true));
        AppTestHelper.idle(1000);
        assertEquals(View.GONE, m_activity.findViewById(R.id.ivMainImageView).getVisibility());
        assertEquals(View.GONE, m_activity.findViewById(R.id.ivSecondLayer).getVisibility());
        assertEquals(View.GONE, m_activity.findViewById(R.id.vtvVideo).getVisibility());
        assertEquals(0, ActionBarManager.getRawActionBarHeight());
        assertEquals(0, m_activity.findViewById(R.id.rlActionBar).getTranslationY(), 0.01f);
        assertFalse(manager.hideTitleImage(true));

        assertTrue(manager.hideTitleImage(false));
        AppTestHelper.idle(1000);
        assertEquals(View.VISIBLE, m_activity.findViewById(R.id.ivMainImageView).getVisibility());
        // Showing the image again brings back 118 px, the default cover height on the default 320
        // px screen.
        assertEquals(118, ActionBarManager.getRawActionBarHeight());
    }

    @Test
    public void aLayoutWithoutTheHeaderHasNoCoverToShowOrHide() {
        // A plain Activity whose layout has only the ID glyph and the profile image, and none of
        // the header views.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        TextView glyph = new TextView(activity);
        glyph.setId(R.id.itvChaynsIDKeyLoggedIn);
        layout.addView(glyph);
        CircleImageView userImage = new CircleImageView(activity);
        userImage.setId(R.id.chaynsProfileImage);
        layout.addView(userImage);
        activity.setContentView(layout);

        // The manager is unregistered in finally, so it does not stay on the shared EventBus and
        // receive events in later tests.
        ActionBarManager manager = new ActionBarManager(activity, true, false);
        try {
            // An update must not fail without header views; hiding reports no change and the raw
            // height stays 0.
            postCoverUpdate(true);
            assertFalse(manager.hideTitleImage(true));
            assertEquals(0, ActionBarManager.getRawActionBarHeight());
        } finally {
            EventBus.getInstance().unregister(manager);
        }
    }

    @Test
    public void pausedManagerMissesEventsAndTheVideoFollowsTheLifecycle() throws Exception {
        // Both are saved before launch so the header starts logged in, with a user name that opens
        // a popup when clicked.
        AppTestHelper.savePreference("PREF_LOGIN_TOKEN", "token");
        AppTestHelper.savePreference("PREF_CHAYNS_ID_ENABLED", "true");
        // The video is saved before launch, so the cover plays it on start-up without any event
        // being posted.
        saveVideo();
        launch();
        MediaPlayer player = player();
        assertTrue(player.isPlaying());
        m_activity.findViewById(R.id.tvMenuHeaderUserName).performClick();
        AppTestHelper.idle(100);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

        // Pausing stops the player, and the manager misses events: a new user image posted while
        // paused leaves the profile image hidden.
        m_controller.pause();
        assertFalse(player.isPlaying());
        AppTestHelper.saveImage(AppTestHelper.userImagePath(), 60, 60, Color.BLUE, Bitmap.CompressFormat.JPEG);
        EventBus.getInstance().post(new OnUserImageChanged(true));
        AppTestHelper.idle(100);
        assertEquals(View.GONE, m_activity.findViewById(R.id.chaynsProfileImage).getVisibility());

        // On resume the same player plays again and the popup has been closed; the same event
        // posted now shows the image.
        m_controller.resume();
        AppTestHelper.idle(100);
        assertTrue(player.isPlaying());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        EventBus.getInstance().post(new OnUserImageChanged(true));
        AppTestHelper.idle(100);
        assertEquals(View.VISIBLE, m_activity.findViewById(R.id.chaynsProfileImage).getVisibility());

        // Closing here and nulling the field keeps @After from closing again; by then the player
        // has been released, so its shadow state is END.
        AppTestHelper.close(m_controller);
        m_controller = null;
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
