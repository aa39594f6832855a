package unnamed;

import android.util.Log;

/** Reports a key type that FIPS-only mode keeps from registering. */
public final class FipsFailures {
  static final String TAG = "FipsFailures";

  private FipsFailures() {}

  public static void report(String message) {
    Log.w(TAG, message);
  }
}
