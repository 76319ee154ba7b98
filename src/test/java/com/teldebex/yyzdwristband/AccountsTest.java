/*
 * Drives the account screens with Robolectric against the StubServer held by a fresh UserFixture,
 * and checks three places after each step: what the screen shows (toasts, dialogs, enabled
 * buttons, visible layouts), the server's user records, and the app's stored login state. Server
 * users are seeded with addUser, and SMS codes are read back with server.lastCode instead of being
 * received. loginScreen, enterLogin and login build on one another to reach the login screen,
 * submit it, and wait for the main screen. Tests that ask for a code end with endCountdown so its
 * thread stops before the next test, and both logout tests share assertLoggedOut.
 */
package com.teldebex.yyzdwristband;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.teldebex.yyzdwristband.bean.UserBean;
import com.teldebex.yyzdwristband.service.BleScanService;
import com.teldebex.yyzdwristband.ui.AccountSecurity;
import com.teldebex.yyzdwristband.ui.ForgotPasswordActivity;
import com.teldebex.yyzdwristband.ui.LoginActivity;
import com.teldebex.yyzdwristband.ui.MainActivity;
import com.teldebex.yyzdwristband.ui.UserRegActivity;
import com.teldebex.yyzdwristband.ui.UsernameRegActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import stubserver.StubServer;

import static com.teldebex.yyzdwristband.UserFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account features through their screens against the server stand-in: login, phone code login,
 * user name registration, forgotten password, account security and logout.
 */
@RunWith(AppTestRunner.class)
public class AccountsTest {
    /**
     * One fixture per test instance; app and server are read from it when the instance is built,
     * so every helper and test works on the same application and server.
     */
    private final UserFixture fixture = new UserFixture();
    private final MyApplocation app = fixture.app;
    private final StubServer server = fixture.server;

    /** From the start (launcher) to the login screen. */
    private LoginActivity loginScreen() {
        // With nobody logged in, setting up the main screen opens the login screen, which
        // fixture.opened then picks up and returns.
        Robolectric.buildActivity(MainActivity.class).setup();
        return fixture.opened(LoginActivity.class);
    }

    /**
     * Only submits the form and does not wait, so callers that expect a refusal check the toast
     * themselves.
     */
    private static void enterLogin(LoginActivity login, String account, String password) {
        type(login, R.id.login_account_et, account);
        type(login, R.id.login_password_et, password);
        tap(login, R.id.login_btn);
    }

    /**
     * Precondition: the credentials must be accepted, or waitFor never sees the login screen
     * finish.
     */
    private MainActivity login(LoginActivity login, String account, String password) {
        enterLogin(login, account, password);
        waitFor("login", login::isFinishing);
        return fixture.opened(MainActivity.class);
    }

    /**
     * Ends the screen's code countdown as its failures do (countdownCancelled) and waits for its
     * thread: left running, it ticks into the screens of later tests for two minutes.
     */
    private static void endCountdown(Activity screen) {
        // The thread is found by its stack: any live thread with a run frame in a class whose name
        // starts with the screen's class name plus "$". For ForgotPasswordActivity, the prefix
        // "com.teldebex.yyzdwristband.ui.ForgotPasswordActivity$" matches frames such as
        // "...ForgotPasswordActivity$1.run".
        ReflectionHelpers.setField(screen, "countdownCancelled", true);
        String countdown = screen.getClass().getName() + "$";
        waitFor("countdown ended", () -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
                .anyMatch(e -> e.getClassName().startsWith(countdown) && e.getMethodName().equals("run"))));
        idle(); // its last tick
    }

    // ---- tests ----

    @Test
    public void loginWithPasswordOpensTheMainScreenWithItsTabs() {
        String mobile = newMobile();
        // The id is kept to compare with the app's current user once login is done.
        int uid = server.addUser(mobile, null, "pass1", "Ann").getIntValue("id");
        // The controller is kept so the same main screen instance can be sent to the background
        // and brought back, instead of building a second one.
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
        LoginActivity login = fixture.opened(LoginActivity.class);
        start.pause().stop();
        // The scan service must start only after login, so before it the queue of started services
        // is empty.
        assertNull("no scan service before login", shadowOf(app).getNextStartedService());

        enterLogin(login, mobile, "pass1");
        waitFor("login", login::isFinishing);
        // Finishing the login starts the main screen by intent; that intent is read here and
        // delivered to the existing controller.
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        start.newIntent(back).restart().resume(); // singleTask: the main screen comes back

        assertEquals(uid, app.getCurrentUserId());
        // The user row is keyed by the server id; the DAO takes a long key, hence the cast.
        UserBean stored = app.getDaoSession().getUserBeanDao().load((long) uid);
        assertEquals("Ann", stored.getNickname());
        // The authorization used for API calls is the access token stored with the user.
        assertEquals(stored.getAccess_token(), app.getApiAuthorization());
        assertEquals(1, stored.getCan_use_station());
        // The resumed main screen has its bottom navigation filled with five tabs.
        assertEquals(5, ((BottomNavigationView) start.get().findViewById(R.id.navigation)).getMenu().size());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(BleScanService.class.getName(), service.getComponent().getClassName());
        // The resumed main screen must not send the user back to login.
        assertNull("no second login screen", shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void loginRefusesEmptyFieldsBeforeAnyRequestAndShowsTheServersMessage() {
        String mobile = newMobile();
        // The account exists, so a wrong password reaches the server's password check instead of
        // failing on the account.
        server.addUser(mobile, null, "pass1", null);
        LoginActivity login = loginScreen();

        // With both fields empty, the account check comes first.
        tap(login, R.id.login_btn);
        assertEquals(login.getString(R.string.login_phone_empty), ShadowToast.getTextOfLatestToast());
        type(login, R.id.login_account_et, mobile);
        tap(login, R.id.login_btn);
        assertEquals(login.getString(R.string.login_password_empty), ShadowToast.getTextOfLatestToast());
        // The button stays enabled, which the test takes as the sign that no request went out.
        assertTrue("no request sent", login.findViewById(R.id.login_btn).isEnabled());

        type(login, R.id.login_password_et, "wrong");
        tap(login, R.id.login_btn);
        // The server's message is shown as the toast text, unchanged.
        waitToast("Wrong account or password");
        assertTrue(login.findViewById(R.id.login_btn).isEnabled());
        assertFalse(login.isFinishing());
        // An empty authorization means no token was stored.
        assertEquals("", app.getApiAuthorization());
    }

    @Test
    public void phoneAndSmsCodeRegistersAndLogsInAndAWrongCodeIsRefused() {
        String mobile = newMobile();
        LoginActivity login = loginScreen();
        tap(login, R.id.login_phone_reg_tv);
        UserRegActivity reg = fixture.opened(UserRegActivity.class);

        type(reg, R.id.reg_phone_et, mobile);
        tap(reg, R.id.get_vercode_btn);
        waitToast(reg.getString(R.string.valid_code_send_success));
        // The server keeps the last code it sent for each mobile.
        String code = server.lastCode(mobile);
        assertNotNull(code);
        assertFalse("resend locked while counting down", reg.findViewById(R.id.get_vercode_btn).isEnabled());

        // Picks a code that surely differs from the real one: if the server sent 000000, 111111 is
        // typed; otherwise 000000.
        type(reg, R.id.reg_vercode_et, code.equals("000000") ? "111111" : "000000");
        type(reg, R.id.reg_password_et, "pass2");
        tap(reg, R.id.reg_btn);
        // A wrong code leaves the form usable and stores no token.
        waitToast("Wrong or expired verification code");
        assertTrue(reg.findViewById(R.id.reg_btn).isEnabled());
        assertEquals("", app.getApiAuthorization());

        type(reg, R.id.reg_vercode_et, code);
        tap(reg, R.id.reg_btn);
        waitFor("main screen", reg::isFinishing);
        fixture.opened(MainActivity.class);
        JSONObject user = null;
        // Finds the server record for the new mobile; the last match wins, and null means it was
        // never registered.
        for (JSONObject u : server.users()) {
            if (mobile.equals(u.getString("mobile"))) user = u;
        }
        assertNotNull("registered on the server", user);
        assertEquals(user.getIntValue("id"), app.getCurrentUserId());
        assertEquals(mobile, app.getDaoSession().getUserBeanDao().load(user.getLongValue("id")).getMobile());
        // A successful registration uses the code up, so the server no longer returns it.
        assertNull("the code is used up", server.lastCode(mobile));
        // The countdown started by the code request is still running here.
        endCountdown(reg);
    }

    @Test
    public void userNameRegistrationThenLoginWithIt() {
        // A random suffix keeps the name from matching an account the server already holds.
        String name = "user" + RANDOM.nextInt(1000000);
        LoginActivity login = loginScreen();
        tap(login, R.id.login_username_reg_tv);
        UsernameRegActivity reg = fixture.opened(UsernameRegActivity.class);

        // An empty form is refused locally, starting with the username.
        tap(reg, R.id.reg_btn);
        assertEquals(reg.getString(R.string.username_reg_username_empty), ShadowToast.getTextOfLatestToast());
        type(reg, R.id.reg_username_et, name);
        type(reg, R.id.reg_password_et, "pass3");
        tap(reg, R.id.reg_btn);
        // With username and password given, the nickname check is reached.
        assertEquals(reg.getString(R.string.username_reg_nickname_empty), ShadowToast.getTextOfLatestToast());
        type(reg, R.id.reg_nickname_et, "Bob");
        tap(reg, R.id.reg_btn);
        waitToast(reg.getString(R.string.username_reg_success));
        assertTrue(reg.isFinishing());

        // A second registration screen is built directly, reusing the same username to reach the
        // server's duplicate check.
        UsernameRegActivity again = Robolectric.buildActivity(UsernameRegActivity.class).setup().get();
        type(again, R.id.reg_username_et, name);
        type(again, R.id.reg_password_et, "other");
        type(again, R.id.reg_nickname_et, "Bob2");
        tap(again, R.id.reg_btn);
        waitToast("This account already exists");

        // The first login screen is still open underneath and is used to log in with the new
        // account.
        login(login, name, "pass3");
        assertEquals("Bob", app.getDaoSession().getUserBeanDao().load((long) app.getCurrentUserId()).getNickname());
    }

    @Test
    public void forgottenPasswordIsResetWithACodeAndOnlyTheNewOneWorks() {
        String mobile = newMobile();
        // The account starts with password old1, which must stop working after the reset.
        server.addUser(mobile, null, "old1", null);
        LoginActivity login = loginScreen();
        tap(login, R.id.login_forgot_tv);
        ForgotPasswordActivity forgot = fixture.opened(ForgotPasswordActivity.class);

        type(forgot, R.id.forgotpwd_phone_et, mobile);
        tap(forgot, R.id.get_vercode_btn);
        waitToast(forgot.getString(R.string.valid_code_send_success));
        type(forgot, R.id.forgotpwd_vercode_et, server.lastCode(mobile));
        type(forgot, R.id.forgotpwd_password_et, "new1");
        tap(forgot, R.id.forgotpwd_btn);
        // Success is reported in a dialog, not a toast.
        waitFor("reset dialog", () -> dialogWith("Password reset, please log in") != null);
        // Advances the clock 11 seconds; by then the screen has finished, as the next line checks.
        runFor(11000);
        assertTrue(forgot.isFinishing());

        LoginActivity again = fixture.opened(LoginActivity.class);
        // The old password is refused by the server.
        enterLogin(again, mobile, "old1");
        waitToast("Wrong account or password");
        login(again, mobile, "new1");
        // The server record now holds the new password as it was typed.
        assertEquals("new1", server.users().stream().filter(u -> mobile.equals(u.getString("mobile")))
                .findFirst().get().getString("password"));
        endCountdown(forgot);
    }

    @Test
    public void forgottenPasswordRefusesAnUnknownMobileAndAWrongCode() {
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        // The mobile belongs to no account, so the server refuses to send a code.
        type(forgot, R.id.forgotpwd_phone_et, newMobile());
        tap(forgot, R.id.get_vercode_btn);
        waitToast("No account uses this mobile number");

        String mobile = newMobile();
        server.addUser(mobile, null, "old2", null);
        type(forgot, R.id.forgotpwd_phone_et, mobile);
        // "123" was never issued, so the server refuses it even though the mobile exists.
        type(forgot, R.id.forgotpwd_vercode_et, "123");
        type(forgot, R.id.forgotpwd_password_et, "new2");
        tap(forgot, R.id.forgotpwd_btn);
        waitToast("Wrong or expired verification code");
        assertTrue(forgot.findViewById(R.id.forgotpwd_btn).isEnabled());
        assertFalse(forgot.isFinishing());
        endCountdown(forgot);
    }

    /** Opens account security from the "my" tab of the main screen. */
    private AccountSecurity accountSecurity() {
        // Taps the account security entry on the main screen that myTab returns.
        tap(myTab(), R.id.my_account_safy_tv);
        return fixture.opened(AccountSecurity.class);
    }

    @Test
    public void accountSecurityChangesThePhoneButNotToTheCurrentOne() {
        String mobile = newMobile(), other = newMobile();
        // Creates a user with this mobile and logs in; the uid is used to read the server record
        // later.
        int uid = fixture.login(mobile, "pass4", null).uid;
        AccountSecurity screen = accountSecurity();
        assertEquals(mobile, text(screen, R.id.my_phone));

        tap(screen, R.id.my_changephone_layout);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.change_phone_layout).getVisibility());
        // Asking for a code for the current number is refused on the phone; no code reaching the
        // server proves no request went out.
        type(screen, R.id.change_phone_phone_et, mobile);
        tap(screen, R.id.change_phone_get_vercode_btn);
        assertEquals(screen.getString(R.string.my_account_safy_changephone_curr_phone_error), ShadowToast.getTextOfLatestToast());
        assertNull("no code sent", server.lastCode(mobile));

        type(screen, R.id.change_phone_phone_et, other);
        tap(screen, R.id.change_phone_get_vercode_btn);
        waitToast(screen.getString(R.string.valid_code_send_success));
        type(screen, R.id.change_phone_vercode_et, server.lastCode(other));
        tap(screen, R.id.change_phone_btn);
        String done = screen.getString(R.string.my_account_safy_changephone_success);
        waitFor("changed", () -> dialogWith(done) != null);
        // The server record now carries the new mobile.
        assertEquals(other, server.user(uid).getString("mobile"));
        runFor(11000);
        // After the success dialog's 11 seconds, the screen switches back to its overview layout.
        assertEquals("back on the overview", View.VISIBLE, screen.findViewById(R.id.my_account_safy_layout).getVisibility());
        tap(screen, R.id.my_changephone_layout);
        // Reopening the change form leaves the code button enabled.
        assertTrue("a code can be asked again", screen.findViewById(R.id.change_phone_get_vercode_btn).isEnabled());
        endCountdown(screen);
    }

    @Test
    public void accountSecurityChangesThePasswordOnlyWhenBothNewOnesMatch() {
        String mobile = newMobile();
        int uid = fixture.login(mobile, "pass5", null).uid;
        AccountSecurity screen = accountSecurity();

        tap(screen, R.id.my_changepasword_layout);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.change_pwd_layout).getVisibility());
        type(screen, R.id.change_pwd_oldpassword_et, "pass5");
        type(screen, R.id.change_pwd_newpassword_et, "new5");
        // The two new passwords differ, so the form is refused locally and the button stays
        // enabled.
        type(screen, R.id.change_pwd_renewpassword_et, "new6");
        tap(screen, R.id.change_pwd_btn);
        assertEquals(screen.getString(R.string.my_account_safy_twopassword_diff), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.findViewById(R.id.change_pwd_btn).isEnabled());

        // The new passwords now match but the old one is wrong, so the refusal comes from the
        // server.
        type(screen, R.id.change_pwd_oldpassword_et, "bad");
        type(screen, R.id.change_pwd_renewpassword_et, "new5");
        tap(screen, R.id.change_pwd_btn);
        waitToast("The old password is wrong");

        type(screen, R.id.change_pwd_oldpassword_et, "pass5");
        tap(screen, R.id.change_pwd_btn);
        String done = screen.getString(R.string.my_account_safy_changepwd_success);
        waitFor("changed", () -> dialogWith(done) != null);
        // Only the attempt with matching new passwords and the right old one changes the stored
        // password.
        assertEquals("new5", server.user(uid).getString("password"));
    }

    /**
     * Checks every effect of a logout: token, stored preference, user id, current device, scan
     * service, and the login screen started on a cleared task.
     */
    private void assertLoggedOut() {
        assertEquals("", app.getApiAuthorization());
        // The default "none" is what an absent key would return, so "" means an empty value was
        // written.
        assertEquals("", app.getSharedPreference("apiAuthorization", "none"));
        assertEquals(0, app.getCurrentUserId());
        assertNull(app.getCurrentDevice());
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertNotNull("scan service stopped", stopped);
        assertEquals(BleScanService.class.getName(), stopped.getComponent().getClassName());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK must be set on the login intent, so the screens of the old
        // session don't stay behind it.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void logoutFromTheMyTab() {
        fixture.login(newMobile(), "pass6", null);
        MainActivity main = myTab();
        // Drops the intents started so far, so assertLoggedOut reads the one started by the
        // logout.
        shadowOf(app).clearNextStartedActivities();

        // performClick returns true only when a click listener handled the click.
        assertTrue(main.findViewById(R.id.my_logout_btn).performClick());

        assertLoggedOut();
        assertTrue(main.isFinishing());
    }

    @Test
    public void code40001LogsOutFromAnyScreen() {
        int uid = fixture.login(newMobile(), "pass7", null).uid;
        AccountSecurity screen = accountSecurity();
        shadowOf(app).clearNextStartedActivities();
        // Revokes the user's tokens, so the next request is answered with code 40001.
        server.revokeTokens(uid);

        tap(screen, R.id.my_changepasword_layout);
        type(screen, R.id.change_pwd_oldpassword_et, "pass7");
        type(screen, R.id.change_pwd_newpassword_et, "new7");
        type(screen, R.id.change_pwd_renewpassword_et, "new7");
        tap(screen, R.id.change_pwd_btn);
        // The refused request logs the user out and finishes the screen that sent it.
        waitFor("logout", screen::isFinishing);
        assertLoggedOut();
        // The password change never took effect.
        assertEquals("pass7", server.user(uid).getString("password"));

        uid = fixture.login(newMobile(), "pass8", null).uid;
        // Second case: the same revoked-token answer, this time reached from the main screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app).clearNextStartedActivities();
        server.revokeTokens(uid);
        // Called directly with a device number, a time, an int and a temperature; a revoked token
        // must log out from here too.
        main.showtipDetail("IW_000001", "2024-01-02 03:04:05", 2, 38.5f, "tip");
        waitFor("logout", main::isFinishing);
        assertLoggedOut();
    }
}
