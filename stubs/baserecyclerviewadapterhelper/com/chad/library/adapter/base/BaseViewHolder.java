package com.chad.library.adapter.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

/**
 * Stand-in for BaseRecyclerViewAdapterHelper 2.x BaseViewHolder: a view holder with chained
 * setters for the views of its row.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View view) {
        super(view);
    }

    /**
     * Views are looked up with findViewById on every call here, while the library's holder caches
     * them by id.
     */
    public BaseViewHolder setText(int viewId, CharSequence value) {
        ((TextView) itemView.findViewById(viewId)).setText(value);
        return this;
    }

    public BaseViewHolder setText(int viewId, int strId) {
        ((TextView) itemView.findViewById(viewId)).setText(strId);
        return this;
    }

    public BaseViewHolder setGone(int viewId, boolean visible) {
        itemView.findViewById(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public BaseViewHolder setTextColor(int viewId, int textColor) {
        ((TextView) itemView.findViewById(viewId)).setTextColor(textColor);
        return this;
    }
}
