/*
 * Drives the login screen and the password-reset screen under Robolectric against the stub server
 * the tests inherit. Each test checks what lands in Preferences, which screen is started next, and
 * which toast or dialog appears. login fills the three fields of a fresh BaseLoginPager and taps
 * the login button through click, which first clears the double-tap guard. Each test then waits
 * for the asynchronous reply before asserting.
 */
package com.ralrano.model.login;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrano.phone.crtc.R;
import com.ralrano.testing.StubServerTest;
import com.ralrano.utils.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends StubServerTest {

    /**
     * Builds a new activity on every call, so the second and third logins in one test use fresh
     * screens. Callers check the returned pager for the activity it starts.
     */
    private BaseLoginPager login(String account, String domain, String password) throws Exception {
        BaseLoginPager pager = Robolectric.buildActivity(BaseLoginPager.class).setup().get();
        ((EditText) pager.findViewById(R.id.login_account)).setText(account);
        ((EditText) pager.findViewById(R.id.login_domain)).setText(domain);
        ((EditText) pager.findViewById(R.id.login_password)).setText(password);
        click(pager.findViewById(R.id.login_btn));
        return pager;
    }

    /** Taps after the double-tap guard's interval (its last tap may come from an earlier test's clock). */
    static void click(View v) throws Exception {
        // lastClickTime is a static field, hence the null receiver. Setting it to -1 puts the last
        // tap before any clock value, so the guard sees a gap longer than its interval.
        java.lang.reflect.Field last = com.ralrano.utils.GKUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, -1);
        v.performClick();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void logsInAndKeepsTheUser() throws Exception {
        final BaseLoginPager pager = login("zhangwei", "crtc", "crtc2026");
        // The login reply comes back asynchronously. The pager finishing marks that the main
        // screen was started and the user's details stored.
        waitFor(() -> pager.isFinishing());
        Intent next = shadowOf(pager).getNextStartedActivity();
        assertEquals("com.ralrano.model.main.MPSMainPager", next.getComponent().getClassName());
        assertEquals("zhangwei", Preferences.getString("account_name", null));
        assertEquals("张伟", Preferences.getString("real_name", null));
        assertEquals("中铁培训中心", Preferences.getString("company_name", null));
        // The token is checked only for its length of 32 characters. The stored password is a mask
        // of eight asterisks, not the typed one.
        assertEquals(32, Preferences.getString("token", "").length());
        assertEquals("********", Preferences.getString("password", null));
    }

    @Test
    public void wrongPasswordAndEmptyFieldsGetTheScreensMessages() throws Exception {
        final BaseLoginPager pager = login("zhangwei", "crtc", "nope");
        String wrong = pager.getString(R.string.login_account_or_password_error);
        // The server rejects a wrong password, so the test waits for the toast and then checks
        // that the screen stays open.
        waitFor(() -> wrong.equals(toast()));
        assertTrue(!pager.isFinishing());

        // Empty fields are asserted right after the tap with no wait, so these messages must come
        // from the tap itself. Each call builds a new pager, but the strings are read from the
        // first one.
        login("", "crtc", "crtc2026");
        assertEquals(pager.getString(R.string.login_account_empty), toast());
        login("zhangwei", "crtc", "");
        assertEquals(pager.getString(R.string.login_password_empty), toast());
    }

    @Test
    public void resetsThePasswordWithTheCodeTheServerKept() throws Exception {
        BaseLoginPager login = login("zhangwei", "crtc", "");
        // The forgotten-password link passes the typed account on to the reset screen in the
        // find_password_account extra, even with the password left empty.
        click(login.findViewById(R.id.login_find_password));
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals("zhangwei", intent.getStringExtra("find_password_account"));

        // an earlier screen destroyed after this one opened leaves it the countdown
        org.robolectric.android.controller.ActivityController<FindPasswordPager> earlier = Robolectric.buildActivity(FindPasswordPager.class, intent).setup();
        final FindPasswordPager pager = Robolectric.buildActivity(FindPasswordPager.class, intent).setup().get();
        earlier.pause().stop().destroy();
        final TextView get = (TextView) pager.findViewById(R.id.get_mask_btn);
        click(get);
        // The send button counts down as digits followed by S, for example "59S", and stays
        // unclickable meanwhile. The screen checked is the one still alive after the earlier one
        // was destroyed.
        waitFor(() -> get.getText().toString().matches("\\d+S") && !get.isClickable());
        assertEquals("验证码已发送至手机：13800001001",
                ((TextView) pager.findViewById(R.id.password_receive_lable)).getText().toString());
        // The server keeps each issued code as a key of core.reset_codes. The first key is taken
        // as the code just sent.
        Map.Entry<String, ?> kept = server.data("core").getAsJsonObject("reset_codes").entrySet().iterator().next();

        EditText code = (EditText) pager.findViewById(R.id.password_mask_code_edit);
        // Picks a code sure to differ from the kept one: if the kept code is 000000, 111111 is
        // typed, else 000000.
        code.setText("000000".equals(kept.getKey()) ? "111111" : "000000");
        click(pager.findViewById(R.id.password_confirm_btn));
        String invalid = pager.getString(R.string.passwd_mask_cod_invalid);
        waitFor(() -> invalid.equals(toast()));

        code.setText(kept.getKey());
        click(pager.findViewById(R.id.password_confirm_btn));
        // Accepting the right code shows a dialog saying where the new password went. The server's
        // stored password for the account no longer equals the old one.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.passwd_lable2) != null);
        TextView sent = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.passwd_lable2);
        assertEquals("新密码已发送至手机：13800001001", sent.getText().toString());
        assertTrue(!"crtc2026".equals(server.account("zhangwei", "crtc").get("password").getAsString()));
    }
}
