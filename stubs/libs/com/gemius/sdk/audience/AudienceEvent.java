// Stand-in for the Gemius audience event: the script identifier is taken when it is made.
package com.gemius.sdk.audience;

import android.content.Context;

public class AudienceEvent extends BaseEvent {
    public final String scriptIdentifier;

    public AudienceEvent(Context context) {
        scriptIdentifier = AudienceConfig.getSingleton().scriptIdentifier;
    }
}
