package com.renmetor.android.player;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Keeps every script handed to a WebView, where Robolectric's shadow keeps only the last. */
@Implements(WebView.class)
public class PageScripts extends ShadowWebView {

    static final List<String> evaluated = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        evaluated.add(script);
        super.evaluateJavascript(script, resultCallback);
    }
}
