/*
 * Turns a scanned or typed login code into an approval or denial of a desktop login. The code
 * reads the back camera through CameraX, decodes QR codes with ZXing on the camera thread, and
 * pulls out a 16-hex-digit ticket. The ticket goes to /qr/scan on the io thread, then to a confirm
 * dialog on the main thread, then to /qr/approve or /qr/deny. The shared `handled` flag lets only
 * one ticket through at a time, whether it came from a frame or from the manual dialog. An auth
 * failure from any call ends in toLogin.
 */
package cn.mellevex.mobile;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Size;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 扫码：CameraX 取帧，ZXing 本地解码。
 *
 * 识别 cw://login/<ticket> 或单独的 <ticket>。拿到码后先调用
 * /qr/scan（校验并查出目标设备），弹窗确认，再 /qr/approve；
 * 认证失败则退出登录。
 */
public class ScanActivity extends AppCompatActivity {

    /**
     * Request code checked in onRequestPermissionsResult so only the camera request is handled
     * there.
     */
    private static final int REQ_CAMERA = 21;

    // cw://login/<16 位十六进制>，分组 1 为票据
    private static final Pattern FULL_CODE = Pattern.compile(
            "cw://login/([a-fA-F0-9]{16})");
    // 兜底：单独的 16 位十六进制票据（如手动输入）
    private static final Pattern BARE_CODE  = Pattern.compile("^([a-fA-F0-9]{16})$");

    /**
     * Single-threaded, so camera-provider lookup and all network calls run one after another off
     * the main thread.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Separate thread for frame analysis so a slow network call on io never holds up decoding.
     */
    private final ExecutorService cam = Executors.newSingleThreadExecutor();
    /**
     * All view updates are posted here, since both executors call back from background threads.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Claimed with compareAndSet on the camera thread and the main thread, so only one path starts
     * a check. Once true, the analyzer skips every frame until resumeScan clears it.
     */
    private final AtomicBoolean handled = new AtomicBoolean(false);
    /**
     * Set by toLogin and onDestroy; it stops toLogin from running twice and keeps a late deny
     * response from redrawing a closing screen.
     */
    private boolean finished = false;

    private PreviewView pv;
    private TextView tvTip;
    private LinearLayout ovState;
    private TextView ovIcon, ovTitle, ovSub, btnRetry;

    private ProcessCameraProvider cameraProvider;
    private ImageAnalysis analysis;
    private MultiFormatReader reader;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Returns before setContentView, so no view fields are assigned on this path; toLogin and
        // onDestroy touch none of them.
        if (!Session.restore(this) || !Api.hasToken()) { toLogin(); return; }
        setContentView(R.layout.activity_scan);

        pv = findViewById(R.id.pvScan);
        tvTip = findViewById(R.id.tvTip);
        ovState = findViewById(R.id.ovState);
        ovIcon = findViewById(R.id.ovIcon);
        ovTitle = findViewById(R.id.ovTitle);
        ovSub = findViewById(R.id.ovSub);
        btnRetry = findViewById(R.id.btnRetry);

        // Limiting ZXing to QR codes skips tries at other formats on each frame, and TRY_HARDER
        // spends more time per frame to find codes that are small or blurred.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader = new MultiFormatReader();
        reader.setHints(hints);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnManual).setOnClickListener(v -> askManual());
        btnRetry.setOnClickListener(v -> resumeScan());
        applyInsets();

        // Without the permission the camera starts only after the grant arrives in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
        }
    }

    // ---------- 相机 ----------
    private void startCamera() {
        // ProcessCameraProvider.getInstance returns a future, and get() blocks, so the wait
        // happens on io and binding is handed back to the main thread.
        io.execute(() -> {
            try {
                ProcessCameraProvider provider =
                        ProcessCameraProvider.getInstance(this).get();
                ui.post(() -> bindCamera(provider));
            } catch (Exception e) {
                ui.post(() -> {
                    tvTip.setText(R.string.scan_camera_error);
                    Ui.toast(this, getString(R.string.scan_camera_error));
                });
            }
        });
    }

    private void bindCamera(@NonNull ProcessCameraProvider provider) {
        // The provider can arrive after the user has left; binding then would attach use cases to
        // a dead lifecycle.
        if (isFinishing() || isDestroyed()) return;
        try {
            Preview preview = new Preview.Builder().build();
            preview.setSurfaceProvider(pv.getSurfaceProvider());

            // KEEP_ONLY_LATEST drops frames that arrive while one is being analyzed, so decoding
            // never builds a queue. 1280×720 is a target; CameraX may pick a nearby size.
            analysis = new ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setTargetResolution(new Size(1280, 720))
                    .build();
            analysis.setAnalyzer(cam, this::analyze);

            // Unbinding first clears anything from an earlier bind, such as a retry through
            // resumeScan.
            provider.unbindAll();
            provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis);
            cameraProvider = provider;
        } catch (Exception e) {
            tvTip.setText(R.string.scan_camera_error);
        }
    }

    /** ImageAnalysis.Analyzer：抽取 Y 平面做二维码识别。 */
    private void analyze(@NonNull ImageProxy image) {
        try {
            if (handled.get()) return; // 单一处理中，丢弃后续帧
            byte[] luma = toLuma(image);
            if (luma == null) return;

            // The data width is the row stride rather than the image width, because each row in
            // the Y plane can carry padding bytes past the visible pixels. The crop then takes
            // only the visible width×height.
            PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(
                    luma, image.getPlanes()[0].getRowStride(), image.getHeight(),
                    0, 0, image.getWidth(), image.getHeight(), false);
            Result r;
            try {
                r = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(src)));
            } catch (NotFoundException notFound) {
                return; // 本帧未识别，继续取帧
            }
            // Non-empty text that is not one of this app's codes posts a toast each time such a
            // frame decodes, and `handled` stays false.
            String txt = r == null ? null : r.getText();
            if (TextUtils.isEmpty(txt)) return;

            String ticket = parseTicket(txt);
            if (ticket == null) {
                ui.post(() -> Ui.toast(this, getString(R.string.scan_not_mine)));
                return;
            }
            // Codes from other apps leave handled false, so scanning goes on. A typed ticket
            // that claimed it during the decode wins.
            if (!handled.compareAndSet(false, true)) return; // 拿到有效票据后才抢占识别结果
            // Claiming the flag here means the manual dialog and later frames cannot start a
            // second /qr/scan for the same session.
            ui.post(() -> { showBusy(R.string.scan_busy_check); checkTicket(ticket); });
        } catch (Exception ignored) {
            // 防止分析器抛异常导致相机停摆
        } finally {
            // reset clears the reader's state between frames. close hands the frame back to
            // CameraX, which sends no new frame to the analyzer until the current one is closed.
            reader.reset();
            image.close();
        }
    }

    /** 取 Y（亮度）平面字节。 */
    @Nullable
    private static byte[] toLuma(@NonNull ImageProxy image) {
        if (image.getPlanes().length == 0) return null;
        ImageProxy.PlaneProxy plane = image.getPlanes()[0];
        ByteBuffer buf = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int height = image.getHeight();
        // A zero or negative stride or height would make an empty or negative-size array.
        if (rowStride <= 0 || height <= 0) return null;
        byte[] out = new byte[rowStride * height];
        buf.rewind();
        // The last row of the plane can be shorter than a full stride, so the buffer may hold
        // fewer bytes than stride×height. Only what exists is copied and the tail stays zero.
        int len = Math.min(out.length, buf.remaining());
        if (len <= 0) return null;
        buf.get(out, 0, len);
        return out;
    }

    /** 从二维码文本提取票据（统一小写），不是本应用的二维码返回 null。 */
    @Nullable
    private static String parseTicket(String raw) {
        // Trimming lets manual input with stray spaces still match; null is handled as empty and
        // gives null.
        String s = (raw == null ? "" : raw).trim();
        Matcher m = FULL_CODE.matcher(s);
        if (m.find()) return m.group(1).toLowerCase(Locale.ROOT);
        // BARE_CODE is anchored, so a bare ticket is taken only when the whole trimmed string is
        // 16 hex digits.
        if (BARE_CODE.matcher(s).matches()) return s.toLowerCase(Locale.ROOT);
        return null;
    }

    // ---------- API：校验 / 批准 / 拒绝 ----------
    private void checkTicket(String ticket) {
        io.execute(() -> {
            try {
                // An absent "device" field becomes the empty string, which askConfirm replaces
                // with a default label.
                String device = Api.post("/qr/scan", Api.obj("ticket", ticket)).optString("device", "");
                ui.post(() -> askConfirm(ticket, device));
            } catch (Api.ApiException e) {
                // An auth error clears the session and leaves; any other ApiException shows the
                // retry overlay with the server's message.
                ui.post(() -> { if (e.isAuth()) toLogin(); else fail(e.getMessage()); });
            }
        });
    }

    private void askConfirm(String ticket, String device) {
        // The /qr/scan reply may arrive after the activity has started finishing, when a dialog
        // cannot be shown.
        if (isFinishing()) return;
        hideOverlay();
        String pc = TextUtils.isEmpty(device) ? getString(R.string.scan_title) : device;
        // Not cancelable, so the dialog closes only through a button and each check ends in
        // approve or deny. `handled` stays true either way, so no further frame is processed.
        new AlertDialog.Builder(this, R.style.Dialog_MelleVex)
                .setTitle(R.string.scan_confirm_title)
                .setMessage(getString(R.string.scan_confirm_body, pc, Api.me()))
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, (d, w) -> {
                    showBusy(R.string.scan_busy_deny);
                    deny(ticket);
                })
                .setPositiveButton(R.string.scan_confirm_ok, (d, w) -> approve(ticket))
                .show();
    }

    private void approve(String ticket) {
        showBusy(R.string.scan_busy_login);
        io.execute(() -> {
            try {
                Api.post("/qr/approve", Api.obj("ticket", ticket));
                ui.post(() -> {
                    showState("✓", getString(R.string.scan_ok), "", true, false);
                    // The success overlay stays visible for 1700 ms before the screen closes.
                    ui.postDelayed(this::finish, 1700);
                });
            } catch (Api.ApiException e) {
                ui.post(() -> { if (e.isAuth()) toLogin(); else fail(e.getMessage()); });
            }
        });
    }

    private void deny(String ticket) {
        io.execute(() -> {
            // The deny call's outcome is ignored, so the screen shows "denied" and closes whether
            // or not the request succeeded.
            try { Api.post("/qr/deny", Api.obj("ticket", ticket)); } catch (Exception ignored) {}
            ui.post(() -> {
                // Skips the overlay and second finish when toLogin or onDestroy already ran.
                if (isFinishing() || finished) return;
                showState("—", getString(R.string.scan_denied),
                        getString(R.string.scan_denied_sub), false, false);
                ui.postDelayed(this::finish, 1100);
            });
        });
    }

    // ---------- 手动输入 ----------
    private void askManual() {
        EditText ed = new EditText(this);
        ed.setHint(R.string.scan_manual_hint);
        ed.setSingleLine(true);
        ed.setInputType(InputType.TYPE_CLASS_TEXT);
        ed.setTextColor(getColor(R.color.text));
        ed.setHintTextColor(getColor(R.color.text_4));
        FrameLayout wrap = new FrameLayout(this);
        // 22 dp in pixels: at density 2.0 that is 44 px at the sides and 22 px on top.
        int pad = (int) (22 * getResources().getDisplayMetrics().density);
        wrap.setPadding(pad, pad / 2, pad, 0);
        wrap.addView(ed, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        new AlertDialog.Builder(this, R.style.Dialog_MelleVex)
                .setTitle(R.string.scan_manual)
                .setView(wrap)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, (d, w) -> {
                    String ticket = parseTicket(ed.getText().toString());
                    if (ticket == null) {
                        Ui.toast(this, getString(R.string.scan_not_mine));
                        return;
                    }
                    // Claiming handled stops the analyzer from starting a second check while the
                    // typed ticket is processed, and drops the ticket if a scan got there first.
                    if (!handled.compareAndSet(false, true)) return;
                    showBusy(R.string.scan_busy_check);
                    checkTicket(ticket);
                })
                .show();
    }

    // ---------- 状态覆盖层 ----------
    private void showBusy(int textRes) { showState("…", getString(textRes), "", false, false); }

    /**
     * The only state that shows the retry button, which lets a failed check be followed by a new
     * scan.
     */
    private void fail(String msg) {
        showState("!", getString(R.string.scan_fail), msg == null ? "" : msg, false, true);
    }

    private void showState(String icon, String title, String sub, boolean ok, boolean retry) {
        ovState.setVisibility(View.VISIBLE);
        ovIcon.setText(icon);
        // Success uses the accent colour, failures the danger colour, and busy or neutral states
        // the secondary text colour.
        ovIcon.setTextColor(getColor(ok ? R.color.accent
                : retry ? R.color.danger : R.color.text_2));
        ovTitle.setText(title);
        ovSub.setText(sub);
        // An empty subtitle is hidden, so busy states show only the icon and title.
        ovSub.setVisibility(TextUtils.isEmpty(sub) ? View.GONE : View.VISIBLE);
        btnRetry.setVisibility(retry ? View.VISIBLE : View.GONE);
    }

    private void hideOverlay() {
        ovState.setVisibility(View.GONE);
        btnRetry.setVisibility(View.GONE);
    }

    /**
     * Clearing `handled` lets the analyzer accept frames again. The camera is started again only
     * when no analysis use case was ever built, as after a camera error.
     */
    private void resumeScan() {
        handled.set(false);
        hideOverlay();
        tvTip.setText(R.string.scan_tip);
        if (analysis == null) startCamera();
    }

    // ---------- 窗口内边距 ----------
    private void applyInsets() {
        View root = findViewById(R.id.rootScan);
        View top = findViewById(R.id.topBar);
        View bottom = findViewById(R.id.bottomBar);
        // The base paddings are captured once, so each inset pass adds the bar size to the same
        // starting value. With a 12 px base and a 24 px status bar the top is always 36, not
        // growing on each pass.
        final int t = top.getPaddingTop();
        final int b = bottom.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, ins) -> {
            Insets bars = ins.getInsets(WindowInsetsCompat.Type.systemBars());
            top.setPadding(top.getPaddingLeft(), bars.top + t,
                    top.getPaddingRight(), top.getPaddingBottom());
            bottom.setPadding(bottom.getPaddingLeft(), bottom.getPaddingTop(),
                    bottom.getPaddingRight(), bars.bottom + b);
            return ins;
        });
        // Asks for a dispatch so the listener runs at least once after it is attached.
        ViewCompat.requestApplyInsets(root);
    }

    // ---------- 跳转 / 权限 ----------
    private void toLogin() {
        // Several background failures can each post toLogin; only the first one clears the session
        // and navigates.
        if (finished) return;
        finished = true;
        Session.clear(this);
        Ui.toast(this, getString(R.string.login_expired));
        Intent i = new Intent(this, LoginActivity.class);
        // CLEAR_TASK with NEW_TASK removes every screen in the task, so the user cannot return to
        // an authenticated screen with Back.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int code, @NonNull String[] perms, @NonNull int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        if (code != REQ_CAMERA) return;
        // An empty results array, which can come from a cancelled request, is treated as a denial.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            tvTip.setText(R.string.scan_camera_denied);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Setting `handled` makes any frame that is still being delivered return at once.
        handled.set(true);
        finished = true;
        // Detaching the analyzer and unbinding release the camera before the executors are
        // stopped.
        if (analysis != null) analysis.clearAnalyzer();
        if (cameraProvider != null) {
            try { cameraProvider.unbindAll(); } catch (Exception ignored) {}
        }
        // shutdownNow drops queued tasks and interrupts running ones, such as a pending network
        // call or provider wait.
        io.shutdownNow();
        cam.shutdownNow();
    }
}
