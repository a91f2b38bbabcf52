/*
 * Launches SlitteActivity, once with nothing saved and once with a saved user image, and checks
 * the header's start state. It checks the toolbar colour from ColorManager, the ID glyph against
 * the profile image, the menu's single header with its placeholder, and the default cover. Native
 * graphics mode lets the test read real pixels from the cover bitmap.
 */
package com.Renrivo.android.slitte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.icons.IconManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app starts and sets up its header.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HeaderStartTest {

    @Test
    public void startWithNothingSavedSetsUpTheHeader() {
        ActivityController<SlitteActivity> controller = AppTestHelper.launch();
        SlitteActivity activity = controller.get();

        // The toolbar's background must be a ColorDrawable with ColorManager's toolbar colour.
        assertEquals(ColorManager.getINSTANCE().getToolbar(), ((ColorDrawable) activity.findViewById(R.id.tbMain).getBackground()).getColor());
        TextView glyph = (TextView) activity.findViewById(R.id.itvChaynsIDKeyLoggedIn);
        // The glyph shows IconManager's icon-font string for that key; with no user image it is
        // visible and the profile image is gone.
        assertEquals(IconManager.getINSTANCE().getFontAwesomeIcon("ts_chayns"), glyph.getText().toString());
        assertEquals(View.VISIBLE, glyph.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.chaynsProfileImage).getVisibility());

        ListView menu = (ListView) activity.findViewById(R.id.tabs_listview);
        // The menu has exactly one header view, at position 0, and that row holds the placeholder.
        assertEquals(1, menu.getHeaderViewsCount());
        assertNotNull(((View) menu.getAdapter().getView(0, null, menu)).findViewById(R.id.vMenuHeaderPlaceholder));

        Bitmap cover = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ivMainImageView)).getDrawable()).getBitmap();
        // With no cover saved, the cover still shows a bitmap, and its first pixel has this fixed
        // colour.
        assertEquals(Color.rgb(0x7F, 0xB3, 0xD5), cover.getPixel(0, 0));
        AppTestHelper.close(controller);
    }

    @Test
    public void startWithSavedUserImageShowsItInsteadOfTheGlyph() throws Exception {
        // The image is written before launch so start-up finds it at the user image path.
        AppTestHelper.saveImage(AppTestHelper.userImagePath(), 60, 60, Color.RED, Bitmap.CompressFormat.JPEG);
        ActivityController<SlitteActivity> controller = AppTestHelper.launch();
        SlitteActivity activity = controller.get();

        ImageView userImage = (ImageView) activity.findViewById(R.id.chaynsProfileImage);
        assertEquals(View.VISIBLE, userImage.getVisibility());
        assertNotNull(userImage.getDrawable());
        // The glyph and the profile image swap: whichever is shown, the other is GONE.
        assertEquals(View.GONE, activity.findViewById(R.id.itvChaynsIDKeyLoggedIn).getVisibility());
        AppTestHelper.close(controller);
    }
}
