/*
 * Intercepts activity launches from the DCloud entry point and redirects the stock entry activity
 * to this package's own entry activity; every other intent passes through unchanged to the base
 * startActivity.
 */
package coach.elrozo.cn;

import android.content.ComponentName;
import android.content.Intent;

import io.dcloud.PandoraEntry;

public class MyPandoraEntry extends PandoraEntry {
    public void startActivity(Intent intent) {
        //hook MyPandoraEntry
        ComponentName cn = intent.getComponent();
        // Assumes an explicit component; the package name is kept and only an exact class-name
        // match is swapped.
        String packageName = cn.getPackageName();
        String className = cn.getClassName();
        if (className.equals("io.dcloud.PandoraEntryActivity")){
            intent.setComponent(new ComponentName(packageName,"coach.elrozo.cn.MyPandoraEntryActivity"));
        }
        super.startActivity(intent);
    }

}
