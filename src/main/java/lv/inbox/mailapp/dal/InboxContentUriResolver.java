package lv.inbox.mailapp.dal;

import android.net.Uri;

import lv.inbox.mailapp.util.AppConf;

/** The content Uris that the local store notifies on each change. */
public class InboxContentUriResolver {
    public static Uri getEnvelopeListUri(AppConf appConf) {
        return Uri.parse("content://" + appConf.getContentAuthority() + "/envelopes");
    }

    public static Uri getFolderListUri(AppConf appConf) {
        return Uri.parse("content://" + appConf.getContentAuthority() + "/folders");
    }
}
