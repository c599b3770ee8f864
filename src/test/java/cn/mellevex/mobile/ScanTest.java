/*
 * Drives ScanActivity without a camera. showFrame renders a QR code with ZXing into a fake
 * ImageProxy and calls the private analyze method by reflection, while typeTicket goes through the
 * manual-entry dialog. The tests then wait for the confirm dialog or the overlay state, and check
 * what the stub recorded for the pending ticket through stub.settled. parseTicket is also called
 * directly by reflection to fix which texts count as tickets.
 */
package cn.mellevex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.camera.core.ImageProxy;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

/** 任务 5–9：扫码批准 / 拒绝电脑登录、手动输入、失败重试、登录失效、相机。 */
public class ScanTest extends StubTest {

    /**
     * Must match a pending ticket in the seed; each test starts from a fresh stub, so settling it
     * in one test does not affect another.
     */
    private static final String TICKET = "3f9a0c1b2d4e5f60";  // stubs/seed.txt 里待确认的票据

    private static ScanActivity scanScreen() {
        return Robolectric.buildActivity(ScanActivity.class).setup().get();
    }

    /** 相机的替身帧：Y 平面是 ZXing 自己画的二维码，交给扫码页的分析器。 */
    private static void showFrame(ScanActivity a, String text) throws Exception {
        // The matrix is 240 by 240, so the Y plane is a tightly packed array of w*h bytes with no
        // row padding.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        int w = m.getWidth(), h = m.getHeight();
        byte[] y = new byte[w * h];
        // Dark modules become luminance 0 and light ones 255, giving a black-on-white image. The
        // matrix is indexed (x, y), hence m.get(c, r).
        for (int r = 0; r < h; r++) for (int c = 0; c < w; c++) y[r * w + c] = (byte) (m.get(c, r) ? 0 : 255);
        ClassLoader cl = ImageProxy.class.getClassLoader();
        // The plane answers getBuffer with the luminance bytes and getRowStride with the width;
        // any other call, such as the pixel stride, returns 1.
        Object plane = Proxy.newProxyInstance(cl, new Class<?>[]{ImageProxy.PlaneProxy.class},
                (p, meth, args) -> meth.getName().equals("getBuffer") ? ByteBuffer.wrap(y)
                        : meth.getName().equals("getRowStride") ? w : 1);
        // The image answers only size and planes; every other method returns null, which is
        // harmless for void methods.
        Object image = Proxy.newProxyInstance(cl, new Class<?>[]{ImageProxy.class}, (p, meth, args) -> {
            switch (meth.getName()) {
                case "getWidth": return w;
                case "getHeight": return h;
                case "getPlanes": return new ImageProxy.PlaneProxy[]{(ImageProxy.PlaneProxy) plane};
                default: return null;  // close()
            }
        });
        Method analyze = ScanActivity.class.getDeclaredMethod("analyze", ImageProxy.class);
        analyze.setAccessible(true);
        // Runs analyze on the test thread instead of on a camera executor.
        analyze.invoke(a, image);
    }

    private static String text(ScanActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** 等确认框（有正文的那个）弹出。 */
    private static AlertDialog confirmDialog() {
        // The manual-entry dialog has a custom view and no message, so requiring a message picks
        // out the confirm dialog.
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && shadowOf(d).getMessage() != null;
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void frameWithTicketIsApproved() throws Exception {
        login("xiaoming");
        ScanActivity a = scanScreen();
        showFrame(a, "https://example.com/");
        // A decodable code that is not a ticket only toasts the not-mine message.
        waitFor(() -> a.getString(R.string.scan_not_mine).equals(ShadowToast.getTextOfLatestToast()));

        showFrame(a, "cw://login/" + TICKET);
        AlertDialog d = confirmDialog();
        // The body names the computer taken from the scan reply and the logged-in user.
        assertEquals(a.getString(R.string.scan_confirm_body, "办公室的电脑", "xiaoming"),
                shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(a, R.id.ovTitle).equals(a.getString(R.string.scan_ok)));
        waitFor(a::isFinishing);
        // The result is recorded on the stub, which proves the approval reached the server.
        assertEquals("approved by xiaoming", stub.settled(TICKET));
    }

    @Test
    public void cancelInDialogDenies() throws Exception {
        login("xiaoming");
        ScanActivity a = scanScreen();
        showFrame(a, "cw://login/" + TICKET);
        // The negative button denies the login rather than just closing the dialog.
        confirmDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> text(a, R.id.ovTitle).equals(a.getString(R.string.scan_denied)));
        waitFor(a::isFinishing);
        assertEquals("denied by xiaoming", stub.settled(TICKET));
    }

    private static void typeTicket(ScanActivity a, String typed) {
        a.findViewById(R.id.btnManual).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((FrameLayout) shadowOf(d).getView()).getChildAt(0)).setText(typed);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waiting for dismissal lets the dialog's click handler finish before the assertions run.
        waitFor(() -> !d.isShowing());
    }

    @Test
    public void manualTicketIsCheckedLikeAScan() throws Exception {
        login("xiaoming");
        ScanActivity a = scanScreen();
        typeTicket(a, "hello");
        assertEquals(a.getString(R.string.scan_not_mine), ShadowToast.getTextOfLatestToast());
        // The overlay stays hidden because rejected text never reaches the server.
        assertEquals(View.GONE, a.findViewById(R.id.ovState).getVisibility());  // 没有发请求

        // Surrounding spaces and uppercase are accepted, the same normalisation that scanned text
        // gets.
        typeTicket(a, " " + TICKET.toUpperCase() + " ");
        assertTrue(shadowOf(confirmDialog()).getMessage().toString().contains("办公室的电脑"));  // 同样经 /qr/scan
    }

    @Test
    public void unknownTicketFailsAndRetryScansAgain() throws Exception {
        login("xiaoming");
        ScanActivity a = scanScreen();
        // A well-formed ticket that the stub does not know makes the scan request fail.
        showFrame(a, "cw://login/0000000000000000");
        waitFor(() -> text(a, R.id.ovTitle).equals(a.getString(R.string.scan_fail)));
        // The subtitle shows the server's error message.
        assertEquals("二维码已失效，请在电脑上刷新", text(a, R.id.ovSub));
        a.findViewById(R.id.btnRetry).performClick();
        // Retry hides the overlay and restores the scanning tip.
        assertEquals(View.GONE, a.findViewById(R.id.ovState).getVisibility());
        assertEquals(a.getString(R.string.scan_tip), text(a, R.id.tvTip));
    }

    @Test
    public void authFailureLeadsToLogin() throws Exception {
        ScanActivity noSession = scanScreen();
        // With no session, the activity finishes during onCreate.
        assertTrue(noSession.isFinishing());
        assertEquals(LoginActivity.class.getName(), next(noSession));

        Session.save(RuntimeEnvironment.getApplication(), "not-a-token", "xiaoming");
        ScanActivity a = scanScreen();
        showFrame(a, "cw://login/" + TICKET);
        waitFor(a::isFinishing);
        assertEquals(LoginActivity.class.getName(), next(a));
        assertEquals(a.getString(R.string.login_expired), ShadowToast.getTextOfLatestToast());
        // Null means the rejected token never reached the approve or deny step.
        assertNull(stub.settled(TICKET));
    }

    @Test
    public void cameraDeniedOrMissing() throws Exception {
        login("xiaoming");
        ScanActivity denied = scanScreen();
        // Calls the permission callback directly with a denied result.
        denied.onRequestPermissionsResult(21, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(denied.getString(R.string.scan_camera_denied), text(denied, R.id.tvTip));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ScanActivity a = scanScreen();  // 这台机器没有相机
        // Camera startup fails asynchronously, so the error tip is awaited rather than checked at
        // once.
        waitFor(() -> text(a, R.id.tvTip).equals(a.getString(R.string.scan_camera_error)));
    }

    @Test
    public void whichTextsAreTickets() throws Exception {
        // parseTicket is static, so it is invoked with a null receiver.
        Method parse = ScanActivity.class.getDeclaredMethod("parseTicket", String.class);
        parse.setAccessible(true);
        // A prefixed ticket may sit inside other text, and it comes back lowercased.
        assertEquals(TICKET, parse.invoke(null, "扫我 cw://login/" + TICKET.toUpperCase() + " 吧"));
        assertEquals(TICKET, parse.invoke(null, "  " + TICKET + "\n"));
        assertNull(parse.invoke(null, "x" + TICKET));          // 单独票据须整段匹配
        // A bare ticket must be the whole trimmed text and the full length, and a non-hex
        // character such as g rejects a prefixed one.
        assertNull(parse.invoke(null, TICKET.substring(1)));   // 15 位
        assertNull(parse.invoke(null, "cw://login/3f9a0c1b2d4e5f6g"));
        // The cast passes null as the single argument rather than as the varargs array.
        assertNull(parse.invoke(null, (Object) null));
    }
}
