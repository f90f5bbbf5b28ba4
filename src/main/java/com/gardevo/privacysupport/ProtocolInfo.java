/*
 * Wraps one protocol key; the private constructor means only the three factory methods create
 * instances, each fixing one key.
 */
package com.gardevo.privacysupport;

/**
 * One protocol linked from another protocol's page, named by the key that ProtocolResult.obtain
 * takes for it.
 */
public class ProtocolInfo {
    private final String from;

    private ProtocolInfo(String from) {
        this.from = from;
    }

    public static ProtocolInfo obtainUser() {
        return new ProtocolInfo("user");
    }

    public static ProtocolInfo obtainPolicy() {
        return new ProtocolInfo("policy");
    }

    /**
     * The third-party SDK protocol uses the key "third".
     */
    public static ProtocolInfo obtainThirdSDK() {
        return new ProtocolInfo("third");
    }
}
