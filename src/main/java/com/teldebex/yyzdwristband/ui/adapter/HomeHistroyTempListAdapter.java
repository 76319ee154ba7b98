/*
 * Drives a vertical timeline of temperature readings in a plain RecyclerView. Each row shows a
 * shortened detection time and a temperature string whose suffix and colour depend on the
 * reading's status. Line and dot images are chosen from the row's position, so the first and last
 * rows cap the timeline. The list is held by reference and read on every bind and count, and the
 * application instance's setting bean supplies the value passed to getFormatBiTemp.
 */
package com.teldebex.yyzdwristband.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldebex.yyzdwristband.MyApplocation;
import com.teldebex.yyzdwristband.R;
import com.teldebex.yyzdwristband.bean.DeviceTempBean;

import java.util.List;

public class HomeHistroyTempListAdapter extends RecyclerView.Adapter<HomeHistroyTempListAdapter
    .HomeHistroyTempHolder> {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private List<DeviceTempBean> list;
    private MyApplocation myApplocation = MyApplocation.getInstance();


    public HomeHistroyTempListAdapter(@NonNull Context context,
                                      @NonNull List<DeviceTempBean> list) {
        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(context);
        this.list = list;
    }

    @NonNull
    @Override
    public HomeHistroyTempHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new HomeHistroyTempHolder(mLayoutInflater.inflate(R.layout
            .home_history_temp_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull HomeHistroyTempHolder holder, int position) {
        DeviceTempBean item = list.get(position);
        String detecTime = item.getDetecTime();

        // Times longer than 14 characters lose their first five characters, so a 19-character time
        // becomes 14 characters; a time of 14 or fewer characters is shown whole.
        if (detecTime.length() > 14) {
            detecTime = detecTime.substring(5);
        }

        holder.history_temp_time_tv.setText(detecTime);

        // Low (0) and high (2) readings get a " | " separator and a localised status label after
        // the value. Status 3 shows only the device_error string, and any other status shows the
        // bare value in black.
        if (item.getTemp_status_type() == 0) {
            holder.history_temp_tv.setText(item.getFormatBiTemp(myApplocation.getSettingBean()
                .getCorf()) + " | " + mContext.getResources().getString(R.string.temp_status_low));
            holder.history_temp_tv.setTextColor(ContextCompat.getColor(mContext, R.color.color_blue));
        } else if (item.getTemp_status_type() == 2) {
            holder.history_temp_tv.setText(item.getFormatBiTemp(myApplocation.getSettingBean()
                .getCorf()) + " | " + mContext.getResources().getString(R.string.temp_status_high));
            holder.history_temp_tv.setTextColor(ContextCompat.getColor(mContext, R.color.colorred));
        } else if (item.getTemp_status_type() == 3) {
            holder.history_temp_tv.setTextColor(ContextCompat.getColor(mContext, R.color.colorred));
            holder.history_temp_tv.setText(R.string.device_error);
        } else {
            holder.history_temp_tv.setText(item.getFormatBiTemp(myApplocation.getSettingBean()
                .getCorf()));
            holder.history_temp_tv.setTextColor(ContextCompat.getColor(mContext, R.color.colorblack));
        }

        // Each branch sets all four timeline images, so a recycled holder keeps nothing from its
        // previous position. The first row uses the point_img_c dot with no upper line, and it
        // gets a lower line only if more rows follow.
        if (position == 0) {//第一个
            holder.up_line_img.setVisibility(View.GONE);
            holder.point_img.setVisibility(View.GONE);
            holder.point_img_c.setVisibility(View.VISIBLE);
            if (list.size() == 1) {
                holder.down_line_img.setVisibility(View.GONE);
            } else {
                holder.down_line_img.setVisibility(View.VISIBLE);
            }
        } else if (position > 0 && position == list.size() - 1) {
            holder.up_line_img.setVisibility(View.VISIBLE);
            holder.down_line_img.setVisibility(View.GONE);
            holder.point_img.setVisibility(View.VISIBLE);
            holder.point_img_c.setVisibility(View.GONE);
        } else {
            holder.up_line_img.setVisibility(View.VISIBLE);
            holder.down_line_img.setVisibility(View.VISIBLE);
            holder.point_img.setVisibility(View.VISIBLE);
            holder.point_img_c.setVisibility(View.GONE);
        }


    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows, so no bind is requested for it.
        return list == null ? 0 : list.size();
    }

    /**
     * Looks up the row's views once, when the holder is created, so each bind only sets their
     * content and visibility.
     */
    class HomeHistroyTempHolder extends RecyclerView.ViewHolder {
        public ImageView up_line_img, down_line_img, point_img, point_img_c;
        public TextView history_temp_time_tv, history_temp_tv;

        public HomeHistroyTempHolder(View itemView) {
            super(itemView);
            up_line_img = itemView.findViewById(R.id.up_line_img);
            down_line_img = itemView.findViewById(R.id.down_line_img);
            point_img = itemView.findViewById(R.id.point_img);
            point_img_c = itemView.findViewById(R.id.point_img_c);
            history_temp_time_tv = itemView.findViewById(R.id.history_temp_time_tv);
            history_temp_tv = itemView.findViewById(R.id.history_temp_tv);

        }
    }

}
