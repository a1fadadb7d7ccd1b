/*
 * Robolectric tests that the help menu item on MainActivity opens HelpActivity and that up
 * finishes it. HelpActivity shows a bundled HTML page in a WebView, and the page is chosen by
 * locale.
 */
package jp.obbevan.growcutsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    private static String shownPage(HelpActivity help) throws Exception {
        // The WebView is taken as the second child of the help layout, so a change in that
        // layout's order breaks this lookup.
        WebView webView = (WebView) ((LinearLayout) help.findViewById(R.id.linearLayoutHelp)).getChildAt(1);
        String url = shadowOf(webView).getLastLoadedUrl();
        // Opening the asset proves that the loaded page really exists among the bundled assets;
        // AssetManager.open throws if it does not, which fails the test.
        help.getAssets().open(url.substring("file:///android_asset/".length())).close();
        return url;
    }

    @Test
    public void helpItemShowsEnglishPageAndUpFinishes() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_help, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());

        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        Toolbar toolbar = (Toolbar) help.findViewById(R.id.toolbar);
        assertEquals("Photo Cutter Help", toolbar.getTitle().toString());
        assertNotNull(toolbar.getNavigationIcon());
        assertEquals("file:///android_asset/index.html", shownPage(help));

        shadowOf(help).clickMenuItem(android.R.id.home);
        assertTrue(help.isFinishing());
    }

    @Test
    @Config(qualifiers = "ja")
    public void japaneseLocaleShowsJapanesePage() throws Exception {
        // Under the ja qualifier the page switches to the -ja file; the activity is built without
        // an intent, which shows that it needs none to pick its page.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals("file:///android_asset/index-ja.html", shownPage(help));
    }
}
