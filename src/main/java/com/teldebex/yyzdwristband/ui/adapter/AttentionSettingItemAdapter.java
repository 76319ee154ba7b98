/*
 * Renders a two-level list that mixes device rows with rows for the attentioners of a device,
 * binding each entity type to its own layout by view type. Device rows show alias and device
 * number and forward invite taps. Attentioner rows show nickname and creation time text, or an
 * empty placeholder, and forward remove taps. Both taps go to one optional callback set through
 * the setter, and are dropped while none is set.
 */
package com.teldebex.yyzdwristband.ui.adapter;

import android.support.annotation.NonNull;
import android.view.View;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.teldebex.yyzdwristband.R;
import com.teldebex.yyzdwristband.bean.AttentionSettingItem;
import com.teldebex.yyzdwristband.bean.AttentionerItem;

import java.util.List;

public class AttentionSettingItemAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity,BaseViewHolder> {

    private static final String TAG = "AttentionSettingItemAdapter";
    /**
     * 设备
     */
    public static final int TYPE_LEVEL_0 = 0;
    /**
     * 关注人
     */
    public static final int TYPE_LEVEL_1 = 1;
    /**
     * Single listener shared by every bound row. Each click reads it at click time, so a listener
     * set after binding still receives taps.
     */
    private OnAttentionSettingClicker onAttentionSettingClicker;


    /**
     * Registers one layout per view type. Every item must report TYPE_LEVEL_0 or TYPE_LEVEL_1 as
     * its item type and be of the matching class, because convert casts by view type and a
     * mismatch throws ClassCastException.
     */
    public AttentionSettingItemAdapter(List<MultiItemEntity> data) {
        super(data);
        addItemType(TYPE_LEVEL_0,R.layout.my_attention_setting_list_item);
        addItemType(TYPE_LEVEL_1,R.layout.my_attention_setting_list_item_atter_item);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, MultiItemEntity item) {
        // The view type equals the item's type, so the casts below hold as long as the list only
        // contains the two registered entity classes.
        switch (helper.getItemViewType()){
            case TYPE_LEVEL_0:{
                AttentionSettingItem asitem = (AttentionSettingItem)item;

                helper.setText(R.id.deviceName,asitem.getAlias_name())
                        .setText(R.id.deviceSn,asitem.getDevice_no());
                // The listener is reattached on every bind, so a recycled row always reports the
                // item it now shows.
                helper.itemView.findViewById(R.id.attention_invite_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (onAttentionSettingClicker != null){
                            onAttentionSettingClicker.onInviteClick(asitem);
                        }
                    }
                });
                break;
            }
            case TYPE_LEVEL_1:{
                AttentionerItem atterItem = (AttentionerItem)item;
                // Both views get an explicit visibility in each branch because a recycled row may
                // still carry the other state.
                if (atterItem.isEmpty()){
                    helper.itemView.findViewById(R.id.attentionershowlayout).setVisibility(View.GONE);
                    helper.itemView.findViewById(R.id.attentioneremptytv).setVisibility(View.VISIBLE);
                }else {
                    helper.itemView.findViewById(R.id.attentionershowlayout).setVisibility(View.VISIBLE);
                    helper.itemView.findViewById(R.id.attentioneremptytv).setVisibility(View.GONE);
                    helper.setText(R.id.attentionerName,atterItem.getNickname())
                            .setText(R.id.attentionTimetv,atterItem.getCreate_time_text());
                    helper.itemView.findViewById(R.id.remove_attention_btn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (onAttentionSettingClicker != null){
                                onAttentionSettingClicker.onRemoveAttentionerClick(atterItem);
                            }
                        }
                    });
                }


                break;
            }
        }
    }

    public OnAttentionSettingClicker getOnAttentionSettingClicker() {
        return onAttentionSettingClicker;
    }

    public void setOnAttentionSettingClicker(OnAttentionSettingClicker onAttentionSettingClicker) {
        this.onAttentionSettingClicker = onAttentionSettingClicker;
    }

    /**
     * Callback for the two row buttons. Each method receives the bound entity itself rather than a
     * position.
     */
    public interface OnAttentionSettingClicker{
        public void onRemoveAttentionerClick(AttentionerItem item);
        public void onInviteClick(AttentionSettingItem item);
    }

}
