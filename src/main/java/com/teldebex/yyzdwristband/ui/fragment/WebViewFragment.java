package com.teldebex.yyzdwristband.ui.fragment;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.ProgressBar;

import com.teldebex.yyzdwristband.MyApplocation;
import com.teldebex.yyzdwristband.R;
import com.teldebex.yyzdwristband.utils.StringUtils;
import com.hjq.bar.TitleBar;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * 网页标签页（通知、企业服务）：标题和链接来自 arguments 的 title 和 url
 */
public class WebViewFragment extends Fragment {
    private String name;
    private MyApplocation myApplocation;
    private TitleBar commonTitleBar;
    private ProgressBar progressBar;
    private WebView myWebView;

    /**
     * name is kept only in this field, not in the arguments, so a fragment the system recreates
     * has it null. It is used only in the log line.
     */
    public static WebViewFragment newInstance(String name) {
        WebViewFragment fragment = new WebViewFragment();
        fragment.name = name;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);
        myApplocation = (MyApplocation) getActivity().getApplication();
        commonTitleBar = view.findViewById(R.id.commonTitleBar);
        progressBar = view.findViewById(R.id.progressBar);
        myWebView = view.findViewById(R.id.myWebView);
        // Without arguments no title is set and no page is loaded.
        Bundle args = getArguments();
        String url = null;
        if (args != null) {
            commonTitleBar.setTitle(args.getString("title"));
            url = args.getString("url");
        }
        initWebView(url);
        return view;
    }

    private void initWebView(String url) {
        myWebView.getSettings().setUseWideViewPort(true);
        myWebView.getSettings().setBlockNetworkImage(false);
        // setMixedContentMode exists only from API 21 (LOLLIPOP), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            myWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        myWebView.getSettings().setJavaScriptEnabled(true);
        //支持JS新窗口打开
        myWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // 支持缩放
        myWebView.getSettings().setSupportZoom(true);

        if (!StringUtils.isEmpty(url)) {
            Log.d("webview", name + " url:" + url);
            myWebView.loadUrl(url);
        }
        // The bar is shown on every progress step and hidden at 100, so each new page load brings
        // it back.
        myWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
                super.onProgressChanged(webView, newProgress);
            }
        });
        // Returning true after loading the url itself keeps followed links inside this WebView.
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        // Pages can read the app language from the user agent, e.g. " yyzdBand lang=en-us"
        // appended to the default string.
        myWebView.getSettings().setUserAgentString(myWebView.getSettings().getUserAgentString() + " yyzdBand lang=" + myApplocation.lang);
        //设置可以访问文件
        myWebView.getSettings().setAllowFileAccess(true);
        //不允许文件URL中的JS访问任意来源
        myWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        //不允许文件URL中的JS访问其他文件
        myWebView.getSettings().setAllowFileAccessFromFileURLs(false);
    }

    public void loadUrl(String url) {
        // Calls made before onCreateView, or with a null or empty url, do nothing.
        if (myWebView != null && !StringUtils.isEmpty(url)) {
            myWebView.loadUrl(url);
        }
    }
}
