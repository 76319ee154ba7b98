/*
 * Binds a list of DeviceBean rows into device_list_item views for a RecyclerView, reading display
 * settings from the application-wide SettingBean on every bind. Each bind derives the temperature
 * status, battery icon, link icons and wear duration from the device and its current temperature
 * record. When the wear-change time is missing, it may query the local greenDAO DeviceTempBean
 * table. Button and row taps are forwarded with the position at tap time to one optional listener,
 * while taps on the abnormal-temperature tip go straight to the hosting MainActivity.
 */
package com.teldebex.yyzdwristband.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldebex.yyzdwristband.MyApplocation;
import com.teldebex.yyzdwristband.R;
import com.teldebex.yyzdwristband.bean.DeviceBean;
import com.teldebex.yyzdwristband.bean.DeviceTempBean;
import com.teldebex.yyzdwristband.bean.SettingBean;
import com.teldebex.yyzdwristband.greendao.gen.DeviceTempBeanDao;
import com.teldebex.yyzdwristband.ui.MainActivity;
import com.teldebex.yyzdwristband.utils.StringUtils;

import java.util.List;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.MyDeviceHolder> {
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private OnDeviceListItemButtonClickListener mOnDeviceListItemButtonClickListener;
    private List<DeviceBean> deviceList;
    private int showType=0;
    /**
     * Application singleton that supplies the SettingBean and the DAO session; it is fetched once
     * when the adapter is built.
     */
    private MyApplocation myApplocation = MyApplocation.getInstance();
    /**
     * Keeps the caller's list itself, so later changes to it appear once the caller notifies the
     * adapter. The context must be a MainActivity for tip taps to work.
     */
    public DeviceListAdapter(Context context, List<DeviceBean> deviceList, int showType) {
        this.mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        this.deviceList = deviceList;
        this.showType = showType;
    }

    /**
     * Only stores the value; no row is redrawn until the caller notifies the adapter.
     */
    public void setShowType(int showType) {
        this.showType = showType;
    }

    @NonNull
    @Override
    public MyDeviceHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Every row uses the same layout. Passing false for attachToRoot leaves attaching the row
        // to the RecyclerView.
        View itemView = mLayoutInflater.inflate(R.layout.device_list_item, viewGroup, false);
        return new MyDeviceHolder(itemView);
    }

    /**
     * Fills one row in a fixed order: identity fields, temperature block, link and warning icons,
     * battery icon, then the wear block, which for status 3 overwrites parts of the temperature
     * block. Listeners are reattached each time, so a recycled row reports its current item.
     */
    @Override
    public void onBindViewHolder(@NonNull MyDeviceHolder viewHolder, int i) {
        final DeviceBean device = deviceList.get(i);
        SettingBean settingBean = myApplocation.getSettingBean();
        final DeviceTempBean cuTempBean = device.getCuTempBean();
        // Settings and the current temperature record are used by both the temperature and the
        // wear blocks, so the row is left unfilled without them.
        if(device == null || cuTempBean == null || settingBean == null){
            return;
        }
        viewHolder.deviceName.setText(device.getAliasName());
        // Add type 1 gets the bind label and the primary color; any other value is shown with the
        // attention label in orange.
        viewHolder.deviceAddType.setText(device.getAddType()==1?R.string.device_item_addType_bind:R.string.device_item_addType_attention);
        if (device.getAddType()==1){
            viewHolder.deviceAddType.setTextColor(ContextCompat.getColor(mContext,R.color.colorPrimary));
        }else {
            viewHolder.deviceAddType.setTextColor(ContextCompat.getColor(mContext,R.color.colororange));
        }
        viewHolder.deviceSn.setText(device.getDeviceNo());

        // Elapsed seconds since the last detection. The result is compared against
        // getMaxlasthour() * 3600, so 2 gives a limit of two hours.
        int secondsSinceDetection = StringUtils.diffDateWithTodaySecond(device.getLastDetecTime());

        boolean validTemp = (secondsSinceDetection < settingBean.getMaxlasthour() * 3600);
        if (validTemp){
            int temp_status_type = device.getTemp_status_type();
            // A stored status of 1 is promoted to 2 when the current reading exceeds the device's
            // high alarm threshold. For example, status 1 with 38.0 against a threshold of 37.5 is
            // drawn by the high branch, while a reading of exactly 37.5 stays at 1 and reaches the
            // normal branch.
            if (device.getTemp_status_type()==1 && device.getCurrTemp()>device.getAlarm_temp_high()){
                temp_status_type = 2;  //高于
            }
            String temp_status_start_time = "";
            // The tip start time is only taken for a worn device whose stored status is not 1 and
            // whose start-time string is longer than 16 characters. It is the five characters at
            // indexes 11 to 15, and it stays empty otherwise. A row promoted from 1 to 2 above
            // therefore shows its tip with an empty start time.
            if (device.getIsWear() == 1 && device.getTemp_status_type() != 1 && device.getTemp_status_start_time().length()>16){
                temp_status_start_time = device.getTemp_status_start_time().substring(11,16);
            }
            // The icon follows tempIsNormal, which is decided separately from the status branch
            // below.
            viewHolder.deviceCurrTempImg.setImageResource(device.tempIsNormal() ? R.mipmap.temp_normal:R.mipmap.temp_warn);
            viewHolder.lastTime.setText(device.getLastDetecTime());
            // A reading of zero or below is shown as a dash; otherwise it is formatted with the
            // unit choice read from getCorf.
            viewHolder.deviceCurrTemp.setText(device.getCurrTemp() > 0.0f?device.getFormatCurrTemp(settingBean.getCorf()) :"-");
            viewHolder.deviceEnvTemptv.setText(cuTempBean.getFormatEnvTemp(settingBean.getCorf()));
            // Status 2 with an unworn device shows the high label in red. A worn device instead
            // shows the checking label, and its tip opens the detail with kind 2.
            if (temp_status_type == 2){
                if (device.getIsWear() == 0){    //没有佩戴，温度异常
                    viewHolder.deviceCurrTempStatus.setText("| "+mContext.getResources().getString(R.string.temp_status_high));
                    viewHolder.deviceCurrTemp.setTextColor(ContextCompat.getColor(mContext,R.color.colorred));
                    viewHolder.deviceCurrTempStatus.setTextColor(ContextCompat.getColor(mContext,R.color.colorred));
                }else {                          //佩戴中，异常提示
                    viewHolder.deviceCurrTempStatus.setText("| "+mContext.getResources().getString(R.string.temp_checking));
                    viewHolder.deviceCurrTemp.setTextColor(ContextCompat.getColor(mContext,R.color.colorPrimary));
                    viewHolder.deviceCurrTempStatus.setTextColor(ContextCompat.getColor(mContext,R.color.colorPrimary));
                    viewHolder.check_abtemp_tip_layout.setVisibility(View.VISIBLE);
                    // The tip text combines the start time, the device's high alarm threshold and
                    // the alarm duration. The listener captures this same text, so the detail
                    // shows what the row shows.
                    final String tipstr = mContext.getString(R.string.abnormal_check_high_tip,temp_status_start_time,device.getAlarm_temp_high(),device.getAlarm_temp_duration());
                    viewHolder.check_abtemp_tip_tv.setText(tipstr);
                    // The cast needs the adapter's context to be a MainActivity; any other context
                    // throws ClassCastException on tap.
                    viewHolder.check_abtemp_tip_tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((MainActivity)mContext).showtipDetail(device.getDeviceNo(),device.getLastDetecTime(),2,device.getCurrTemp(),tipstr);
                        }
                    });
                }
            }else if (temp_status_type == 0){
                // The low branch mirrors the high one in blue, with three differences. A reading
                // of zero or below shows only a dash as status. The tip uses the global normal-low
                // setting instead of a per-device threshold. The detail opens with kind 3.
                if (device.getIsWear() == 0){    //没有佩戴，温度异常
                    viewHolder.deviceCurrTempStatus.setText(device.getCurrTemp() > 0.0f?"| "+mContext.getResources().getString(R.string.temp_status_low):"-");
                    viewHolder.deviceCurrTemp.setTextColor(ContextCompat.getColor(mContext,R.color.color_blue));
                    viewHolder.deviceCurrTempStatus.setTextColor(ContextCompat.getColor(mContext,R.color.color_blue));
                }else {                          //佩戴中，异常提示
                    viewHolder.deviceCurrTempStatus.setText(device.getCurrTemp() > 0.0f?"| "+mContext.getResources().getString(R.string.temp_checking):"-");
                    viewHolder.deviceCurrTemp.setTextColor(ContextCompat.getColor(mContext,R.color.colorPrimary));
                    viewHolder.deviceCurrTempStatus.setTextColor(ContextCompat.getColor(mContext,R.color.colorPrimary));
                    final String tipstr = mContext.getString(R.string.abnormal_check_low_tip,temp_status_start_time,myApplocation.getSettingBean().getTemperatureNormalLow(),device.getAlarm_temp_duration());
                    viewHolder.check_abtemp_tip_tv.setText(tipstr);
                    viewHolder.check_abtemp_tip_tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((MainActivity)mContext).showtipDetail(device.getDeviceNo(),device.getLastDetecTime(),3,device.getCurrTemp(),tipstr);
                        }
                    });
                    viewHolder.check_abtemp_tip_layout.setVisibility(View.VISIBLE);
                }
            }else {
                // The normal branch and an out-of-window row hide the tip layout, so a recycled row
                // does not keep a visible tip.
                viewHolder.check_abtemp_tip_layout.setVisibility(View.GONE);
                viewHolder.deviceCurrTempStatus.setText("| "+mContext.getResources().getString(R.string.temp_status_normal));
                viewHolder.deviceCurrTemp.setTextColor(ContextCompat.getColor(mContext,R.color.colorPrimary));
                viewHolder.deviceCurrTempStatus.setTextColor(ContextCompat.getColor(mContext,R.color.colorPrimary));
            }



        }else {
            // Outside the detection window the reading, time and environment fields get
            // placeholders in blue, whatever the stored status is.
            viewHolder.deviceCurrTempImg.setImageResource(R.mipmap.temp_normal);
            viewHolder.lastTime.setText("-");
            viewHolder.deviceCurrTemp.setText("-");
            viewHolder.deviceEnvTemptv.setText(" - ");
            viewHolder.deviceCurrTempStatus.setText("");
            viewHolder.deviceCurrTemp.setTextColor(ContextCompat.getColor(mContext,R.color.color_blue));
            viewHolder.deviceCurrTempStatus.setTextColor(ContextCompat.getColor(mContext,R.color.color_blue));
            viewHolder.check_abtemp_tip_layout.setVisibility(View.GONE);
        }
        // The Bluetooth link and the device connection each pick one of two icons from their own
        // flag.
        if (device.isBluetoothConnected()){
            viewHolder.devicebluethcstatusImg.setImageResource(R.mipmap.blueth_connected);
        }else {
            viewHolder.devicebluethcstatusImg.setImageResource(R.mipmap.blueth_disconnect);
        }
        if (device.deviceIsConnected()){
            viewHolder.deviceconnectstatusImg.setImageResource(R.mipmap.device_connected);
        }else {
            viewHolder.deviceconnectstatusImg.setImageResource(R.mipmap.device_disconnect);
        }
        // A setwarn value of 1 shows the switch as on; any other value shows it as off.
        if (device.getSetwarn() == 1){
            viewHolder.deviceWarnImg.setImageResource(R.mipmap.warn_witch_green_on);
        }else {
            viewHolder.deviceWarnImg.setImageResource(R.mipmap.warn_witch_green_off);
        }
        // Battery icon buckets: above 90, above 65 up to 90, above 25 up to 65, above 10 up to 25,
        // and 10 or below including negatives. A level of 65 gets the 65 icon, while 66 gets the
        // 90 icon.
        if (device.getCurrPower()>90){
            viewHolder.deviceCurrPowerImg.setImageResource(R.mipmap.devcie_power100);
        }else if(device.getCurrPower()>65 && device.getCurrPower()<=90){
            viewHolder.deviceCurrPowerImg.setImageResource(R.mipmap.devcie_power90);
        }else if(device.getCurrPower()>25 && device.getCurrPower()<=65){
            viewHolder.deviceCurrPowerImg.setImageResource(R.mipmap.devcie_power65);
        }else if(device.getCurrPower()>10 && device.getCurrPower()<=25){
            viewHolder.deviceCurrPowerImg.setImageResource(R.mipmap.devcie_power25);
        }else {
            viewHolder.deviceCurrPowerImg.setImageResource(R.mipmap.devcie_power0);
        }

        // The position is read at click time, not taken from bind time, so it still matches after
        // items move. A position that is no longer in the list (-1 while the row is removed, or past
        // the end after the list shrank) is ignored.
        viewHolder.device_unbind_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = viewHolder.getLayoutPosition();
                if (position < 0 || position >= deviceList.size()) return;
                if(mOnDeviceListItemButtonClickListener != null){
                    mOnDeviceListItemButtonClickListener.onUnBindBtnClick(view,position,deviceList.get(position));
                }
            }
        });
        // Status 3 is a device error. It overrides the temperature fields set above and hides the
        // tip layout.
        if (device.getTemp_status_type() == 3){
            viewHolder.lastTime.setText("-");
            viewHolder.deviceCurrTemp.setText("-");
            viewHolder.deviceCurrTempStatus.setText("| "+mContext.getResources().getString(R.string.device_error));
            viewHolder.deviceCurrTempStatus.setTextColor(ContextCompat.getColor(mContext,R.color.colorred));

            viewHolder.check_abtemp_tip_layout.setVisibility(View.GONE);
            // The wear fields are cleared as well, since no wear duration is computed for a device
            // error.
            viewHolder.wear_status_duration_tv.setText("-");
            viewHolder.wear_status_tv.setText("");
        }else {
            // The wear block starts from the last wear-change time and replaces it when the status
            // is stale or the time is missing.
            String currentWearStatusTime = device.getLastWearChangeTime();
            DeviceTempBean tempBean;

            // The status is stale when the last update is older than the larger of the two
            // interval settings, counted in the same seconds as the difference. With settings of
            // 300 and 600 the limit is 600, so an update 601 seconds old shows wear as unknown.
            // The duration is then measured from the last detection time, and no lookup is made.
            boolean timeOut = (StringUtils.diffDateWithTodaySecond(device.getUpdateTime()) > Math.max(settingBean.getMaxTimeInterval(),settingBean.getBleOnlineMaxInterval()));
            if (timeOut){
                currentWearStatusTime = device.getLastDetecTime();
                viewHolder.wear_status_tv.setText(R.string.iswear_title_unknow);
                viewHolder.wear_status_tv.setTextColor(ContextCompat.getColor(mContext,R.color.colororange));
            }else {
                // Fresh wear status comes from the current temperature record, not from the
                // device.
                if (cuTempBean.getIsWear() == 1){
                    viewHolder.wear_status_tv.setText(R.string.iswear_title_true);
                    viewHolder.wear_status_tv.setTextColor(ContextCompat.getColor(mContext,R.color.colorPrimary));
                }else {
                    viewHolder.wear_status_tv.setText(R.string.iswear_title_false);
                    viewHolder.wear_status_tv.setTextColor(ContextCompat.getColor(mContext,R.color.colorred));
                }
                // A missing change time, or one equal to the fixed placeholder string, is
                // recovered from stored readings: the newest record of this device whose wear flag
                // differs from the current one.
                if (StringUtils.isEmpty(currentWearStatusTime) || "1970-01-01 08:00:00".equals(currentWearStatusTime)) {
                    tempBean = myApplocation.getDaoSession().getDeviceTempBeanDao().queryBuilder()
                            .where(DeviceTempBeanDao.Properties.DeviceNo.eq(device.getDeviceNo()))
                            .where(DeviceTempBeanDao.Properties.IsWear.notEq(cuTempBean.getIsWear()))
                            .orderDesc(DeviceTempBeanDao.Properties.DetecTime)
                            .limit(1)
                            .unique();
                    // If no stored record has a different flag, the time of the device's oldest
                    // stored record is used instead.
                    if (tempBean == null) {
                        tempBean = myApplocation.getDaoSession().getDeviceTempBeanDao().queryBuilder()
                                .where(DeviceTempBeanDao.Properties.DeviceNo.eq(device.getDeviceNo()))
                                .orderAsc(DeviceTempBeanDao.Properties.DetecTime)
                                .limit(1)
                                .unique();
                    }
                    // If the table holds no record for this device, the time stays missing and the
                    // duration below shows a dash.
                    if (tempBean != null){
                        currentWearStatusTime = tempBean.getDetecTime();
                    }
                }
            }
            // The check runs again because the timeout path or a failed lookup can still leave no
            // usable time.
            if (StringUtils.isEmpty(currentWearStatusTime) || "1970-01-01 08:00:00".equals(currentWearStatusTime)){
                viewHolder.wear_status_duration_tv.setText("-");
            }else {
                // The duration runs from the chosen time to now, formatted by the helper as hours
                // and minutes, and follows the localized duration label.
                String durationTime = StringUtils.diffTwoDateHourMinuteString(StringUtils.getNowDateTime(),currentWearStatusTime);

                viewHolder.wear_status_duration_tv.setText(mContext.getResources().getString(R.string.rt_temp_wear_durtion_time)+" "+durationTime);
            }
        }

        // The edit button, warning switch and row body use the same position guard as the unbind
        // button, and each calls its own listener method.
        viewHolder.device_edit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int position = viewHolder.getLayoutPosition();
                if (position < 0 || position >= deviceList.size()) return;
                if (mOnDeviceListItemButtonClickListener != null) {
                    mOnDeviceListItemButtonClickListener.onEditBtnClick(view, position, deviceList.get(position));
                }
            }
        });

        viewHolder.deviceWarnImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int position = viewHolder.getLayoutPosition();
                if (position < 0 || position >= deviceList.size()) return;
                if (mOnDeviceListItemButtonClickListener != null) {
                    mOnDeviceListItemButtonClickListener.onWarnSwitchClick(view, position, deviceList.get(position));
                }
            }
        });



        viewHolder.device_item_content_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int position = viewHolder.getLayoutPosition();
                if (position < 0 || position >= deviceList.size()) return;
                if (mOnDeviceListItemButtonClickListener != null) {
                    mOnDeviceListItemButtonClickListener.onItemClick(view, position, deviceList.get(position));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of failing.
        return deviceList == null ? 0 : deviceList.size();
    }

    public void setOnDeviceListItemButtonClickListener(OnDeviceListItemButtonClickListener listener) {
        mOnDeviceListItemButtonClickListener = listener;
    }

    /**
     * Each method receives the tapped view, the position at tap time and the device at that
     * position.
     */
    public interface OnDeviceListItemButtonClickListener {
        void onItemClick(View v, int position, DeviceBean device);
        void onUnBindBtnClick(View v, int position, DeviceBean device);
        void onEditBtnClick(View v, int position, DeviceBean device);
        void onWarnSwitchClick(View v, int position, DeviceBean device);
    }

    /**
     * Looks up every view once when the row is inflated, so binding only sets values.
     */
    class MyDeviceHolder extends RecyclerView.ViewHolder {
        public TextView deviceName;
        public TextView deviceAddType;
        public TextView deviceSn;
        public TextView lastTime;
        public ImageView deviceCurrTempImg;
        public TextView deviceCurrTemp;
        public ImageView deviceCurrPowerImg;
        private TextView deviceCurrTempStatus;
        private TextView deviceEnvTemptv;
        public ImageView devicebluethcstatusImg;
        public ImageView deviceconnectstatusImg;
        public ImageView deviceWarnImg;
        public TextView wear_status_tv;
        public TextView wear_status_duration_tv;
        private TextView check_abtemp_tip_tv;
        public Button device_unbind_btn;
        public Button device_edit_btn;
        public ConstraintLayout device_item_content_layout;
        public LinearLayout check_abtemp_tip_layout;
        MyDeviceHolder(View view) {
            super(view);
            deviceName = view.findViewById(R.id.deviceName);
            deviceAddType = view.findViewById(R.id.deviceAddType);
            deviceSn = view.findViewById(R.id.deviceSn);
            lastTime = view.findViewById(R.id.lastTime);
            deviceCurrTempImg = view.findViewById(R.id.deviceCurrTempImg);
            deviceCurrTemp = view.findViewById(R.id.deviceCurrTemp);
            deviceCurrPowerImg = view.findViewById(R.id.deviceCurrPowerImg);
            deviceCurrTempStatus = view.findViewById(R.id.deviceCurrTempStatus);
            deviceEnvTemptv = view.findViewById(R.id.deviceEnvTemptv);
            devicebluethcstatusImg = view.findViewById(R.id.devicebluethcstatusImg);
            deviceconnectstatusImg = view.findViewById(R.id.deviceconnectstatusImg);
            deviceWarnImg = view.findViewById(R.id.deviceWarnImg);
            wear_status_tv = view.findViewById(R.id.wear_status_tv);
            wear_status_duration_tv = view.findViewById(R.id.wear_status_duration_tv);
            check_abtemp_tip_tv = view.findViewById(R.id.check_abtemp_tip_tv);
            device_unbind_btn = view.findViewById(R.id.device_unbind_btn);
            device_edit_btn = view.findViewById(R.id.device_edit_btn);
            device_item_content_layout = view.findViewById(R.id.device_item_content_layout);
            check_abtemp_tip_layout = view.findViewById(R.id.check_abtemp_tip_layout);
        }
    }
}
