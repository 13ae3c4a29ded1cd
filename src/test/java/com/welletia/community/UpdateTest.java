package com.welletia.community;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.provider.Settings;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowToast;

/** Job 7: a newer release on the site is offered, downloaded and handed to Android's installer. */
@Config(shadows = UpdateTest.RecordingSession.class)
public class UpdateTest extends Harness {
  static final byte[] APK = "served release bytes".getBytes();
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /** Android's installer session, keeping what is written to it. */
  @Implements(PackageInstaller.Session.class)
  public static class RecordingSession extends ShadowPackageInstaller.ShadowSession {
    static ByteArrayOutputStream written;
    static IntentSender committed;

    @Implementation @Override protected OutputStream openWrite(String name, long offset, long length) throws IOException {
      written = new ByteArrayOutputStream();
      return new FilterOutputStream(super.openWrite(name, offset, length)) {
        @Override public void write(int b) { written.write(b); }
      };
    }

    @Implementation @Override protected void commit(IntentSender receiver) {
      committed = receiver;
      super.commit(receiver);
    }
  }

  void offer(String version, int code) throws Exception {
    startSite(version, code, Files.write(folder.getRoot().toPath().resolve("community.apk"), APK));
    launch();
  }

  String dialog() {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    return dialog == null ? null : shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
  }

  @Test public void newerReleaseIsOfferedAndInstalled() throws Exception {
    offer("1.1", NativeUpdates.VERSION_CODE + 1);
    until(() -> update().getVisibility() == View.VISIBLE);
    assertEquals("V.U. Community update: Version 1.1 is ready. Android will ask you to finish the installation.", dialog());
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
    update().performClick();
    assertEquals("Downloading…", update().getText().toString());
    until(() -> update().isEnabled());
    assertNotNull(RecordingSession.committed);
    assertArrayEquals(APK, RecordingSession.written.toByteArray());
    assertEquals("Update available", update().getText().toString());
  }

  @Test public void sameVersionIsNotOffered() throws Exception {
    offer("1.0", NativeUpdates.VERSION_CODE);
    // A reconnect runs on the network thread after the check, so its result comes after the check's.
    choose("Work offline");
    choose("Reconnect");
    until(() -> shows("Online"));
    assertEquals(View.GONE, update().getVisibility());
    assertNull(dialog());
  }

  @Test public void installAsksForPermissionNeedsTheSiteAndReportsFailure() throws Exception {
    offer("1.1", NativeUpdates.VERSION_CODE + 1);
    until(() -> update().getVisibility() == View.VISIBLE);
    update().performClick();
    Intent permission = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.getAction());
    assertEquals("package:com.welletia.community", permission.getDataString());

    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
    choose("Work offline");
    update().performClick();
    assertEquals("Reconnect to download the update.", ShadowToast.getTextOfLatestToast());

    choose("Reconnect");
    until(() -> shows("Online"));
    stopSite();
    update().performClick();
    until(() -> update().isEnabled());
    assertTrue(dialog().startsWith("Update could not finish"));
    assertEquals("Update available", update().getText().toString());
  }

  @Test public void installerConfirmationIsStartedForTheUser() {
    Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    new NativeUpdates.Status().onReceive(RuntimeEnvironment.getApplication(), new Intent()
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
        .putExtra(Intent.EXTRA_INTENT, confirm));
    assertEquals(confirm.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
  }
}
