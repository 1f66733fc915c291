/*
 * Callback told which permission request, by code, was granted.
 */
package lv.inbox.mailapp.activity;

public interface PermissionGranted {
    void onPermissionGranted(int requestCode);
}
