/*
 * A Spinner whose two-argument constructor, the one used for layout inflation, reads Spinner's
 * private mPopup field by reflection and asks it for its height. Any failure, such as the field
 * not existing or the popup not being a ListPopupWindow, is logged and construction continues.
 */
package lv.inbox.mailapp.activity.compose;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ListPopupWindow;
import android.widget.Spinner;

import java.lang.reflect.Field;

public class AliasSpinner extends Spinner
{
    private static final String TAG = AliasSpinner.class.getName();

    public AliasSpinner(Context context)
    {
        super(context);
    }

    public AliasSpinner(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        try
        {
            Field mPopup = Spinner.class.getDeclaredField("mPopup");
            mPopup.setAccessible(true);
            ListPopupWindow window = (ListPopupWindow) mPopup.get(this);
            window.getHeight();
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public AliasSpinner(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
}
