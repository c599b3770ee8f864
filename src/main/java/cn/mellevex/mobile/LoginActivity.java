/*
 * Login screen and launcher. A restorable session skips straight to FriendsActivity; otherwise the
 * user name is prefilled from the last login, and login posts the credentials to /auth/login on a
 * background thread. On success it saves the token and name through Session on the main thread
 * before opening the friend list; on failure it re-enables the button and shows the server's
 * message.
 */
package cn.mellevex.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 登录（启动页）：已有登录态直接进好友列表。 */
public class LoginActivity extends AppCompatActivity {

    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());

    private EditText edUser, edPass;
    private TextView tvErr, btnLogin;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        if (Session.restore(this)) { toFriends(); return; }
        setContentView(R.layout.activity_login);

        edUser = findViewById(R.id.edUser);
        edPass = findViewById(R.id.edPass);
        tvErr = findViewById(R.id.tvErr);
        btnLogin = findViewById(R.id.btnLogin);

        edUser.setText(Session.lastName(this));
        btnLogin.setOnClickListener(v -> login());
    }

    private void login() {
        String name = edUser.getText().toString().trim();
        String pass = edPass.getText().toString();
        // The name is trimmed but the password is used as typed; an empty field shows the hint
        // without sending anything.
        if (name.isEmpty() || pass.isEmpty()) { tvErr.setText(R.string.login_empty); return; }
        tvErr.setText("");
        btnLogin.setEnabled(false);  // 请求中不重复提交
        io.execute(() -> {
            try {
                JSONObject r = Api.post("/auth/login", Api.obj("name", name, "pass", pass));
                String token = r.optString("token", "");
                // Falls back to the typed name when the reply carries no name.
                String me = r.optString("name", name);
                ui.post(() -> { Session.save(this, token, me); toFriends(); });
            } catch (Api.ApiException e) {
                // The button is re-enabled only on failure; on success the activity finishes
                // instead.
                ui.post(() -> { btnLogin.setEnabled(true); tvErr.setText(e.getMessage()); });
            }
        });
    }

    private void toFriends() {
        startActivity(new Intent(this, FriendsActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        io.shutdownNow();
    }
}
