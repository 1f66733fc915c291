package lv.inbox.mailapp.widget;

import android.app.ProgressDialog;
import android.content.Context;

import lv.inbox.mailapp.R;

/**
 * A modal progress dialog over the whole screen. The dialog is made on first use, so the context
 * may still be null when this is constructed.
 */
public class FullScreenLoadingProgress {
    private final Context context;
    private ProgressDialog progressDialog;

    public FullScreenLoadingProgress(Context context) {
        this.context = context;
    }

    protected ProgressDialog getProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.loading));
            progressDialog.setCancelable(false);
        }
        return progressDialog;
    }

    public void show() {
        getProgressDialog().show();
    }

    public void hide() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
