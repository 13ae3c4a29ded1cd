package com.welletia.community;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWebView;

import stubs.AndroidKeyStoreStub;
import stubs.CommunitySite;

/** Plays Android's and the page's part around the activity, beside the stand-in site. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
  static final String ORIGIN = "https://community-portal.example";
  HttpsServer site;
  ActivityController<CommunityActivity> controller;
  CommunityActivity activity;

  @Before public void device() {
    AndroidKeyStoreStub.install();
  }

  @After public void stopSite() {
    if (site != null) site.stop(0);
    site = null;
  }

  void startSite(String version, int code, Path apk) throws Exception {
    site = CommunitySite.start(Path.of("target/site.p12"), version, code, apk);
  }

  /** Replaces the site's session answer with one of the given type, sent once the gate opens. */
  void answerSession(String type, CountDownLatch gate) {
    site.removeContext("/api/community/session");
    site.createContext("/api/community/session", exchange -> {
      try { gate.await(); } catch (InterruptedException stop) { return; }
      CommunitySite.send(exchange, 200, type, "{}".getBytes(StandardCharsets.UTF_8));
    });
  }

  /** Launches as Android does and waits for the first probe to finish. */
  void launch(Intent intent, Bundle state) {
    controller = Robolectric.buildActivity(CommunityActivity.class, intent).create(state).start().resume().visible();
    activity = controller.get();
    until(() -> offlineTools().isEnabled());
  }

  void launch() {
    launch(new Intent(), null);
  }

  /** Runs the main thread's work until the condition holds, while the app's threads do theirs. */
  static void until(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 15000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) fail("Timed out");
      try { Thread.sleep(10); } catch (InterruptedException stop) { throw new AssertionError(stop); }
    }
  }

  View screen(int index) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    return ((ViewGroup) content.getChildAt(0)).getChildAt(index);
  }

  ViewGroup toolbar() {
    return (ViewGroup) screen(0);
  }

  TextView status() {
    return (TextView) toolbar().getChildAt(0);
  }

  boolean shows(String text) {
    return text.equals(status().getText().toString());
  }

  Button offlineTools() {
    return (Button) toolbar().getChildAt(1);
  }

  Button update() {
    return (Button) toolbar().getChildAt(2);
  }

  WebView web() {
    return (WebView) screen(1);
  }

  /** Loads a page as the WebView would, answers the ready check, and returns the page's end of the port. */
  RoboWebMessagePort page(String url) {
    ShadowWebView view = shadowOf(web());
    view.getWebViewClient().onPageStarted(web(), url, null);
    view.getWebViewClient().onPageFinished(web(), url);
    view.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    List<RoboWebMessagePort[]> ports = view.getCreatedPorts();
    return ports.get(ports.size() - 1)[1];
  }

  /** Opens the Offline tools menu and returns its item with this title. */
  MenuItem menuItem(String title) {
    offlineTools().performClick();
    Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
    for (int i = 0; i < menu.size(); i++) if (title.equals(menu.getItem(i).getTitle().toString())) return menu.getItem(i);
    throw new AssertionError("No menu item " + title);
  }

  void choose(String title) {
    MenuItem item = menuItem(title);
    shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(item);
  }

  /** A request as the WebView makes it. */
  static WebResourceRequest request(String method, String url, boolean mainFrame, boolean gesture) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return gesture; }
      public String getMethod() { return method; }
      public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  /** Sends JSON written with single quotes, for readable tests. */
  static void post(RoboWebMessagePort port, String quoted) {
    port.postMessage(new WebMessage(quoted.replace('\'', '"')));
  }

  /** What the page's end has received, with single quotes. */
  static List<String> received(RoboWebMessagePort port) {
    List<String> messages = new ArrayList<>();
    for (String message : port.getReceivedMessages()) messages.add(message.replace('"', '\''));
    return messages;
  }

  static String last(RoboWebMessagePort port) {
    List<String> messages = received(port);
    return messages.isEmpty() ? null : messages.get(messages.size() - 1);
  }
}
