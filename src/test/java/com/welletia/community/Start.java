package com.welletia.community;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start, not a test: launches CommunityActivity as Android's launcher would, lets the
 * first probe finish, prints what the screen shows and saves its picture to target/screen.png.
 * With -Dqa=true it launches with the QA extra and prints the QA run's log lines.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends Harness {
  @Test public void start() throws Exception {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    launcher.putExtra(CommunityActivity.QA_RUN, Boolean.getBoolean("qa"));
    launch(launcher, null);
    // A second for the update check that the first probe starts.
    long settled = System.currentTimeMillis() + 1000;
    until(() -> System.currentTimeMillis() > settled);
    System.out.println("Status: " + status().getText());
    for (int i = 1; i < toolbar().getChildCount(); i++) {
      Button button = (Button) toolbar().getChildAt(i);
      System.out.println("Button \"" + button.getText() + "\": " + (button.getVisibility() != View.VISIBLE ? "hidden"
          : button.isEnabled() ? "enabled" : "disabled"));
    }
    System.out.println("WebView loads: " + shadowOf(web()).getLastLoadedUrl());
    // Robolectric's WebView runs no page script, so a QA run waits at its first check.
    for (ShadowLog.LogItem line : ShadowLog.getLogsForTag("VUOfflineQA")) System.out.println("VUOfflineQA " + line.msg);
    String script = shadowOf(web()).getLastEvaluatedJavascript();
    if (script != null) System.out.println("Page script waiting for an answer: " + script);
    View screen = activity.getWindow().getDecorView();
    Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(picture));
    try (OutputStream out = new FileOutputStream("target/screen.png")) {
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Picture: target/screen.png");
  }
}
