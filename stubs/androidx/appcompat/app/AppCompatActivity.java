// Stand-in for androidx.appcompat.app.AppCompatActivity (not on Maven Central as a jar): a plain Activity.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Real AppCompatActivity extends FragmentActivity.
 */
public class AppCompatActivity extends Activity {
}
