/*
 * Shows a bundled HTML page in a WebView under a toolbar with an up arrow; the "content" intent
 * extra picks the page. "policy" loads the policy asset and "terms" loads the terms asset, each
 * with its own title; no extra or any other value leaves the view empty with the default title.
 */
package biz.valnonix.mdplayer.ui.screens;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import biz.valnonix.mdplayer.R;

public class TermsPolicyActivity extends AppCompatActivity {

    String content;
    View mContentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_policy);
        mContentView = findViewById(R.id.rootView);
        content = getIntent().getStringExtra("content");

        WebView mWebView = findViewById(R.id.content);
        mWebView.setBackgroundColor(getResources().getColor(R.color.app_background));
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        if (content != null && content.equals("policy")) {
            mWebView.loadUrl("file:///android_asset/policy.html");
            getSupportActionBar().setTitle("Privacy policy");
        } else if (content != null && content.equals("terms")) {
            mWebView.loadUrl("file:///android_asset/terms.html");
            getSupportActionBar().setTitle("Terms and conditions");
        }

        int actionBarHeight = getResources().getDimensionPixelSize(R.dimen.action_bar_size);
        // The top padding is replaced, not added to, with the action bar height so the toolbar
        // does not cover the page.
        mContentView.setPadding(mContentView.getPaddingLeft(), actionBarHeight, mContentView.getPaddingRight(), mContentView.getPaddingBottom());

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the up arrow, acts as back and closes this screen.
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
