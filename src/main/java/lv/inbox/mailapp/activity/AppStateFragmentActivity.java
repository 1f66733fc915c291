package lv.inbox.mailapp.activity;

import androidx.appcompat.app.AppCompatActivity;

import lv.inbox.mailapp.util.GemiusTracker;

/** Base of the app's screens: each resume counts as one audience page view of the screen named by gemiusId(). */
public class AppStateFragmentActivity extends AppCompatActivity {

    /** The screen's name in audience tracking: the class name unless a screen gives another. */
    public String gemiusId() {
        return getClass().getSimpleName();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GemiusTracker.track(this);
    }
}
