// Stand-in for the uni-app/weex host runtime (not served by any registry): the callback a page
// script passes to a module method; the module answers through invoke.
package com.taobao.weex.bridge;

public interface JSCallback {
    /**
     * weex's JSCallback also declares invokeAndKeepAlive, which this stub lacks.
     */
    void invoke(Object data);
}
