/*
 * Robolectric shadow that replaces Toast.makeText during tests. It builds each toast through the
 * Toast constructor that takes a Looper and always passes the main looper, whatever thread makes
 * the call.
 */
package cn.elrozo.coach;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Toast.makeText on the main looper. The compose test's dispatcher resumes a tap's coroutine on the
 * I/O thread that ended its work, which has no looper; on the device the tap's scope resumes on the
 * main thread.
 */
@Implements(Toast.class)
public class MainLooperToast extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        // The constructor is reached by reflection so that the main looper, rather than the
        // calling thread's, can be passed in.
        Toast toast = ReflectionHelpers.callConstructor(Toast.class,
                ClassParameter.from(Context.class, context), ClassParameter.from(Looper.class, Looper.getMainLooper()));
        toast.setText(text);
        toast.setDuration(duration);
        return toast;
    }
}
