/*
 * Holds one device's id, alias and number as a top-level row for AttentionSettingItemAdapter.
 * AbstractExpandableItem supplies a list of AttentionerItem children that the row can expand to
 * show. Two items are equal when their device_id matches, whatever their alias or number, so list
 * lookups and removals match on the id alone.
 */
package com.teldebex.yyzdwristband.bean;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.teldebex.yyzdwristband.ui.adapter.AttentionSettingItemAdapter;

import java.util.Objects;

public class AttentionSettingItem extends AbstractExpandableItem<AttentionerItem> implements MultiItemEntity {

    private int device_id;
    private String alias_name;
    private String device_no;

    /**
     * The empty constructor leaves device_id at 0 and both strings null.
     */
    public AttentionSettingItem() {
    }

    public AttentionSettingItem(int device_id, String alias_name, String device_no) {
        this.device_id = device_id;
        this.alias_name = alias_name;
        this.device_no = device_no;
    }

    public int getDevice_id() {
        return device_id;
    }

    public void setDevice_id(int device_id) {
        this.device_id = device_id;
    }

    public String getAlias_name() {
        return alias_name;
    }

    public void setAlias_name(String alias_name) {
        this.alias_name = alias_name;
    }

    public String getDevice_no() {
        return device_no;
    }

    public void setDevice_no(String device_no) {
        this.device_no = device_no;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AttentionSettingItem that = (AttentionSettingItem) o;
        return device_id == that.device_id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(device_id);
    }

    @Override
    public int getItemType() {
        // Every instance reports item type TYPE_LEVEL_0 and level 0, so the adapter treats all of
        // them as one top-level kind.
        return AttentionSettingItemAdapter.TYPE_LEVEL_0;
    }

    @Override
    public int getLevel() {
        return 0;
    }
}
