/*
 * Caches child views by id per row, so each id is searched for once per holder. An id that is not
 * found is searched again on the next call, since a stored null reads as absent.
 */
package com.talsatec.mtll.views.base;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

/**
 * A ViewHolder that finds a row's child views by id and keeps them for the next bind.
 */
public class SuperViewHolder extends RecyclerView.ViewHolder {
    private final SparseArray<View> views = new SparseArray<>();

    public SuperViewHolder(View itemView) {
        super(itemView);
    }

    public View getView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        return view;
    }
}
