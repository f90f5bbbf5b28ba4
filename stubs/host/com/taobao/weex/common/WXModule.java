// Stand-in for the uni-app/weex host runtime (not served by any registry): the base of native
// modules; the host sets mWXSDKInstance before calling any method and calls onActivityDestroy
// when the page's Activity ends.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public class WXModule {
    public WXSDKInstance mWXSDKInstance;

    /**
     * This stub keeps only this hook; weex's WXModule also has the other Activity lifecycle
     * callbacks.
     */
    public void onActivityDestroy() {
    }
}
