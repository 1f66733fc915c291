/*
 * Base fragment that keeps its attached context, an Rx subscription group released on destroy, and
 * a runtime-permission flow. askPermissionOn stores the asked permission and request code in
 * fields that the launcher callback reads later. On a grant, the callback replays
 * onRequestPermissionsResult with that code; on a denial, it shows a snackbar leading to app
 * settings. Theme helpers resolve colours from the host activity's theme. getContext is overridden
 * to return the context kept between onAttach and onDetach.
 */
package lv.inbox.mailapp.widget;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import javax.inject.Inject;

import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.AppStateFragmentActivity;
import lv.inbox.mailapp.activity.PermissionGranted;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

import rx.subscriptions.CompositeSubscription;

public abstract class InboxFragment extends Fragment {

    private static final String TAG = InboxFragment.class.getName();
    public CompositeSubscription subscriptions;

    @Inject
    public AuthenticationHelper authenticationHelper;
    @Inject
    public Prefs prefs;
    @Inject
    public AppConf appConf;

    private String permissionToAsk;
    private int permissionRequestCode;
    private Context context;

    /**
     * Registered at field initialisation because AndroidX requires registration before the
     * fragment is created. A grant goes on to the fragment's onRequestPermissionsResult with the
     * asked request code; a denial points the user to app settings.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        if (!isGranted) {
            permissionDialog();
        } else {
            onRequestPermissionsResult(permissionRequestCode, new String[]{permissionToAsk}, new int[]{PackageManager.PERMISSION_GRANTED});
        }
    });


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The group is created in onCreate, so this cancels any Rx work still running when the
        // fragment is destroyed.
        subscriptions.unsubscribe();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.subscriptions = new CompositeSubscription();
    }

    @Override
    public void onAttach(@NonNull final Context context) {
        super.onAttach(context);

        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // After detach, getContext returns null, and so does the context showExceptionToast uses.
        this.context = null;
    }

    public void reloadActivity(final Intent intent) {

        final Activity activity = getActivity();
        // The current activity is finished before the given intent starts, so the new screen
        // replaces it rather than stacking on top.
        activity.finish();
        startActivity(intent);
    }

    public void showExceptionToast(final Throwable exc) {

        Toast.makeText(this.context, exc.getMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public Context getContext() {
        return this.context;
    }

    public AppStateFragmentActivity getSupportActivity() {
        return (AppStateFragmentActivity) getActivity();
    }

    public int getThemedTextColor() {

        final TypedValue value = new TypedValue();
        getActivity().getTheme().resolveAttribute(android.R.attr.colorPrimary, value, true);
        // With reference resolution on, data holds the theme's colorPrimary value.
        return value.data;
    }

    public int getThemedBackground() {
        final TypedValue value = new TypedValue();
        getActivity().getTheme().resolveAttribute(android.R.attr.colorBackground, value, true);
        return value.data;
    }

    public boolean hasPermissions(final String[] permissions) {
        // Stops at the first permission that is not granted; an empty array returns true.
        for (String permission : permissions) {
            final int status = ContextCompat.checkSelfPermission(getActivity(), permission);
            if (status != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void askPermissionOn(final int requestCode, final String permission, final PermissionGranted permissionGranted) {

        // Stored before any branch because the launcher callback and permissionDialog read these
        // fields after the system dialog returns; a second call before then overwrites them.
        permissionToAsk = permission;
        permissionRequestCode = requestCode;

        // Below API 23 permissions are granted at install, so the callback runs at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            permissionGranted.onPermissionGranted(requestCode);
            return;
        }

        // check if permission granted
        final Context context = getActivity();
        int status = ContextCompat.checkSelfPermission(context, permission);

        if (status != PackageManager.PERMISSION_GRANTED) {
            // This path reports through onRequestPermissionsResult, not through permissionGranted,
            // which only the already-granted branches call.
            requestPermissionLauncher.launch(permission);
        } else {
            permissionGranted.onPermissionGranted(requestCode);
        }
    }

    private void permissionDialog() {

        // Storage write maps to the gallery text and storage read to the attach-files text; any
        // other permission gets the generic message.
        int message = R.string.permission_access;

        if (permissionToAsk.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            message = R.string.permission_access_to_gallery;
        } else if (permissionToAsk.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            message = R.string.permission_access_to_attach_files;
        }

        // Stays 10 * 1000 = 10000 ms; its action opens this app's details page in system settings,
        // where the user can grant the permission by hand.
        Snackbar.make(getView(), message, 10 * 1000)
            .setAction(R.string.settings, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
                    startActivity(intent);
                }
            })
            .show();
    }
}
