/*
 * Draws the popup shown over a highlighted point, showing its temperature in the unit chosen in
 * the app settings. The library calls refreshContent for the selected entry. That method reads the
 * DeviceTempBean carried by the entry, sets the text, and picks a red, blue or primary colour by
 * comparing the value with the normal limits from settings. getOffset places the popup centred
 * above the point.
 */
package com.teldebex.yyzdwristband.ui.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.teldebex.yyzdwristband.MyApplocation;
import com.teldebex.yyzdwristband.R;
import com.teldebex.yyzdwristband.bean.DeviceTempBean;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

public class XYMarkerView extends MarkerView {
    private TextView tvContent;
    private MyApplocation myApplocation=MyApplocation.getInstance();


    public XYMarkerView(Context context) {
        super(context, R.layout.xy_marker_view);
        tvContent = findViewById(R.id.xt_marker_view_tvcontent);
    }

    // callbacks every time the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // The entry's payload must be a DeviceTempBean, as set up by the code that builds the
        // entries.
        DeviceTempBean tempBean= (DeviceTempBean) e.getData();
        float temp=tempBean.getBiTemp();
        tvContent.setText(formatTemp(temp));
        // Values above the high limit are red and values below the low limit are blue; a value
        // equal to either limit keeps the primary colour.
        if(temp>myApplocation.getSettingBean().getTemperatureNormalHigh()){//高温
            tvContent.setTextColor(ContextCompat.getColor(getContext(),R.color.color_red));
        }else if(temp<myApplocation.getSettingBean().getTemperatureNormalLow()){//低温
            tvContent.setTextColor(ContextCompat.getColor(getContext(),R.color.color_blue));
        }else{
            tvContent.setTextColor(ContextCompat.getColor(getContext(),R.color.colorPrimary));
        }
        // The base class is called after the text is set, so it lays out the new content.
        super.refreshContent(e, highlight);



    }

    @Override
    public MPPointF getOffset() {
        // Shifts left by half the width and up by the full height, so the popup sits centred above
        // the point.
        return new MPPointF(-(getWidth() / 2), -getHeight());
    }

    //绘制摄氏度或华氏度
    public String formatTemp(float data){
        // Reads the unit from settings on each draw, so it follows the current setting; 36.5 shows
        // as "97.70℉" when Fahrenheit is chosen.
        if(myApplocation.getSettingBean().getCorf()==0) return String.format("%.2f℃",data);
        else return String.format("%.2f℉",data*1.8+32);
    }
}
