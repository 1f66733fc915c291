package lv.inbox.android.avatar;

import android.net.Uri;

import lv.inbox.mailapp.util.AppConf;

/** Where the sender avatar of an email address is served: the mail API's avatar path. */
public class AvatarProvider {
    private final AppConf appConf;

    public AvatarProvider(AppConf appConf) {
        this.appConf = appConf;
    }

    public Uri getAvatarUri(String email) {
        return Uri.parse(appConf.getMapiEndpoint() + "avatar").buildUpon().appendQueryParameter("email", email).build();
    }
}
