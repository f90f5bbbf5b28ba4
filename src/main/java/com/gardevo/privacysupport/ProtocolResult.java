package com.gardevo.privacysupport;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/*
 * Builds the protocol page data (name, HTML content and linked protocols) for a given key.
 */
public class ProtocolResult {
    private boolean opened;
    private String name;
    private String content;
    private List<ProtocolInfo> protocolList;

    /**
     * Switching on a String throws NullPointerException when from is null, and any key other than
     * the four listed returns null, so callers must check the result.
     */
    public static ProtocolResult obtain(String from) {
        switch (from) {
            case "first":
                return obtainFirst();
            case "policy":
                return obtainPolicy();
            case "user":
                return obtainUser();
            case "third":
                return obtainThirdSDK();
            default:
                return null;

        }
    }

    private static ProtocolResult obtainFirst() {
        ProtocolResult result = new ProtocolResult();
        result.setOpened(true);
        result.setName("协议弹窗");
        result.setContent("<!DOCTYPE html>\n" +
                "<html>\n" +
                "<h2 style=\"text-align: center;\">隐私政策</h2>\n" +
                "<p>\n" +
                "    请您充分阅读并理解《用户协议》、《隐私政策》和《第三方信息共享清单》各条款，巴拉巴拉。</p>\n" +
                "<p>巴拉巴拉巴拉巴拉:</p>\n" +
                "<h4>巴拉巴拉:</h4>\n" +
                "<p>巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉</p>\n" +
                "<h4>巴拉巴拉:</h4>\n" +
                "<p>巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉</p>\n" +
                "<h4>巴拉巴拉:</h4>\n" +
                "<p>巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉</p>\n" +
                "<h4>巴拉巴拉:</h4>\n" +
                "<p>巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉巴拉</p>\n" +
                "<h4>巴拉巴拉巴拉巴拉：</h4>\n" +
                "<p>巴拉巴拉巴拉巴拉巴拉巴拉</p>\n" +
                "</html>");
        // Linked protocols are added in the same order as the three titles named in the content's
        // first paragraph.
        List<ProtocolInfo> list = new ArrayList<>();
        list.add(ProtocolInfo.obtainUser());
        list.add(ProtocolInfo.obtainPolicy());
        list.add(ProtocolInfo.obtainThirdSDK());
        result.setProtocolList(list);
        Log.e("result", "obtainFirst: result" + result);
        return result;
    }
}
