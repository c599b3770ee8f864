/*
 * Base for the screen tests. Each test starts a fresh ChatStub from stubs/seed.txt and points
 * Api.base at it, so server state never carries over between tests. Subclasses log in through the
 * real API and pump the paused main looper with waitFor while background executors talk to the
 * stub. They read results with next and row.
 */
package cn.mellevex.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.ChatStub;

/** 测试基类：每个测试起一个新的桩服务器（stubs/），Api 指向它。 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTest {

    protected ChatStub stub;

    @Before
    public void startStub() throws Exception {
        // The port argument is 0, and the actual port is read back from port().
        stub = new ChatStub(Paths.get("stubs", "seed.txt"), 0);
        // Api.base is static, so it has to be reset for every test.
        Api.base = "http://localhost:" + stub.port();
    }

    @After
    public void stopStub() { stub.stop(); }

    /** 以 name 登录（真的走 /auth/login，种子里密码都是 123456），登录态存进 Session。 */
    protected static void login(String name) throws Exception {
        JSONObject r = Api.post("/auth/login", Api.obj("name", name, "pass", "123456"));
        Session.save(RuntimeEnvironment.getApplication(), r.getString("token"), r.getString("name"));
    }

    /** 一边推进主线程（含延时消息）一边等，直到 cond 成立；后台线程在真的请求桩服务器。 */
    protected static void waitFor(BooleanSupplier cond) {
        // Fails the test after ten seconds.
        long end = System.currentTimeMillis() + 10_000;
        while (!cond.getAsBoolean()) {
            assertTrue("等待超时", System.currentTimeMillis() < end);
            // Advances the main looper clock by 20 ms, running posted and delayed callbacks; the
            // short sleep gives background threads time to reach the stub.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** activity 启动的下一个界面的类名。 */
    protected static String next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    /** 列表第 i 行里某个 TextView 的文字。 */
    protected static String row(RecyclerView rv, int i, int viewId) {
        // Rows exist only after layout, so the list is measured and laid out at a fixed size large
        // enough for the seeded rows. getChildAt(i) matches position i only while the list is not
        // scrolled.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 3000);
        return ((TextView) rv.getChildAt(i).findViewById(viewId)).getText().toString();
    }
}
