package com.chad.library.adapter.base.entity;

/**
 * Stand-in for BaseRecyclerViewAdapterHelper 2.x MultiItemEntity: an item that names its view
 * type for BaseMultiItemQuickAdapter.
 */
public interface MultiItemEntity {

    int getItemType();
}
