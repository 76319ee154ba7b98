/*
 * Shows the user's shared devices as a paged, expandable list, with each device's followers
 * beneath it, and lets the user invite followers or remove one. Resuming the screen, pulling down
 * or scrolling to the end calls loadData, which sends a GET for one page. The background callback
 * parses the JSON into device headers with follower children and posts the page number and list to
 * the handler. On the main thread, the handler replaces or appends the data and sets the load-more
 * state. Removing a follower sends a POST and then posts a message that makes the handler redraw
 * that device's group. The counter mNextRequestPage links loadData and the handler.
 */
package com.teldebex.yyzdwristband.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.teldebex.yyzdwristband.MyApplocation;
import com.teldebex.yyzdwristband.R;
import com.teldebex.yyzdwristband.bean.AttentionSettingItem;
import com.teldebex.yyzdwristband.bean.AttentionerItem;
import com.teldebex.yyzdwristband.bean.DeviceBean;
import com.teldebex.yyzdwristband.httputils.AllHttp;
import com.teldebex.yyzdwristband.httputils.OkhttpUtil;
import com.teldebex.yyzdwristband.ui.adapter.AttentionSettingItemAdapter;
import com.teldebex.yyzdwristband.utils.LoadingUtil;
import com.teldebex.yyzdwristband.utils.ToastUtil;
import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 设置关注界面
 */

public class AttentoinSettingActivity extends BasicActivity {

    private static final int PAGE_SIZE = 20;//每页记录数

    private TitleBar commonTitleBar;//标题栏
    private MyApplocation myApplocation;
    private LinearLayout emptyDeviceLayout;//空表提示布局
    private Button onekey_attention_all_btn;//一键关注所有手环
    private SwipeRefreshLayout my_attention_setting_sf;//列表刷新容器
    private RecyclerView my_attention_setting_recyclerview;//设置关注列表
    private AttentionSettingItemAdapter attentionSettingItemAdapter;//列表适配器
    private List<MultiItemEntity> itemList = new ArrayList<>();//适配器数据绑定的集合（这个集合是一个父类的类型的实例集合）
    /**
     * Page number the next loadData asks for. refresh resets it to 1, and the handler sets it to
     * one past the page it has just applied.
     */
    private int mNextRequestPage=1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attentoin_setting);

        myApplocation=(MyApplocation)getApplication();//获取Application全局类

        commonTitleBar=findViewById(R.id.commonTitleBar);
        // The left title button closes the screen, and the title and right clicks do nothing.
        commonTitleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(View v) {
                finish();
            }

            @Override
            public void onTitleClick(View v) {

            }

            @Override
            public void onRightClick(View v) {

            }
        });

        initView();
    }

    private void initView() {
        emptyDeviceLayout=findViewById(R.id.emptyDeviceLayout);
        onekey_attention_all_btn=findViewById(R.id.onekey_attention_all_btn);
        my_attention_setting_sf=findViewById(R.id.my_attention_setting_sf);
        my_attention_setting_sf.setColorSchemeColors(getColor(R.color.colorPrimary));
        my_attention_setting_recyclerview=findViewById(R.id.my_attention_setting_recyclerview);
        // The adapter starts out bound to itemList, and setNewData in the handler later swaps in
        // each fresh first page.
        attentionSettingItemAdapter=new AttentionSettingItemAdapter(itemList);
        my_attention_setting_recyclerview.setLayoutManager(new LinearLayoutManager(this));
        my_attention_setting_recyclerview.setAdapter(attentionSettingItemAdapter);

        //设置监听接口
        attentionSettingItemAdapter.setOnAttentionSettingClicker(new AttentionSettingItemAdapter.OnAttentionSettingClicker() {
            @Override
            public void onInviteClick(AttentionSettingItem item) {
                DeviceBean deviceBean=new DeviceBean();
                deviceBean.setServerId(item.getDevice_id());
                deviceBean.setDeviceNo(item.getDevice_no());
                share("follow",deviceBean);
            }

            @Override
            public void onRemoveAttentionerClick(AttentionerItem item) {
                removeAttention(item);
            }
        });

        onekey_attention_all_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //一键关注所有手环（点击事件转发到同一个分享关注方法实现，与点击关注按钮的效果一样，区别在于设置分享的实体对象为null）
                share("follow",null);
            }
        });

        //设置适配器的上拉加载的回调接口
        attentionSettingItemAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                loadMore();
            }
        },my_attention_setting_recyclerview);

        //设置SwipeRefreshLayout的下拉刷新监听器
        my_attention_setting_sf.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Because this runs on every resume, including the first show after onCreate, the list
        // reloads from page 1 each time the screen comes back.
        refresh();
    }

    /**
     * Starts over from the first page. Load-more is switched off while the pull-down request is
     * running, so a scroll to the bottom cannot request another page at the same time. The handler
     * switches it back on once page one arrives, and a failed request switches it back on too.
     */
    private void refresh(){
        mNextRequestPage=1;
        attentionSettingItemAdapter.setEnableLoadMore(false);
        my_attention_setting_sf.setRefreshing(true);
        loadData();
    }

    /**
     * mNextRequestPage is left as the handler set it, so this asks for the page after the last one
     * applied.
     */
    private void loadMore(){
        loadData();
    }

    /** A failed page ends the refresh and the load-more, so the list can load again. */
    private void loadFailed(){
        my_attention_setting_sf.setRefreshing(false);
        attentionSettingItemAdapter.setEnableLoadMore(true);
        attentionSettingItemAdapter.loadMoreComplete();
    }

    //加载数据
    private void loadData(){
        // Each request shows the loading dialog, and each reply or failure path hides it again.
        LoadingUtil.showLoading(this,getString(R.string.data_loading));
        // The page asked for goes with its reply, so a reply is applied as the page it is.
        final int page=mNextRequestPage;
        Map<String,String> map=new HashMap<>();
        map.put("current",String.valueOf(page));
        // OkHttp calls this callback on a background thread, so all view work goes through
        // runOnUiThread or the handler.
        OkhttpUtil.okHttpGet(AllHttp.getVipUserDeviceShareList, map, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AttentoinSettingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.longShow(AttentoinSettingActivity.this, e.getMessage());
                        LoadingUtil.hideLoading();
                        loadFailed();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The dialog is hidden before any check, so it closes whatever the response turns
                // out to be.
                LoadingUtil.hideLoading();

                // For a non-2xx status the body is closed without parsing, the shown list stays as
                // it is, and loadFailed lets the user try again.
                if(!response.isSuccessful()) {
                    response.close();
                    AttentoinSettingActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.longShow(AttentoinSettingActivity.this, "request error:" + response.code());
                            loadFailed();
                        }
                    });
                    return;
                }

                String jsonStr=response.body().string();
                Log.d("AttentoinSetting","getVipUserDeviceShareList return:"+jsonStr);
                final JSONObject respjo= JSON.parseObject(jsonStr);
                // fastjson's getIntValue gives 0 for a missing key, so a reply without "code"
                // takes the failure branch below.
                final int code=respjo.getIntValue("code");
                if(code==1) {
                    //成功, 解析数据, 刷新界面
                    List<MultiItemEntity> list=new ArrayList<>();
                    JSONObject data=respjo.getJSONObject("data");
                    JSONArray shareList=data.getJSONArray("list");
                    // A missing "list" counts as zero entries, which the handler treats as an
                    // empty page.
                    int shareListSize=shareList==null?0:shareList.size();
                    if(shareListSize>0){
                        for(int i=0;i<shareListSize;i++){
                            JSONObject shareItem=shareList.getJSONObject(i);
                            AttentionSettingItem attentionSettingItem=new AttentionSettingItem();
                            // Each entry becomes one header keyed by its "id". Each follower row
                            // copies that id and device number, so a later removal can find its
                            // header again.
                            attentionSettingItem.setDevice_id(shareItem.getIntValue("id"));
                            attentionSettingItem.setAlias_name(shareItem.getString("alias_name"));
                            attentionSettingItem.setDevice_no(shareItem.getString("device_no"));
                            JSONArray followDataList=shareItem.getJSONArray("followDataList");
                            int followDataListSize=followDataList==null?0:followDataList.size();
                            if(followDataListSize>0){
                                for(int j=0;j<followDataListSize;j++){
                                    JSONObject followData=followDataList.getJSONObject(j);
                                    AttentionerItem attentionerItem=new AttentionerItem();
                                    attentionerItem.setDevice_id(attentionSettingItem.getDevice_id());
                                    attentionerItem.setDevice_no(attentionSettingItem.getDevice_no());
                                    attentionerItem.setId(followData.getIntValue("id"));
                                    attentionerItem.setNickname(followData.getString("nickname"));
                                    attentionerItem.setCreate_time_text(followData.getString("create_time_text"));
                                    attentionSettingItem.addSubItem(attentionerItem);
                                }
                            }else{//当前MultiItemEntity没有子布局，添加一个子布局
                                AttentionerItem emptyItem=new AttentionerItem();
                                emptyItem.setEmpty(true);
                                attentionSettingItem.addSubItem(emptyItem);
                            }
                            list.add(attentionSettingItem);
                        }
                    }

                    // arg1 carries the requested page, so the handler can replace the data on page
                    // 1 and append on later pages. For example, a reply to page 3 is appended and
                    // the counter moves to 4.
                    Message msg=new Message();
                    msg.what=1;
                    msg.arg1=page;
                    msg.obj=list;
                    handler.sendMessage(msg);
                }else{
                    //失败,弹出失败原因
                    AttentoinSettingActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadFailed();
                            if(code==40001){
                                logout();
                            }else{
                                ToastUtil.longShow(AttentoinSettingActivity.this, respjo.getString("msg"));
                            }
                        }
                    });
                }
            }
        });
    }

    //删除关注者
    private void removeAttention(final AttentionerItem atterItem){
        // Only the follower's own id is sent. The device id and device number on the item are kept
        // for the handler, which uses them to find the group.
        LoadingUtil.showLoading(this,getString(R.string.data_loading));
        Map<String,String> map=new HashMap<>();
        map.put("id",String.valueOf(atterItem.getId()));
        OkhttpUtil.okHttpPost(AllHttp.removeVipUserDeviceShare, map, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AttentoinSettingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.longShow(AttentoinSettingActivity.this, e.getMessage());
                        LoadingUtil.hideLoading();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LoadingUtil.hideLoading();

                // In this method, the failure paths only show a toast. The list and load-more
                // state are left unchanged.
                if(!response.isSuccessful()) {
                    response.close();
                    AttentoinSettingActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.longShow(AttentoinSettingActivity.this, "request error:" + response.code());
                        }
                    });
                    return;
                }

                String jsonStr=response.body().string();
                Log.d("AttentoinSetting", "removeVipUserDeviceShare return:"+jsonStr);
                final JSONObject respjo= JSON.parseObject(jsonStr);
                final int code=respjo.getIntValue("code");
                if(code==1) {
                    //成功,刷新界面
                    Message msg=new Message();
                    msg.what=2;
                    msg.obj=atterItem;
                    handler.sendMessage(msg);
                }else{
                    //失败,弹出失败原因
                    AttentoinSettingActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(code==40001){
                                logout();
                            }else{
                                ToastUtil.longShow(AttentoinSettingActivity.this, respjo.getString("msg"));
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * A Handler built without a Looper binds to the thread that creates it. An Activity's fields
     * are set up on the main thread, so handleMessage runs there.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if(msg.what==1){
                List<MultiItemEntity> list=(List<MultiItemEntity>)msg.obj;
                // arg1 is the page this reply answers. A value of 1 here means the data came from
                // refresh() or the first load.
                boolean isRefresh= msg.arg1 == 1;
                // Only a page-1 reply ends the pull-down spinner, turns load-more back on and
                // chooses between the empty layout and the list with its button.
                if (isRefresh) {
                    attentionSettingItemAdapter.setEnableLoadMore(true);
                    my_attention_setting_sf.setRefreshing(false);
                    if((list==null)||(list.size()==0)){
                        //页面显示提示数据为空的提示性布局
                        onekey_attention_all_btn.setVisibility(View.GONE);
                        my_attention_setting_sf.setVisibility(View.GONE);
                        emptyDeviceLayout.setVisibility(View.VISIBLE);
                    }else{
                        //页面显示关注设置列表
                        onekey_attention_all_btn.setVisibility(View.VISIBLE);
                        my_attention_setting_sf.setVisibility(View.VISIBLE);
                        emptyDeviceLayout.setVisibility(View.GONE);
                    }
                }

                // The page counter follows the page just applied. After page 1 is applied, the
                // next load-more asks for page 2.
                mNextRequestPage=msg.arg1+1;

                // size counts top-level device headers, not follower rows. An empty later page
                // therefore appends nothing and only ends loading.
                int size = list==null?0:list.size();
                if (isRefresh) {
                    attentionSettingItemAdapter.setNewData(list);
                } else {
                    if (size > 0) {
                        attentionSettingItemAdapter.addData(list);
                    }
                }
                // A page with fewer headers than PAGE_SIZE is treated as the last one. For
                // example, 7 headers calls loadMoreEnd, while exactly 20 calls loadMoreComplete so
                // the next scroll asks for another page.
                if (size < PAGE_SIZE) {
                    //第一页如果不够一页就不显示没有更多数据布局
                    attentionSettingItemAdapter.loadMoreEnd(isRefresh);
                } else {
                    attentionSettingItemAdapter.loadMoreComplete();
                }
                attentionSettingItemAdapter.notifyDataSetChanged();//刷新数据
                // Every header is expanded so its followers, or its placeholder row, are visible
                // straight away.
                attentionSettingItemAdapter.expandAll();//展开所有条目
            }else if(msg.what==2){
                //删除关注者，刷新界面
                AttentionerItem attentionerItem=(AttentionerItem)msg.obj;
                // index counts every entry before the matching header, including expanded child
                // rows, so it ends up as the header's position in the adapter data.
                int index=0;
                Iterator<MultiItemEntity> iter=attentionSettingItemAdapter.getData().iterator();
                while(iter.hasNext()){
                    MultiItemEntity entity=iter.next();
                    // Follower rows are not AttentionSettingItem, so they fall to null here and
                    // only advance the index.
                    AttentionSettingItem attentionSettingItem=entity instanceof AttentionSettingItem?(AttentionSettingItem)entity:null;
                    if(attentionSettingItem!=null&&attentionSettingItem.getDevice_id()==attentionerItem.getDevice_id()){
                        // Only the first header whose device id matches loses the follower, and
                        // the loop stops there.
                        attentionSettingItem.removeSubItem(attentionerItem);
                        break;
                    }
                    index++;
                }
                attentionSettingItemAdapter.notifyDataSetChanged();
                // Collapsing and then expanding the header rebuilds its visible child rows from
                // the sub-item list that has just been shortened.
                attentionSettingItemAdapter.collapse(index);
                attentionSettingItemAdapter.expand(index);
            }
        }
    };
}
