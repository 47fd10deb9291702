/*
 * Starts MainActivity with Robolectric and checks that the bridge holds the MobileBackend plugin
 * and that its web view last loaded the app's local origin.
 */
package dev.obleria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startRegistersThePluginAndLoadsTheWebLayer() {
    // Robolectric's setup() runs create, start and resume, so the bridge and its web view exist
    // before the test reads them.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertNotNull(activity.getBridge().getPlugin("MobileBackend"));
    assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
  }
}
