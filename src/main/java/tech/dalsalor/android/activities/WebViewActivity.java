/*
 * Shows a web store page full screen inside the app. onCreate sets up a toolbar layout, then
 * builds a WebView with JavaScript enabled and its own WebViewClient, and makes it the whole
 * content. onDestroy releases that WebView.
 */
package tech.dalsalor.android.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import tech.dalsalor.android.R;

public class WebViewActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        webView = new WebView(this);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // With a WebViewClient set, links keep loading inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("https://shop.example/store/");
        // Replacing the content view removes the layout set above, so only the page is shown.
        setContentView(webView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy that happens before onCreate has built the view.
        if (webView != null)
            webView.destroy();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Always returns false, so no drawer item is marked as handled.
        return false;
    }
}
