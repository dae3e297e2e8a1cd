/*
 * Wires a friend-list row to its holder. It finds the image and three text views by resource ID.
 * It then attaches click listeners to the add and remove views, which call the holder's
 * onAddFriendClicked and onRemoveFriendClicked.
 */
package com.elnorel.android.adapter.recyclerViewAdapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

public class RecyclerFriendListAdapter$ItemViewHolder_ViewBinding implements Unbinder {

  public RecyclerFriendListAdapter$ItemViewHolder_ViewBinding(
      final RecyclerFriendListAdapter.ItemViewHolder target, android.view.View source) {

    target.imgFriendImage =
        Utils.findRequiredViewAsType(source, 2131296615, "field 'imgFriendImage'", CircleImageView.class);
    target.tvFriendName = Utils.findRequiredViewAsType(source, 2131296616, "field 'tvFriendName'", TextView.class);
    target.tvFriendNumber = Utils.findRequiredViewAsType(source, 2131296614, "field 'tvFriendNumber'", TextView.class);

    // The view is kept uncast in a local so that the same instance gets both the field assignment
    // and the click listener; the error text names both uses.
    View view = Utils.findRequiredView(source, 2131296613, "field 'tvAddFriend' and method 'onAddFriendClicked'");
    target.tvAddFriend = Utils.castView(view, 2131296613, "field 'tvAddFriend'", TextView.class);
    // DebouncingOnClickListener filters rapid repeat taps, so a quick double tap does not start
    // two add requests.
    view.setOnClickListener(new DebouncingOnClickListener() {

      @Override
      public void doClick(android.view.View p0) {target.onAddFriendClicked(); }
    });

    view = Utils.findRequiredView(source, 2131296617, "field 'tvRemoveFriend' and method 'onRemoveFriendClicked'");
    target.tvRemoveFriend = Utils.castView(view, 2131296617, "field 'tvRemoveFriend'", TextView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {

      @Override
      public void doClick(android.view.View p0) {target.onRemoveFriendClicked(); }
    });
  }


  @Override
  public void unbind() {


  }
}
