package androidx.databinding;

import android.view.View;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.databinding.FragmentMessageListBinding;

/**
 * The mapper DataBindingUtil loads by this name; written by hand in place of the data binding
 * compiler's output. It knows the app's one bound layout.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    if (layoutId == R.layout.fragment_message_list) {
      return new FragmentMessageListBinding(component, view);
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    return 0;
  }

  @Override
  public String convertBrIdToString(int localId) {
    return null;
  }
}
