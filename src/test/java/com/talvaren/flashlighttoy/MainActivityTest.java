/*
 * Robolectric tests that drive MainActivity through its launch intent, light-button clicks,
 * options menu and simulated sensor readings, then check the torch state held by its
 * GetOrientation object, read by reflection. Each test first registers an accelerometer and a
 * magnetometer with the shadow SensorManager, launches the activity, and sends paired readings
 * through point(), accelerometer first. lit() decides whether the torch is on from the shadow
 * camera's preview and flash mode. Preferences written through the menu are read again by a later
 * launch in the same test, and ShadowRefusingCamera shares one static flag.
 */
package com.talvaren.flashlighttoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
   // Gravity as the accelerometer reads it: flat on its back the rear axis points down; upright it
   // points 90 degrees away; BETWEEN is a cosine of 0.27 from flat, between the off and on limits.
   private static final float[] FLAT = {0F, 0F, 9.81F};
   private static final float[] UPRIGHT = {0F, 9.81F, 0F};
   private static final float[] BETWEEN = {0F, 9.44F, 2.65F};
   /**
    * Magnetic reading sent after every gravity reading; its length is 50 (a 30-40-50 triangle) and
    * it never changes, so only the gravity vector moves the computed direction.
    */
   private static final float[] NORTH = {0F, 30F, -40F};

   private Context mContext;
   private SensorManager mSm;

   @Before
   public void addSensors() {
      // Both sensors must exist before launch, or the activity would find no default sensors to
      // register with and listening() would fail.
      this.mContext = RuntimeEnvironment.getApplication();
      this.mSm = (SensorManager) this.mContext.getSystemService(Context.SENSOR_SERVICE);
      shadowOf(this.mSm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
      shadowOf(this.mSm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
   }

   private ActivityController<MainActivity> launch() {
      Intent intent = this.mContext.getPackageManager().getLaunchIntentForPackage(this.mContext.getPackageName());
      // setup() runs the full create, start and resume sequence, so listeners are already
      // registered when a test starts sending readings.
      return Robolectric.buildActivity(MainActivity.class, intent).setup();
   }

   private void send(int type, float[] values) {
      // Delivers the reading to every listener still registered for that sensor, including those
      // of other launched activities that have not been paused.
      shadowOf(this.mSm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(this.mSm.getDefaultSensor(type), values).build());
   }

   private void point(float[] gravity) {
      send(Sensor.TYPE_ACCELEROMETER, gravity);
      // The magnetic reading comes second because nothing is computed until both sensors have
      // reported, so this call is the one that triggers a decision.
      send(Sensor.TYPE_MAGNETIC_FIELD, NORTH);
   }

   private static GetOrientation orientation(MainActivity activity) {
      // Reads the private field by name, so renaming mPos or mCamera breaks these tests only at
      // run time.
      return ReflectionHelpers.getField(activity, "mPos");
   }

   private static Camera camera(MainActivity activity) {
      return ReflectionHelpers.getField(orientation(activity), "mCamera");
   }

   private boolean listening(MainActivity activity) {
      SensorEventListener listener = orientation(activity).mSensorListener;
      return shadowOf(this.mSm).hasListener(listener, this.mSm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
         && shadowOf(this.mSm).hasListener(listener, this.mSm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
   }

   private static boolean lit(MainActivity activity) {
      Camera camera = camera(activity);
      // A camera that was never opened, or was released, counts as dark, and its parameters are
      // not queried.
      if (camera == null || shadowOf(camera).isReleased()) {
         return false;
      }
      // Both a running preview and torch flash mode are required; either one alone reads as off.
      return shadowOf(camera).isPreviewing() && "torch".equals(camera.getParameters().getFlashMode());
   }

   private static View light(MainActivity activity) {
      return activity.findViewById(R.id.button1);
   }

   /** Creates and prepares the options menu as the framework does when it opens. */
   private static Menu menu(MainActivity activity) {
      Menu menu = new MenuBuilder(activity);
      activity.onCreateOptionsMenu(menu);
      // Preparing after creating mirrors the framework, so checked states set during prepare are
      // visible to the caller.
      activity.onPrepareOptionsMenu(menu);
      return menu;
   }

   private static Menu select(MainActivity activity, int id) {
      Menu menu = menu(activity);
      // Returns the menu the item came from, so callers can read its checked state after the
      // handler has run.
      activity.onOptionsItemSelected(menu.findItem(id));
      return menu;
   }

   private SharedPreferences settings() {
      // Same preferences file and keys that MainActivity writes, so saved settings can be checked
      // directly.
      return this.mContext.getSharedPreferences("Setting", Context.MODE_PRIVATE);
   }

   @Test
   public void launchIntentOpensMainScreen() {
      MainActivity activity = launch().get();
      assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
      Button button = (Button) light(activity);
      assertEquals("Light", button.getText().toString());
      assertTrue(button.isShown());
      assertTrue(activity.findViewById(R.id.adViewGoogle) instanceof AdView);
   }

   @Test
   public void lightButtonSwitchesControlOnAndOff() {
      MainActivity activity = launch().get();
      point(FLAT);
      // A flat reading opens no camera while control is off.
      assertNull(camera(activity));

      assertTrue(light(activity).performClick());
      assertTrue(light(activity).isSelected());
      point(FLAT);
      assertTrue(lit(activity));

      light(activity).performClick();
      assertFalse(light(activity).isSelected());
      // Switching off releases the camera at once, before any further reading arrives.
      assertTrue(shadowOf(camera(activity)).isReleased());
      point(FLAT);
      assertFalse(lit(activity));
   }

   @Test
   public void torchFollowsTheDirection() {
      MainActivity activity = launch().get();
      light(activity).performClick();
      point(FLAT);
      assertTrue(lit(activity));
      // The reference was flat, so upright is 90 degrees away and turns the torch off; flat again
      // turns it back on.
      point(UPRIGHT);
      assertFalse(lit(activity));
      point(FLAT);
      assertTrue(lit(activity));
   }

   /** A camera that another app holds until sHeld is cleared, and that then refuses torch mode. */
   @Implements(Camera.class)
   public static class ShadowRefusingCamera extends ShadowCamera {
      /**
       * Static and shared by every test that installs this shadow.
       */
      static boolean sHeld = true;

      @Implementation
      protected static Camera open() {
         if (sHeld) {
            // Simulates another app holding the camera, so opening fails.
            throw new RuntimeException("Fail to connect to camera service");
         }
         return ShadowCamera.open();
      }

      @Implementation
      protected void setParameters(Camera.Parameters parameters) {
         // Refuses every parameter change, so torch mode can never be set.
         throw new RuntimeException("setParameters failed");
      }
   }

   @Test
   @Config(shadows = ShadowRefusingCamera.class)
   public void aCameraThatIsHeldOrHasNoTorchLeavesTheTorchOffAndIsReleased() {
      MainActivity activity = launch().get();
      light(activity).performClick();
      point(FLAT);
      // A failed open leaves no camera stored.
      assertNull(camera(activity));

      ShadowRefusingCamera.sHeld = false;
      point(FLAT);
      // Once opening succeeds, the refused torch setting makes the activity release the camera
      // rather than keep it.
      assertTrue(shadowOf(camera(activity)).isReleased());
      assertFalse(lit(activity));
   }

   @Test
   public void noChangeBetweenTheOffAndOnCosines() {
      MainActivity activity = launch().get();
      light(activity).performClick();
      point(FLAT);
      Camera first = camera(activity);
      point(BETWEEN);
      // The in-between cosine keeps the torch lit after flat.
      assertTrue(lit(activity));
      point(UPRIGHT);
      point(BETWEEN);
      // After upright turned it off, the in-between reading neither relights nor reopens: the same
      // camera object is kept.
      assertSame(first, camera(activity));
      assertFalse(lit(activity));
   }

   @Test
   public void referenceIsTakenAtTheFirstReadingAfterEachSwitchOn() {
      MainActivity activity = launch().get();
      light(activity).performClick();
      // The first reading after switch-on becomes the reference, so upright here counts as the
      // lighting direction.
      point(UPRIGHT);
      assertTrue(lit(activity));
      point(FLAT);
      // Flat is 90 degrees from the upright reference, so the torch goes off.
      assertFalse(lit(activity));

      light(activity).performClick();
      point(FLAT);
      light(activity).performClick();
      // Switching off and on again drops the old reference; the next flat reading becomes the new
      // one and lights the torch.
      point(FLAT);
      assertTrue(lit(activity));
   }

   @Test
   public void nothingIsComputedUntilBothSensorsReport() {
      ActivityController<MainActivity> first = launch();
      light(first.get()).performClick();
      // Only the magnetic sensor reports, so no camera is opened.
      send(Sensor.TYPE_MAGNETIC_FIELD, NORTH);
      assertNull(camera(first.get()));
      // Pausing unregisters this activity's listeners, so the readings below reach only the second
      // launch.
      first.pause();

      MainActivity activity = launch().get();
      light(activity).performClick();
      send(Sensor.TYPE_ACCELEROMETER, FLAT);
      // An accelerometer reading alone still opens nothing; the magnetic reading that follows
      // completes the pair.
      assertNull(camera(activity));
      send(Sensor.TYPE_MAGNETIC_FIELD, NORTH);
      assertTrue(lit(activity));
   }

   @Test
   public void pauseReleasesTheTorchAndResumeListensAgain() {
      ActivityController<MainActivity> controller = launch();
      MainActivity activity = controller.get();
      assertTrue(listening(activity));
      light(activity).performClick();
      point(FLAT);

      controller.pause();
      assertFalse(lit(activity));
      // Checked without a sensor argument, so no listener may remain on any sensor.
      assertFalse(shadowOf(this.mSm).hasListener(orientation(activity).mSensorListener));

      controller.resume();
      assertTrue(listening(activity));
      point(FLAT);
      assertTrue(lit(activity));
   }

   @Test
   public void orientationModeIsSavedShownAndAppliedAtTheNextStart() {
      MainActivity activity = launch().get();
      // Orientation mode starts checked when nothing has been saved.
      assertTrue(menu(activity).findItem(R.id.orientationmode).isChecked());
      assertFalse(select(activity, R.id.orientationmode).findItem(R.id.orientationmode).isChecked());
      assertFalse(settings().getBoolean("orientationmode", true));
      light(activity).performClick();
      point(FLAT);
      // With orientation mode off, turning upright away from the flat reference leaves the torch
      // lit.
      point(UPRIGHT);
      assertTrue(lit(activity));

      // The next launch reads the saved false setting and behaves the same way.
      MainActivity next = launch().get();
      light(next).performClick();
      point(FLAT);
      point(UPRIGHT);
      assertTrue(lit(next));
      assertTrue(select(next, R.id.orientationmode).findItem(R.id.orientationmode).isChecked());
      assertTrue(settings().getBoolean("orientationmode", false));
      // After switching the mode back on, the same upright reading now turns the torch off,
      // without a restart.
      point(UPRIGHT);
      assertFalse(lit(next));
   }

   @Test
   public void onAtStartIsSavedShownAndSwitchesControlOnAtTheNextStart() {
      MainActivity activity = launch().get();
      assertFalse(light(activity).isSelected());
      // On-at-start starts unchecked; selecting it checks the item and saves true.
      assertTrue(select(activity, R.id.onatstart).findItem(R.id.onatstart).isChecked());
      assertTrue(settings().getBoolean("onatstart", false));

      MainActivity next = launch().get();
      assertTrue(menu(next).findItem(R.id.onatstart).isChecked());
      // The next launch starts with control already switched on, so one flat reading lights the
      // torch.
      assertTrue(light(next).isSelected());
      point(FLAT);
      assertTrue(lit(next));
   }

   @Test
   public void helpOpensTheHelpScreen() {
      MainActivity activity = launch().get();
      select(activity, R.id.action_settings);
      Intent intent = shadowOf(activity).getNextStartedActivity();
      HelpmessagesActivity help = Robolectric.buildActivity(HelpmessagesActivity.class, intent).setup().get();
      ViewGroup content = help.findViewById(android.R.id.content);
      // Relies on the help layout having a container whose first child is the TextView.
      TextView text = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
      assertEquals(help.getString(R.string.help_text), text.getText().toString());
      assertTrue(text.isShown());
   }

   @Test
   public void shareSendsTheStoreLinkThroughAChooser() {
      MainActivity activity = launch().get();
      select(activity, R.id.share);
      // Share goes through a chooser that wraps a plain-text send intent.
      Intent chooser = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
      Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
      assertEquals(Intent.ACTION_SEND, send.getAction());
      assertEquals("text/plain", send.getType());
      // Only the end of the shared text is checked: the store details path with the app's package
      // name.
      assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.talvaren.flashlighttoy"));
   }
}
