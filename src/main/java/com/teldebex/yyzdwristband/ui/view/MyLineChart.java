/*
 * Builds and refreshes a line chart of temperature readings, with the time of day on the X axis
 * and a fixed Y scale from 33 to 42 labelled in Celsius or Fahrenheit. Call initChart once to
 * style an empty chart and attach the marker, then setChartData each time the readings change.
 * setChartData rebuilds a map from each entry's x to its time label, and the X formatter reads
 * that map. yVal holds the Y labels and is rebuilt whenever corf changes, so refreshChart can
 * switch units and redraw from the stored entries.
 */
package com.teldebex.yyzdwristband.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.teldebex.yyzdwristband.R;
import com.teldebex.yyzdwristband.bean.DeviceTempBean;
import com.teldebex.yyzdwristband.utils.StringUtils;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//自定义折线图
public class MyLineChart {
    /**
     * Raw axis values are in Celsius; the unit only changes the label text.
     */
    public static final float showMinTemp=33,showMaxTemp=42;//定义一个图表Y轴数据范围 简便
    private Context mContext;
    private XYMarkerView xyMarkerView;
    private float normalhigh,normallow;//正常值范围
    /**
     * Keyed by each entry's exact x, so a label shows only at positions where an entry sits.
     */
    private Map<Float,String>xValMap=new HashMap<>();
    /**
     * Indexed by the truncated axis value, so it covers 0 to 43 and includes the whole 33 to 42
     * range.
     */
    private String[]yVal=new String[44];//Y轴实际值
    private int corf=1;//摄氏度 或者华氏度
    /**
     * Kept so that refreshChart can redraw after a unit change without being given the data again.
     */
    private List<Entry>values;//图表所有数据
    /**
     * True gives hour labels such as "14h"; false gives "14:05".
     */
    private boolean hormin=true;//横坐标 小时 还是 时分

    SimpleDateFormat hoursdf=new SimpleDateFormat("H");
    SimpleDateFormat hourminsdf=new SimpleDateFormat("H:mm");

    /**
     * 折线图
     * @param mContext
     * @param normalhigh 温度正常范围的最高值
     * @param normallow 温度正常范围的最低值
     * @param corf 摄氏度 or 华氏度
     */
    public MyLineChart(Context mContext, float normalhigh, float normallow, int corf) {
        this.mContext = mContext;
        this.normalhigh = normalhigh;
        this.normallow = normallow;
        this.corf = corf;
        // Fills yVal before any formatter reads it; with corf 1, index 37 becomes (int)(37*1.8+32)
        // = 98, so the label is "98℉".
        for(int i=0;i<=43;i++){//Y轴
            yVal[i]=formatIntTemp(i);
        }

        xyMarkerView=new XYMarkerView(mContext);
    }

    /**
     * 初始化折线图（无数据）
     * @param chart
     * @return
     */
    public LineChart initChart(LineChart chart){
        // The marker needs its chart set before it is installed, so it can be placed against that
        // chart.
        xyMarkerView.setChartView(chart);//mark界面
        chart.setMarker(xyMarkerView);
        Description description_chart=chart.getDescription();
        description_chart.setEnabled(false);

        chart.setDrawGridBackground(false);
        chart.getAxisRight().setEnabled(false);//右边Y轴

        //图例  --不显示
        Legend legend_chart= chart.getLegend();
        legend_chart.setEnabled(false);

        chart.setExtraLeftOffset(0);
        //X轴
        XAxis xAxis=chart.getXAxis();
        xAxis.setDrawAxisLine(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(Color.BLACK);//Xlabel 颜色
        xAxis.setTextSize(12);//Xlabel文字大小
        xAxis.setGridColor(Color.WHITE);//标格颜色
        xAxis.setAvoidFirstLastClipping(true);

        xAxis.setAvoidFirstLastClipping(true);
        //Y轴
        YAxis yleft_Axis =chart.getAxisLeft();
        yleft_Axis.setDrawAxisLine(false);
        yleft_Axis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        yleft_Axis.setTextColor(Color.BLACK);//颜色
        yleft_Axis.setTextSize(12);
        yleft_Axis.setYOffset(0);
        // Nine labels across 33 to 42 give roughly one label per degree.
        yleft_Axis.setLabelCount(9,false);//显示条目数量
        yleft_Axis.setAxisMinimum(showMinTemp);
        yleft_Axis.setAxisMaximum(showMaxTemp);

        yleft_Axis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Truncates the value, so 37.9 is labelled as 37.
                return yVal[(int)value];
            }
        });

        chart.setDoubleTapToZoomEnabled(false);//双击缩放
        chart.setScaleEnabled(true);//缩放
        chart.setScaleXEnabled(true);
        // Only horizontal zoom is allowed, so the fixed temperature range always stays in view.
        chart.setScaleYEnabled(false);

        // Caps zoom-in at 50 times and stops zoom-out below the full data width.
        chart.getViewPortHandler().setMaximumScaleX(50f);
        chart.getViewPortHandler().setMinimumScaleX(1f);

        chart.animateX(2000);

        chart.invalidate();

        return chart;
    }

    /**
     * 设置图表数据
     * @param chart
     * @param datas
     */
    public void setChartData(final LineChart chart, List<Entry> datas){

        // Stores the same list object, so refreshChart redraws whatever that list holds at that
        // time.
        values=datas;

        xValMap.clear();
        float lastX=0;
        for(Entry en:datas){
            Date date=new Date();
            // The entry's payload must be a DeviceTempBean; its time is in seconds, so it is
            // multiplied by 1000 to get milliseconds, using a long to avoid int overflow.
            date.setTime(((DeviceTempBean)en.getData()).getDetecUnixTime()*1000L);
            String xLabel=hormin?hoursdf.format(date)+"h":hourminsdf.format(date);
            xValMap.put(en.getX(),xLabel);//防止因为精确到小时 ，相同小时刻度显示在一起
            // Ends holding the x of the last entry in list order, or 0 when the list is empty.
            lastX=en.getX();
        }


        //X轴
        XAxis xAxis=chart.getXAxis();
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                Log.d("linechart","value:"+value);
                // The axis value must equal an entry's x exactly for a label to be found.
                String s= xValMap.get(value);
                return StringUtils.isEmpty(s)?"":s;
            }
        });


        //如果是小时数据 不需要旋转label
        if(hormin){
            // Refreshing with an identity matrix resets the zoom to 1x, so hour data always opens
            // unzoomed.
            Matrix matrix=new Matrix();
            matrix.setScale(1f, 1f);
            matrix.postScale(1f, 1f);
            chart.getViewPortHandler().refresh(matrix, chart, false);
            xAxis.setLabelRotationAngle(0);
        }else{
            // Tilts the longer "H:mm" labels so that neighbouring labels do not overlap.
            xAxis.setLabelRotationAngle(-30);
        }


        xAxis.setGranularity(1);
        xAxis.setLabelCount(datas.size(),false);

        //线条的样式
        if(chart.getData() != null && chart.getData().getDataSetCount()>0){
            // Reuses the first data set so its styling is kept and only the points change.
            LineDataSet lineDataSet=(LineDataSet)chart.getData().getDataSetByIndex(0);
            lineDataSet.setValues(datas);
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        }else{
            LineDataSet dataSet=new LineDataSet(datas,"");//legend name
            dataSet.setColor(Color.parseColor("#3bb4e4"));//画线的颜色
            dataSet.setDrawFilled(true);

            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2){
                // Uses the gradient fill resource where the platform supports drawable fills, and
                // a plain colour fill otherwise.
                dataSet.setFillDrawable(ContextCompat.getDrawable(mContext,R.drawable.his_chart_fill_color));
            }else{
                dataSet.setFillColor(Color.parseColor("#3bb4e4"));

            }
            dataSet.setMode(LineDataSet.Mode.LINEAR);//直线

            dataSet.setDrawValues(false);//是否在点上绘制Values（LineBarScatterCandleBubble）(此处不显示Values值)
            dataSet.setValueTextSize(12);//数据字体大小
            dataSet.setHighlightEnabled(true);//开启点击高亮
            dataSet.setDrawHighlightIndicators(true); //选中后十字显示

            chart.setData(new LineData(dataSet));
            chart.invalidate();
        }
        //单屏显示
        chart.setVisibleXRangeMaximum(8);
        chart.moveViewToX(lastX);//滚动到最后一条
        chart.highlightValue(lastX,0,true);//最后一条设置高亮(设置highlightEnabled高亮必须时true)
        if(!hormin) chart.getViewPortHandler().setMinimumScaleX(1f);//最小缩放

    }


    //绘制温度 (摄氏度 或者华氏度)
    public String formatTemp(float data){
        // Takes Celsius; Fahrenheit is C*1.8+32, so 36.5 becomes "97.70℉".
        if(corf==0) return String.format("%.2f℃",data);
        else return String.format("%.2f℉",data*1.8+32);

    }

    public String formatIntTemp(float data){
        if(corf==0) return String.format("%d℃",(int)data);
        else return String.format("%d℉",(int)(data*1.8+32));
    }

    /**
     * Rebuilds every Y label so the axis matches the new unit.
     */
    public void setCorf(int corf) {
        this.corf = corf;
        for(int i=0;i<=43;i++){//Y轴
            yVal[i]=formatIntTemp(i);
        }
    }

    public void refreshChart(LineChart chart,int corf){
        setCorf(corf);
        // Installs a new formatter over the rebuilt yVal, then plots the stored entries again so
        // the marker and labels redraw.
        chart.getAxisLeft().setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return yVal[(int)value];
            }
        });
        if(values!=null) setChartData(chart,values);
    }

    /**
     * Applies from the next setChartData call; the chart is not redrawn here.
     */
    public void setHormin(boolean hormin) {
        this.hormin = hormin;
    }

}
