/*
 * Connects SuggestedAlbumFragment to its inflated layout. The constructor assigns the four view
 * fields by id and attaches a debouncing click listener on textViewCreateAlbum that calls
 * onCreateAlbumClicked. The required lookups throw if a view is missing or has another type, so
 * layout ids and field types must match.
 */
package com.elnorel.android.frags.drawertabs;

import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.elnorel.android.R;

public class SuggestedAlbumFragment_ViewBinding implements Unbinder {
    public SuggestedAlbumFragment_ViewBinding(SuggestedAlbumFragment target, View source) {
        target.suggestedAlbumTextCount = Utils.findRequiredViewAsType(source, R.id.suggestedAlbumTextCount, "field 'suggestedAlbumTextCount'", TextView.class);
        target.suggestedAlbumTextOr = Utils.findRequiredViewAsType(source, R.id.suggestedAlbumTextOr, "field 'suggestedAlbumTextOr'", TextView.class);
        target.loadingProgressBarProfileSuggested = Utils.findRequiredViewAsType(source, R.id.loadingProgressBarProfileSuggested, "field 'loadingProgressBarProfileSuggested'", ProgressBar.class);
        target.listViewSuggestedAlbum = Utils.findRequiredViewAsType(source, R.id.listViewSuggestedAlbum, "field 'listViewSuggestedAlbum'", ListView.class);
        View view;
        view = Utils.findRequiredView(source, R.id.textViewCreateAlbum, "method 'onCreateAlbumClicked'");
        // DebouncingOnClickListener ignores further clicks until the current one has been handled,
        // so a quick double tap starts one create flow.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onCreateAlbumClicked();
            }
        });
    }

    /**
     * Does nothing: the fields and the click listener stay set after unbinding.
     */
    @Override
    public void unbind() {
    }
}
