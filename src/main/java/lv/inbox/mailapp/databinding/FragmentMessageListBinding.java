/*
 * Holds direct references to the message list layout's four views, each looked up by id once in
 * the constructor. It binds no variables and watches no fields, so every binding hook does nothing
 * or reports nothing pending.
 */
package lv.inbox.mailapp.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import lv.inbox.mailapp.R;

/**
 * Written by hand in the form the data binding compiler generates for layout/fragment_message_list
 * (this build runs no such compiler): one field per view id, no variables.
 */
public class FragmentMessageListBinding extends ViewDataBinding {
  @NonNull
  public final TextView emptyText;

  @NonNull
  public final View fab;

  @NonNull
  public final RecyclerView messageList;

  @NonNull
  public final SwipeRefreshLayout swipeToRefresh;

  /**
   * root must hold all four ids, since each field comes from findViewById on it. The 0 tells the
   * base class there are no observable fields to track.
   */
  public FragmentMessageListBinding(Object component, View root) {
    super(component, root, 0);
    this.emptyText = root.findViewById(R.id.empty_text);
    this.fab = root.findViewById(R.id.fab);
    this.messageList = root.findViewById(R.id.message_list);
    this.swipeToRefresh = root.findViewById(R.id.swipe_to_refresh);
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // With no watched fields, no change can mark the bindings dirty.
    return false;
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    // No variable id is known, so every set is reported as not handled.
    return false;
  }

  @Override
  protected void executeBindings() {
  }

  @Override
  public void invalidateAll() {
  }

  @Override
  public boolean hasPendingBindings() {
    return false;
  }
}
