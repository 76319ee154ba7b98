/*
 * Lists scanned devices as selectable rows; each ScanDeviceBean carries its own checked flag and
 * remark, and the adapter edits those beans in place. Tapping a row toggles the flag, and checking
 * a row that has no remark opens an input dialog; the remark text and remark image also open that
 * dialog. Every change calls notifyDataSetChanged. Each bind then redraws the radio image, shows
 * the remark area only for checked rows, and refreshes the remark text.
 */
package com.teldebex.yyzdwristband.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldebex.yyzdwristband.R;
import com.teldebex.yyzdwristband.bean.ScanDeviceBean;
import com.teldebex.yyzdwristband.ui.dialog.SimpleInputDialog;
import com.teldebex.yyzdwristband.utils.StringUtils;
import com.teldebex.yyzdwristband.utils.ToastUtil;

import java.util.List;

public class ScanDeviceListAdapter extends RecyclerView.Adapter<ScanDeviceListAdapter
    .MyDeviceHolder> {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Held by reference, so the caller's own list sees the checked flags and remarks the user sets
     * here.
     */
    private List<ScanDeviceBean> list;


    public ScanDeviceListAdapter(@NonNull Context context,
                                 @NonNull List<ScanDeviceBean> list) {
        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(context);
        this.list = list;
    }

    @NonNull
    @Override
    public MyDeviceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MyDeviceHolder(mLayoutInflater.inflate(R.layout.scan_device_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MyDeviceHolder holder, final int position) {
        ScanDeviceBean item = list.get(position);
        holder.device_name.setText(item.getDeviceName());

        if (item.isChecked()) {
            holder.device_check_img.setImageResource(R.mipmap.radio_checked);
            holder.device_bind_remark_layout.setVisibility(View.VISIBLE);
        } else {
            holder.device_check_img.setImageResource(R.mipmap.radio_unchecked);
            holder.device_bind_remark_layout.setVisibility(View.GONE);
        }
        // The remark text is set even for unchecked rows, whose remark area is hidden, so it
        // reappears unchanged when the row is checked again.
        holder.device_bind_remark_tv.setText(item.getRemark());

        // Listeners are reattached on every bind and capture this bind's position; they look the
        // bean up again from the list when clicked.
        holder.device_code_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScanDeviceBean item = list.get(position);
                item.setChecked(!item.isChecked());
                // The dialog opens only when the row has just become checked and has no remark
                // yet. Unchecking keeps the remark, and rechecking a row that already has one
                // skips the dialog.
                if (item.isChecked() && StringUtils.isEmpty(item.getRemark())) {
                    showEditDialog(item);
                }
                // This runs right after the dialog is shown, not after it closes; the dialog's own
                // callback rebinds again once a remark is saved.
                notifyDataSetChanged();
            }
        });

        holder.device_bind_remark_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScanDeviceBean item = list.get(position);
                showEditDialog(item);
            }
        });

        holder.device_bind_remark_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScanDeviceBean item = list.get(position);
                showEditDialog(item);
            }
        });

    }

    /**
     * Asks for a remark for one device; the dialog is titled with the device number and prefilled
     * with the current remark.
     */
    private void showEditDialog(final ScanDeviceBean item) {
        String title = mContext.getString(R.string.add_device_bind_dialog_title, item.getDeviceNo());
        new SimpleInputDialog(mContext, title, null, item.getRemark(),
            null, mContext.getString(R.string.ok), mContext.getString(R.string.cancel),
            new SimpleInputDialog.OnDialogButtonClickListener() {
                @Override
                public boolean onClick(boolean isPositive, String value) {
                    // A positive click with an empty value shows a toast and returns false without
                    // storing anything, while a non-empty value replaces the remark and rebinds. A
                    // negative click changes nothing and returns true.
                    if (isPositive) {
                        if (StringUtils.isEmpty(value)) {
                            ToastUtil.shortShow(mContext, mContext.getString(R.string.edit_device_bind_dialog_input_empty));
                            return false;
                        }
                        item.setRemark(value);
                        notifyDataSetChanged();
                    }
                    return true;
                }
            }).show();
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    class MyDeviceHolder extends RecyclerView.ViewHolder {
        public ConstraintLayout device_code_layout, device_bind_remark_layout;
        public ImageView device_check_img, device_bind_remark_img;
        public TextView device_name, device_bind_remark_tv;

        public MyDeviceHolder(View itemView) {
            super(itemView);
            device_code_layout = itemView.findViewById(R.id.device_code_layout);
            device_name = itemView.findViewById(R.id.device_name);
            device_check_img = itemView.findViewById(R.id.device_check_img);
            device_bind_remark_layout = itemView.findViewById(R.id.device_bind_remark_layout);
            device_bind_remark_tv = itemView.findViewById(R.id.device_bind_remark_tv);
            device_bind_remark_img = itemView.findViewById(R.id.device_bind_remark_img);

        }
    }

}
