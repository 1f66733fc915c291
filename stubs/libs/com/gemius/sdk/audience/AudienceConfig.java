// Stand-in for the Gemius audience SDK's configuration singleton: it only keeps the values.
package com.gemius.sdk.audience;

public class AudienceConfig {
    private static final AudienceConfig SINGLETON = new AudienceConfig();

    public String scriptIdentifier;
    public String hitCollectorHost;

    public static AudienceConfig getSingleton() {
        return SINGLETON;
    }

    public void setScriptIdentifier(String scriptIdentifier) {
        this.scriptIdentifier = scriptIdentifier;
    }

    public void setHitCollectorHost(String hitCollectorHost) {
        this.hitCollectorHost = hitCollectorHost;
    }
}
