/*
 * Shows the logged-in user's friend list. onCreate sends the user to LoginActivity when no saved
 * session can be restored; otherwise it wires the list and buttons and calls load. load fetches
 * /friends/list on a single background thread and hands the parsed Friend objects to the main
 * thread, which alone changes friends, the list the adapter reads. A 401 from the server and the
 * logout menu choice both go through toLogin, which clears the session and starts a fresh login
 * task. The search dialog gets load as its callback, so a newly added friend appears.
 */
package cn.mellevex.mobile;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.mellevex.mobile.model.Friend;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** 好友列表（登录后的主页）：添加好友、扫码登录电脑、退出登录。 */
public class FriendsActivity extends AppCompatActivity {

    /**
     * A single worker runs requests one at a time, so overlapping loads finish in the order they
     * were submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());

    private final List<Friend> friends = new ArrayList<>();
    private FriendAdapter adapter;
    private TextView tvEmpty;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // The return matters: without it, setContentView and load would run on a finishing
        // activity that has no token.
        if (!Session.restore(this)) { toLogin(false); return; }
        setContentView(R.layout.activity_friends);

        tvEmpty = findViewById(R.id.tvEmpty);
        RecyclerView rv = findViewById(R.id.rvFriends);
        adapter = new FriendAdapter();
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);

        // 添加成功后刷新列表
        findViewById(R.id.btnSearch).setOnClickListener(v -> new SearchDialog(this, this::load).show());
        findViewById(R.id.btnMenu).setOnClickListener(v -> showMenu());
        load();
    }

    private void load() {
        io.execute(() -> {
            try {
                JSONArray arr = Api.post("/friends/list", new JSONObject()).optJSONArray("friends");
                // Built on the worker as a fresh list, so the adapter never sees a half-filled
                // friends list.
                List<Friend> items = new ArrayList<>();
                // A missing "friends" array counts as an empty list, which shows the empty hint;
                // entries that are not objects are skipped.
                for (int i = 0; arr != null && i < arr.length(); i++) {
                    JSONObject o = arr.optJSONObject(i);
                    if (o != null) items.add(Friend.from(o));
                }
                ui.post(() -> {
                    // The list is replaced whole rather than diffed, hence notifyDataSetChanged.
                    friends.clear();
                    friends.addAll(items);
                    adapter.notifyDataSetChanged();
                    tvEmpty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                });
            } catch (Api.ApiException e) {
                // Only a 401 ends the session. Other errors, including network failures with
                // status 0, just toast the message and keep the current list.
                ui.post(() -> { if (e.isAuth()) toLogin(true); else Ui.toast(this, e.getMessage()); });
            }
        });
    }

    private void showMenu() {
        String[] items = {getString(R.string.action_scan_pc), getString(R.string.action_logout)};
        new AlertDialog.Builder(this, R.style.Dialog_MelleVex)
                .setItems(items, (d, which) -> {
                    // Index 0 is the scan entry, following the order of items above; any other
                    // index leads to the logout confirmation.
                    if (which == 0) startActivity(new Intent(this, ScanActivity.class));
                    else confirmLogout();
                })
                .show();
    }

    private void confirmLogout() {
        new AlertDialog.Builder(this, R.style.Dialog_MelleVex)
                .setMessage(R.string.logout_confirm)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, (d, w) -> toLogin(false))
                .show();
    }

    /** 清登录态回登录页；expired 时提示登录已失效。 */
    private void toLogin(boolean expired) {
        // Calls after the activity has started finishing do nothing, so the session is cleared and
        // login is opened at most once.
        if (isFinishing()) return;
        Session.clear(this);
        if (expired) Ui.toast(this, getString(R.string.login_expired));
        Intent i = new Intent(this, LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK empties the back stack, so Back from the login screen
        // cannot return here.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a running request and drops any queued loads.
        io.shutdownNow();
    }

    /**
     * Binds rows straight from the activity's friends list, which is only changed on the main
     * thread where binding also runs.
     */
    private class FriendAdapter extends RecyclerView.Adapter<FriendAdapter.Holder> {
        @NonNull @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup p, int vt) {
            return new Holder(LayoutInflater.from(p.getContext()).inflate(R.layout.item_friend, p, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder h, int pos) {
            Friend f = friends.get(pos);
            h.avatar.setText(Ui.initial(f.name));
            h.avatar.setBackground(Ui.avatarBg(h.itemView.getContext(), f.name, 10));
            h.name.setText(f.name);
            // The precedence of playing, online and last-seen lives in Ui.statusLine.
            h.status.setText(Ui.statusLine(f));
        }

        @Override public int getItemCount() { return friends.size(); }

        class Holder extends RecyclerView.ViewHolder {
            final TextView avatar, name, status;
            Holder(@NonNull View v) {
                super(v);
                avatar = v.findViewById(R.id.tvAvatar);
                name = v.findViewById(R.id.tvName);
                status = v.findViewById(R.id.tvStatus);
            }
        }
    }
}
