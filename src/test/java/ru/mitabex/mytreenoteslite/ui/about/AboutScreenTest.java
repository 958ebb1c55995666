/*
 * Drives the About screen under Robolectric through the real MainActivity and AboutActivity, and
 * reads results back from views, the "about_settings" preferences, toasts and the shadow's queue
 * of started activities. It reaches About three ways. The first test uses the toolbar button. The
 * second uses the start-up path, where MainActivity starts About with a "news" command. The third
 * opens About directly with a null intent. The start-up test depends on call order: each startMain
 * call runs AppState.reset() and builds a new MainActivity, and the preferences written between
 * calls decide whether that start opens the news tab.
 */
package ru.mitabex.mytreenoteslite.ui.about;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.CheckBox;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.mitabex.mytreenoteslite.AppState;
import ru.mitabex.mytreenoteslite.MainActivity;
import ru.mitabex.mytreenoteslite.MainApplication;
import ru.mitabex.mytreenoteslite.R;

/**
 * The About screen opened from the main screen's toolbar, the news tab opened on start after an
 * update, and the intents its mail and link actions start.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {

    @After
    public void tearDown() {
        // Delegates to reset, so the same AppState.reset() runs after every test and also inside
        // startMain before each main-screen start.
        reset();
    }

    private static void reset() {
        AppState.reset();
    }

    private static AboutActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume, so its views and tabs are
        // ready when it returns; a null intent is accepted, as the mail test uses.
        return Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
    }

    private static SharedPreferences aboutSettings() {
        // Mode 0 is private mode; key_cb_show_news and key_last_release, which decide whether
        // start-up opens the news, live in this file.
        return MainApplication.getAppContext().getSharedPreferences("about_settings", 0);
    }

    // Starts the main screen and returns the About intent it started itself, or null.
    private static Intent startMain() {
        reset();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // getNextStartedActivity removes the intent from the shadow's queue and returns null when
        // nothing was started; the class-name check also yields null when MainActivity started
        // something other than About.
        Intent next = shadowOf(main).getNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(AboutActivity.class.getName()) ? next : null;
    }

    private static String text(AboutActivity about, int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutOpensFromTheToolbarWithVersionAndTabs() {
        // Turning news off first stops start-up from opening About itself, so the next started
        // activity is the one the toolbar click starts.
        aboutSettings().edit().putBoolean("key_cb_show_news", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.menu_about).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity about = start(intent);
        TabHost tabs = about.findViewById(R.id.act_about_tabHost);
        // Without a command the About tab, index 1, is shown; index 0 is the back-arrow tab
        // checked at the end.
        assertEquals(1, tabs.getCurrentTab());
        assertEquals("Version: 1.2\nFree, no ads", text(about, R.id.about_app_version));
        assertEquals(about.getString(R.string.app_name), text(about, R.id.about_app_name));
        tabs.setCurrentTab(2);
        // The news tab has its own version view, filled with the same text as the About tab.
        assertEquals("Version: 1.2\nFree, no ads", text(about, R.id.about_app_version_news));
        tabs.setCurrentTab(1);
        assertFalse(about.isFinishing());
        // The back-arrow tab closes the screen.
        tabs.setCurrentTab(0);
        assertTrue(about.isFinishing());
    }

    @Test
    public void newsOpensOnStartAfterAnUpdateUnlessUnticked() {
        Intent news = startMain();
        assertEquals("news", news.getStringExtra("cmd"));
        AboutActivity about = start(news);
        assertEquals(2, ((TabHost) about.findViewById(R.id.act_about_tabHost)).getCurrentTab());
        // Opening the news stores the current version, and that is why the very next startMain
        // returns null.
        assertEquals("1.2", aboutSettings().getString("key_last_release", ""));
        // Shown once per version
        assertNull(startMain());

        // Storing an older version makes the next start count as an update again, so the news
        // opens once more with the box ticked.
        aboutSettings().edit().putString("key_last_release", "1.1").commit();
        about = start(startMain());
        CheckBox showNews = about.findViewById(R.id.about_cb_show_news);
        assertTrue(showNews.isChecked());
        showNews.performClick();
        // The version is rolled back a second time, so the null that follows shows the unticked
        // box alone now stops the news.
        aboutSettings().edit().putString("key_last_release", "1.1").commit();
        assertNull(startMain());
        // The box is kept unticked on the next visit.
        about = start(null);
        assertFalse(((CheckBox) about.findViewById(R.id.about_cb_show_news)).isChecked());
    }

    @Test
    public void mailAndLinksStartTheirIntents() {
        AboutActivity about = start(null);
        // No mail app: only a note.
        about.findViewById(R.id.textEmail).performClick();
        // With no activity resolving the mail intent, the click only shows a toast, and nothing is
        // queued.
        assertEquals(about.getString(R.string.text_no_email_clients), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(about).getNextStartedActivity());

        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "mail.app.Send";
        // Registers a handler for a SEND intent of type message/rfc822; after this the same click
        // starts a chooser that wraps the mail intent.
        shadowOf(about.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("message/rfc822"), mailApp);
        about.findViewById(R.id.textEmail).performClick();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{about.getString(R.string.text_email)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject is the app name followed by the version.
        assertEquals(about.getString(R.string.app_name) + " 1.2", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        about.findViewById(R.id.textInstallFullVersion).performClick();
        // Each click queues one VIEW intent and assertView takes it off the queue, so every check
        // sees only the click just made.
        assertView(about, "https://play.google.com/store/apps/details?id=ru.mitabex.mytreenotes");
        about.findViewById(R.id.about_app_button_rate).performClick();
        assertView(about, "market://details?id=ru.mitabex.mytreenoteslite");
        about.findViewById(R.id.textSiteIprg).performClick();
        assertView(about, about.getString(R.string.about_site_iprg));
        about.findViewById(R.id.about_app_button_youtube).performClick();
        // Only the action of the video button's intent is checked, not its URI.
        assertEquals(Intent.ACTION_VIEW, shadowOf(about).getNextStartedActivity().getAction());
    }

    private static void assertView(AboutActivity about, String uri) {
        // Consumes the next started intent, failing on a null one, and checks that it is a VIEW
        // intent with exactly this URI string.
        Intent intent = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(uri, intent.getDataString());
    }
}
