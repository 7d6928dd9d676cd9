/*
 * Turns the camera torch on and off according to the direction the back of the device points,
 * using accelerometer and magnetometer readings. The anonymous listener keeps the latest reading
 * of each sensor and builds a rotation matrix from them. It maps the device's (0, 0, -1) axis into
 * world coordinates, stores that direction when control is switched on, and compares each later
 * direction against it by dot product. Callers must run onInitialize before onResume; onStart
 * flips control on or off, and onPause frees the camera and stops the sensors.
 */
package com.talvaren.flashlighttoy;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.TextView;

public class GetOrientation {
   /**
    * Only every FREQ-th event is processed; with 1, count % 1 is always 0, so every event from
    * either sensor goes through.
    */
   static final int FREQ = 1;
   int mOrientCount;
   SensorManager mSm;
   /**
    * Latest accelerometer and magnetometer readings; each stays null until the first event of its
    * type, and nothing is computed until both exist.
    */
   float[] mGravity = null;
   float[] mGeoMagnetic = null;
   /**
    * Set to 1 once initVector has been captured for the current control session; reset to 0 while
    * control is off so the next session captures a fresh direction.
    */
   int mInit = 0;
   /**
    * Points out of the back of the screen in device coordinates; mapped through the rotation
    * matrix it gives the pointing direction in world coordinates.
    */
   float[] unitVector = new float[]{0.0F, 0.0F, -1.0F};
   float[] initVector = new float[3];
   float[] currentVector = new float[3];
   private Camera mCamera = null;
   /**
    * 0/1 flags: isCameraOn means the torch is lit and mCamera is held, isCameraControlled means
    * control has been switched on through onStart.
    */
   private int isCameraOn = 0;
   private int isCameraControlled = 0;
   /**
    * Cosine threshold for lighting the torch; 0.3 is about 72.5 degrees away from the stored
    * direction. MainActivity sets it to -100 to turn off direction gating.
    */
   float TH = 0.3F;
   TextView mTxtOrient;
   SensorEventListener mSensorListener = new SensorEventListener() {
      float[] mR = new float[9];
      float[] mI = new float[9];
      float[] mV = new float[3];

      public void onAccuracyChanged(Sensor sensor, int accuracy) {
      }

      public void onSensorChanged(SensorEvent event) {
         int type = event.sensor.getType();
         // The values are cloned because the framework may reuse the event's array.
         if (type != Sensor.TYPE_ACCELEROMETER) {
            if (type == Sensor.TYPE_MAGNETIC_FIELD) {
               GetOrientation.this.mGeoMagnetic = event.values.clone();
            }
         } else {
            GetOrientation.this.mGravity = event.values.clone();
         }

         // Counts events of both sensor types, so it grows about twice as fast as either sensor
         // alone.
         int count = GetOrientation.this.mOrientCount++;
         if (count % FREQ != 0) {
            return;
         }

         if (GetOrientation.this.mGravity != null && GetOrientation.this.mGeoMagnetic != null) {
            // mR maps device to world coordinates as a row-major 3x3 matrix; mI is used only for
            // the inclination value.
            SensorManager.getRotationMatrix(this.mR, this.mI, GetOrientation.this.mGravity, GetOrientation.this.mGeoMagnetic);
            float inclination = SensorManager.getInclination(this.mI);
            SensorManager.getOrientation(this.mR, this.mV);
            StringBuilder builder = new StringBuilder();
            builder.append("\ud68c\uc218 = " + GetOrientation.this.mOrientCount / FREQ + "\ud68c\u20a9n");
            builder.append("Gra : " + this.dumpValues(GetOrientation.this.mGravity));
            builder.append("Mag : " + this.dumpValues(GetOrientation.this.mGeoMagnetic));
            builder.append("R:\u20a9n" + this.dumpMatrix(this.mR));
            builder.append("I:\u20a9n" + this.dumpMatrix(this.mI));
            builder.append("inclination:" + inclination);
            builder.append("\u20a9nazimuth:" + String.format("%.2f, %.2f", this.mV[0], this.Radian2Degree(this.mV[0])));
            builder.append("\u20a9npitch:" + String.format("%.2f, %.2f", this.mV[1], this.Radian2Degree(this.mV[1])));
            builder.append("\u20a9nroll:" + String.format("%.2f, %.2f", this.mV[2], this.Radian2Degree(this.mV[2])));

            // remember the pointing direction at the moment control was switched on
            if (GetOrientation.this.mInit == 0 && GetOrientation.this.isCameraControlled == 1) {
               GetOrientation.this.mInit = 1;
               GetOrientation.this.initVector = GetOrientation.this.matVecProduct(this.mR, GetOrientation.this.unitVector);
            }

            if (GetOrientation.this.isCameraControlled == 0) {
               GetOrientation.this.mInit = 0;
            }

            // Both vectors are rotations of a unit vector, so their dot product is the cosine of
            // the angle between the stored and current directions: 1 when pointing the same way, 0
            // at a right angle, -1 when reversed.
            GetOrientation.this.currentVector = GetOrientation.this.matVecProduct(this.mR, GetOrientation.this.unitVector);
            float innerProduct = GetOrientation.this.initVector[0] * GetOrientation.this.currentVector[0]
               + GetOrientation.this.initVector[1] * GetOrientation.this.currentVector[1]
               + GetOrientation.this.initVector[2] * GetOrientation.this.currentVector[2];
            builder.append("\u20a9ninnerProduct:" + String.format("%.2f", innerProduct));

            // Hysteresis: the torch lights above TH and goes dark only below 0.25, and its state
            // is left alone in between so a reading near the edge does not flicker it. For
            // example, 0.28 keeps a lit torch lit and an unlit one dark. With TH at -100 every
            // value from -1 to 1 passes, so the else branch is never reached and the torch stays
            // on while control is on.
            if (innerProduct > GetOrientation.this.TH) {
               if (GetOrientation.this.isCameraOn == 0 && GetOrientation.this.isCameraControlled == 1) {
                  try {
                     // Camera.open() with no argument opens the first back-facing camera and
                     // throws RuntimeException if it cannot be opened.
                     GetOrientation.this.mCamera = Camera.open();
                     Camera.Parameters parameters = GetOrientation.this.mCamera.getParameters();
                     parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                     GetOrientation.this.mCamera.setParameters(parameters);
                     GetOrientation.this.mCamera.startPreview();
                     GetOrientation.this.isCameraOn = 1;
                  } catch (RuntimeException e) {
                     // Another app holds the camera or it has no torch mode: the torch stays off and
                     // a camera that was opened is let go.
                     if (GetOrientation.this.mCamera != null) {
                        GetOrientation.this.mCamera.release();
                     }
                  }
               }
            } else if (innerProduct < 0.25 && GetOrientation.this.isCameraOn == 1) {
               // Releasing the camera turns the torch off; control stays on, so turning back
               // toward the stored direction relights it.
               GetOrientation.this.mCamera.release();
               GetOrientation.this.isCameraOn = 0;
            }
         }
      }

      String dumpValues(float[] values) {
         return String.format("%.2f, %.2f, %.2f\u20a9n", values[0], values[1], values[2]);
      }

      String dumpMatrix(float[] matrix) {
         return String.format(
            "%.2f, %.2f, %.2f\u20a9n%.2f, %.2f, %.2f\u20a9n%.2f, %.2f, %.2f\u20a9n",
            matrix[0],
            matrix[1],
            matrix[2],
            matrix[3],
            matrix[4],
            matrix[5],
            matrix[6],
            matrix[7],
            matrix[8]
         );
      }

      // Example: 1.5708 rad gives about 90 degrees.
      float Radian2Degree(float radian) {
         return radian * 180.0F / 3.1415927F;
      }
   };

   public void onInitialize(Activity activity) {
      this.mSm = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
   }

   /**
    * Each call flips control, and turning control off also releases a lit torch at once. Turning
    * it on only sets the flag; the next sensor event captures the direction, and since the current
    * and stored directions then match (product about 1), the torch lights.
    */
   public void onStart() {
      if (this.isCameraControlled == 1) {
         this.isCameraControlled = 0;
         if (this.isCameraOn == 1) {
            this.mCamera.release();
            this.isCameraOn = 0;
         }
      } else {
         this.isCameraControlled = 1;
      }
   }

   /**
    * Needs mSm, so onInitialize must have run first.
    */
   protected void onResume() {
      // Both sensors feed the same listener.
      this.mSm.registerListener(this.mSensorListener, this.mSm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
      this.mSm.registerListener(this.mSensorListener, this.mSm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
   }

   /**
    * Unregistering by listener alone detaches it from both sensors. Control and the stored
    * direction survive the pause, so after onResume the next event reopens the torch if the device
    * still points within the threshold.
    */
   protected void onPause() {
      if (mCamera != null) {
         mCamera.release();
         isCameraOn = 0;
      }
      this.mSm.unregisterListener(this.mSensorListener);
   }

   /**
    * Multiplies a row-major 3x3 matrix by a 3-vector and returns a new array; with the identity
    * matrix, (0, 0, -1) comes back unchanged.
    */
   public float[] matVecProduct(float[] matrix, float[] vector) {
      return new float[]{
         matrix[0] * vector[0] + matrix[1] * vector[1] + matrix[2] * vector[2],
         matrix[3] * vector[0] + matrix[4] * vector[1] + matrix[5] * vector[2],
         matrix[6] * vector[0] + matrix[7] * vector[1] + matrix[8] * vector[2]
      };
   }
}
