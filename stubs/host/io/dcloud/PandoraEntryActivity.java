package io.dcloud;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the start activity of DCloud's uni-app runtime (a host that no registry serves):
 * a plain Activity whose getContext() is the activity itself.
 */
public class PandoraEntryActivity extends Activity {
    public Context getContext() {
        return this;
    }
}
