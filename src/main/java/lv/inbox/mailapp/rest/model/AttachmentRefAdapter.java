package lv.inbox.mailapp.rest.model;

import android.net.Uri;

/**
 * A compose attachment that refers to an attachment of an existing server message (forward, draft).
 */
public class AttachmentRefAdapter implements ComposeAttachment {

    public final Attachment attachment;
    public final String folder;
    public final long msguid;

    public AttachmentRefAdapter(Attachment attachment, String folder, long msguid) {
        this.attachment = attachment;
        this.folder = folder;
        this.msguid = msguid;
    }

    @Override
    public Uri getUri() {
        return null;
    }

    @Override
    public boolean isRef() {
        return true;
    }

    @Override
    public long getSize() {
        return attachment == null ? 0 : attachment.size;
    }

    @Override
    public String getName() {
        return attachment.name;
    }

    @Override
    public String getMime() {
        return attachment.mime;
    }
}
