/*
 * Help screen: a toolbar with an up arrow above a WebView that shows a bundled HTML page, using
 * the Japanese page when the device's default language is Japanese.
 */
package jp.obbevan.growcutsp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.util.Locale;

public class HelpActivity extends AppCompatActivity {
    LinearLayout layout;
    WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Photo Cutter Help");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        layout = (LinearLayout)findViewById(R.id.linearLayoutHelp);
        webview = new WebView(this);
        layout.addView(webview);

        Locale locale = Locale.getDefault();
        // Compares the two-letter language code of the default locale; every other language falls
        // back to index.html.
        if (locale.getLanguage().equals("ja")) {
            webview.loadUrl("file:///android_asset/index-ja.html");
        } else {
            webview.loadUrl("file:///android_asset/index.html");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch(item.getItemId()) {
            // The toolbar's up arrow arrives as android.R.id.home; finishing returns to the
            // activity below.
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

}
