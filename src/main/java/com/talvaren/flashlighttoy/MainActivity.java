/*
 * Hosts a portrait-only screen whose button switches GetOrientation's torch control on and off. It
 * forwards resume and pause so the sensors run and the camera is held only while the screen is in
 * front. Two options live in the "Setting" preferences: "onatstart" presses the button during
 * onCreate, and "orientationmode" decides whether the torch follows the pointing direction or
 * simply stays on. The options menu toggles and saves both options, opens the help screen and
 * shares a store link, and a banner ad is loaded on create and destroyed with the activity.
 */
package com.talvaren.flashlighttoy;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class MainActivity extends AppCompatActivity {
   private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
   private boolean isLightOn = false;
   private GetOrientation mPos = new GetOrientation();
   /**
    * These fields mirror the two saved options and are reloaded from preferences in onCreate and
    * each time the menu is prepared.
    */
   private boolean bOnatStart = false;
   private boolean bOrientationMode = true;
   private AdView mAdView; //google ad

   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      setContentView(R.layout.activity_main);
      // Must run before onResume, which registers the sensors through the manager set here.
      this.mPos.onInitialize(this);

      MobileAds.initialize(this, getString(R.string.admob_app_id));

      mAdView = findViewById(R.id.adViewGoogle);
      AdRequest adRequest = new AdRequest.Builder().build();
      mAdView.loadAd(adRequest);


      SharedPreferences pref = getSharedPreferences("Setting", Context.MODE_PRIVATE);
      this.bOnatStart = pref.getBoolean("onatstart", false);
      this.bOrientationMode = pref.getBoolean("orientationmode", true);

      // Starting with the light on replays a button press, so the button's selected state and
      // isLightOn match what a tap would give.
      if (this.bOnatStart) {
         View my_button = findViewById(R.id.button1);
         this.mOnClick(my_button);
      }

   }

   @Override
   public void onDestroy() {
      // The ad view is torn down before the activity's own destroy runs.
      mAdView.destroy();
      super.onDestroy();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Inflate the menu; this adds items to the action bar if it is present.
      getMenuInflater().inflate(R.menu.main, menu);
      return true;
   }


   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Handle action bar item clicks here.
      int id = item.getItemId();

      SharedPreferences pref = getSharedPreferences("Setting", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = pref.edit();

      if (id == R.id.action_settings) {
         startActivity(new Intent(this, HelpmessagesActivity.class));
         return true;
      }

      if (id == R.id.onatstart) {
         if (item.isChecked()) {
            item.setChecked(false);
            bOnatStart = false;
         } else {
            item.setChecked(true);
            bOnatStart = true;
         }

         // Both keys are written each time so that saving one option never drops the other; commit
         // writes synchronously.
         editor.putBoolean("onatstart", bOnatStart);
         editor.putBoolean("orientationmode", bOrientationMode);
         editor.commit();

         return true;
      }

      if (id == R.id.orientationmode) {
         if (item.isChecked()) {
            item.setChecked(false);
            bOrientationMode = false;
            // Any dot product lies between -1 and 1, so a threshold of -100 always passes and the
            // torch stays lit whenever control is on, whatever the direction.
            mPos.TH = -100;
         } else {
            item.setChecked(true);
            bOrientationMode = true;
            mPos.TH = 0.3f; //default value. it can be changed...
         }

         editor.putBoolean("onatstart", bOnatStart);
         editor.putBoolean("orientationmode", bOrientationMode);
         editor.commit();

         return true;
      }

      if (id == R.id.share) {
         Intent intent = new Intent(android.content.Intent.ACTION_SEND);
         intent.setType("text/plain");
         intent.putExtra(android.content.Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.talvaren.flashlighttoy");
         startActivity(Intent.createChooser(intent, "Share"));
      }

      return super.onOptionsItemSelected(item);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Here a saved off state for orientation mode reaches GetOrientation's threshold; onCreate
      // only reads the flag.
      SharedPreferences pref = getSharedPreferences("Setting", Context.MODE_PRIVATE);
      this.bOnatStart = pref.getBoolean("onatstart", false);
      this.bOrientationMode = pref.getBoolean("orientationmode", true);

      if (bOnatStart) {
         menu.findItem(R.id.onatstart).setChecked(true);
      } else {
         menu.findItem(R.id.onatstart).setChecked(false);
      }

      if (bOrientationMode) {
         menu.findItem(R.id.orientationmode).setChecked(true);
      } else {
         menu.findItem(R.id.orientationmode).setChecked(false);
         mPos.TH = -100;
      }

      return true;
   }

   protected void onResume() {
      super.onResume();
      mPos.onResume();
   }

   protected void onPause() {
      super.onPause();
      mPos.onPause();
   }


   /**
    * Both branches call onStart because onStart itself flips control; isLightOn and the button's
    * selected state only track which way it flipped.
    */
   public void mOnClick(View view) {
      if (isLightOn == false) {
         view.setSelected(true);
         isLightOn = true;
         mPos.onStart();
      } else {
         view.setSelected(false);
         isLightOn = false;
         mPos.onStart();
      }
   }
}
