/*
 * Hosts the community web site in a WebView and keeps it usable without a network. A reachability
 * probe against the session endpoint sets the offline flag. While offline, GET requests to the
 * site origin are answered from bundled assets with an injected bridge script, and every other
 * request gets a 503. Once a community page is showing, a fresh message port is handed to that
 * exact document so its script can ask for the mode, set the status line, and read or write the
 * Vault. Probes, update checks and installs share one network thread, and their results are
 * applied back on the main thread.
 */
package com.welletia.community;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class CommunityActivity extends Activity {
  private static final String ORIGIN = "https://community-portal.example";
  private static final String START = "/community/#/login";
  /** The launching intent's boolean extra that starts runSmoke. */
  static final String QA_RUN = "com.welletia.community.QA_RUN";
  /**
   * Parsed once for origin comparisons; since the origin string has no explicit port, its
   * getPort() is -1.
   */
  private static final Uri TRUSTED = Uri.parse(ORIGIN);
  /**
   * Request codes that let onActivityResult tell the file chooser's result apart from the return
   * from the install-permission screen.
   */
  private static final int PICK_FILE = 100;
  private static final int ALLOW_UPDATES = 101;

  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Vault I/O gets its own single thread so a read or write never waits behind a probe that can
   * take up to 4 seconds; each executor runs its tasks in submission order.
   */
  private final ExecutorService storage = Executors.newSingleThreadExecutor();
  private final ExecutorService network = Executors.newSingleThreadExecutor();
  private final NativeUpdates updates = new NativeUpdates(ORIGIN);
  private WebView web;
  private TextView status;
  private Button offlineMenu;
  private Button updateButton;
  private Vault vault;
  private WebMessagePort port;
  /**
   * Volatile because loadAsset reads it on the WebView's request thread while the main thread
   * writes it.
   */
  private volatile boolean offline;
  /**
   * Set when the user chooses to work offline; while set, probe neither runs nor changes the
   * offline flag.
   */
  private boolean forced;
  private boolean foreground;
  /**
   * Counts page starts; ports, retries and replies remember the value they began with and do
   * nothing once it has moved on.
   */
  private long document;
  private ValueCallback<Uri[]> fileChoice;
  private String bridgeScript;
  private boolean checkingUpdate;
  private boolean checkedUpdate;
  /**
   * Keeps probes from overlapping; a second request made during a probe only runs its callback.
   */
  private boolean probing;
  private boolean installingUpdate;
  private NativeUpdates.Release newer;
  /**
   * Reschedules itself every 25 seconds while the activity is in the foreground, probing with sync
   * only when offline was not forced; onPause removes it.
   */
  private final Runnable pollConnection = new Runnable() {
    public void run() {
      if (!foreground) return;
      if (offline && !forced) probe(null, true);
      ui.postDelayed(this, 25000);
    }
  };

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    vault = new Vault(new File(getNoBackupFilesDir(), "offline"));
    try {
      // JSONObject.quote turns the origin into a valid JavaScript string literal, and the asset
      // runs inside an arrow-function scope; without the asset the activity cannot start.
      bridgeScript = "(()=>{const vuDesktopOrigin=" + JSONObject.quote(ORIGIN) + ";\n"
          + new String(assetBytes("offline-bridge.js"), StandardCharsets.UTF_8) + "\n})();";
    } catch (IOException error) {
      throw new IllegalStateException("Missing offline app code", error);
    }
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.rgb(26, 22, 29));
    // Pad the content for system bars, display cutouts and the keyboard.
    root.setOnApplyWindowInsetsListener((v, insets) -> {
      // From API 30 the keyboard inset is read separately, and the bottom padding takes the larger
      // of the two: with a 48 px bar and an 800 px keyboard it is 800.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Insets safe = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        int keyboard = insets.getInsets(WindowInsets.Type.ime()).bottom;
        v.setPadding(safe.left, safe.top, safe.right, Math.max(safe.bottom, keyboard));
      } else {
        v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
            insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      }
      return insets;
    });
    status = new TextView(this);
    status.setTextColor(Color.rgb(245, 229, 219));
    status.setTextSize(12);
    status.setText("Connecting…");
    status.setPadding(dp(10), 0, dp(4), 0);
    status.setSingleLine(true);
    status.setEllipsize(TextUtils.TruncateAt.END);
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    LinearLayout toolbar = new LinearLayout(this);
    toolbar.setGravity(Gravity.CENTER_VERTICAL);
    toolbar.setPadding(dp(2), 0, dp(4), 0);
    toolbar.addView(status, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    offlineMenu = action(toolbar, "Offline tools", this::showOfflineTools);
    // Stays disabled until the first probe has finished and set the offline state.
    offlineMenu.setEnabled(false);
    updateButton = action(toolbar, "Update available", this::installUpdate);
    updateButton.setVisibility(View.GONE);
    updateButton.setTextColor(Color.rgb(235, 193, 166));
    root.addView(toolbar);
    web = new WebView(this);
    web.setBackgroundColor(Color.rgb(21, 19, 25));
    // Zero height with weight 1 lets the WebView take all space below the toolbar.
    root.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(root);
    configureWeb();
    // Restoring before the probe gives web.getUrl() a value, so the start page is not loaded over
    // the restored history.
    if (state != null) web.restoreState(state);
    probe(() -> {
      offlineMenu.setEnabled(true);
      // Only a fresh launch loads the login route, and it does so only after the probe, so
      // loadAsset already knows whether to serve the bundled shell.
      if (web.getUrl() == null) web.loadUrl(ORIGIN + START);
      // A launch with the QA extra drives the site's QA flow once, from the login route.
      if (state == null && getIntent().getBooleanExtra(QA_RUN, false)) runSmoke();
      if (!offline) checkUpdate();
    }, false);
  }

  /**
   * Converts density-independent pixels to pixels: at density 2.625, dp(48) is round(126.0) = 126.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private Button action(LinearLayout bar, String label, Runnable action) {
    Button control = new Button(this, null, android.R.attr.borderlessButtonStyle);
    control.setText(label);
    control.setTextColor(Color.rgb(246, 228, 218));
    control.setTextSize(12);
    control.setAllCaps(false);
    control.setSingleLine(true);
    control.setPadding(dp(6), 0, dp(6), 0);
    control.setMinimumHeight(dp(48));
    // A fixed 48 dp height gives each toolbar action a full touch target.
    bar.addView(control, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)));
    control.setOnClickListener(view -> action.run());
    return control;
  }

  private void showOfflineTools() {
    PopupMenu menu = new PopupMenu(this, offlineMenu);
    // Item 1 toggles between forcing offline and reconnecting. "Prepare offline" is disabled while
    // offline, and items 2 and 3 are sent to the page as commands.
    menu.getMenu().add(0, 1, 0, offline ? "Reconnect" : "Work offline");
    menu.getMenu().add(0, 2, 1, "Prepare offline").setEnabled(!offline);
    menu.getMenu().add(0, 3, 2, "Saved offline");
    menu.setOnMenuItemClickListener(item -> {
      if (item.getItemId() == 1) {
        if (!offline) {
          forced = true;
          setOffline(true);
        } else {
          // forced must be cleared first, or probe would return at once without testing the
          // connection.
          forced = false;
          probe(null, true);
        }
      } else {
        // command goes through send, so nothing happens while no port is attached.
        command(item.getItemId() == 2 ? "prepare" : "outbox");
      }
      return true;
    });
    menu.show();
  }

  private void checkUpdate() {
    // After one successful check it never runs again for this activity. A failure clears only
    // checkingUpdate, so a later return to online can retry.
    if (offline || checkedUpdate || checkingUpdate) return;
    checkingUpdate = true;
    network.execute(() -> {
      try {
        NativeUpdates.Release release = updates.check();
        ui.post(() -> {
          // The check can outlive the activity, so the result is dropped once it has been
          // destroyed.
          if (isDestroyed()) return;
          checkedUpdate = true;
          checkingUpdate = false;
          newer = release;
          if (release == null) return;
          updateButton.setVisibility(View.VISIBLE);
          // The button is always shown for a newer release, but the dialog appears only when the
          // user is looking at the activity.
          if (foreground) {
            new AlertDialog.Builder(this).setTitle("V.U. Community update")
                    .setMessage("Version " + release.version + " is ready. Android will ask you to finish the installation.")
                    .setPositiveButton("Download now", (dialog, button) -> installUpdate())
                    .setNegativeButton("Later", null).show();
          }
        });
      } catch (Exception ignored) {
        ui.post(() -> checkingUpdate = false);
      }
    });
  }

  private void installUpdate() {
    if (newer == null || installingUpdate) return;
    if (offline) {
      Toast.makeText(this, "Reconnect to download the update.", Toast.LENGTH_LONG).show();
      return;
    }
    // Without install permission, the user is sent to the system screen; onActivityResult calls
    // back here once permission has been granted.
    if (!getPackageManager().canRequestPackageInstalls()) {
      try {
        startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getPackageName())), ALLOW_UPDATES);
      } catch (ActivityNotFoundException error) {
        Toast.makeText(this, "Android's installer is unavailable.", Toast.LENGTH_LONG).show();
      }
      return;
    }
    // The release is captured on the main thread so the background task uses the one that was
    // shown.
    NativeUpdates.Release release = newer;
    installingUpdate = true;
    updateButton.setEnabled(false);
    updateButton.setText("Downloading…");
    network.execute(() -> {
      try {
        updates.install(this, release);
      } catch (Exception error) {
        ui.post(() -> {
          if (!isDestroyed()) {
            new AlertDialog.Builder(this).setTitle("Update could not finish")
                    .setMessage("Try again from Update available.")
                    .setPositiveButton("OK", null).show();
          }
        });
      } finally {
        // Runs after success and after failure, and is posted after any error dialog, so the
        // button always returns to its idle label.
        ui.post(() -> {
          installingUpdate = false;
          updateButton.setEnabled(true);
          updateButton.setText("Update available");
        });
      }
    });
  }

  private void configureWeb() {
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    // File and content access, mixed content, extra windows and third-party cookies stay off; only
    // the site's own https content and storage are allowed.
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setMediaPlaybackRequiresUserGesture(true);
    settings.setSupportMultipleWindows(false);
    settings.setSafeBrowsingEnabled(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
    web.setWebViewClient(new WebViewClient() {
      // The WebView calls this on its own thread for every request, so loadAsset must only read
      // state that is safe to read there.
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return loadAsset(request);
      }

      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Subframes and navigations inside the site stay in the WebView. Every other main-frame
        // navigation is blocked, and it is handed to another app only when online, user-initiated
        // and https.
        if (!request.isForMainFrame() || trusted(request.getUrl())) return false;
        if (!offline && request.hasGesture() && "https".equals(request.getUrl().getScheme())) openLink(request.getUrl());
        return true;
      }

      @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
        // Bumping the counter before closing the port makes callbacks and replies for the previous
        // page stale.
        document++;
        closePort();
      }

      @Override public void onPageFinished(WebView view, String url) {
        Uri current = Uri.parse(url);
        if (!trusted(current) || !community(current)) return;
        // A one-time port keeps vault access bound to this exact document.
        if (port == null) attachWhenReady(document, 35);
      }

      // Fires before onPageFinished on many pages, with a larger retry budget; whichever attach
      // succeeds first sets port, and that stops the other.
      @Override public void onPageCommitVisible(WebView view, String url) {
        Uri current = Uri.parse(url);
        if (!trusted(current) || !community(current)) return;
        attachWhenReady(document, 75);
      }

      @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Never proceed with a certificate the Android platform rejected.
        handler.cancel();
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onConsoleMessage(ConsoleMessage message) {
        return super.onConsoleMessage(message);
      }

      @Override
      public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // Returning false while offline lets the WebView cancel the chooser itself.
        if (offline) return false;
        // A chooser still pending is answered with null first, so the page is not left waiting on
        // it.
        if (fileChoice != null) fileChoice.onReceiveValue(null);
        fileChoice = callback;
        try {
          startActivityForResult(params.createIntent(), PICK_FILE);
        } catch (ActivityNotFoundException error) {
          fileChoice.onReceiveValue(null);
          fileChoice = null;
        }
        return true;
      }
    });
    web.setDownloadListener((url, agent, disposition, type, size) -> {
      Uri uri = Uri.parse(url);
      // Downloads are never handled inside the WebView; online https ones are passed to another
      // app.
      if (!offline && "https".equals(uri.getScheme())) openLink(uri);
    });
  }

  private void openLink(Uri link) {
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, link));
    } catch (ActivityNotFoundException error) {
      status.setText("No app could open this link.");
    }
  }

  private static boolean trusted(Uri uri) {
    // The host and scheme must match, and the port must be absent or 443: a URL on the same host
    // with port 443 passes, port 8443 fails, and any user-info part fails.
    return TRUSTED.getScheme().equals(uri.getScheme())
            && TRUSTED.getHost().equals(uri.getHost())
            && (uri.getPort() == TRUSTED.getPort() || uri.getPort() == 443)
            && uri.getUserInfo() == null;
  }

  private static boolean community(Uri uri) {
    // Only the path counts, so a URL ending in "/community/#/login" matches because the route is
    // in the fragment.
    return "/community".equals(uri.getPath()) || "/community/".equals(uri.getPath());
  }

  private WebResourceResponse loadAsset(WebResourceRequest request) {
    Uri uri = request.getUrl();
    if ("GET".equals(request.getMethod()) && trusted(uri)) {
      String path = uri.getPath();
      // The bridge script is served for the site origin even when online, since pages load it by
      // this path.
      if ("/__vu_offline_bridge.js".equals(path)) {
        return new WebResourceResponse("text/javascript", "UTF-8", bytes(bridgeScript));
      }
      // Paths containing "..", a backslash or any percent-escape are never mapped onto the "site"
      // asset folder.
      if (offline && path != null && !path.contains("..") && !path.contains("\\") && !path.contains("%")) {
        try {
          if (request.isForMainFrame() && community(uri)) {
            // Every literal "<head>" in the bundled page gets the bridge script tag, so the bridge
            // loads before the page's own scripts.
            String html = new String(assetBytes("site/community/index.html"), StandardCharsets.UTF_8)
                    .replace("<head>", "<head><script src=\"/__vu_offline_bridge.js\"></script>");
            Map<String, String> headers = new HashMap<>();
            headers.put("Cache-Control", "no-store");
            headers.put("Content-Security-Policy", "object-src 'none'; base-uri 'self'; frame-ancestors 'none'");
            return new WebResourceResponse("text/html", "UTF-8", 200, "OK", headers, bytes(html));
          }
          // Paths with an unknown extension, and assets that fail to open, fall through to the 503
          // below.
          String mime = assetType(path);
          if (mime != null) {
            return new WebResourceResponse(mime, mime.startsWith("text/") ? "UTF-8" : null,
                    getAssets().open("site" + path));
          }
        } catch (IOException ignored) {}
      }
    }
    // Online, null lets the WebView fetch normally. Offline, anything not served above gets an
    // uncached 503 instead of a network error.
    return offline ? new WebResourceResponse("text/plain", "UTF-8", 503, "Offline",
            Collections.singletonMap("Cache-Control", "no-store"), bytes("Reconnect to open this item.")) : null;
  }

  private static String assetType(String path) {
    // The last dot picks the extension and case is ignored: "/app/Main.JS" maps to
    // text/javascript, and "/favicon" with no dot gives null.
    int dot = path.lastIndexOf('.');
    if (dot < 0) return null;
    switch (path.substring(dot).toLowerCase(Locale.ROOT)) {
      case ".js": case ".mjs": return "text/javascript";
      case ".css": return "text/css";
      case ".json": return "application/json";
      case ".svg": return "image/svg+xml";
      case ".png": return "image/png";
      case ".jpg": return "image/jpeg";
      case ".webp": return "image/webp";
      case ".ico": return "image/x-icon";
      case ".woff2": return "font/woff2";
      default: return null;
    }
  }

  /**
   * Reads the whole asset into memory in 8 KB chunks.
   */
  private byte[] assetBytes(String path) throws IOException {
    try (InputStream source = getAssets().open(path);
         ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] chunk = new byte[8192];
      int count;
      while ((count = source.read(chunk)) != -1) out.write(chunk, 0, count);
      return out.toByteArray();
    }
  }

  private static ByteArrayInputStream bytes(String value) {
    return new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
  }

  private void attachPort() {
    final long expected = document;
    // The activity keeps ports[0]. ports[1] is transferred to the page, and posting with the site
    // origin as target delivers it only if the main frame is on that origin.
    WebMessagePort[] ports = web.createWebMessageChannel();
    port = ports[0];
    port.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
      @Override public void onMessage(WebMessagePort from, WebMessage message) {
        // Messages arriving after the page changed, or on a port that has since been replaced, are
        // ignored.
        if (document != expected || from != port) return;
        handle(message.getData(), expected);
      }
    });
    web.postWebMessage(new WebMessage("vu-desktop-port", new WebMessagePort[]{ports[1]}), TRUSTED);
  }

  /**
   * Polls the page for the ready flag. Each miss re-injects the bridge and waits 125 ms, so 75
   * tries add about 9.4 seconds of waiting. It stops if the page changed, a port exists or the
   * activity is gone.
   */
  private void attachWhenReady(long expected, int tries) {
    if (document != expected || port != null || isDestroyed()) return;
    web.evaluateJavascript("window.vuOfflineBridgeReady===true", value -> {
      if (document != expected || port != null || isDestroyed()) return;
      if ("true".equals(value)) attachPort();
      else if (tries > 0) web.evaluateJavascript(bridgeScript,
        ignored -> ui.postDelayed(() -> attachWhenReady(expected, tries - 1), 125));
    });
  }

  private void closePort() {
    if (port != null) {
      port.close();
      port = null;
    }
  }

  private void send(JSONObject message, long expected) {
    // Messages are dropped silently when no port exists or the reply belongs to an earlier page.
    if (port != null && document == expected) port.postMessage(new WebMessage(message.toString()));
  }

  private JSONObject object(String name, Object value) {
    JSONObject output = new JSONObject();
    // A null value becomes JSONObject.NULL so the key is still present in the JSON.
    try { output.put(name, value == null ? JSONObject.NULL : value); } catch (JSONException ignored) {}
    return output;
  }

  private void command(String name) {
    send(object("command", name), document);
  }

  private JSONObject mode() {
    return object("offline", offline);
  }

  /**
   * Replies carry the request id with either "result" or "error", for example
   * {"id":"7","result":null}.
   */
  private void reply(String id, Object value, long expected, boolean failed) {
    JSONObject output = object("id", id);
    try { output.put(failed ? "error" : "result", value == null ? JSONObject.NULL : value); }
    catch (JSONException ignored) { return; }
    send(output, expected);
  }

  /**
   * Requests need string "id" and "command" fields. Malformed JSON, a missing field or an unknown
   * command gets no reply.
   */
  private void handle(String text, long expected) {
    try {
      JSONObject request = new JSONObject(text);
      String id = request.getString("id");
      String command = request.getString("command");
      if ("mode".equals(command)) {
        reply(id, mode(), expected, false);
      } else if ("unreachable".equals(command)) {
        // The page reports the site as unreachable; a fresh probe runs before the mode is
        // returned. If a probe is running or offline is forced, the current mode comes back at
        // once.
        probe(() -> reply(id, mode(), expected, false), false);
      } else if ("status".equals(command)) {
        String message = request.optString("text", "");
        // Status text is cut to 140 characters, so a 200-character message shows only its first
        // 140.
        status.setText(message.substring(0, Math.min(140, message.length())));
        reply(id, null, expected, false);
      } else if ("read".equals(command) || "write".equals(command)) {
        String key = request.getString("key");
        // Vault access runs on the storage thread and the reply is posted back to the main thread.
        // send then drops it if the page changed meanwhile.
        storage.execute(() -> {
          try {
            String result;
            if (command.equals("read")) {
              result = vault.read(key);
            } else {
              // A JSON null "value" is passed to the vault as Java null.
              vault.write(key, request.isNull("value") ? null : request.getString("value"));
              result = null;
            }
            ui.post(() -> reply(id, result, expected, false));
          } catch (Exception error) {
            ui.post(() -> reply(id, "Android could not access offline storage.", expected, true));
          }
        });
      }
    } catch (JSONException ignored) {}
  }

  private void probe(Runnable after, boolean sync) {
    // A forced-offline state or a running probe skips the network, but the callback still runs so
    // callers always continue.
    if (forced || probing) {
      if (after != null) after.run();
      return;
    }
    probing = true;
    network.execute(() -> {
      boolean reachable = false;
      HttpURLConnection connection = null;
      try {
        connection = (HttpURLConnection) new URL(ORIGIN + "/api/community/session").openConnection();
        // Redirects are not followed, so a redirecting network yields a non-200 code and counts as
        // offline.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(4000);
        connection.setReadTimeout(4000);
        String type = connection.getContentType();
        // Only a 200 response whose content type begins with application/json counts as reachable;
        // timeouts and other I/O errors leave it false.
        reachable = connection.getResponseCode() == 200 && type != null && type.startsWith("application/json");
      } catch (IOException ignored) {
      } finally {
        if (connection != null) connection.disconnect();
      }
      boolean reached = reachable;
      ui.post(() -> {
        if (isDestroyed()) return;
        probing = false;
        // offline may have been forced while the probe ran, and that choice wins over the result.
        if (!forced) setOffline(!reached);
        // Only probes made to reconnect ask the page to sync, and only once they are back online.
        if (sync && reached && !offline) command("sync");
        if (sync && !reached) status.setText("Offline · the site is unreachable");
        if (after != null) after.run();
      });
    });
  }

  private void setOffline(boolean value) {
    // The status line is rewritten on a change, or when no page port might have set its own text.
    // The page hears about a change only, and a return to online retries the update check.
    boolean changed = value != offline;
    offline = value;
    if (changed || port == null) {
      status.setText(offline ? "Offline · saved work stays here" : "Online");
    }
    if (changed) {
      JSONObject message = object("command", "connection");
      try { message.put("offline", value); } catch (JSONException ignored) {}
      send(message, document);
    }
    if (changed && !offline) checkUpdate();
  }

  /**
   * Runs a JavaScript condition every 200 ms until it is "true" or the tries run out; 90 tries
   * wait about 18 seconds. It logs PASS or FAIL under the VUOfflineQA tag.
   */
  private void check(String condition, String message, Runnable success, int tries) {
    if (isDestroyed()) return;
    web.evaluateJavascript(condition, value -> {
      if ("true".equals(value)) {
        Log.i("VUOfflineQA", "PASS " + message);
        success.run();
      } else if (tries > 0) {
        ui.postDelayed(() -> check(condition, message, success, tries - 1), 200);
      } else {
        Log.e("VUOfflineQA", "FAIL " + message);
      }
    });
  }

  /**
   * A scripted end-to-end run chained through check callbacks. It signs in, dismisses the
   * first-entry prompt, loads a show, forces offline, submits an edit, then hands over to
   * awaitAndroidSave.
   */
  private void runSmoke() {
    check("!!document.querySelector('#community-dialog[open] form[data-mode=signin]')", "First launch opens sign-in", () -> {
      web.loadUrl(ORIGIN + "/qa/as?role=global_admin&view=sheet");
      check("!!document.querySelector('#geo-entry-title,.show-sheet-form')", "Signed in to synthetic workspace", () -> {
        web.evaluateJavascript("(()=>{const s=document.querySelector('#geo-entry-title')?.closest('dialog')?.querySelector('select');if(s){s.value=Array.from(s.options).find(o=>o.textContent==='Eastside')?.value;s.dispatchEvent(new Event('change',{bubbles:true}));s.form.requestSubmit();}})()", value -> check("!document.querySelector('dialog[open] #geo-entry-title')", "Closed first-entry prompt", () -> check("window.vuOfflineBridgeReady===true&&!!document.querySelector('.show-sheet-form [name=description]')", "Opened editable Show Sheet with offline bridge", () -> {
          web.evaluateJavascript("void fetch('/api/community/session').then(()=>fetch('/api/community/workspace/shows/qa-future')).then(r=>r.json()).then(v=>{window.vuPrepared=v.rights?.editProduction===true;});", prepared -> check("window.vuPrepared===true", "Prepared exact show for offline", () -> {
            forced = true; setOffline(true);
            ui.postDelayed(() -> web.evaluateJavascript("(()=>{const f=document.querySelector('.show-sheet-form [name=description]');f.value='[TEST] Android offline app';f.dispatchEvent(new Event('input',{bubbles:true}));f.form.requestSubmit(f.form.querySelector('button.primary[type=submit]'));})()", saved -> awaitAndroidSave()), 250);
          }, 65));
        }, 90), 65));
      }, 90);
    }, 90);
  }

  /**
   * Continues the run: it waits for the queued-save status, reloads from the offline shell,
   * reconnects with sync, then reads the value back from the server.
   */
  private void awaitAndroidSave() {
    checkStatus("1 saved on device", "Offline edit in encrypted queue", () -> {
      web.reload();
      check("document.querySelector('.show-sheet-form [name=description]')?.value==='[TEST] Android offline app'", "Reloaded local Show Sheet from offline shell", () -> {
        forced = false; probe(null, true);
        checkStatus("1 synced", "Reconnected and synced edit", () -> web.evaluateJavascript("void fetch('/api/community/workspace/shows/qa-future',{cache:'no-store'}).then(r=>r.json()).then(v=>{window.vuAndroidVerified=v.guide?.sheetFacts?.description==='[TEST] Android offline app';});", verified -> check("window.vuAndroidVerified===true", "Verified exact value on the QA server", () -> Log.i("VUOfflineQA", "COMPLETE"), 75)), 90);
      }, 90);
    }, 90);
  }

  /**
   * Polls the native status text rather than the page. On final failure it also logs a snapshot of
   * the page's hash, bridge flag and visible errors.
   */
  private void checkStatus(String expected, String message, Runnable success, int tries) {
    if (isDestroyed()) return;
    if (status.getText().toString().contains(expected)) { Log.i("VUOfflineQA", "PASS " + message); success.run(); }
    else if (tries > 0) ui.postDelayed(() -> checkStatus(expected, message, success, tries - 1), 200);
    else {
      Log.e("VUOfflineQA", "FAIL " + message + " · " + status.getText());
      web.evaluateJavascript("({page:location.hash,bridge:window.vuOfflineBridgeReady,secure:isSecureContext,formError:document.querySelector('.show-sheet-form .work-error')?.textContent,heading:document.querySelector('#community-main h1')?.textContent})", value -> Log.e("VUOfflineQA", value));
    }
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == PICK_FILE && fileChoice != null) {
      // parseResult gives null for a cancelled pick, which tells the page that no file was chosen.
      fileChoice.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data));
      fileChoice = null;
    }
    // The user has come back from the install-permission screen; the install retries only if
    // permission was granted.
    if (request == ALLOW_UPDATES && getPackageManager().canRequestPackageInstalls()) installUpdate();
  }

  @Override public void onBackPressed() {
    if (web.canGoBack()) web.goBack(); else super.onBackPressed();
  }

  @Override protected void onSaveInstanceState(Bundle state) {
    // Saves the WebView history for the restoreState call in onCreate.
    web.saveState(state);
    super.onSaveInstanceState(state);
  }

  @Override protected void onResume() {
    super.onResume();
    web.onResume();
    web.resumeTimers();
    foreground = true;
    // Coming back to the foreground rechecks the connection without asking the page to sync.
    if (offline && !forced) probe(null, false);
    ui.postDelayed(pollConnection, 25000);
  }

  @Override protected void onPause() {
    foreground = false;
    // Stops the poll, so no probe runs while the activity is paused.
    ui.removeCallbacks(pollConnection);
    web.onPause();
    web.pauseTimers();
    super.onPause();
  }

  @Override protected void onDestroy() {
    ui.removeCallbacks(pollConnection);
    closePort();
    web.destroy();
    // shutdown lets queued vault writes finish, while shutdownNow interrupts a probe in progress.
    // Results posted afterwards hit the isDestroyed checks or find the port closed.
    storage.shutdown();
    network.shutdownNow();
    super.onDestroy();
  }
}
