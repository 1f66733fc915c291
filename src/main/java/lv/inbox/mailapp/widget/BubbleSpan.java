package lv.inbox.mailapp.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;

import androidx.core.content.ContextCompat;

import lv.inbox.mailapp.R;

/** Shows an address as a coloured bubble: the personal name, or the address when there is none. */
public class BubbleSpan {
    private final Context context;

    public BubbleSpan(Context context) {
        this.context = context;
    }

    /** The bubble text followed by a space, so bubbles appended one after another stay apart. */
    public CharSequence spanBuilderFromString(String address, String personal) {
        String text = personal == null || personal.trim().isEmpty() ? address : personal;
        SpannableString span = new SpannableString(text + " ");
        span.setSpan(new BackgroundColorSpan(ContextCompat.getColor(context, R.color.bubble)), 0, text.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }
}
