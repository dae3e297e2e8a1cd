/*
 * Fills DialogFragmentFriendList's four bound view fields by looking up each id in the inflated
 * view. The findRequired calls throw if a view is missing or of the wrong type, using the quoted
 * field name in the message, so the layout must contain all four ids.
 */
package com.elnorel.android.frags.dialogfragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elnorel.android.R;
import com.elnorel.android.adapter.EversnapRecyclerView;

public class DialogFragmentFriendList_ViewBinding implements Unbinder {
  @UiThread
  public DialogFragmentFriendList_ViewBinding(DialogFragmentFriendList target, View source) {
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", EversnapRecyclerView.class);
    target.recyclerLoadingView = Utils.findRequiredView(source, R.id.recycler_loading_view, "field 'recyclerLoadingView'");
    target.recyclerEmptyView = Utils.findRequiredViewAsType(source, R.id.recycler_empty_view, "field 'recyclerEmptyView'", TextView.class);
    target.tvFriendsOf = Utils.findRequiredViewAsType(source, R.id.tv_friendsof, "field 'tvFriendsOf'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
  }
}
