/*
 * Shows share options in a dialog list, one row per ShareOptions with its label and icon. Rows
 * come from the options field rather than the ArrayAdapter's own storage, so getCount, getItem and
 * getView all read that list, and setOptions swaps it and refreshes the view.
 */
package com.elnorel.android.gallery.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnorel.android.R;
import com.elnorel.android.util.DialogSelectAppUtil;

import java.util.ArrayList;

public class DialogAppAdapter extends ArrayAdapter<Object> {
    public final Activity activity;

    public ArrayList<DialogSelectAppUtil.ShareOptions> options;

    public DialogAppAdapter(Activity activity) {
        super(activity.getApplicationContext(), 0);
        this.activity = activity;
    }

    public void setOptions(ArrayList<DialogSelectAppUtil.ShareOptions> options) {
        this.options = options;
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        // With no options yet the list is empty, so the adapter can be attached before setOptions
        // is called.
        return options == null ? 0 : options.size();
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // Rows are reused when one is passed in; label and icon are rebound on every call.
        if (convertView == null)
            convertView = activity.getLayoutInflater().inflate(R.layout.app_select_dialog_row, null);

        ((TextView) convertView.findViewById(R.id.app_dialog_label)).setText(this.options.get(i).getLabel());
        ((ImageView) convertView.findViewById(R.id.app_dialog_icon))
                .setImageDrawable(options.get(i)
                        .getIcon());

        return convertView;
    }

    @Override
    public DialogSelectAppUtil.ShareOptions getItem(int position) {
        return options.get(position);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so ids are not stable across a change of options.
        return i;
    }
}
