// Stand-in for the uni-app/weex host runtime (not served by any registry): one page instance,
// with the Context it runs in and the global event channel to its scripts. The stand-in hands
// each global event to the listener the host program sets.
package com.taobao.weex;

import android.content.Context;
import java.util.Map;

public class WXSDKInstance {
    public interface GlobalEventListener {
        void onEvent(String eventName, Map<String, Object> params);
    }

    private final Context context;
    private final GlobalEventListener listener;

    public WXSDKInstance(Context context, GlobalEventListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public Context getContext() {
        return context;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        // Without a listener the event is dropped; weex delivers it to the page's scripts.
        if (listener != null) listener.onEvent(eventName, params);
    }
}
