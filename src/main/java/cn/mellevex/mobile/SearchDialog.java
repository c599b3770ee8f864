/*
 * A dialog that searches users by a query of at least two characters and lets the user send a
 * friend request, or accept an incoming one, from the result list. show() sets up the layout and
 * wires both the search button and the keyboard search action to search(). search() and act() run
 * their network call on one background thread and post the outcome back to the main thread, where
 * the shared results list and adapter are updated. A busy flag is set before each request and
 * cleared in the posted callback, so only one request runs at a time. dismiss() shuts the executor
 * down.
 */
package cn.mellevex.mobile;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.mellevex.mobile.model.UserHit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * "添加好友" 对话框 —— 搜索用户并一键添加。
 *
 * 添加逻辑：
 * <ul>
 *   <li>对方已经申请过我 → 同意 /friends/accept → 立即互为好友；</li>
 *   <li>其它 → /friends/request → 发出申请，等对方同意。</li>
 * </ul>
 * 已是好友 / 已发出申请 的按钮置灰，点击不再提交。
 */
public class SearchDialog extends Dialog {

    /**
     * One worker thread, so network calls run one after another in submission order; it is shut
     * down in dismiss().
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so posted callbacks may touch views and the adapter.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Run after a successful add or accept; may be null.
     */
    private final Runnable onChanged;        // 添加成功后通知宿主

    private EditText edQuery;
    private RecyclerView rv;
    private TextView tvEmpty;
    /**
     * Backing list for the adapter; it is only changed inside callbacks posted to the main thread.
     */
    private final List<UserHit> results = new ArrayList<>();
    private ResultAdapter adapter;
    /**
     * Set and cleared only on the main thread (click handlers and posted callbacks), so no locking
     * is needed; while true, both search() and act() return at once.
     */
    private boolean busy = false;

    public SearchDialog(@NonNull Context ctx, @Nullable Runnable onChanged) {
        super(ctx);
        this.onChanged = onChanged;
    }

    @Override
    public void show() {
        // Views are inflated and looked up here, before super.show(), so the findViewById calls
        // below find the dialog's layout.
        setContentView(R.layout.dialog_search);
        Window w = getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Dialog width is 92% of the screen, truncated; for example, 1080 px gives 993.6, then
            // 993.
            int wPx = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.92f);
            w.setLayout(wPx, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Lets the window resize when the soft keyboard opens, so the result list stays
            // reachable.
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        edQuery = findViewById(R.id.edQuery);
        rv = findViewById(R.id.rvResults);
        tvEmpty = findViewById(R.id.tvSearchEmpty);

        rv.setVisibility(View.GONE);  // 默认隐藏，有结果后再显示
        adapter = new ResultAdapter();
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        rv.setAdapter(adapter);

        findViewById(R.id.btnDoSearch).setOnClickListener(v -> search());
        // Returns true only for the search action, which consumes it; other IME actions fall
        // through to default handling.
        edQuery.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) { search(); return true; }
            return false;
        });

        super.show();
        // Focus and the keyboard are requested after super.show(), once the window is attached.
        edQuery.requestFocus();
        InputMethodManager im =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im != null) im.showSoftInput(edQuery, InputMethodManager.SHOW_IMPLICIT);
    }

    private void search() {
        if (busy) return;
        String q = edQuery.getText().toString().trim();
        // The query is trimmed first, so " a " counts as one character and only shows a toast,
        // with no request.
        if (q.length() < 2) { Ui.toast(getContext(), "至少输入 2 个字"); return; }
        busy = true;
        tvEmpty.setVisibility(View.GONE);
        io.execute(() -> {
            try {
                // If the response has no "users" array, arr is null, the loop body never runs and
                // the empty-state text is shown.
                JSONArray arr = Api.post("/friends/search", Api.obj("q", q)).optJSONArray("users");
                List<UserHit> items = new ArrayList<>();
                for (int i = 0; arr != null && i < arr.length(); i++) {
                    JSONObject o = arr.optJSONObject(i);
                    // Entries that are not JSON objects are skipped.
                    if (o != null) items.add(UserHit.from(o));
                }
                // The list is replaced on the main thread, then the list or the empty text is
                // shown depending on whether any hits came back.
                post(() -> {
                    busy = false;
                    results.clear();
                    results.addAll(items);
                    adapter.notifyDataSetChanged();
                    rv.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
                    tvEmpty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                });
            } catch (Api.ApiException e) {
                // On an API error, the previous results stay on screen; only busy is cleared and
                // the message is toasted.
                post(() -> { busy = false; Ui.toast(getContext(), e.getMessage()); });
            }
        });
    }

    private void act(UserHit u, TextView btn) {
        if (busy) return;
        // Only "none" and "incoming" rows can be acted on; clicks on "friend" or "outgoing" rows
        // are ignored.
        if (!("none".equals(u.relation) || "incoming".equals(u.relation))) return;
        busy = true;
        // An incoming request is accepted; any other allowed relation sends a new request.
        boolean accept = "incoming".equals(u.relation);
        String path = accept ? "/friends/accept" : "/friends/request";
        io.execute(() -> {
            try {
                // The server's "mutual" flag defaults to false when absent.
                boolean becameMutual = Api.post(path, Api.obj("name", u.name)).optBoolean("mutual", false);
                post(() -> {
                    busy = false;
                    // For example, a request to a "none" user that returns mutual=false becomes
                    // "outgoing". Accepting, or any mutual reply, becomes "friend", and the rebind
                    // greys the button.
                    u.relation = becameMutual || accept ? "friend" : "outgoing";
                    adapter.notifyDataSetChanged();
                    String toastMsg = becameMutual ? "已互相添加"
                            : (accept ? "已添加 " + u.name : "好友申请已发出");
                    Ui.toast(getContext(), toastMsg);
                    // The host is told only after a success, on the main thread.
                    if (onChanged != null) onChanged.run();
                });
            } catch (Api.ApiException e) {
                post(() -> { busy = false; Ui.toast(getContext(), e.getMessage()); });
            }
        });
    }

    private void post(Runnable r) { ui.post(r); }

    @Override
    public void dismiss() { io.shutdownNow(); super.dismiss(); }

    /* ---------------- Adapter ---------------- */

    private class ResultAdapter extends RecyclerView.Adapter<ResultAdapter.Holder> {
        @NonNull @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup p, int vt) {
            // Rows are inflated without attaching, and the RecyclerView adds them itself.
            return new Holder(LayoutInflater.from(p.getContext())
                    .inflate(R.layout.item_search_result, p, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder h, int pos) {
            UserHit u = results.get(pos);
            h.avatar.setText(Ui.initial(u.name));
            // Avatar colour is derived from the name, so the same user always gets the same
            // gradient, with 8 dp corners.
            h.avatar.setBackground(Ui.avatarBg(h.itemView.getContext(), u.name, 8));
            h.name.setText(u.name);

            // 关系按钮文案 + 置灰
            switch (u.relation) {
                // "friend" and "outgoing" use the dim text colour to look disabled; the other
                // cases use the accent colour.
                case "friend":
                    h.action.setText(R.string.relation_friend);
                    h.action.setTextColor(h.itemView.getContext().getColor(R.color.text_4));
                    h.action.setBackgroundResource(R.drawable.bg_chip);
                    break;
                case "outgoing":
                    h.action.setText(R.string.relation_outgoing);
                    h.action.setTextColor(h.itemView.getContext().getColor(R.color.text_4));
                    h.action.setBackgroundResource(R.drawable.bg_chip);
                    break;
                case "incoming":
                    h.action.setText(R.string.relation_incoming);
                    h.action.setTextColor(h.itemView.getContext().getColor(R.color.accent));
                    h.action.setBackgroundResource(R.drawable.bg_chip);
                    break;
                // Any relation other than the three above, including "none", shows the add label.
                default:
                    h.action.setText(R.string.relation_none);
                    h.action.setTextColor(h.itemView.getContext().getColor(R.color.accent));
                    h.action.setBackgroundResource(R.drawable.bg_chip);
                    break;
            }
            // The listener is reassigned on every bind, so a recycled holder always acts on the
            // user currently shown.
            h.action.setOnClickListener(v -> act(u, h.action));
        }

        @Override public int getItemCount() { return results.size(); }

        /**
         * Caches the three row views so binding does no lookups.
         */
        class Holder extends RecyclerView.ViewHolder {
            final TextView avatar, name, action;
            Holder(@NonNull View v) {
                super(v);
                avatar = v.findViewById(R.id.tvAvatar);
                name = v.findViewById(R.id.tvName);
                action = v.findViewById(R.id.btnAction);
            }
        }
    }
}
