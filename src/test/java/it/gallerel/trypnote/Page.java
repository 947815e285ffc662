package it.gallerel.trypnote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** MainActivity as it runs under Robolectric, with the page's and the engine's part played. */
final class Page {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView view;
    final MainActivity.Bridge bridge;
    private int nextId = 1;

    Page(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        view = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        bridge = (MainActivity.Bridge) shadowOf(view).getJavascriptInterface("TrypNoteAndroid");
    }

    Page() {
        this(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** The engine's part: the main view's page has finished loading. */
    void finishLoad() {
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
    }

    /** Stages bytes as the page's android-bridge.js does and returns the token. */
    String stage(String name, byte[] bytes) {
        String token = bridge.beginFile(name);
        bridge.appendFile(token, Base64.encodeToString(bytes, Base64.NO_WRAP));
        return token;
    }

    /** Sends a request as android-bridge.js does and returns its id. */
    int send(String type, Object payload) {
        int id = nextId++;
        bridge.request(id, type, payload.toString());
        return id;
    }

    /** Sends a request and returns its reply as [id, value, error]. */
    JSONArray request(String type, Object payload) throws Exception {
        int id = send(type, payload);
        JSONArray reply = reply();
        assertEquals(id, reply.getInt(0));
        return reply;
    }

    /** Lets the queued background and main-thread work end. */
    void idle() throws Exception {
        ExecutorService io = ReflectionHelpers.getField(activity, "io");
        io.submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
    }

    /** Lets queued work end and reads the last reply script that the app evaluated. */
    JSONArray reply() throws Exception {
        idle();
        String script = shadowOf(view).getLastEvaluatedJavascript();
        return new JSONArray("[" + script.substring("window.tryNoteAndroidReply(".length(), script.length() - 1) + "]");
    }

    /** Asks the app for a URL as the engine does. */
    WebResourceResponse fetch(String url, boolean mainFrame, String method) {
        return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, resource(url, mainFrame, method));
    }

    static WebResourceRequest resource(String url, boolean mainFrame, String method) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
