/*
 * Shows a page in an in-app WebView, taking the title and URL from the "title" and "url" extras of
 * the launching Intent. onCreate sets the title bar and calls initWebView, which configures the
 * view and loads the URL if one is given. It also installs two clients: one mirrors the page title
 * and load progress into the header and progress bar, the other keeps link navigation inside the
 * same view. The user agent gains a " yyzdBand lang=" suffix carrying the app language.
 */
package com.teldebex.yyzdwristband.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.ProgressBar;

import com.teldebex.yyzdwristband.MyApplocation;
import com.teldebex.yyzdwristband.R;
import com.teldebex.yyzdwristband.utils.StringUtils;
import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class WebViewActivity extends BasicActivity {
    private MyApplocation myApplocation;
    /**
     * Stays null until onCreate reads the "url" extra.
     */
    private String url = null;
    private TitleBar commonTitleBar;
    private ProgressBar progressBar;
    private WebView myWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);
        myApplocation = (MyApplocation) getApplication();
        Intent i = getIntent();
        String title = i.getStringExtra("title");
        url = i.getStringExtra("url");

        commonTitleBar = findViewById(R.id.commonTitleBar);
        // Shows the caller's title until the page reports its own through onReceivedTitle.
        commonTitleBar.setTitle(title);
        commonTitleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(View v) {
                finish();
            }

            @Override
            public void onTitleClick(View v) {

            }

            @Override
            public void onRightClick(View v) {

            }
        });
        initWebView();
    }

    private void initWebView() {
        progressBar = findViewById(R.id.progressBar);
        myWebView = findViewById(R.id.myWebView);

        myWebView.getSettings().setUseWideViewPort(true);
        myWebView.getSettings().setBlockNetworkImage(false);
        // setMixedContentMode exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            myWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.requestFocus();

        //支持JS新窗口打开
        myWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // 支持缩放
        myWebView.getSettings().setSupportZoom(true);

        // A null or empty URL skips loading and leaves the view blank.
        if (!StringUtils.isEmpty(url)) {
            Log.d("webview", "url:" + url);
            myWebView.loadUrl(url);
        }
        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Replaces the caller's title with the page's title each time one is received.
                commonTitleBar.setTitle(title);
            }

            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
                // The bar is shown on every progress update and hidden at exactly 100. The next
                // navigation shows it again.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
                super.onProgressChanged(webView, newProgress);
            }

        };

        myWebView.setWebChromeClient(webChromeClient);
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps every link inside this WebView
                // instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });
        // Appends to the existing user agent rather than replacing it, so pages still see the
        // engine's default string plus " yyzdBand lang=" and the app language.
        myWebView.getSettings().setUserAgentString(myWebView.getSettings().getUserAgentString() + " yyzdBand lang=" + myApplocation.lang);
        //设置可以访问文件
        myWebView.getSettings().setAllowFileAccess(true);
        //不允许文件URL中的JS访问任意来源
        myWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        //不允许文件URL中的JS访问其他文件
        myWebView.getSettings().setAllowFileAccessFromFileURLs(false);

    }


    /**
     * Uses myWebView, which is assigned in initWebView, so it can only be called after onCreate
     * has run.
     */
    public void loadUrl(String url) {
        myWebView.loadUrl(url);
    }

}
