package com.talvaren.flashlighttoy;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the help text, opened from the Help item of MainActivity's menu.
 */
public class HelpmessagesActivity extends AppCompatActivity {
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_helpmessages);
   }
}
