/*
 * Robolectric unit tests of Ui formatting, model parsing defaults and Session persistence that
 * need no stub server. Friend and ChatMessage are built from lenient JSON literals with unquoted
 * keys. Time-based expectations are computed from the current clock, so each band is tested well
 * away from its edges.
 */
package cn.mellevex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import cn.mellevex.mobile.model.ChatMessage;
import cn.mellevex.mobile.model.Friend;
import cn.mellevex.mobile.model.UserHit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Locale;

/** 任务 10：Ui、模型和 Session 的规则。 */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    /**
     * Milliseconds in one minute and in one day.
     */
    private static final long MIN = 60_000, DAY = 86_400_000;

    private static Friend friend(String json) throws Exception { return Friend.from(new JSONObject(json)); }

    @Test
    public void statusLineOrder() throws Exception {
        // Status precedence: playing beats online, online beats last seen, and with nothing known
        // the offline label is shown; null gives "".
        long ago = System.currentTimeMillis() - 5 * MIN;
        assertEquals("正在玩 扫雷", Ui.statusLine(friend("{online:true,playing:'扫雷',lastSeen:" + ago + "}")));
        Friend offline = friend("{online:false,playing:'扫雷',lastSeen:" + ago + "}");
        assertFalse(offline.isPlaying());  // 离线时的游戏名不算
        assertEquals("5 分钟前在线", Ui.statusLine(offline));
        assertEquals("在线", Ui.statusLine(friend("{online:true,lastSeen:" + ago + "}")));
        assertEquals("离线", Ui.statusLine(friend("{name:'a'}")));
        assertEquals("", Ui.statusLine(null));
    }

    @Test
    public void timeAgoBands() {
        long now = System.currentTimeMillis();
        assertEquals("", Ui.timeAgo(0));
        assertEquals("刚刚", Ui.timeAgo(now - 30_000));
        // A timestamp in the future counts as "just now" rather than as a negative age.
        assertEquals("刚刚", Ui.timeAgo(now + DAY));
        assertEquals("59 分钟前", Ui.timeAgo(now - 59 * MIN));
        // 90 minutes floors to one hour.
        assertEquals("1 小时前", Ui.timeAgo(now - 90 * MIN));
        // Six days and one minute is still in the days band; exactly seven days switches to the
        // long-absence text.
        assertEquals("6 天前", Ui.timeAgo(now - 6 * DAY - MIN));
        assertEquals("很久没上线", Ui.timeAgo(now - 7 * DAY));
    }

    @Test
    public void parseIsoWithAndWithoutMillis() {
        // Fractional seconds are kept. Text without the T separator and zone parses to 0, and so
        // does null.
        assertEquals(1709281815250L, Ui.parseIso("2024-03-01T08:30:15.250Z"));
        assertEquals(1709281815000L, Ui.parseIso("2024-03-01T08:30:15Z"));
        assertEquals(0L, Ui.parseIso("2024-03-01 08:30"));
        assertEquals(0L, Ui.parseIso(null));
    }

    @Test
    public void clockTodayAndOtherDays() {
        long now = System.currentTimeMillis();
        // The expected values use the same patterns and locale, so the test holds in any timezone.
        assertEquals(new SimpleDateFormat("HH:mm", Locale.CHINA).format(now), Ui.clock(now));
        long old = now - 40 * DAY;
        assertEquals(new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(old), Ui.clock(old));
        assertEquals("", Ui.clock(0));
    }

    @Test
    public void durationClampsAndKeepsMinutes() {
        assertEquals("0:00", Ui.duration(-500));
        // 125999 ms truncates to 125 s, which is 2:05. Minutes are never rolled into hours, so one
        // hour shows as 60:00.
        assertEquals("2:05", Ui.duration(125_999));
        assertEquals("60:00", Ui.duration(3_600_000));
    }

    @Test
    public void initialAndStableAvatarColor() {
        // Whitespace is trimmed and Latin initials are uppercased; a blank or null name gives "?".
        assertEquals("B", Ui.initial("  bob "));
        assertEquals("小", Ui.initial("小明"));
        assertEquals("?", Ui.initial(" "));
        assertEquals("?", Ui.initial(null));
        assertEquals(Color.parseColor("#A8556B"), Ui.avatarColor("A"));  // 65 % 6 = 5
        // The colour depends only on the name, and null is treated like "".
        assertEquals(Ui.avatarColor("xiaoming"), Ui.avatarColor("xiaoming"));
        assertEquals(Ui.avatarColor(""), Ui.avatarColor(null));
    }

    @Test
    public void modelsFallBackToDefaults() throws Exception {
        ChatMessage plain = ChatMessage.from(new JSONObject("{id:'m1',seq:3}"));
        // Missing fields fall back to the text kind, zero voice length and not missed; nested
        // voice and call objects fill in the rest.
        assertEquals("text", plain.kind);
        assertEquals(0, plain.voiceMs);
        assertFalse(plain.callMissed);
        ChatMessage call = ChatMessage.from(new JSONObject("{kind:'call',voice:{ms:1500},call:{sec:42,missed:true}}"));
        assertEquals(1500, call.voiceMs);
        assertEquals(42, call.callSec);
        assertTrue(call.callMissed);
        assertEquals("none", UserHit.from(new JSONObject("{name:'lihua'}")).relation);
    }

    @Test
    public void sessionClearKeepsLastName() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertFalse(Session.restore(ctx));
        Session.save(ctx, "t1", "xiaoming");
        // Clearing the in-memory token shows that restore reads it back from storage.
        Api.setToken("");
        assertTrue(Session.restore(ctx));
        assertEquals("xiaoming", Api.me());
        Session.clear(ctx);
        assertFalse(Api.hasToken());
        assertFalse(Session.restore(ctx));
        // clear drops the token but keeps the last user name so the login form can be prefilled.
        assertEquals("xiaoming", Session.lastName(ctx));
    }
}
