/*
 * Holds one follower row for a two-level settings list: the follower's id, nickname and
 * creation-time text, plus the id and number of the device it is tied to. getItemType returns the
 * adapter's level-1 constant, so the adapter draws every instance with its follower layout.
 */
package com.teldebex.yyzdwristband.bean;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.teldebex.yyzdwristband.ui.adapter.AttentionSettingItemAdapter;

/**
 * A follower (attention person) row under an AttentionSettingItem device row; an "empty" entry
 * is the placeholder shown for a device that nobody follows.
 */
public class AttentionerItem implements MultiItemEntity {

    private int device_id;
    private String device_no;
    private int id;
    private String nickname;
    private String create_time_text;
    /**
     * Defaults to false, so a row counts as a real follower unless setEmpty(true) is called.
     */
    private boolean empty;

    public int getDevice_id() {
        return device_id;
    }

    public void setDevice_id(int device_id) {
        this.device_id = device_id;
    }

    public String getDevice_no() {
        return device_no;
    }

    public void setDevice_no(String device_no) {
        this.device_no = device_no;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getCreate_time_text() {
        return create_time_text;
    }

    public void setCreate_time_text(String create_time_text) {
        this.create_time_text = create_time_text;
    }

    public boolean isEmpty() {
        return empty;
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }

    @Override
    public int getItemType() {
        // Returns the same constant whatever the empty flag holds, so placeholder rows and real
        // followers share one view type.
        return AttentionSettingItemAdapter.TYPE_LEVEL_1;
    }
}
