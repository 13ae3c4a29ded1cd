/*
 * Native updates from the community site. check() reads the site's description of its latest
 * Android release and keeps it only when it is newer than this build; install() streams that APK
 * into a PackageInstaller session, and Android asks the user to finish. Both run on the network
 * thread and throw on any failure.
 */
package com.welletia.community;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeUpdates {
  /** The manifest's android:versionCode; the two change together. */
  static final int VERSION_CODE = 1;

  static final class Release {
    final String version;
    /** A path on the site, so the APK comes from the same origin as the description. */
    final String apk;

    Release(String version, String apk) {
      this.version = version;
      this.apk = apk;
    }
  }

  private final String origin;

  NativeUpdates(String origin) {
    this.origin = origin;
  }

  /** Returns the site's latest release when its version code is above this build's, else null. */
  Release check() throws IOException, JSONException {
    HttpURLConnection connection = open("/api/community/android-release");
    try (InputStream in = connection.getInputStream()) {
      ByteArrayOutputStream text = new ByteArrayOutputStream();
      copy(in, text);
      JSONObject latest = new JSONObject(text.toString("UTF-8"));
      String apk = latest.getString("apk");
      if (!apk.startsWith("/") || apk.startsWith("//")) throw new IOException("The APK is not on the site");
      return latest.getInt("versionCode") > VERSION_CODE ? new Release(latest.getString("versionName"), apk) : null;
    } finally {
      connection.disconnect();
    }
  }

  void install(Activity activity, Release release) throws IOException {
    PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
    int id = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
    try (PackageInstaller.Session session = installer.openSession(id)) {
      HttpURLConnection connection = open(release.apk);
      try (InputStream in = connection.getInputStream();
           OutputStream out = session.openWrite("update.apk", 0, connection.getContentLengthLong())) {
        copy(in, out);
        session.fsync(out);
      } finally {
        connection.disconnect();
      }
      // The installer fills in the status, so the intent must stay mutable.
      PendingIntent status = PendingIntent.getBroadcast(activity, id, new Intent(activity, Status.class),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
      session.commit(status.getIntentSender());
    } catch (IOException | RuntimeException error) {
      installer.abandonSession(id);
      throw error;
    }
  }

  private HttpURLConnection open(String path) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(origin + path).openConnection();
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(30000);
    return connection;
  }

  private static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] chunk = new byte[8192];
    int count;
    while ((count = in.read(chunk)) != -1) out.write(chunk, 0, count);
  }

  /** Receives the session's status; when Android needs the user, it starts the screen it hands over. */
  public static final class Status extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
          != PackageInstaller.STATUS_PENDING_USER_ACTION) return;
      Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      if (confirm != null) context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
  }
}
