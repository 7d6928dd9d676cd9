// Stand-in for androidx.appcompat's AppCompatActivity, which Maven Central serves only as an AAR.
// The app calls nothing beyond android.app.Activity's own members, so this adds none.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
