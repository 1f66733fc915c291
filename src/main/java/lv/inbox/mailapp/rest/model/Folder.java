package lv.inbox.mailapp.rest.model;

/**
 * A mail folder as the REST API lists it.
 */
public class Folder {

    public String fullname;
    /** Display name. */
    public String name;
    public int unseen;
    public int total;
    public boolean defaultFolder;
    /** Whether new mail in the folder is pushed (a setting the server keeps). */
    public boolean push;

    public Folder(String fullname, String name, int unseen, boolean defaultFolder) {
        this.fullname = fullname;
        this.name = name;
        this.unseen = unseen;
        this.defaultFolder = defaultFolder;
    }

    /**
     * True for the folders whose contents may be purged: trash and spam.
     */
    public static boolean isWasteFolder(String fullName) {
        return "INBOX/trash".equalsIgnoreCase(fullName) || "INBOX/spam".equalsIgnoreCase(fullName);
    }

    public String getFullname() {
        return fullname;
    }

    public boolean isDefaultFolder() {
        return defaultFolder;
    }

    @Override
    public String toString() {
        return fullname;
    }
}
