/*
 * Base class for home tabs, each of which must implement refresh to reload its content.
 */
package com.elnorel.android.frags.drawertabs;

import com.elnorel.android.frags.EversnapBaseFragment;

public abstract class HomeTabFragment extends EversnapBaseFragment {
    public abstract void refresh();
}
