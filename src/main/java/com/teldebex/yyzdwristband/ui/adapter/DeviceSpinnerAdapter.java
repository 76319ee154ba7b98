/*
 * Supplies DeviceBean entries to an adapter-backed list widget, showing each device's alias beside
 * the same fixed icon. Rows inflated here store their holder as the view tag, and the reuse path
 * reads it back.
 */
package com.teldebex.yyzdwristband.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldebex.yyzdwristband.R;
import com.teldebex.yyzdwristband.bean.DeviceBean;

import java.util.List;

public class DeviceSpinnerAdapter extends BaseAdapter {

    List<DeviceBean> deviceList;
    private Context mContext;

    public DeviceSpinnerAdapter(Context context, List<DeviceBean> deviceList) {
        this.deviceList = deviceList;
        this.mContext = context;
    }

    /**
     * The no-argument form leaves the list and context null, so getCount reports zero.
     */
    public DeviceSpinnerAdapter() {
    }

    @Override
    public int getCount() {
        return deviceList == null? 0 : deviceList.size();
    }

    @Override
    public Object getItem(int i) {
        return deviceList == null? null : deviceList.get(i);
    }

    @Override
    public long getItemId(int i) { return i; }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A recycled view is assumed to come from this adapter, because its tag is cast back to
        // the holder.
        if(convertView == null){
            convertView = View.inflate(this.mContext, R.layout.device_spinner_item,null);
            viewHolder = new ViewHolder(convertView);
        }else {
            viewHolder = (ViewHolder)convertView.getTag();
        }
        viewHolder.itemImg.setImageResource(R.mipmap.home_huan);
        DeviceBean device = (DeviceBean) this.getItem(i);
        viewHolder.itemname.setText(device.getAliasName());
        return convertView;
    }

    class ViewHolder{
        ImageView itemImg;
        TextView itemname;
        public ViewHolder(View convertView) {
            itemImg = convertView.findViewById(R.id.device_spiner_item_img);
            itemname = convertView.findViewById(R.id.device_spiner_item_tv);
            convertView.setTag(this);
        }
    }
}
