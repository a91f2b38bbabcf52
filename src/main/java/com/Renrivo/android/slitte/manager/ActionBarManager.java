/*
 * Drives a collapsible header above a side menu list and a web view. It moves the header bar by
 * scroll deltas from the list or from onTappScroll callers, and shifts the cover image, second
 * layer and video at slower rates. It keeps a list placeholder as tall as the bar. It listens on
 * the event bus for user image, ID area and background image changes, and rebuilds the badge, a
 * popup menu and the cover layers on the UI thread. Bar heights come from the screen width and the
 * cover image's aspect ratio, and are kept in static fields that the static getters and every
 * instance share. The host activity must be a SlitteActivity, and must call onResume, onPause and
 * onDestroy so video playback and bus registration follow its lifecycle.
 */
package com.Renrivo.android.slitte.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.IconTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Renrivo.android.chayns.api.models.Image;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.icons.IconManager;
import com.Renrivo.android.icons.iconify.Iconify;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.WebActivity;
import com.Renrivo.android.slitte.animation.ActionBarShowAnimation;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.data.NewImageLoader;
import com.Renrivo.android.slitte.data.model.ChaynsIDAreaData;
import com.Renrivo.android.slitte.data.model.ChaynsIDAreaDatas;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnBackgroundImageUpdate;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.fragments.base.OnTappScrollInterface;
import com.Renrivo.android.slitte.network.events.OnChaynsIDAreaUpdateEvent;
import com.Renrivo.android.slitte.network.events.OnUserImageChanged;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.callbacks.ICallback;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.widgets.FadeView;
import com.Renrivo.android.slitte.widgets.VideoTextureView;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class ActionBarManager implements OnTappScrollInterface {
    private final String TAG = ActionBarManager.class.getName();

    private static final int  COVER_FADE_DURATION = 800;
    /**
     * Pixel height of the cover area, written by calculateRawActionBarHeight and set to 0 whenever
     * a resize is needed; static, so all instances and the static getters share it.
     */
    private static       int  m_actionBarHeight;
    /**
     * Height for the web view, written by calculateRawActionBarHeight and
     * getActionBarHeightForWebView; reset to 0 together with m_actionBarHeight.
     */
    private static       int  m_actionBarHeightForWebView;
    /**
     * Static flag that gates both the cover loading and the height calculation; while it is false
     * the raw bar height is 0.
     */
    private static       boolean hasTitleImage;
    /**
     * True while hideTitleImage has hidden the cover; it then acts like hasTitleImage being false
     * for height and image loading.
     */
    private static       boolean titleImageToggled;
    /**
     * Set by onTappScroll when the bar's translation reaches its fully collapsed value
     * (menuSlide); cleared by showActionBar.
     */
    private        boolean actionBarScrolledUp;
    /**
     * Visibility of m_vChaynsId as last seen by onChaynsIDAreaUpdateEvent; it decides whether two
     * header rows or one are added to the bar height.
     */
    private static       boolean chaynsIDVisible;

    /**
     * Set by onTappScroll: true when the ID area is fully shown under the bar, false when it is
     * shifted or the scroll branch was skipped; passed to resizeAppIcon.
     */
    public boolean actionBarBig;
    /**
     * Last measured height of each list row, keyed by adapter position; getListViewScrollY sums it
     * to estimate the scroll offset.
     */
    private SparseIntArray m_scrollItemsHeight;
    private Activity m_activity;
    private Toolbar  m_toolbar;

    private ListView           m_lvLeftMenu;
    private CircleImageView    m_circleUserImageView;
    private TextView m_tvChaynsLogo;
    private View               m_rlActionBar;
    private TextView   m_chaynsIdBadgeTV;
    private TextView   m_tvMenuHeaderUserName;
    private View               m_vMenuHeaderPlaceholder;
    private View               m_rlActionBarContent;
    private FadeView m_ivTitleImage;
    private FadeView m_ivSecondLayer;
    private VideoTextureView   m_vtvVideo;
    private RelativeLayout     m_rlChaynsIDAreaMore;
    private View               m_vChaynsId;
    /**
     * Popup built on each click in the ID area; onResume and resizeActionBar dismiss it if it
     * exists.
     */
    PopupWindow popup_l;
    LinearLayout menuLayout;
    /**
     * Last bitmap shown in the title layer; used to skip re-showing an identical image and to
     * choose the fade-in path for the video.
     */
    private Bitmap  lastCoverImageBitmap;
    private Bitmap lastCoverSecondLayerBitmap;

    /**
     * Scroll offset from the previous onScroll call; the difference to the new offset is the delta
     * passed to onTappScroll.
     */
    private int     lastScrollY;
    /**
     * Set by openMenu and cleared by closeMenu; it decides whether list scrolls drive the bar and
     * whether onTappScroll scrolls the web view or the list.
     */
    private boolean menuOpend;

    /**
     * Pixel delta above which a downward drag while the bar is collapsed counts as a fast fling
     * and brings the bar partly back in one step.
     */
    private static final int SCROLL_SPEED_THRESHOLD = 120;

    /**
     * Finds all views, registers on the event bus and shows the saved user image if one exists.
     * hasTitleImage is static and is set to false here first; it keeps that value when the layout
     * has no action bar, which has no title image views.
     */
    public ActionBarManager(final Activity _activity, boolean _hasTitleImage, boolean _activateToolbar) {
        // The activity is kept for view lookups, popups, runOnUiThread and the casts to
        // SlitteActivity in the scroll and resize code.
        m_activity = _activity;
        // The toolbar is only looked up and colored when requested; otherwise m_toolbar stays
        // null.
        if (_activateToolbar) {
            m_toolbar = (Toolbar) _activity.findViewById(R.id.tbMain);
            m_toolbar.setBackgroundColor(ColorManager.getINSTANCE().getToolbar());
        }
        m_vChaynsId = _activity.findViewById(R.id.vChaynsId);
        hasTitleImage = false;
        m_rlActionBar = _activity.findViewById(R.id.rlActionBar);
        m_lvLeftMenu = (ListView) _activity.findViewById(R.id.tabs_listview);
        m_tvMenuHeaderUserName = (TextView) _activity.findViewById(R.id.tvMenuHeaderUserName);
        m_rlChaynsIDAreaMore = (RelativeLayout)_activity.findViewById(R.id.chaynsIDAreaMore);
        m_chaynsIdBadgeTV = (TextView) _activity.findViewById(R.id.ChaynsIdBadge);
        m_circleUserImageView = (CircleImageView) _activity.findViewById(R.id.chaynsProfileImage);
        m_tvChaynsLogo = (TextView) _activity.findViewById(R.id.itvChaynsIDKeyLoggedIn);
        m_tvChaynsLogo.setText(IconManager.getINSTANCE().getFontAwesomeIcon(Iconify.IconValue.ts_chayns.name()));
        m_tvChaynsLogo.setTextColor(ColorManager.getINSTANCE().getChaynsIDText());
        ((TextView) _activity.findViewById(R.id.itvChaynsIDKeyLoggedIn)).setText(IconManager.getINSTANCE().getFontAwesomeIcon(Iconify.IconValue.ts_chayns.name()));
        ((TextView) _activity.findViewById(R.id.itvChaynsIDKeyLoggedIn)).setTextColor(ColorManager.getINSTANCE().getChaynsIDText());

        // The header is inflated with the list as parent only to get layout params; addHeaderView
        // with isSelectable false makes it a header that cannot be selected.
        LayoutInflater inflater = LayoutInflater.from(SlitteApp.getAppContext());
        View menuHeader = inflater.inflate(R.layout.menu_header, m_lvLeftMenu, false);
        m_vMenuHeaderPlaceholder = menuHeader.findViewById(R.id.vMenuHeaderPlaceholder);
        if (m_lvLeftMenu != null) {
            menuHeader.setBackgroundColor(ColorManager.getINSTANCE().getTappBackground());
            m_lvLeftMenu.addHeaderView(menuHeader, null, false);
        }

        // Layouts without rlActionBar skip all cover setup, so the title image, second layer and
        // video fields stay null there.
        if (m_rlActionBar != null) {
            m_rlActionBarContent = m_rlActionBar.findViewById(R.id.rlActionBarContent);
            m_rlActionBarContent.setVisibility(_hasTitleImage ? View.VISIBLE : View.GONE);
            hasTitleImage = _hasTitleImage;
            m_ivTitleImage = (FadeView) m_rlActionBar.findViewById(R.id.ivMainImageView);
            m_ivSecondLayer = (FadeView) m_rlActionBar.findViewById(R.id.ivSecondLayer);
            m_vtvVideo = (VideoTextureView) m_rlActionBar.findViewById(R.id.vtvVideo);
            // resizeActionBar is called before the first image load so that the content view and
            // placeholder get a height from the cover file's bounds at once.
            resizeActionBar();
            onBackgroundImageUpdate(new OnBackgroundImageUpdate(true));
        }
        // The instance starts registered, so the first onResume registers it a second time;
        // onResume catches any exception from that.
        EventBus.getInstance().register(this);

        m_scrollItemsHeight = new SparseIntArray();

        if (m_lvLeftMenu != null) {
            // Turns list scrolling into bar movement while the menu is open.
            m_lvLeftMenu.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    int scrollY = getListViewScrollY();
                    // Only while the menu is open and the placeholder is shown; the delta is
                    // negated, so scrolling the list down (scrollY growing) gives a negative
                    // _scrollY that pushes the bar up.
                    if (menuOpend && m_vMenuHeaderPlaceholder.getVisibility() == View.VISIBLE) {
                        onTappScroll(-(scrollY - lastScrollY), scrollY);
                    }
                    lastScrollY = scrollY;
                }
            });
        }

        // Shows the stored user image, decoded down toward a square of user_image_height, or the
        // logo text when no file is there.
        if (FileManager.existsFile(FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.chaynsUserImage, "userimage.jpg"))) {
            File file = new File(FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.chaynsUserImage, "userimage.jpg"));
            if (file.exists()) {
                Bitmap myBitmap = decodeSampledBitmap(file.getAbsolutePath(), (int) SlitteApp.getAppContext().getResources().getDimension(R.dimen.user_image_height), (int) SlitteApp.getAppContext().getResources().getDimension(R.dimen.user_image_height));
                m_circleUserImageView.setImageBitmap(myBitmap);
                m_circleUserImageView.setVisibility(View.VISIBLE);
                m_tvChaynsLogo.setVisibility(View.GONE);
            } else {
                m_circleUserImageView.setVisibility(View.GONE);
                m_tvChaynsLogo.setVisibility(View.VISIBLE);
            }
        } else {
            m_circleUserImageView.setVisibility(View.GONE);
            m_tvChaynsLogo.setVisibility(View.VISIBLE);
        }
        // A null event is passed only to apply the login and ID area state once; the event
        // argument is not read.
        onChaynsIDAreaUpdateEvent(null);
    }

    /**
     * Estimates the list's pixel scroll offset from the first visible row's top and the heights
     * stored for earlier rows; returns 0 when the list is missing or empty.
     */
    private int getListViewScrollY() {
        View v = null;
        if (m_lvLeftMenu != null)
            v = m_lvLeftMenu.getChildAt(0);
        int scrollY = 0;
        if (v != null) {
            int position = m_lvLeftMenu.getFirstVisiblePosition();
            int top = v.getTop();
            // The height of the current first row is refreshed on each call, so
            // m_scrollItemsHeight holds the last height seen for every position that has been
            // first.
            m_scrollItemsHeight.delete(position);
            m_scrollItemsHeight.put(position, v.getHeight());
            int totalheight = 0;
            // Positions never measured give 0 from SparseIntArray.get, so the offset is only as
            // exact as the rows seen so far.
            for (int j = position; j >= 0; j--) {
                totalheight += m_scrollItemsHeight.get(j);
            }
            // Example: row 0 stored at 300, row 1 now first with height 100 and top -40:
            // totalheight 400, scrollY = 40 + 400 - 100 = 340.
            scrollY = -top + totalheight - v.getHeight();
        }
        return scrollY;
    }

    @Override
    public void onTappScroll(int _scrollY, int _currentScrollY) {
        // menuSlide is the negative translation at which the bar is fully collapsed: minus the bar
        // height, plus one header row when the ID area is hidden. Example: height 500 and row 56
        // give -500 with the ID area shown and -444 without.
        float menuSlide = -(m_rlActionBar.getHeight() - (m_vChaynsId.getVisibility() == View.VISIBLE ? 0 : SlitteApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.menu_header_user_height_normal)));
        // Runs when the bar is partly collapsed, when a positive delta arrives while the bar is at
        // or above 0, or when a delta above SCROLL_SPEED_THRESHOLD arrives with the bar collapsed;
        // in any other case actionBarBig is just cleared.
        if ((m_rlActionBar.getTranslationY() > menuSlide && m_rlActionBar.getTranslationY() <= 0) || (_scrollY > 0 && m_rlActionBar.getTranslationY() <= 0) || (actionBarScrolledUp && _scrollY > SCROLL_SPEED_THRESHOLD)) {
            // Candidate translation: current translation plus the delta, clamped to [menuSlide, 0]
            // further down.
            float scrollY = m_rlActionBar.getTranslationY() + _scrollY;
            // Computed before clamping; the ID area offset at the end is derived from it.
            float menuHeaderMargin = menuSlide - scrollY;
            // True when the delta is larger than the whole collapse distance or the content is
            // scrolled past it.
            if ((-_scrollY < menuSlide || _currentScrollY > -menuSlide)) {
                if (_currentScrollY > -menuSlide) {
                    // Past the collapse distance, slow downward deltas with the bar collapsed, and
                    // downward deltas while the ID area is unshifted, leave everything unchanged.
                    if ((actionBarScrolledUp && _scrollY > 0 && _scrollY < SCROLL_SPEED_THRESHOLD) || (_scrollY > 0 && m_vChaynsId.getTranslationY() == 0))
                        return;
                    // When the ID area is shifted further up than its own height, the bar snaps to
                    // fully collapsed.
                    if (!(m_vChaynsId.getTranslationY() >= -m_vChaynsId.getHeight()))
                        scrollY = menuSlide;

                } else {
                    // A large jump while the content is near the top snaps the bar fully open.
                    scrollY = 0;
                }
            }
            // With the menu closed the list header follows the bar; with it open the web view is
            // scrolled, to the bar height once the bar is fully collapsed.
            if (!menuOpend && m_lvLeftMenu != null) {
                m_lvLeftMenu.setSelectionFromTop(0, (int) scrollY);
            }
            if (menuOpend) {
                ((SlitteActivity) m_activity).scrollWebView(menuSlide != scrollY ? _currentScrollY : m_rlActionBar.getHeight());
            }
            // Clamps the translation: never below the bar's resting place (0) and never above full
            // collapse (menuSlide).
            if (scrollY > 0) {
                scrollY = 0;
            }
            if (scrollY < menuSlide) {
                scrollY = menuSlide;
            }
            // Fast fling downward while collapsed and scrolled past the slide: the ID area is
            // reset and the bar comes back by the ID area's height only. The early return leaves
            // actionBarScrolledUp true.
            if (actionBarScrolledUp && _scrollY > SCROLL_SPEED_THRESHOLD && _currentScrollY > -menuSlide) {
                m_vChaynsId.setTranslationY(0);
                m_rlActionBar.setTranslationY(menuSlide + m_vChaynsId.getHeight());
                return;
            }
            actionBarScrolledUp = scrollY == menuSlide;

            // While the overshoot past full collapse is at most the ID area height, the ID area
            // moves with it. Example: menuSlide -444, scrollY -400, height 56: margin -44,
            // translation -(-44 + 56) = -12.
            if (menuHeaderMargin * -1 <= m_vChaynsId.getHeight()) {
                m_vChaynsId.setTranslationY((menuHeaderMargin + m_vChaynsId.getHeight()) * -1);
                actionBarBig = false;
            } else {
                m_vChaynsId.setTranslationY(0);
                actionBarBig = true;

            }
            m_rlActionBar.setTranslationY(scrollY);
            // parallax: the cover layers move slower than the action bar
            m_ivTitleImage.setTranslationY((scrollY * -1) * 0.55F);
            // Example: bar translation -200 moves the title image and video down by 110 and the
            // second layer by 86, so they lag the bar.
            m_ivSecondLayer.setTranslationY((scrollY * -1) * 0.43F);
            m_vtvVideo.setTranslationY((scrollY * -1) * 0.55F);

        }else
            actionBarBig=false;

        // The app icon size follows actionBarBig only while the menu is open.
        if (menuOpend) {
            ((SlitteActivity) m_activity).resizeAppIcon(actionBarBig);
        }
    }

    @Override
    public void showActionBar() {
        // Does nothing when the bar is already at rest (translation 0 or above) or absent.
        if (m_rlActionBar != null && m_rlActionBar.getTranslationY() < 0) {
            ActionBarShowAnimation anim = new ActionBarShowAnimation(m_rlActionBar, null);
            // The parallax layers and the ID area are reset at once; only the bar itself is
            // animated back.
            if (m_ivTitleImage != null) {
                m_ivTitleImage.setTranslationY(0);
            }
            if (m_ivSecondLayer != null) {
                m_ivSecondLayer.setTranslationY(0);
            }
            if (m_vtvVideo != null) {
                m_vtvVideo.setTranslationY(0);
            }
            if (m_vChaynsId != null) {
                m_vChaynsId.setTranslationY(0);
            }
            m_rlActionBar.startAnimation(anim);
            // Clearing this lets the next onTappScroll treat the bar as open again.
            actionBarScrolledUp = false;
        }
    }

    public void openMenu() {
        // With the bar collapsed the placeholder is hidden, and the list jumps to the first row
        // after the header if it was shown. Otherwise the placeholder is shown so the list starts
        // below the bar.
        if (m_vMenuHeaderPlaceholder != null) {
            if (actionBarScrolledUp) {
                if (m_vMenuHeaderPlaceholder.getVisibility() == View.VISIBLE) {
                    m_lvLeftMenu.setSelectionAfterHeaderView();
                }
                m_vMenuHeaderPlaceholder.setVisibility(View.GONE);
            } else {
                m_vMenuHeaderPlaceholder.setVisibility(View.VISIBLE);
            }
        }
        // Also enables the list scroll listener's calls to onTappScroll, which need the
        // placeholder to be visible as well.
        menuOpend = true;
    }

    public void closeMenu() {
        menuOpend = false;
    }

    @Override
    public float getScrollY() {
        // The bar's translation, between menuSlide and 0 after onTappScroll; 0 for layouts without
        // a bar.
        if (m_rlActionBar != null) {
            return m_rlActionBar.getTranslationY();
        } else {
            return 0;
        }
    }

    @Subscribe
    public void onUserImageChanged(OnUserImageChanged event) {
        // Reacts only when the event marks a user image change and FileManager reports the file;
        // the decode runs on the posting thread and only the view updates go to the UI thread.
        if (event.isUserImageChange() && FileManager.existsFile(FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.chaynsUserImage, "userimage.jpg"))) {
            File file = new File(FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.chaynsUserImage, "userimage.jpg"));
            // The second existence check decides between showing the new image and going back to
            // the logo text.
            if (file.exists()) {
                final Bitmap myBitmap = decodeSampledBitmap(file.getAbsolutePath(), (int) SlitteApp.getAppContext().getResources().getDimension(R.dimen.user_image_height), (int) SlitteApp.getAppContext().getResources().getDimension(R.dimen.user_image_height));
                m_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m_circleUserImageView.setImageBitmap(myBitmap);
                        m_circleUserImageView.setVisibility(View.VISIBLE);
                        m_tvChaynsLogo.setVisibility(View.GONE);
                    }
                });
            } else {
                m_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m_circleUserImageView.setVisibility(View.GONE);
                        m_tvChaynsLogo.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    @Subscribe
    public void onChaynsIDAreaUpdateEvent(OnChaynsIDAreaUpdateEvent _event) {
        if (m_activity != null) {

            System.out.println("onChaynsIDAreaUpdateEvent");
            // All work runs on the UI thread because it changes views and popups.
            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                            // The ID area is shown only when the user is logged in and the setting
                            // is on; otherwise it is hidden, and in both cases the tabs are
                            // refreshed.
                            if (LoginManager.getInstance().isLoggedIn() && SettingsManager.getINSTANCE().isChaynsIDEnabled()) {
                        if (m_vChaynsId != null) {
                            m_vChaynsId.setVisibility(View.VISIBLE);
                        }
                        final ChaynsIDAreaDatas chaynsIDAreaDatas = UserManager.getINSTANCE().getChaynsIDAreaDatas();

                        m_tvMenuHeaderUserName.setTextColor(ColorManager.getINSTANCE().getChaynsIDIcon());
                        m_tvMenuHeaderUserName.setText(LoginManager.getInstance().getFirstName());
                        // Badge = sum of the integer texts of entries that have data and are
                        // visible. Example: visible texts "2" and "3" and a hidden "5" give 5.
                        // Integer.parseInt throws on text that is not an integer.
                        Integer badgeCount = 0;
                        if (chaynsIDAreaDatas != null && chaynsIDAreaDatas.getDatas() != null) {
                            for (int i = 0; i < chaynsIDAreaDatas.getDatas().size(); i++) {
                                    if (chaynsIDAreaDatas.getDatas().get(i).getData() != null && chaynsIDAreaDatas.getDatas().get(i).getData().isVisible()) {
                                        if (chaynsIDAreaDatas.getDatas().get(i).getData().getText() != null) {
                                            badgeCount = badgeCount + Integer.parseInt(chaynsIDAreaDatas.getDatas().get(i).getData().getText());
                                        }
                                    }
                                }
                            }
                            if (badgeCount > 0) {
                                m_chaynsIdBadgeTV.setVisibility(View.VISIBLE);
                            } else {
                                m_chaynsIdBadgeTV.setVisibility(View.GONE);
                            }
                        m_chaynsIdBadgeTV.setText("" + badgeCount);

                        // One listener shared by the name, badge, user image and logo; each click
                        // builds a new popup from the current area data.
                        View.OnClickListener klickList = new View.OnClickListener() {

                            @Override
                            public void onClick(final View v) {

                                LayoutInflater layoutInflater = (LayoutInflater) m_activity.getSystemService(m_activity.LAYOUT_INFLATER_SERVICE);
                                ColorManager.getINSTANCE().getBodyText();
                                View popupView = layoutInflater.inflate(R.layout.menu_header_chayns_id_area, null);
                                menuLayout = (LinearLayout)popupView.findViewById(R.id.menu_layout);
                                Button arrow = (Button)popupView.findViewById(R.id.chaynsid_arrow);
                                TextView tvUserName = (TextView)popupView.findViewById(R.id.tvUserName);
                                tvUserName.setText(LoginManager.getInstance().getFirstName() + " " + LoginManager.getInstance().getLastName());
                                tvUserName.setTextColor(ColorManager.getINSTANCE().getChaynsIDText());

                                Animation slide = AnimationUtils.loadAnimation(m_activity , R.anim.slide_down);
                                popupView.setAnimation(slide);



                                // The popup has a fixed width from resources, takes the height of
                                // its content, and is focusable so it takes key input.
                                popup_l = new PopupWindow(popupView);
                                popup_l.setWidth(SlitteApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.chayns_id_popup_width));
                                    popup_l.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                                    popup_l.setFocusable(true);

                                // On Lollipop and later the menu and arrow get elevation; on Jelly
                                // Bean MR2 and older the arrow layout gets margins instead and the
                                // popup is dismissed by outside touches.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    menuLayout.setElevation(15);
                                    arrow.setElevation(15);
                                } else
                                    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2){
                                        System.out.println("Hello JELLY_BEAN");
                                        RelativeLayout menuArrowLo = (RelativeLayout) popupView.findViewById(R.id.menu_arrow);
                                        RelativeLayout.LayoutParams lP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.WRAP_CONTENT);
                                        lP.setMargins(0,0,SlitteApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.chayns_id_menu_margin_right),SlitteApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.chayns_id_menu_margin_bottom));
                                        menuArrowLo.setLayoutParams (lP);
                                        popup_l.setOutsideTouchable(true);
                                    }
                                // A transparent background drawable is set so the popup's own
                                // layout gives the visible shape.
                                popup_l.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                                // One row is added per entry; with no entries the popup holds only
                                // the user name and arrow.
                                if (chaynsIDAreaDatas != null && chaynsIDAreaDatas.getDatas() != null && chaynsIDAreaDatas.getDatas().size() > 0) {
                                    LayoutInflater inflater = LayoutInflater.from(SlitteApp.getAppContext());
                                    for (int i = 0; i < chaynsIDAreaDatas.getDatas().size(); i++) {
                                        ChaynsIDAreaData chaynsIDAreaData = chaynsIDAreaDatas.getDatas().get(i);
                                        int textColor = ColorManager.getINSTANCE().getChaynsIDText();
                                        // Entries that have data and are marked highlighted use
                                        // the highlight color for icon and name.
                                        if (chaynsIDAreaData.getData() != null && chaynsIDAreaData.isHighlight()) {
                                            textColor = ColorManager.getINSTANCE().getChaynsIDHighlighted();
                                        }
                                        // Rows take layout params from m_rlChaynsIDAreaMore but
                                        // are added to the popup's menuLayout.
                                        View item = inflater.inflate(R.layout.item_chayns_id, m_rlChaynsIDAreaMore, false);
                                        // The entry is stored as the tag so the shared click
                                        // handler can read it back from the clicked view.
                                        item.setTag(chaynsIDAreaDatas.getDatas().get(i));
                                        IconTextView itemIconTextView = (IconTextView) item.findViewById(R.id.itemChaynsIdItv);
                                        TextView tvName = (TextView) item.findViewById(R.id.itemChaynsIdNameTv);
                                        TextView tvID = (TextView) item.findViewById(R.id.itemChaynsIdtv);
                                        itemIconTextView.setTextColor(textColor);
                                        tvName.setTextColor(textColor);

                                        // createFromAsset throws a RuntimeException when the font
                                        // asset is missing; the row then keeps its default
                                        // typeface.
                                        try {
                                            final Typeface customFontTypeface = Typeface.createFromAsset(SlitteApp.getAppContext().getAssets(), "Roboto-Light.ttf");
                                            tvName.setTypeface(Typeface.create(customFontTypeface, Typeface.NORMAL));
                                        } catch (RuntimeException ex){
                                            Log.d(TAG,"Font asset not found");
                                        }

                                        if (chaynsIDAreaData.getIcon() != null) {
                                            itemIconTextView.setText(IconManager.getINSTANCE().getFontAwesomeIcon(chaynsIDAreaData.getIcon()), TextView.BufferType.NORMAL);
                                        }
                                        if (chaynsIDAreaData.getTapp() != null && chaynsIDAreaData.getTapp().getShowName() != null) {
                                            tvName.setText(chaynsIDAreaData.getTapp().getShowName());
                                        }

                                        // Rows without data text hide the ID text view.
                                        if (chaynsIDAreaData.getData() != null && chaynsIDAreaData.getData().getText() != null){
                                            tvID.setText(chaynsIDAreaData.getData().getText());
                                        }else {
                                            tvID.setVisibility(View.GONE);
                                        }

                                        item.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                ChaynsIDAreaData _chaynsIDAreaData = (ChaynsIDAreaData) v.getTag();
                                                if (_chaynsIDAreaData != null) {
                                                    // Disabled entries return before dismiss, so the
                                                    // popup stays open.
                                                    if (_chaynsIDAreaData.getData() != null && _chaynsIDAreaData.getData().isDisable())
                                                        return;
                                                    // An entry with a tapp posts a tab selection with
                                                    // its URL parameters joined by "&" (for a and b:
                                                    // "a&b"), after storing any callback under the tapp
                                                    // id. Otherwise a URL opens WebActivity with a Tab
                                                    // holding the icon and URL.
                                                    if (_chaynsIDAreaData.getTapp() != null) {
                                                        System.out.println("chaynsIDAreaDatas clicked");
                                                        String params = null;
                                                        if (_chaynsIDAreaData.getTapp().getUrlParams() != null && _chaynsIDAreaData.getTapp().getUrlParams().size() > 0) {
                                                            params = StringUtils.join(_chaynsIDAreaData.getTapp().getUrlParams(), "&");
                                                        }
                                                        if (_chaynsIDAreaData.getTapp().getCallback() != null) {
                                                            SlitteApp.addTappCallback(_chaynsIDAreaData.getTapp().getId(), _chaynsIDAreaData.getTapp().getCallback());
                                                        }
                                                        EventBus.getInstance().post(new OnSelectTapEvent(_chaynsIDAreaData.getTapp().getId(), params, OnSelectTapEvent.TapEventType.TAPPID, false));
                                                    } else if (_chaynsIDAreaData.getUrl() != null) {
                                                        final Intent intent = new Intent(m_activity, WebActivity.class);
                                                        final Tab webTab = new Tab();
                                                        webTab.setIcon(_chaynsIDAreaData.getIcon());
                                                        webTab.setUrl(_chaynsIDAreaData.getUrl());
                                                        intent.putExtra("INTENT_EXTRA_TAPP", webTab);
                                                        m_activity.startActivity(intent);
                                                    }
                                                }
                                                // Every enabled click, even one with neither tapp
                                                // nor URL, closes the popup.
                                                popup_l.dismiss();
                                            }
                                        });
                                        menuLayout.addView(item);
                                        }
                                }
                                int x = 0, y = 0;
                                Rect rectf = new Rect();
                                int[] loc = new int[2];

                                DisplayMetrics metrics = SlitteApp.getAppContext().getResources().getDisplayMetrics();
                                int densityDpi = ((int) (metrics.density * DisplayMetrics.DENSITY_DEFAULT));
                                System.out.println("densityDpi: " + densityDpi);
                                    int y2 = 0;
                                View refView = null;
                                // The popup is anchored under the badge when it is shown, with an
                                // extra calibration offset, and under the user name otherwise.
                                if(m_chaynsIdBadgeTV.getVisibility()==View.VISIBLE) {
                                    m_chaynsIdBadgeTV.getGlobalVisibleRect(rectf);
                                    m_chaynsIdBadgeTV.getLocationInWindow(loc);
                                    y2 = rectf.bottom+SlitteApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.chayns_id_popup_calipration);
                                    refView = m_chaynsIdBadgeTV;
                                }else {
                                    m_tvMenuHeaderUserName.getGlobalVisibleRect(rectf);
                                    m_tvMenuHeaderUserName.getLocationInWindow(loc);
                                    y2 = rectf.bottom;
                                    refView = m_tvMenuHeaderUserName;
                                }

                                // The popup's right edge is aligned with the anchor's right edge,
                                // then both coordinates are shifted by the offset dimensions.
                                // Example: right 1000, width 600, offset 20 gives x 420.
                                x = rectf.right - SlitteApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.chayns_id_popup_width) + SlitteApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.chayns_id_popup_offset_x);
                                y = y2 + SlitteApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.chayns_id_popup_offset_y);

                                final int xPos = x;
                                final int yPos = y;
                                final View view = refView;
                                // showAtLocation is posted to the anchor view, so it runs after
                                // this handler returns, and the animation style set below is
                                // already in place.
                                refView.post(new Runnable() {
                                    public void run() {
                                        popup_l.showAtLocation(view, Gravity.NO_GRAVITY, xPos , yPos);
                                    }
                                });

                                System.out.println("x: " + x + ", y: " + rectf.top + ", width: " + rectf.width());
                                popup_l.setAnimationStyle(R.style.Translucent);
                            }

                        };
                        // The listeners are set again on every update, so each click uses the area
                        // data read in that update.
                        m_tvMenuHeaderUserName.setOnClickListener(klickList);
                        m_chaynsIdBadgeTV.setOnClickListener(klickList);
                        m_circleUserImageView.setOnClickListener(klickList);
                        m_tvChaynsLogo.setOnClickListener(klickList);
                        m_rlChaynsIDAreaMore.removeAllViews();
                        TabManager.getINSTANCE().refeshTabs();
                    } else {
                        if (m_vChaynsId != null) {
                            m_vChaynsId.setVisibility(View.GONE);
                        }
                        TabManager.getINSTANCE().refeshTabs();
                    }
                    // A change is a mismatch between the view's visibility now and chaynsIDVisible
                    // from the previous update.
                    boolean changed = false;
                    if(m_vChaynsId != null) {
                        if ((m_vChaynsId.getVisibility() == View.VISIBLE && !chaynsIDVisible) || (m_vChaynsId.getVisibility() == View.GONE && chaynsIDVisible))
                            changed = true;
                    }


                    if(m_vChaynsId != null)
                        chaynsIDVisible = m_vChaynsId.getVisibility() == View.VISIBLE;

                    // A change means one header row is added or removed, so the stored heights are
                    // zeroed and the views and bar sizes are computed again.
                    if(changed)
                    {
                        m_actionBarHeightForWebView = 0;
                        m_actionBarHeight = 0;
                        ((SlitteActivity) m_activity).recalculateViews();
                        resizeActionBar();
                    }

                }
            });
        }
    }

    @Subscribe
    public void onBackgroundImageUpdate(final OnBackgroundImageUpdate _event) {
        // Does nothing unless a title image is configured and not toggled off. The same condition
        // gates calculateRawActionBarHeight.
        if (hasTitleImage && !titleImageToggled) {
            // The screen width is the target decode width for every cover layer.
            WindowManager wm = (WindowManager) SlitteApp.getAppContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            final int width = size.x;

            // Tapp-specific files take priority over the global background files in every layer
            // below.
            final File videoTappFile = new File(FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.TappCover, "background_title_video.mp4", String.valueOf(SlitteApp.getCurrentTappId())));
            final File coverTappFile = new File(FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.TappCover, "background_image.png", String.valueOf(SlitteApp.getCurrentTappId())));
            final File secondLayerTappFile = new File(FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.TappCover, "background_second_layer.png", String.valueOf(SlitteApp.getCurrentTappId())));
            final File coverFile = new File(FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.BackgroundImage, "background_image.png"));
            final File secondLayerFile = new File(FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.BackgroundImage, "background_second_layer.png"));

            // The video part only runs for an event that is passed in on a device where
            // isProductDevice is false; otherwise the video view is not changed.
            if (_event != null && !SlitteApp.isProductDevice()) {
                final File imageFile = new File(FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.BackgroundImage, "background_title_video.mp4"));
                if (m_vtvVideo != null) {
                    // The video is stopped and hidden when there is no tapp video and either no
                    // global video exists or a tapp cover exists.
                    if (!videoTappFile.exists() && (!imageFile.exists() || coverTappFile.exists())) {
                        m_vtvVideo.post(new Runnable() {
                            @Override
                            public void run() {
                                m_vtvVideo.stop();
                                m_vtvVideo.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        // delay stays 0 unless the cover changes, in which case the video starts
                        // at alpha 0 and fades in after COVER_FADE_DURATION.
                        long delay = 0;
                        File usedFile;
                        if (videoTappFile.exists())
                            usedFile = videoTappFile;
                        else
                            usedFile = imageFile;

                        File usedCover;
                        if (coverTappFile.exists())
                            usedCover = coverTappFile;
                        else
                            usedCover = coverFile;


                        // This decode runs on the calling thread; a failed decode of the tapp
                        // cover falls back to the global cover file.
                        if (usedCover.exists()) {
                            Bitmap tmpBitmap = decodeSampledBitmap(usedCover.getAbsolutePath(), width, (int) SlitteApp.getAppContext().getResources().getDimension(R.dimen.actionbar_title_image_height));
                            if (tmpBitmap == null) {
                                tmpBitmap = decodeSampledBitmap(coverFile.getAbsolutePath(), width, (int) SlitteApp.getAppContext().getResources().getDimension(R.dimen.actionbar_title_image_height));
                            }
                            final Bitmap bitmap = tmpBitmap;

                            // The fade path needs a previous cover and a new one that differs from
                            // it; on the first load or with the same image the video just starts.
                            if (getLastCoverImageBitmap() != null && bitmap != null && !bitmap.sameAs(getLastCoverImageBitmap())) {
                                delay = COVER_FADE_DURATION;
                                final File videoFile = usedFile;
                                m_vtvVideo.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        m_vtvVideo.stop();
                                        m_vtvVideo.setAlpha(0f);
                                        m_vtvVideo.setVisibility(View.VISIBLE);
                                        m_vtvVideo.setVideoPath(videoFile.getAbsolutePath(), _event.isVideoChange());
                                        m_vtvVideo.start();
                                    }
                                });
                                m_ivTitleImage.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        m_ivTitleImage.setVisibility(View.VISIBLE);
                                        m_ivTitleImage.showImage(bitmap);
                                        setLastCoverImageBitmap(bitmap);
                                    }
                                });
                            }
                        }

                        // With no cover change the video starts and is shown at once.
                        if (delay == 0) {
                            final File videoFile = usedFile;
                            m_vtvVideo.post(new Runnable() {
                                @Override
                                public void run() {
                                    m_vtvVideo.setVideoPath(videoFile.getAbsolutePath(), _event.isVideoChange());
                                    m_vtvVideo.start();
                                    m_vtvVideo.setVisibility(View.VISIBLE);
                                }
                            });
                        } else {
                            // After the 800 ms delay the video fades from alpha 0 to 1 over 100
                            // ms; the alpha 0 was set in the runnable above.
                            m_vtvVideo.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    m_vtvVideo.animate().alpha(1).setDuration(100).start();
                                }
                            }, delay);
                        }
                    }
                }
            }

            // With no cover file at all, the bundled background resource is decoded toward half
            // the width and half the cover height.
            if (!coverTappFile.exists() && !coverFile.exists()) {
                m_ivTitleImage.post(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap tmpBitmap = decodeSampledBitmapFromResource(R.drawable.background, width / 2, (int) SlitteApp.getAppContext().getResources().getDimension(R.dimen.actionbar_title_image_height) / 2);
                        if (tmpBitmap != null) {
                            m_ivTitleImage.setVisibility(View.VISIBLE);
                            // showImage is skipped when the new bitmap equals the last one, but
                            // the last bitmap is replaced in every case.
                            if (getLastCoverImageBitmap() == null)
                                m_ivTitleImage.showImage(tmpBitmap);
                            else if (!tmpBitmap.sameAs(getLastCoverImageBitmap())) {
                                m_ivTitleImage.showImage(tmpBitmap);
                            }
                            setLastCoverImageBitmap(tmpBitmap);
                        }
                    }
                });
            } else {
                File usedCover;
                if (coverTappFile.exists())
                    usedCover = coverTappFile;
                else
                    usedCover = coverFile;

                final File file = usedCover;
                m_ivTitleImage.post(new Runnable() {
                    @Override
                    public void run() {
                        // Decoding falls back in order: chosen cover, global cover, bundled
                        // resource; when all three fail the view is not changed.
                        Bitmap tmpBitmap = decodeSampledBitmap(file.getAbsolutePath(), width, (int) SlitteApp.getAppContext().getResources().getDimension(R.dimen.actionbar_title_image_height));
                        if (tmpBitmap == null) {
                            tmpBitmap = decodeSampledBitmap(coverFile.getAbsolutePath(), width, (int) SlitteApp.getAppContext().getResources().getDimension(R.dimen.actionbar_title_image_height));
                        }
                        if (tmpBitmap == null) {
                            tmpBitmap = decodeSampledBitmapFromResource(R.drawable.background, width / 2, (int) SlitteApp.getAppContext().getResources().getDimension(R.dimen.actionbar_title_image_height) / 2);
                        }
                        if (tmpBitmap != null) {
                            m_ivTitleImage.setVisibility(View.VISIBLE);
                            if (getLastCoverImageBitmap() == null)
                                m_ivTitleImage.showImage(tmpBitmap);
                            else if (!tmpBitmap.sameAs(getLastCoverImageBitmap())) {
                                m_ivTitleImage.showImage(tmpBitmap);
                            }
                            setLastCoverImageBitmap(tmpBitmap);
                        }
                    }
                });
            }
            if (m_ivSecondLayer != null) {
                // The second layer is cleared when there is no tapp second layer and either no
                // global layer exists or a tapp cover or tapp video exists.
                if (!secondLayerTappFile.exists() && (!secondLayerFile.exists() || coverTappFile.exists() || videoTappFile.exists())) {
                    m_ivSecondLayer.post(new Runnable() {
                        @Override
                        public void run() {
                            m_ivSecondLayer.showImage(null);
                            setLastCoverSecondLayerBitmap(null);
                        }
                    });
                } else {
                    File usedSecondLayer;
                    if (secondLayerTappFile.exists())
                        usedSecondLayer = secondLayerTappFile;
                    else
                        usedSecondLayer = secondLayerFile;

                    final File file = usedSecondLayer;
                    m_ivSecondLayer.post(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap tmpBitmap = decodeSampledBitmap(file.getAbsolutePath(), width, (int) SlitteApp.getAppContext().getResources().getDimension(R.dimen.actionbar_title_image_height));
                            if (tmpBitmap == null) {
                                tmpBitmap = decodeSampledBitmap(secondLayerFile.getAbsolutePath(), width, (int) SlitteApp.getAppContext().getResources().getDimension(R.dimen.actionbar_title_image_height));
                            }
                            if (tmpBitmap != null) {
                                m_ivSecondLayer.setVisibility(View.VISIBLE);
                                // Every branch shows the decoded image, so unlike the title layer
                                // the second layer is shown again even when it has not changed.
                                if (getLastCoverSecondLayerBitmap() == null)
                                    m_ivSecondLayer.showImage(tmpBitmap);
                                else if (!tmpBitmap.sameAs(getLastCoverSecondLayerBitmap())) {
                                    m_ivSecondLayer.showImage(tmpBitmap);
                                } else
                                    m_ivSecondLayer.showImage(tmpBitmap);
                                setLastCoverSecondLayerBitmap(tmpBitmap);
                            }
                        }
                    });
                }
            }
            // The bar is resized on the UI thread, since the new cover can change the height
            // computed from its bounds.
            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resizeActionBar();
                }
            });

            // About 500 ms later, on the main thread, the activity recomputes its views and
            // scrolls the web view to the top.
            Observable.timer(500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(time -> {
                        ((SlitteActivity) m_activity).recalculateViews();
                        ((SlitteActivity) m_activity).scrollWebView(0);
                    });
        }
    }

    /**
     * Resumes the video, registers on the bus again and closes any open popup.
     */
    public void onResume() {
        if (m_vtvVideo != null)
            m_vtvVideo.resume();
        // The constructor already registers, so registering again can throw; the exception is
        // printed and the resume goes on.
        try {
            EventBus.getInstance().register(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (popup_l != null) {
            popup_l.dismiss();
        }
    }

    /**
     * Pauses the video and unregisters, so bus events stop while the activity is paused;
     * exceptions are printed, not passed on.
     */
    public void onPause() {
        if (m_vtvVideo != null)
            m_vtvVideo.pause();
        try {
            EventBus.getInstance().unregister(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Releases the video view; the bus registration is left to onPause.
     */
    public void onDestroy() {
        if (m_vtvVideo != null)
            m_vtvVideo.destroy();
    }

    /**
     * Zeroes the stored heights so the next calculation uses the new screen width.
     */
    public void onConfigurationChanged() {
        m_actionBarHeight = 0;
        m_actionBarHeightForWebView = 0;
        resizeActionBar();
    }

    /**
     * Sets the cover content height and the placeholder height; both are posted so they run on the
     * UI thread after pending layout work.
     */
    private void resizeActionBar() {
        if (m_rlActionBarContent != null) {
            m_rlActionBarContent.post(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) m_rlActionBarContent.getLayoutParams();
                    layoutParams.height = calculateRawActionBarHeight();
                    m_rlActionBarContent.setLayoutParams(layoutParams);
                    ViewGroup.LayoutParams placeholderLayoutParams = m_vMenuHeaderPlaceholder.getLayoutParams();
                    // Placeholder = raw bar height plus one header row, or two when the ID area is
                    // visible. Example: raw 399 and row 56 give 455, or 511 with the ID area.
                    placeholderLayoutParams.height = calculateRawActionBarHeight() + (chaynsIDVisible ? 2 : 1) * SlitteApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.menu_header_user_height_normal);
                    m_vMenuHeaderPlaceholder.setLayoutParams(placeholderLayoutParams);
                }
            });
        }
        // Any open popup is dismissed, since its position was computed for the old layout.
        if (popup_l != null) {
            popup_l.dismiss();
        }
    }

    /**
     * Shows the stored logo image in the custom toolbar view, or the title text when no logo URL
     * is stored.
     */
    public void setLogo(final ActionBar _actionBar) {
        if (_actionBar != null) {
            final ImageView m_ivLogo = (ImageView) _actionBar.getCustomView().findViewById(R.id.ivToolbarLogo);
            final TextView m_tvTitle = (TextView) _actionBar.getCustomView().findViewById(R.id.tvToolbarTitle);
            Image imageTmp = null;
            // The logo is stored as JSON of an Image under a preference key; a missing key leaves
            // the logo unset and the title shown.
            String strImage = Preferences.getPreference(SlitteApp.getAppContext(), "PREF_ACTIONBAR_LOGO_IMAGE_DATA", null);
            if (strImage != null) {
                Gson gson = new Gson();
                imageTmp = gson.fromJson(strImage, Image.class);
            }
            final Image logoImage = imageTmp;
            if (logoImage != null && logoImage.getUrl() != null && logoImage.getUrl().length() > 0) {
                // The timestamp is appended as a query string, so each new timestamp gives a
                // different URL.
                final String logoUrl = logoImage.getUrl() + "?" + logoImage.getTimestamp();
                m_ivLogo.post(new Runnable() {
                    @Override
                    public void run() {
                        // The logo view is shown and the title hidden only in the loader's
                        // callback.
                        NewImageLoader.getINSTANCE().loadImage(logoUrl, m_ivLogo, new ICallback() {
                            @Override
                            public void callback() {
                                m_ivLogo.setVisibility(View.VISIBLE);
                                m_tvTitle.setVisibility(View.GONE);
                            }
                        });
                    }
                });
            } else {
                m_ivLogo.post(new Runnable() {
                    @Override
                    public void run() {
                        m_ivLogo.setVisibility(View.GONE);
                        m_tvTitle.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    /**
     * Full bar height in pixels: raw cover height plus one header row, or two when the ID area is
     * visible; 0 cover height still adds the rows.
     */
    public static int getActionBarHeight() {
        int actionBarHeight = calculateRawActionBarHeight();
        actionBarHeight += (chaynsIDVisible ? 2 : 1) * SlitteApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.menu_header_user_height_normal);
        return actionBarHeight;
    }

    /**
     * Public access to the cover height alone, recomputed on each call.
     */
    public static int getRawActionBarHeight() {
        return calculateRawActionBarHeight();
    }

    /**
     * Computes the cover height and also writes both static height fields as a side effect;
     * returns 0 and zeroes m_actionBarHeight when no title image is active.
     */
    private static int calculateRawActionBarHeight() {
        if (hasTitleImage && !titleImageToggled) {
            WindowManager wm = (WindowManager) SlitteApp.getAppContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            // Default height is a fixed fraction of the screen width. Example: width 1080 gives
            // 399.
            m_actionBarHeight = (int) (width * 0.3701527614571093);
            File bgFile;
            // The tapp cover is tried first and the global background second; path is updated with
            // the file, so the bounds are read from the same image that was checked.
            String path = FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.TappCover, "background_image.png", String.valueOf(SlitteApp.getCurrentTappId()));
            bgFile = new File(path);
            if (!bgFile.exists()) {
                path = FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.BackgroundImage, "background_image.png");
                bgFile = new File(FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.BackgroundImage, "background_image.png"));
            }
            // Only the bounds are read; a cover flatter than the default lowers the height.
            // Example: width 1080 and a 1920x600 image give 337.5, so the height becomes 337.
            if (bgFile.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                if (options.outWidth > 0 && options.outHeight > 0) {
                    float f = width * ((float) options.outHeight / (float) options.outWidth);
                    if (m_actionBarHeight > f) {
                        m_actionBarHeight = (int) f;
                    }
                }
            }
            // Both parts are converted with pxToDp2 separately, and the header rows are added as
            // in getActionBarHeight.
            int value = StaticMethods.pxToDp2(m_actionBarHeight);
            m_actionBarHeightForWebView = value + StaticMethods.pxToDp2((chaynsIDVisible ? 2 : 1) * SlitteApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.menu_header_user_height_normal));
        } else {
            m_actionBarHeight = 0;
        }
        return m_actionBarHeight;
    }

    /**
     * Recomputes from the full pixel height on each call and stores the converted value.
     */
    public static int getActionBarHeightForWebView() {
        m_actionBarHeightForWebView = StaticMethods.pxToDp2(getActionBarHeight());
        return m_actionBarHeightForWebView;
    }

    /**
     * Hides or restores the cover; returns true only when a title image exists and the requested
     * state differs from the current one.
     */
    public boolean hideTitleImage(boolean _hide) {
        boolean retval = false;
        if (hasTitleImage && titleImageToggled != _hide) {
            titleImageToggled = _hide;
            // Hiding stops and hides the video and both image layers. Showing runs the full image
            // load again, which now passes its gate because titleImageToggled was cleared above.
            if (_hide) {
                m_vtvVideo.setVisibility(View.GONE);
                m_vtvVideo.stop();
                m_ivTitleImage.setVisibility(View.GONE);
                m_ivSecondLayer.setVisibility(View.GONE);
            } else {
                onBackgroundImageUpdate(new OnBackgroundImageUpdate(true));
            }
            // The stored heights are zeroed so the resize uses the changed toggle state, and the
            // bar is brought back into view.
            m_actionBarHeightForWebView = 0;
            m_actionBarHeight = 0;
            resizeActionBar();
            showActionBar();
            retval = true;
        }
        return retval;
    }

    /**
     * Callback contract for a view that scrolls by a pixel amount and is told when the menu opens
     * or closes.
     */
    public interface FreakyScrolling {
        void scrollView(int amount);
        void setMenuOpened(boolean opend);
    }


    /**
     * Returns the largest power of two that keeps both halved dimensions above the request.
     * Example: 2000x1000 toward 500x250: 500/1 > 250 and 1000/1 > 500 give 2, then 500/2 = 250 is
     * not > 250, so 2 and a 1000x500 decode.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // Images already within the request in both dimensions are decoded at full size.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Two passes: the first reads only the bounds to choose inSampleSize, and the second decodes
     * at that reduced size.
     */
    private Bitmap decodeSampledBitmap(String _fileName, int reqWidth, int reqHeight) {
        Bitmap retval = null;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(_fileName, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        // decodeFile returns null when the file is missing or cannot be decoded; callers check for
        // null and fall back.
        retval = BitmapFactory.decodeFile(_fileName, options);
        return retval;
    }

    /**
     * Same two-pass sampling as decodeSampledBitmap, for a bundled drawable resource.
     */
    private Bitmap decodeSampledBitmapFromResource(int _resID, int reqWidth, int reqHeight) {
        Bitmap retval = null;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(SlitteApp.getAppContext().getResources(), _resID, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        retval = BitmapFactory.decodeResource(SlitteApp.getAppContext().getResources(), _resID, options);
        return retval;
    }

    /**
     * Written only from runnables posted to views, so it is set on the UI thread.
     */
    private void setLastCoverImageBitmap(Bitmap lastCoverImageBitmap) {
        this.lastCoverImageBitmap = lastCoverImageBitmap;
    }

    /**
     * Read by the image loading code to skip or fade between identical and changed covers.
     */
    private Bitmap getLastCoverImageBitmap() {
        return lastCoverImageBitmap;
    }

    /**
     * Set to null when the second layer is cleared, so the next image counts as new.
     */
    private void setLastCoverSecondLayerBitmap(Bitmap lastCoverSecondLayerBitmap) {
        this.lastCoverSecondLayerBitmap = lastCoverSecondLayerBitmap;
    }

    private Bitmap getLastCoverSecondLayerBitmap() {
        return lastCoverSecondLayerBitmap;
    }

}
