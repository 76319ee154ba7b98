package com.teldebex.yyzdwristband;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Under Robolectric the process id is made up, so MyApplocation cannot read its process name from
 * /proc and hands WebView a null data-directory suffix; on a device the main process sets none.
 */
@Implements(WebView.class)
public class WebViewProcessShadow extends ShadowWebView {
    /**
     * Left empty, so the null suffix that MyApplocation passes under Robolectric is dropped
     * instead of reaching WebView.
     */
    @Implementation
    protected static void setDataDirectorySuffix(String suffix) {
    }
}
