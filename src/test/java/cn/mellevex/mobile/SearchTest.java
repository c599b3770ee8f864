/*
 * Tests SearchDialog as opened from FriendsActivity. openSearch logs in a seeded user, waits for
 * that user's three-friend list, and keeps the dialog and its result list. The helpers type a
 * query, read row labels and tap row buttons, and as() makes calls as another user so the server
 * state changes behind the open dialog.
 */
package cn.mellevex.mobile;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 任务 3、4：好友列表的“添加”打开 SearchDialog，搜索用户、加好友 / 同意申请。 */
public class SearchTest extends StubTest {

    private RecyclerView friendList, results;
    private Dialog dialog;

    @Before
    public void openSearch() throws Exception {
        login("xiaoming");
        FriendsActivity f = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        friendList = f.findViewById(R.id.rvFriends);
        // Waiting for the list first means later count checks compare against a list that has
        // loaded.
        waitFor(() -> friendList.getAdapter().getItemCount() == 3);
        f.findViewById(R.id.btnSearch).performClick();
        dialog = ShadowDialog.getLatestDialog();
        results = dialog.findViewById(R.id.rvResults);
    }

    private void search(String q) {
        ((EditText) dialog.findViewById(R.id.edQuery)).setText(q);
        dialog.findViewById(R.id.btnDoSearch).performClick();
    }

    /** 搜索 q，等到结果的第一行是 name。 */
    private void searchFor(String q, String name) {
        search(q);
        // Checks the first row's name as well as the count, so stale results from an earlier
        // search do not satisfy the wait.
        waitFor(() -> results.getAdapter().getItemCount() > 0 && row(results, 0, R.id.tvName).equals(name));
    }

    private String label(int i) { return row(results, i, R.id.btnAction); }

    /**
     * getChildAt works here because label or searchFor has already laid out the list through row.
     */
    private void tapAction(int i) { results.getChildAt(i).findViewById(R.id.btnAction).performClick(); }

    /** 以 name 的身份直接调一次接口，再恢复本机的登录态。 */
    private static void as(String name, String path, String other) throws Exception {
        // Swaps Api's in-memory token to the other user's; restore then puts the saved session's
        // token back.
        Api.setToken(Api.post("/auth/login", Api.obj("name", name, "pass", "123456")).getString("token"));
        Api.post(path, Api.obj("name", other));
        Session.restore(RuntimeEnvironment.getApplication());
    }

    @Test
    public void searchShowsRelationLabels() {
        search("n");
        // A one-character query is rejected locally with a toast and leaves the empty hint hidden.
        assertEquals("至少输入 2 个字", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, dialog.findViewById(R.id.tvSearchEmpty).getVisibility());

        search("nobody");
        waitFor(() -> dialog.findViewById(R.id.tvSearchEmpty).getVisibility() == View.VISIBLE);

        searchFor("ng", "wangfang");
        assertEquals(4, results.getAdapter().getItemCount());
        // Each label reflects the relation to the searching user: already a friend, a pending
        // request from them, or a stranger.
        String[] want = {"已是好友", "已是好友", "同意", "添加"};  // wangfang zhangwei chenjing liuyang
        for (int i = 0; i < want.length; i++) assertEquals(want[i], label(i));
        assertEquals(View.GONE, dialog.findViewById(R.id.tvSearchEmpty).getVisibility());
    }

    @Test
    public void addingAStrangerSendsARequestOnce() {
        searchFor("liuyang", "liuyang");
        tapAction(0);
        // The label changes only after the request succeeds.
        waitFor(() -> label(0).equals("已申请"));
        assertEquals("好友申请已发出", ShadowToast.getTextOfLatestToast());

        tapAction(0);  // 已申请：不再提交，否则 busy 会让下面的搜索被忽略
        search("nobody");
        waitFor(() -> dialog.findViewById(R.id.tvSearchEmpty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void acceptingMakesAFriendAndReloadsTheList() {
        searchFor("chenjing", "chenjing");
        tapAction(0);
        waitFor(() -> label(0).equals("已是好友"));
        assertEquals("已添加 chenjing", ShadowToast.getTextOfLatestToast());
        // The dialog's callback reloads the friend list, which grows to four.
        waitFor(() -> friendList.getAdapter().getItemCount() == 4);
    }

    @Test
    public void addingOneWhoAskedMeMeanwhileIsMutual() throws Exception {
        searchFor("liuyang", "liuyang");
        // The other user asks first, so the row still shows the stale add label.
        as("liuyang", "/friends/request", "xiaoming");
        tapAction(0);
        waitFor(() -> label(0).equals("已是好友"));
        // Adding someone who has already asked makes them friends on both sides, reported with a
        // distinct toast.
        assertEquals("已互相添加", ShadowToast.getTextOfLatestToast());
        waitFor(() -> friendList.getAdapter().getItemCount() == 4);
    }

    @Test
    public void failedRequestKeepsLabelAndList() throws Exception {
        searchFor("liuyang", "liuyang");
        as("liuyang", "/friends/request", "xiaoming");
        as("xiaoming", "/friends/accept", "liuyang");  // 搜索之后已成好友
        tapAction(0);
        // The server's error message is toasted.
        waitFor(() -> "你们已经是好友了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("添加", label(0));
        assertEquals(3, friendList.getAdapter().getItemCount());  // 失败不通知宿主
    }
}
