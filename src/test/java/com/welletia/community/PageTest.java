package com.welletia.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowWebView;

/** Job 4 (offline pages) and job 5 (the page bridge). */
public class PageTest extends Harness {
  static final String READY = "window.vuOfflineBridgeReady===true";

  WebResourceResponse intercept(String method, String url, boolean mainFrame) {
    WebViewClient client = shadowOf(web()).getWebViewClient();
    return client.shouldInterceptRequest(web(), request(method, url, mainFrame, false));
  }

  static String text(WebResourceResponse response) throws IOException {
    return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
  }

  @Test public void offlineTheSiteComesFromBundledAssets() throws Exception {
    launch();
    WebResourceResponse page = intercept("GET", ORIGIN + "/community/#/login", true);
    assertEquals(200, page.getStatusCode());
    assertEquals("no-store", page.getResponseHeaders().get("Cache-Control"));
    assertTrue(page.getResponseHeaders().get("Content-Security-Policy").contains("frame-ancestors 'none'"));
    assertTrue(text(page).contains("<head><script src=\"/__vu_offline_bridge.js\"></script>"));
    assertTrue(text(intercept("GET", ORIGIN + "/__vu_offline_bridge.js", false))
        .startsWith("(()=>{const vuDesktopOrigin=\"https:\\/\\/community-portal.example\";\n"));
    WebResourceResponse style = intercept("GET", ORIGIN + "/community/offline.css", false);
    assertEquals("text/css", style.getMimeType());
    assertTrue(text(style).contains("body"));
    for (String[] refused : new String[][] {{"GET", ORIGIN + "/community/../community/offline.css"},
        {"GET", ORIGIN + "/community/%25offline.css"}, {"GET", ORIGIN + "/community\\offline.css"},
        {"GET", ORIGIN + "/community/offline.txt"}, {"POST", ORIGIN + "/community/offline.css"},
        {"GET", "https://other.example/__vu_offline_bridge.js"}, {"GET", ORIGIN + ":8443/__vu_offline_bridge.js"}}) {
      WebResourceResponse answer = intercept(refused[0], refused[1], false);
      assertEquals(refused[1], 503, answer.getStatusCode());
      assertEquals("Reconnect to open this item.", text(answer));
    }
  }

  @Test public void onlineTheNetworkAnswersAllButTheBridge() throws Exception {
    startSite(null, 0, null);
    launch();
    assertTrue(text(intercept("GET", ORIGIN + "/__vu_offline_bridge.js", false)).contains("vuDesktop"));
    assertNull(intercept("GET", ORIGIN + "/community/#/login", true));
    assertNull(intercept("GET", ORIGIN + "/community/offline.css", false));
    assertNull(intercept("GET", "https://other.example/__vu_offline_bridge.js", false));
  }

  @Test public void bridgeIsInjectedUntilReadyOnCommunityPagesOnly() {
    launch();
    ShadowWebView view = shadowOf(web());
    view.getWebViewClient().onPageStarted(web(), ORIGIN + "/help", null);
    view.getWebViewClient().onPageFinished(web(), ORIGIN + "/help");
    assertNull(view.getLastEvaluatedJavascript());
    view.getWebViewClient().onPageFinished(web(), ORIGIN + "/community/#/login");
    assertEquals(READY, view.getLastEvaluatedJavascript());
    view.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(view.getLastEvaluatedJavascript().startsWith("(()=>{const vuDesktopOrigin="));
    view.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(125));
    assertEquals(READY, view.getLastEvaluatedJavascript());
    view.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertEquals(1, view.getCreatedPorts().size());
  }

  @Test public void pageAsksOverItsPort() throws Exception {
    startSite(null, 0, null);
    launch();
    RoboWebMessagePort page = page(ORIGIN + "/community/");
    post(page, "{'id':'1','command':'mode'}");
    // Malformed JSON, an unknown command and a missing field get no reply.
    post(page, "{'id':");
    post(page, "{'id':'2','command':'launch'}");
    post(page, "{'id':'3'}");
    post(page, "{'id':'4','command':'status','text':'" + "s".repeat(200) + "'}");
    assertEquals("s".repeat(140), status().getText().toString());
    post(page, "{'id':'5','command':'write','key':'show/1','value':'draft one'}");
    post(page, "{'id':'6','command':'write','key':'show/2','value':'draft two'}");
    post(page, "{'id':'7','command':'read','key':'show/1'}");
    post(page, "{'id':'8','command':'read','key':'show/2'}");
    post(page, "{'id':'9','command':'write','key':'show/1','value':null}");
    post(page, "{'id':'10','command':'read','key':'show/1'}");
    until(() -> page.getReceivedMessages().size() == 8);
    assertEquals(Arrays.asList("{'id':'1','result':{'offline':false}}", "{'id':'4','result':null}",
        "{'id':'5','result':null}", "{'id':'6','result':null}", "{'id':'7','result':'draft one'}",
        "{'id':'8','result':'draft two'}", "{'id':'9','result':null}", "{'id':'10','result':null}"),
        received(page));
    // The page finds the site gone; a fresh probe answers with the new mode.
    stopSite();
    post(page, "{'id':'11','command':'unreachable'}");
    until(() -> "{'id':'11','result':{'offline':true}}".equals(last(page)));
  }

  @Test public void replyForAnEarlierPageIsDropped() {
    launch();
    RoboWebMessagePort first = page(ORIGIN + "/community/");
    post(first, "{'id':'old','command':'read','key':'k'}");
    RoboWebMessagePort second = page(ORIGIN + "/community/");
    post(second, "{'id':'new','command':'read','key':'k'}");
    until(() -> !second.getReceivedMessages().isEmpty());
    assertEquals(Arrays.asList("{'id':'new','result':null}"), received(second));
    assertTrue(first.getReceivedMessages().isEmpty());
  }
}
