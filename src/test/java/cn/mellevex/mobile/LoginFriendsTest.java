/*
 * End-to-end screen tests against the stub server. They drive LoginActivity and FriendsActivity
 * through Robolectric, wait for background requests with waitFor, and check the next started
 * activity, the stored session and the rendered rows. Expected names, counts and status lines come
 * from the stub's seed data.
 */
package cn.mellevex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** 任务 1、2：登录、好友列表、菜单（扫码 / 退出登录）。 */
public class LoginFriendsTest extends StubTest {

    private static LoginActivity loginScreen() {
        // setup() runs onCreate through onResume, so with a saved session the activity is already
        // finishing when this returns.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static void submit(LoginActivity a, String name, String pass) {
        ((TextView) a.findViewById(R.id.edUser)).setText(name);
        ((TextView) a.findViewById(R.id.edPass)).setText(pass);
        // performClick runs login() synchronously up to the executor hand-off, so validation
        // errors are visible immediately.
        a.findViewById(R.id.btnLogin).performClick();
    }

    private static FriendsActivity friendsScreen() {
        return Robolectric.buildActivity(FriendsActivity.class).setup().get();
    }

    @Test
    public void goodPasswordOpensFriendsWithStatusLines() {
        LoginActivity a = loginScreen();
        submit(a, "xiaoming", "123456");
        // Finishing happens only after the background login succeeds and the main looper runs the
        // posted callback.
        waitFor(a::isFinishing);
        assertEquals(FriendsActivity.class.getName(), next(a));
        assertTrue(Api.hasToken());
        assertEquals("xiaoming", Session.lastName(a));

        RecyclerView rv = friendsScreen().findViewById(R.id.rvFriends);
        // Row order and status texts follow the seed; the third friend was last seen about an hour
        // ago.
        waitFor(() -> rv.getAdapter().getItemCount() == 3);
        assertEquals("lihua", row(rv, 0, R.id.tvName));
        assertEquals("L", row(rv, 0, R.id.tvAvatar));
        assertEquals("正在玩 扫雷", row(rv, 0, R.id.tvStatus));
        assertEquals("在线", row(rv, 1, R.id.tvStatus));
        assertEquals("1 小时前在线", row(rv, 2, R.id.tvStatus));
    }

    @Test
    public void emptyFieldAndWrongPasswordStayOnForm() {
        LoginActivity a = loginScreen();
        TextView err = a.findViewById(R.id.tvErr);
        submit(a, "xiaoming", "");
        assertEquals(a.getString(R.string.login_empty), err.getText().toString());
        // The button stays enabled because the empty-field check returns before it is disabled.
        assertTrue(a.findViewById(R.id.btnLogin).isEnabled());  // 没有发请求

        submit(a, "xiaoming", "wrong");
        // A re-enabled button shows that the failed request's callback has been delivered.
        waitFor(() -> a.findViewById(R.id.btnLogin).isEnabled());
        // The text comes from the server's error field, not from a local string.
        assertEquals("用户名或密码错误", err.getText().toString());
        assertFalse(a.isFinishing());
        assertFalse(Api.hasToken());
    }

    @Test
    public void savedSessionSkipsForm() throws Exception {
        login("xiaoming");
        LoginActivity a = loginScreen();
        assertTrue(a.isFinishing());
        assertEquals(FriendsActivity.class.getName(), next(a));
    }

    @Test
    public void menuScansAndLogsOut() throws Exception {
        login("xiaoming");
        FriendsActivity f = friendsScreen();
        f.findViewById(R.id.btnMenu).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(ScanActivity.class.getName(), next(f));

        f.findViewById(R.id.btnMenu).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(f.getString(R.string.logout_confirm), shadowOf(confirm).getMessage().toString());
        // Confirming calls toLogin(false): the session is cleared and no expiry toast is shown.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(f::isFinishing);
        assertEquals(LoginActivity.class.getName(), next(f));
        assertFalse(Session.restore(f));

        // 回到登录页：表单预填上次的用户名
        TextView user = loginScreen().findViewById(R.id.edUser);
        assertEquals("xiaoming", user.getText().toString());
    }

    @Test
    public void noFriendsShowsEmptyHint() throws Exception {
        // This seeded user has no friends.
        login("liuyang");
        FriendsActivity f = friendsScreen();
        waitFor(() -> f.findViewById(R.id.tvEmpty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void unknownTokenReturnsToLogin() {
        // A token the stub does not know gets a 401 on /friends/list, which takes the expired path
        // and its toast.
        Session.save(RuntimeEnvironment.getApplication(), "not-a-token", "xiaoming");
        FriendsActivity f = friendsScreen();
        waitFor(f::isFinishing);
        assertEquals(LoginActivity.class.getName(), next(f));
        assertEquals(f.getString(R.string.login_expired), ShadowToast.getTextOfLatestToast());
        assertFalse(Session.restore(f));
    }
}
