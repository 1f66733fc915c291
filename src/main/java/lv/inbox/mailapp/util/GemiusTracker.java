/*
 * Configures the Gemius audience SDK and sends one full page-view event per tracked screen. track
 * re-sets the app info, so the app name passed in init is replaced by the gemiusId string resource
 * once tracking starts.
 */
package lv.inbox.mailapp.util;

import android.content.Context;

import com.gemius.sdk.Config;
import com.gemius.sdk.audience.AudienceConfig;
import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.AppStateFragmentActivity;

public class GemiusTracker
{
    public static void init(Context context)
    {
        Config.setAppInfo("la.inbox.mailapp", "6.8.11");
        AudienceConfig.getSingleton().setScriptIdentifier(context.getString(R.string.gemiusCode));
        // The collector host name is built by inserting the gemiusPrefix string resource into a
        // fixed domain.
        AudienceConfig.getSingleton().setHitCollectorHost("https://"+context.getString(R.string.gemiusPrefix)+".hit.gemius.pl");

    }

    public static void track(AppStateFragmentActivity activity)
    {
        Config.setLoggingEnabled(false);
        Config.setAppInfo(activity.getString(R.string.gemiusId), "6.8.11");
        AudienceEvent event = new AudienceEvent(activity);
        event.setEventType(BaseEvent.EventType.FULL_PAGEVIEW);
        // The screen label comes from the activity itself, so each screen reports its own
        // identifier.
        event.addExtraParameter("screen", activity.gemiusId());
        event.sendEvent();
    }

}
