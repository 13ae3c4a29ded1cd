package com.welletia.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.fakes.RoboWebMessagePort;

/** Job 2 (online or offline) and job 3 (the Offline tools menu). */
public class ConnectionTest extends Harness {
  static final String OFFLINE = "Offline · saved work stays here";

  @Test public void probeNeedsAJsonAnswer() throws Exception {
    launch();
    assertTrue(shows(OFFLINE));
    startSite(null, 0, null);
    launch();
    assertTrue(shows("Online"));
    answerSession("text/html", new CountDownLatch(0));
    launch();
    assertTrue(shows(OFFLINE));
  }

  @Test public void offlineProbesAgainOnResumeAndEvery25SecondsUnlessForced() throws Exception {
    launch();
    startSite(null, 0, null);
    controller.pause().resume();
    until(() -> shows("Online"));
    choose("Work offline");
    controller.pause().resume();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
    Thread.sleep(300);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shows(OFFLINE));

    stopSite();
    launch();
    RoboWebMessagePort page = page(ORIGIN + "/community/");
    startSite(null, 0, null);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
    // The poll reconnects with sync.
    until(() -> "{'command':'sync'}".equals(last(page)));
    assertTrue(shows("Online"));
  }

  @Test public void offlineToolsMenuSendsCommandsAndReconnects() throws Exception {
    startSite(null, 0, null);
    launch();
    RoboWebMessagePort page = page(ORIGIN + "/community/");
    assertTrue(menuItem("Prepare offline").isEnabled());
    choose("Prepare offline");
    choose("Saved offline");
    choose("Work offline");
    assertTrue(shows(OFFLINE));
    assertFalse(menuItem("Prepare offline").isEnabled());
    choose("Reconnect");
    until(() -> shows("Online"));
    stopSite();
    choose("Work offline");
    choose("Reconnect");
    until(() -> shows("Offline · the site is unreachable"));
    assertEquals(Arrays.asList("{'command':'prepare'}", "{'command':'outbox'}",
        "{'command':'connection','offline':true}", "{'command':'connection','offline':false}",
        "{'command':'sync'}", "{'command':'connection','offline':true}"), received(page));
  }
}
