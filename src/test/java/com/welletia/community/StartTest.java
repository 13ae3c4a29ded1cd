package com.welletia.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** Job 1 (start), job 8 (links, downloads, uploads) and job 9 (the QA run's start). */
public class StartTest extends Harness {
  @Test public void toolbarWaitsForTheFirstProbeThenLoadsTheLoginRoute() throws Exception {
    startSite(null, 0, null);
    CountDownLatch gate = new CountDownLatch(1);
    answerSession("application/json", gate);
    activity = Robolectric.buildActivity(CommunityActivity.class).setup().get();
    assertEquals("Connecting…", status().getText().toString());
    assertFalse(offlineTools().isEnabled());
    assertEquals(View.GONE, update().getVisibility());
    assertNull(shadowOf(web()).getLastLoadedUrl());
    gate.countDown();
    until(() -> offlineTools().isEnabled());
    assertEquals("Online", status().getText().toString());
    assertEquals(ORIGIN + "/community/#/login", shadowOf(web()).getLastLoadedUrl());
  }

  @Test public void relaunchRestoresHistoryAndBackGoesBackThenCloses() {
    launch();
    shadowOf(web()).pushEntryToHistory(ORIGIN + "/community/#/shows");
    Bundle state = new Bundle();
    controller.saveInstanceState(state);
    launch(new Intent(), state);
    assertEquals(ORIGIN + "/community/#/shows", web().getUrl());
    assertEquals(ORIGIN + "/community/#/shows", shadowOf(web()).getLastLoadedUrl());
    shadowOf(web()).setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, shadowOf(web()).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    shadowOf(web()).setCanGoBack(false);
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test public void onlyOnlineUserHttpsLinksLeaveAndCertificateErrorsCancel() throws Exception {
    startSite(null, 0, null);
    launch();
    WebViewClient client = shadowOf(web()).getWebViewClient();
    WebChromeClient chrome = shadowOf(web()).getWebChromeClient();
    ShadowActivity android = shadowOf(activity);
    assertFalse(client.shouldOverrideUrlLoading(web(), request("GET", ORIGIN + ":443/community/", true, true)));
    assertFalse(client.shouldOverrideUrlLoading(web(), request("GET", "https://video.example/", false, true)));
    for (String url : new String[] {"http://other.example/", "https://user@community-portal.example/", ORIGIN + ":8443/"}) {
      assertTrue(url, client.shouldOverrideUrlLoading(web(), request("GET", url, true, url.startsWith("http:"))));
    }
    assertTrue(client.shouldOverrideUrlLoading(web(), request("GET", "https://other.example/", true, false)));
    shadowOf(web()).getDownloadListener().onDownloadStart("http://files.example/a.pdf", "", "", "application/pdf", 1);
    assertNull(android.getNextStartedActivity());
    assertTrue(client.shouldOverrideUrlLoading(web(), request("GET", "https://other.example/", true, true)));
    assertEquals("https://other.example/", android.getNextStartedActivity().getDataString());
    shadowOf(web()).getDownloadListener().onDownloadStart("https://files.example/a.pdf", "", "", "application/pdf", 1);
    assertEquals("https://files.example/a.pdf", android.getNextStartedActivity().getDataString());
    List<Uri[]> answers = new ArrayList<>();
    assertTrue(chrome.onShowFileChooser(web(), answers::add, new Chooser()));
    assertEquals(Intent.ACTION_GET_CONTENT, android.getNextStartedActivityForResult().intent.getAction());
    // A second chooser first answers the pending one with null.
    assertTrue(chrome.onShowFileChooser(web(), answers::add, new Chooser()));
    assertEquals(1, answers.size());
    assertNull(answers.get(0));
    android.clearNextStartedActivities();
    boolean[] cancelled = {false};
    client.onReceivedSslError(web(), new SslErrorHandler() {
      @Override public void cancel() { cancelled[0] = true; }
      @Override public void proceed() { throw new AssertionError("Proceeded past a certificate error"); }
    }, null);
    assertTrue(cancelled[0]);

    choose("Work offline");
    assertTrue(client.shouldOverrideUrlLoading(web(), request("GET", "https://other.example/", true, true)));
    shadowOf(web()).getDownloadListener().onDownloadStart("https://files.example/a.pdf", "", "", "application/pdf", 1);
    assertFalse(chrome.onShowFileChooser(web(), answers::add, new Chooser()));
    assertNull(android.getNextStartedActivity());
  }

  @Test public void qaExtraStartsTheRunAtTheSignInCheck() {
    launch();
    assertNull(shadowOf(web()).getLastEvaluatedJavascript());
    ShadowLog.clear();
    launch(new Intent().putExtra(CommunityActivity.QA_RUN, true), null);
    assertTrue(shadowOf(web()).getLastEvaluatedJavascript().contains("form[data-mode=signin]"));
    shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertEquals("PASS First launch opens sign-in", ShadowLog.getLogsForTag("VUOfflineQA").get(0).msg);
    assertEquals(ORIGIN + "/qa/as?role=global_admin&view=sheet", shadowOf(web()).getLastLoadedUrl());
  }

  /** The page's file input, as the WebView describes it. */
  static final class Chooser extends WebChromeClient.FileChooserParams {
    @Override public int getMode() { return MODE_OPEN; }
    @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
    @Override public boolean isCaptureEnabled() { return false; }
    @Override public CharSequence getTitle() { return null; }
    @Override public String getFilenameHint() { return null; }
    @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
  }
}
