/*
 * Tests of push notices, which arrive as a broadcast with the JPushMessageReceiver action, of the
 * alarm sound the service plays for them, and of the Bluetooth on/off flag. A Live object made
 * before each test and closed after it holds the app, the server, and the service and main-screen
 * controllers. push() sends the broadcast and idles so the receiver's effects can be checked at
 * once. Notice data reaches the app as notifyType, notifyTitle and notifyUrl, and showing the
 * notice resets them. The alarm is read from the service's private mediaPlayer field, which is
 * null once the alarm is stopped.
 */
package com.teldebex.yyzdwristband;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.teldebex.yyzdwristband.ui.DeviceAutoMatch;
import com.teldebex.yyzdwristband.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import cn.jpush.android.service.JPushMessageReceiver;

import static com.teldebex.yyzdwristband.UserFixture.idle;
import static com.teldebex.yyzdwristband.UserFixture.setBluetooth;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push notices through the JPush stand-in (a broadcast plays the push host), the alarm sound they
 * start, and the Bluetooth on/off flag.
 */
@RunWith(AppTestRunner.class)
public class PushNoticeTest {
    /**
     * Rebuilt in setUp and closed in tearDown, so each test has its own Live.
     */
    private Live live;

    @Before
    public void setUp() throws Exception {
        live = new Live();
        // Every media source reports a 3000 ms duration and no preparation delay, so the shadow
        // player can prepare and play the alarm sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @After
    public void tearDown() {
        live.close();
    }

    /** The push host delivering a notification to the app. */
    private void push(int id, String title, String extras) {
        // A push without a kind counts as an arrived notification.
        push(JPushMessageReceiver.KIND_ARRIVED, id, title, extras);
    }

    /** The push host telling the app that a notification arrived, or that the user opened it. */
    private void push(String kind, int id, String title, String extras) {
        // The broadcast goes only to the app's own package and carries the kind, id, title, a
        // fixed content and the extras JSON, which may be null.
        live.app.sendBroadcast(new Intent(JPushMessageReceiver.ACTION).setPackage(live.app.getPackageName())
                .putExtra(JPushMessageReceiver.KIND, kind).putExtra("id", id)
                .putExtra("title", title).putExtra("content", "c").putExtra("extras", extras));
        // Receivers run on the main looper, so idling delivers the broadcast before the
        // assertions.
        idle();
    }

    private MediaPlayer ring() {
        // Reads the running service's private mediaPlayer; null means no alarm is sounding.
        return ReflectionHelpers.getField(live.service.get(), "mediaPlayer");
    }

    private static Dialog dialogTitled(String title) {
        // Matches on the AppCompat alert title view, so only alert dialogs that are still showing
        // with exactly this title count.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView t = d.findViewById(android.support.v7.appcompat.R.id.alertTitle);
            if (d.isShowing() && t != null && title.equals(t.getText().toString())) return d;
        }
        return null;
    }

    @Test
    public void anAlarmNoticeRingsUntilTheUserClosesIt() throws Exception {
        live.startService();
        String url = live.server.baseUrl() + "page/help";
        String extras = "{\"type\":3,\"url\":\"" + url + "\"}";
        push(7, "Temperature alarm", extras);
        // Type 3 in the extras marks an alarm: the notice fields are set, one event with code 18
        // is posted and the sound starts.
        assertEquals(3, live.app.getNotifyType());
        assertEquals(url, live.app.getNotifyUrl());
        assertEquals("Temperature alarm", live.app.getNotifyTitle());
        assertEquals(1, live.events(18).size());
        assertTrue(ring().isPlaying());

        // The user opens the notice: the app's launch screen opens and shows it; closing it stops the alarm.
        shadowOf(live.app).clearNextStartedActivities();
        // Opening the notice starts MainActivity with FLAG_ACTIVITY_NEW_TASK, which Android
        // requires when an activity is started from outside an activity. The screen built from
        // that intent shows the notice and clears the type, but the sound keeps playing until the
        // positive button is pressed.
        push(JPushMessageReceiver.KIND_OPENED, 7, "Temperature alarm", extras);
        Intent open = shadowOf(live.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        live.main = Robolectric.buildActivity(MainActivity.class, open).setup();
        idle();
        Dialog notice = dialogTitled("Temperature alarm");
        assertTrue(notice != null);
        assertEquals(0, live.app.getNotifyType());
        assertTrue(ring().isPlaying());
        ((AlertDialog) notice).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(notice.isShowing());
        // Closing the notice stops the alarm, and the service drops its player.
        assertNull(ring());

        // A new alarm rings again, and the service ending ends it.
        push(7, "Temperature alarm", extras);
        // The player is kept here because ring() reads it through the service, which is destroyed
        // next.
        MediaPlayer ringing = ring();
        assertTrue(ringing.isPlaying());
        live.service.destroy();
        live.service = null;
        // Destroying the service must release the player that was ringing.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ringing).getState());
    }

    @Test
    public void anOtherNoticeInTheForegroundOpensTheMainScreenWithoutRinging() throws Exception {
        // With the main screen in the foreground, a type 1 notice posts no event 18 and plays no
        // sound, yet still starts MainActivity.
        live.startService();
        live.openMain();
        idle();
        shadowOf(live.app).clearNextStartedActivities();
        String url = live.server.baseUrl() + "page/about";
        push(8, "News", "{\"type\":1,\"url\":\"" + url + "\"}");
        assertTrue(live.events(18).isEmpty());
        assertNull(ring());
        Intent open = shadowOf(live.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // MainActivity is singleTask: the intent comes back to the running screen.
        live.main.pause().newIntent(open).resume();
        // The new intent goes to the running screen, which shows the notice dialog titled News.
        idle();
        assertTrue(dialogTitled("News") != null);

        // A notice without extras changes nothing.
        push(9, "Plain", null);
        // The earlier notice was shown and reset to type 0, and a push without extras leaves it at
        // 0.
        assertEquals(0, live.app.getNotifyType());
    }

    @Test
    public void theBluetoothFlagFollowsTheAdapterAndTheAddScreenOffersToTurnItOn() {
        setBluetooth(false);
        // The app's flag follows the adapter state at once.
        assertFalse(live.app.isBluetoothOpenStatus());
        ActivityController<DeviceAutoMatch> add = Robolectric.buildActivity(DeviceAutoMatch.class).setup();
        idle();
        View open = add.get().findViewById(R.id.open_bluetooth_btn), found = add.get().findViewById(R.id.bluetooth_opened_layout);
        assertEquals(View.VISIBLE, open.getVisibility());
        assertEquals(View.GONE, found.getVisibility());
        // The add screen asks to enable Bluetooth as soon as it opens, and its open button asks
        // again.
        Intent ask = shadowOf(add.get()).getNextStartedActivityForResult().intent; // asked at once
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        open.performClick();
        ShadowActivity.IntentForResult again = shadowOf(add.get()).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, again.intent.getAction());

        // The user allows it: the adapter comes on, then the screen gets its answer.
        setBluetooth(true);
        // The adapter turning on updates the flag before the screen gets its result. The result
        // then hides the open button and shows the opened layout.
        assertTrue(live.app.isBluetoothOpenStatus());
        shadowOf(add.get()).receiveResult(again.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(View.GONE, open.getVisibility());
        assertEquals(View.VISIBLE, found.getVisibility());
        // Runs the screen through pause, stop and destroy before Live is closed.
        add.pause().stop().destroy();
    }
}
