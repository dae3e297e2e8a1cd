/*
 * Looks up the two child views of a referred-user row by resource ID and assigns them to the
 * holder's fields. Each lookup fails with the quoted field name if the view is missing or of
 * another type.
 */
package com.elnorel.android.adapter.recyclerViewAdapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

public class FreePhotoshootReferredUsersAdapter$ViewHolder_ViewBinding implements Unbinder {
  public FreePhotoshootReferredUsersAdapter$ViewHolder_ViewBinding(FreePhotoshootReferredUsersAdapter.ViewHolder target,
      android.view.View source) {

    target.imgUserThumb = Utils.findRequiredViewAsType(source, 2131296963, "field 'imgUserThumb'", CircleImageView.class);
    target.txtUserName = Utils.findRequiredViewAsType(source, 2131296962, "field 'txtUserName'", TextView.class);
  }


  @Override
  public void unbind() {


  }
}
