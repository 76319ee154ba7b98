/*
 * Robolectric tests of the followers screen reached from the main screen's "my attention" entry.
 * Each test seeds the stub server through a UserFixture. open() then starts MainActivity, clicks
 * the entry, builds the AttentoinSettingActivity from the intent MainActivity started, and waits
 * for the first page. layout and row give the RecyclerView a fixed size so view holders exist for
 * assertions. The tests cover paging on scroll, removing a follower, the invite share, recovery
 * after a failed refresh, and the screen with no devices.
 */
package com.teldebex.yyzdwristband;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.teldebex.yyzdwristband.ui.AttentoinSettingActivity;
import com.teldebex.yyzdwristband.ui.MainActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import stubserver.HttpOutage;

import java.util.ArrayList;
import java.util.List;

import static com.teldebex.yyzdwristband.UserFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Followers (AttentoinSettingActivity), opened from the "my" tab. */
@RunWith(AppTestRunner.class)
public class FollowersTest {

    /**
     * Builds the screen from the intent the click started, not from a fresh intent, so it gets
     * whatever extras MainActivity put on it.
     */
    private static AttentoinSettingActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.my_attention_tv).performClick();
        AttentoinSettingActivity screen = Robolectric.buildActivity(AttentoinSettingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The page counts as loaded when either the empty layout is visible or the list has rows,
        // so one helper serves both the no-device test and the others.
        waitFor("first page", () -> screen.findViewById(R.id.emptyDeviceLayout).getVisibility() == View.VISIBLE
                || ((RecyclerView) screen.findViewById(R.id.my_attention_setting_recyclerview)).getAdapter().getItemCount() > 0);
        return screen;
    }

    /**
     * Views have no size in Robolectric until measured; exact 1000 by 2000 px specs make the
     * RecyclerView bind the rows that fit that window.
     */
    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
    }

    /**
     * findViewHolderForAdapterPosition finds only rows that are laid out, so the list scrolls to
     * the position and lays out again first; otherwise the call returns null and itemView throws.
     */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        layout(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void devicesWithFollowersPageOnScrollAndAFollowerIsRemoved() {
        UserFixture user = new UserFixture("Owner");
        // Device numbers are "F9", the uid and a two-digit suffix: "00" for Kid, then "01" to
        // "20", giving 21 devices in all.
        String first = "F9" + user.uid + "00";
        user.bind(first, "Kid");
        for (int i = 1; i <= 20; i++) {
            user.bind("F9" + user.uid + String.format("%02d", i), "Band " + i);
        }
        // Suffix "01" is Band 1, so Ann and Bob both follow it; Bob's binding id is kept to check
        // the server after removal.
        String followed = "F9" + user.uid + "01";
        user.bindAs("Ann", followed, null);
        int bob = user.bindAs("Bob", followed, null).getIntValue("id");

        AttentoinSettingActivity screen = open();
        RecyclerView list = screen.findViewById(R.id.my_attention_setting_recyclerview);
        // page one: 20 devices, Band 1 with its two followers, the others each with the "no followers" row
        assertEquals(20 + 2 + 19, list.getAdapter().getItemCount());
        assertEquals("Kid", text(row(list, 0), R.id.deviceName));
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.attentioneremptytv).getVisibility());
        assertEquals("Band 1", text(row(list, 2), R.id.deviceName));
        assertEquals("Ann", text(row(list, 3), R.id.attentionerName));
        assertEquals("Bob", text(row(list, 4), R.id.attentionerName));

        // Scrolling to row 40, the last of page one, loads page two; 43 is 41 plus the Band 20 row
        // and its "no followers" row.
        row(list, 40);
        waitFor("second page", () -> list.getAdapter().getItemCount() == 43);
        assertEquals("Band 20", text(row(list, 41), R.id.deviceName));

        // Removing Bob drops one row (43 to 42), so Band 2's row moves up into Bob's old position
        // 4.
        row(list, 4).findViewById(R.id.remove_attention_btn).performClick();
        waitFor("follower removed", () -> list.getAdapter().getItemCount() == 42);
        assertEquals("Ann", text(row(list, 3), R.id.attentionerName));
        assertEquals("Band 2", text(row(list, 4), R.id.deviceName));
        for (JSONObject b : user.server.bindings()) {
            assertFalse(b.getIntValue("id") == bob);
        }

        // invite: the share (tested on the home tab) goes out with the type follow
        List<BaseReq> sent = new ArrayList<>();
        // The app's iwxapi is swapped for a stub that records each request in sent, so the share
        // can be inspected without WeChat.
        user.app.iwxapi = wechat(sent);
        row(list, 0).findViewById(R.id.attention_invite_btn).performClick();
        waitFor("request sent", () -> !sent.isEmpty());
        assertTrue(((WXMiniProgramObject) ((SendMessageToWX.Req) sent.get(0)).message.mediaObject).path.endsWith("&type=follow"));
    }

    @Test
    public void aFailedRefreshStopsTheSpinnerAndTheNextPullLoadsTheList() throws Exception {
        UserFixture user = new UserFixture("Owner");
        user.bind("F9" + user.uid + "00", "Kid");
        AttentoinSettingActivity screen = open();
        SwipeRefreshLayout pull = screen.findViewById(R.id.my_attention_setting_sf);
        RecyclerView list = screen.findViewById(R.id.my_attention_setting_recyclerview);
        // The outage is ended in finally so that a failed wait cannot leave later requests
        // failing.
        HttpOutage.begin();
        try {
            // The private refresh method is called by reflection; the wait checks that the failure
            // path still turns the spinner off.
            ReflectionHelpers.callInstanceMethod(screen, "refresh"); // what a pull or a return to the screen does
            waitFor("answer handled", () -> !pull.isRefreshing());
        } finally {
            HttpOutage.end();
        }
        user.bind("F9" + user.uid + "01", "Twin");
        // After Twin is bound, the next refresh shows 4 rows: two devices, each followed by its
        // "no followers" row.
        ReflectionHelpers.callInstanceMethod(screen, "refresh");
        waitFor("list reloaded", () -> list.getAdapter().getItemCount() == 4);
    }

    @Test
    public void noDevicesShowsTheEmptyView() {
        // This user has no bound devices, so the screen shows the empty layout and hides both the
        // pull-to-refresh list and the follow-all button.
        new UserFixture("Nobody");
        AttentoinSettingActivity screen = open();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.emptyDeviceLayout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.my_attention_setting_sf).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.onekey_attention_all_btn).getVisibility());
    }
}
