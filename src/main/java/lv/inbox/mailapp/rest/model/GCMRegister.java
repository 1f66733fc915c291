package lv.inbox.mailapp.rest.model;

import java.util.List;

/**
 * A push registration of this device for the given mailboxes.
 */
public class GCMRegister {

    private String registrationId;
    private String deviceIdSha1;
    private String deviceName;
    private int appVersionCode;
    private List<String> emails;
    /** "GOOGLE" or "HMS". */
    private String provider;

    public GCMRegister(String registrationId, String deviceIdSha1, String deviceName, int appVersionCode,
                       List<String> emails, String provider) {
        this.registrationId = registrationId;
        this.deviceIdSha1 = deviceIdSha1;
        this.deviceName = deviceName;
        this.appVersionCode = appVersionCode;
        this.emails = emails;
        this.provider = provider;
    }
}
