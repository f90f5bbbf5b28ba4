package io.dcloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the entry activity of DCloud's uni-app runtime (a host that no registry serves):
 * on create it starts io.dcloud.PandoraEntryActivity through startActivity, which subclasses may
 * override, and finishes.
 */
public class PandoraEntry extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, PandoraEntryActivity.class));
        finish();
    }
}
