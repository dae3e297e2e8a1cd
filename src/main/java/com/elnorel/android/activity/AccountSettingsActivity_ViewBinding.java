/*
 * Looks up the two views AccountSettingsActivity needs in the source view and assigns them to its
 * public fields. Both lookups are required, so a layout lacking either view fails at bind time.
 * unbind does nothing, so the fields keep their references.
 */
package com.elnorel.android.activity;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elnorel.android.R;

public class AccountSettingsActivity_ViewBinding implements Unbinder {
  public AccountSettingsActivity_ViewBinding(AccountSettingsActivity target, View source) {
    target.accountSettingsLinearLayout = Utils.findRequiredViewAsType(source, 2131296264, "field 'accountSettingsLinearLayout'", LinearLayout.class);
    target.drawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout_side_menu, "field 'drawerLayout'", DrawerLayout.class);
  }

  @Override
  public void unbind() {
  }
}
