/*
 * Extends the DCloud application so that, after the base startup, it reads the boolean "isfer"
 * from the private "is" preferences file and logs its value.
 */
package coach.elrozo.cn;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import io.dcloud.application.DCloudApplication;

public class MyApplication extends DCloudApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences sharedPreferences = getSharedPreferences("is", Context.MODE_PRIVATE);
        // A missing key yields true, so a fresh install logs true.
        boolean isfer = sharedPreferences.getBoolean("isfer", true);


        SharedPreferences.Editor edit = sharedPreferences.edit();

        Log.e("init","init: afffff"+isfer );


    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
