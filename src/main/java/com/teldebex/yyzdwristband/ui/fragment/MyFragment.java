/*
 * The "my" tab of the main screen. It shows the user's name, a station-mode switch, rows that open
 * account screens or web pages from the stored settings, a language picker, the app version and a
 * logout button. onCreateView builds the view once, and showUser refreshes the name and station
 * state on resume and each time the fragment is shown again. Picking a language saves it and
 * recreates the activity; toggling station mode flips the flag in the application and restarts the
 * scan service. The host activity is cast to MainActivity and to BasicActivity.
 */
package com.teldebex.yyzdwristband.ui.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.teldebex.yyzdwristband.MyApplocation;
import com.teldebex.yyzdwristband.R;
import com.teldebex.yyzdwristband.bean.SettingBean;
import com.teldebex.yyzdwristband.bean.UserBean;
import com.teldebex.yyzdwristband.service.BleScanService;
import com.teldebex.yyzdwristband.ui.AccountSecurity;
import com.teldebex.yyzdwristband.ui.AttentoinSettingActivity;
import com.teldebex.yyzdwristband.ui.BasicActivity;
import com.teldebex.yyzdwristband.ui.BindDeviceByNoActivity;
import com.teldebex.yyzdwristband.ui.MainActivity;
import com.teldebex.yyzdwristband.ui.WebViewActivity;
import com.teldebex.yyzdwristband.ui.adapter.SwitchLangArrayAdapter;
import com.teldebex.yyzdwristband.utils.AppUtils;
import com.teldebex.yyzdwristband.utils.LanguageUtil;
import com.teldebex.yyzdwristband.utils.StringUtils;

import java.util.Arrays;

/**
 * 我的
 */
public class MyFragment extends Fragment {
    /**
     * The order must match the R.array.my_lang_names entries, because a spinner position is used
     * to index this array.
     */
    private static final String[] LANGS = {"zh-cn", "zh-tw", "en-us"};
    private MyApplocation myApplocation;
    private TextView my_name_tv;
    private View my_station_layout;
    private ImageView my_station_img;

    public static MyFragment newInstance() {
        return new MyFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my, container, false);
        // The application object holds the session, settings and database used by every method
        // here.
        myApplocation = (MyApplocation) getActivity().getApplication();
        my_name_tv = view.findViewById(R.id.my_name_tv);
        my_station_layout = view.findViewById(R.id.my_station_layout);
        my_station_img = view.findViewById(R.id.my_station_img);

        openOnClick(view.findViewById(R.id.my_account_safy_tv), AccountSecurity.class);
        openOnClick(view.findViewById(R.id.my_attention_tv), AttentoinSettingActivity.class);
        openOnClick(view.findViewById(R.id.my_bind_byno_tv), BindDeviceByNoActivity.class);

        SettingBean setting = myApplocation.getSettingBean();
        // The URLs are read once when the view is built, so changed settings appear only after the
        // view is rebuilt.
        webOnClick(view.findViewById(R.id.my_help_tv), setting.getUserUseHelpDocUrl());
        webOnClick(view.findViewById(R.id.my_about_tv), setting.getAboutUsUrl());
        webOnClick(view.findViewById(R.id.my_privacy_tv), setting.getPrivacyPolicyUrl());
        webOnClick(view.findViewById(R.id.my_protocol_tv), setting.getUserProtocolUrl());
        webOnClick(view.findViewById(R.id.my_follow_mp_tv), setting.getFollowMpUrl());

        Spinner my_lang_sp = view.findViewById(R.id.my_lang_sp);
        my_lang_sp.setAdapter(new SwitchLangArrayAdapter(getContext(), getResources().getStringArray(R.array.my_lang_names)));
        // A stored language missing from LANGS gives -1, so the first entry, zh-cn, is shown;
        // "en-us" selects position 2.
        my_lang_sp.setSelection(Math.max(0, Arrays.asList(LANGS).indexOf(myApplocation.lang)));
        my_lang_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // The spinner also reports its initial selection; switchLang returns early for an
                // unchanged language, so that call does not recreate the activity.
                switchLang(LANGS[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        my_station_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchStation();
            }
        });

        ((TextView) view.findViewById(R.id.my_version_tv)).setText(getString(R.string.my_version_title, AppUtils.getVersionName(getContext())));
        // The host is cast to MainActivity, so this row works only inside that activity.
        view.findViewById(R.id.my_version_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).appDownloadManager.checkVersion(true);
            }
        });
        view.findViewById(R.id.my_logout_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BasicActivity) getActivity()).logout();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on resume because screens opened from here can change the profile.
        showUser();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            showUser();
        }
    }

    // 用户昵称（没有则手机号）和基站开关
    private void showUser() {
        // When no row exists for the current user id, the name is blanked and the station switch
        // is hidden.
        UserBean user = myApplocation.getDaoSession().getUserBeanDao().load((long) myApplocation.getCurrentUserId());
        if (user == null) {
            my_name_tv.setText("");
            my_station_layout.setVisibility(View.GONE);
            return;
        }
        my_name_tv.setText(StringUtils.isEmpty(user.getNickname()) ? user.getMobile() : user.getNickname());
        // The switch appears only when the settings enable base stations and this user may use
        // them, each flag being 1.
        boolean canStation = myApplocation.getSettingBean().getAppOpenBaseStation() == 1 && user.getCan_use_station() == 1;
        my_station_layout.setVisibility(canStation ? View.VISIBLE : View.GONE);
        // The image follows the application's flag, not the visibility of the layout.
        my_station_img.setImageResource(myApplocation.getStationstatus() == 1 ? R.mipmap.open_btn : R.mipmap.close_btn);
    }

    private void openOnClick(View row, final Class<?> screen) {
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // screen is final so the anonymous listener can capture it.
                startActivity(new Intent(getActivity(), screen));
            }
        });
    }

    // 链接为空则不显示该行
    private void webOnClick(final TextView row, final String url) {
        if (StringUtils.isEmpty(url)) {
            row.setVisibility(View.GONE);
            return;
        }
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                // The row's own label becomes the web page's title.
                intent.putExtra("title", row.getText().toString());
                intent.putExtra("url", url);
                startActivity(intent);
            }
        });
    }

    private void switchLang(String lang) {
        // Returning on an unchanged language stops the spinner's initial callback from recreating
        // the screen.
        if (lang.equals(myApplocation.lang)) {
            return;
        }
        // Saved in preferences for later launches, stored in the field that attachBaseContext
        // reads, and applied to the application's resources. recreate then rebuilds the activity
        // so its views use the new language.
        myApplocation.setSharedPreference("lang", lang);
        myApplocation.lang = lang;
        LanguageUtil.changeAppLanguage(myApplocation, lang);
        getActivity().recreate();
    }

    // 切换基站模式后重启扫描服务
    private void switchStation() {
        // Flips between 1 and 0; any value other than 1 becomes 1.
        myApplocation.setStationstatus(myApplocation.getStationstatus() == 1 ? 0 : 1);
        my_station_img.setImageResource(myApplocation.getStationstatus() == 1 ? R.mipmap.open_btn : R.mipmap.close_btn);
        // Stopped first, so the start below runs the service again with the new flag already set.
        getActivity().stopService(new Intent(getActivity(), BleScanService.class));
        Intent intent = new Intent(getActivity(), BleScanService.class);
        intent.setAction("startBleService");
        // From API level 26, startForegroundService must be used here, and the started service
        // must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getActivity().startForegroundService(intent);
        } else {
            getActivity().startService(intent);
        }
    }
}
