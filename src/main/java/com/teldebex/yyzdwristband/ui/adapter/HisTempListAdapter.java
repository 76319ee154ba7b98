/*
 * Binds each DeviceTempBean row of a BaseQuickAdapter list to the his_temp_list_item layout,
 * showing detection time, place and a formatted temperature. The host HisTempActivity decides
 * whether the place views are hidden. The application's setting bean supplies the value passed to
 * getFormatBiTemp. The temperature's colour, and for status 3 its text, follow the item's status
 * type.
 */
package com.teldebex.yyzdwristband.ui.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.teldebex.yyzdwristband.MyApplocation;
import com.teldebex.yyzdwristband.R;
import com.teldebex.yyzdwristband.bean.DeviceTempBean;
import com.teldebex.yyzdwristband.ui.HisTempActivity;
import com.teldebex.yyzdwristband.utils.StringUtils;

import java.util.List;

public class HisTempListAdapter extends BaseQuickAdapter<DeviceTempBean, BaseViewHolder> {
    private MyApplocation myApplocation = null;
    private HisTempActivity hisTempActivity;

    public HisTempListAdapter(@Nullable List<DeviceTempBean> data, HisTempActivity context) {
        super(R.layout.his_temp_list_item, data);
        this.hisTempActivity = context;
        // Only the application object is kept; getSettingBean is called again on every bind.
        myApplocation = (MyApplocation) context.getApplication();
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, DeviceTempBean item) {

        holder.setText(R.id.history_temp_time_tv, item.getDetecTime());
        // An empty place name, as judged by StringUtils.isEmpty, is shown as a dash rather than
        // left blank.
        holder.setText(R.id.history_temp_place_tv, StringUtils.isEmpty(item.getPlaceName()) ? "-" : item.getPlaceName());

        if (!hisTempActivity.isShowPlace()) {
            holder.setGone(R.id.history_temp_place_title_tv, false);
            holder.setGone(R.id.history_temp_place_tv, false);
        }

        holder.setText(R.id.history_temp_tv, item.getFormatBiTemp(myApplocation.getSettingBean()
                .getCorf()));

        // Status 0 is blue and status 2 is red. Status 3 is red, with the temperature replaced by
        // the device_error string. Any other value is dark text. Every branch sets a colour, so a
        // recycled holder never keeps the previous row's colour.
        if (item.getTemp_status_type() == 0) {
            holder.setTextColor(R.id.history_temp_tv, ContextCompat.getColor(mContext, R.color
                    .color_blue));
        } else if (item.getTemp_status_type() == 2) {
            holder.setTextColor(R.id.history_temp_tv, ContextCompat.getColor(mContext, R.color
                    .color_red));
        } else if (item.getTemp_status_type() == 3) {
            holder.setText(R.id.history_temp_tv, R.string.device_error);
            holder.setTextColor(R.id.history_temp_tv, ContextCompat.getColor(mContext, R.color
                    .color_red));
        } else {
            holder.setTextColor(R.id.history_temp_tv, ContextCompat.getColor(mContext, R.color
                    .dftxtblack));
        }


    }

}
