package com.teldebex.yyzdwristband;

import com.teldebex.yyzdwristband.bean.SettingBean;
import com.teldebex.yyzdwristband.bean.UserBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;

@RunWith(AppTestRunner.class)
public class AppStartTest {
    private MyApplocation app;

    @Before
    public void setUp() {
        app = new UserFixture().app;
    }

    @Test
    public void configFromServerIsStoredAndDefaultsStandWithoutIt() {
        SettingBean stored = app.getDaoSession().getSettingBeanDao().load(1L);
        assertEquals(stubserver.SharedServer.get().config().getFloatValue("temperatureNormalHigh"),
                stored.getTemperatureNormalHigh(), 0.001);
        assertEquals(stubserver.SharedServer.get().config().getString("wristblePrefix"), stored.getWristble_prefix());

        app.getDaoSession().getSettingBeanDao().deleteAll();
        app.setSettingBean(null);
        assertEquals(30.0f, app.getSettingBean().getTemperatureNormalLow(), 0.001);
        assertEquals(37.5f, app.getSettingBean().getTemperatureNormalHigh(), 0.001);
    }

    @Test
    public void savedTokenRestoresItsUserAndAnUnknownTokenIsDropped() {
        UserBean user = new UserBean();
        user.setId(42L);
        user.setAccess_token("token-42");
        app.getDaoSession().getUserBeanDao().insert(user);
        app.setApiAuthorization("");
        app.setSharedPreference("apiAuthorization", "token-42");
        assertEquals("token-42", app.getApiAuthorization());
        assertEquals(42, app.getCurrentUserId());

        app.setCurrentUserId(0);
        app.setApiAuthorization("");
        app.setSharedPreference("apiAuthorization", "token-nobody");
        assertEquals("", app.getApiAuthorization());
        assertEquals(0, app.getCurrentUserId());
    }
}
