package app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import A3.ChannelResult;
import K1.n6;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import androidx.activity.OnBackPressedDispatcher;
import androidx.lifecycle.Lifecycle;
import androidx.savedstate.SavedStateRegistry;
import camera.ReleasableSurface;
import capture.CaptureSession;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoderContext;
import dialog.BaseDialog;
import embedding.FlutterContext;
import io.flutter.plugin.platform.c_2;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kotlin.Unit;
import messaging.Callback;
import messaging.Messenger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import talrilia.*;

@RunWith(RobolectricTestRunner.class)
public class LibraryFragmentsTest {
    private static ChannelResult reply() {
        return new ChannelResult(null);
    }

    @Test
    public void cameraJobs() throws Exception {
        ReleasableSurface a = new ReleasableSurface(), b = new ReleasableSurface();
        LinkedHashSet<CaptureSession> sessions = new LinkedHashSet<>(List.of(
                new CaptureSession(new ArrayList<>(List.of(a)), true), new CaptureSession(new ArrayList<>(List.of(b)), false)));
        new DispatchTask2(sessions, 4, 3).run();
        assertFalse(a.closed);
        new DispatchTask2(sessions, 5, 3).run();
        assertTrue(a.closed);
        assertFalse(b.closed);

        s.B_2 device = new s.B_2();
        new FlagTask(device, false, 1).run();
        assertEquals(s.x_2.PENDING_OPEN, device.W);
        new FlagTask(device, true, 1).run();
        assertTrue(device.z0);
        assertEquals(s.x_2.OPENING, device.W);

        y.c_2 control = new y.c_2(new s.m_2(), Runnable::run);
        control.b = true;
        new FlagTask(control, true, 2).run();
        new FlagTask(control, true, 2).run();
        assertEquals(1, control.c.applied.get());
        assertFalse(control.b);
        W.h completer = control.g = new W.h();
        new FlagTask(control, false, 2).run();
        assertNull(control.g);
        assertTrue(completer.future.isCompletedExceptionally());
    }

    @Test
    public void systemUiChangeTellsWhetherTheBarsShow() {
        Messenger messenger = new Messenger();
        List<String> sent = new ArrayList<>();
        messenger.sink = sent::add;
        c_2 platform = new c_2(new FlutterContext(new Callback(messenger, "flutter/platform")));
        new DispatchTask2(platform, 0, 1).run();
        new DispatchTask2(platform, 4, 1).run();
        assertEquals(List.of("<< flutter/platform SystemChrome.systemUIChange [true]",
                "<< flutter/platform SystemChrome.systemUIChange [false]"), sent);
    }

    @Test
    public void scannerErrorsAndResultMapperKinds() {
        Exception[] errors = {new scanner.ScannerAlreadyStartedException(), new scanner.CameraScannerException(),
                new scanner.NoCameraException(), new IllegalStateException()};
        List<String> codes = new ArrayList<>();
        for (Exception e : errors) {
            ChannelResult r = reply();
            new ErrorReportTask(e, r).run();
            codes.add(r.code);
        }
        assertEquals(List.of("MOBILE_SCANNER_ALREADY_STARTED_ERROR", "MOBILE_SCANNER_CAMERA_ERROR",
                "MOBILE_SCANNER_NO_CAMERA_ERROR", "MOBILE_SCANNER_GENERIC_ERROR"), codes);

        ChannelResult r0 = reply(), r1 = reply(), r2 = reply();
        assertEquals(Unit.INSTANCE, new ResultMapper(0, r0).invoke(true));
        List<Map<String, Object>> barcodes = List.of(Map.of("rawValue", "42"));
        new ResultMapper(1, r1).invoke(new n3.d_2(barcodes));
        new ResultMapper(2, r2).invoke(new scanner.NoCameraException());
        assertNull(r1.outcome);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, r0.value);
        assertEquals(barcodes, r1.value);
        assertEquals("MOBILE_SCANNER_NO_CAMERA_ERROR", r2.code);
    }

    @Test
    public void uploaderRunsOrDefersByNetworkAndAlwaysCallsBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        l1.h guard = new l1.h(50);
        k1.i_2 uploader = new k1.i_2(context, new l1.d_2(), new k1.WorkScheduler(), guard);
        e1.i_2 online = new e1.i_2("online"), offline = new e1.i_2("offline"), busy = new e1.i_2("busy");
        int[] calls = {0};
        Runnable done = () -> calls[0]++;

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        new DispatchTask(uploader, online, 2, done, 2).run();
        shadowOf(cm).setActiveNetworkInfo(null);
        new DispatchTask(uploader, offline, 0, done, 2).run();
        Thread holder = new Thread(guard.lock::lock);
        holder.start();
        holder.join();
        new DispatchTask(uploader, busy, 3, done, 2).run();

        assertEquals(List.of("online#2"), uploader.sent);
        assertEquals(Set.of(offline, busy), uploader.d.scheduled.keySet());
        assertEquals(4, (int) uploader.d.scheduled.get(busy));
        assertTrue(uploader.c.lastAttemptMs > 0);
        assertEquals(3, calls[0]);
    }

    @Test
    public void dialogSubclassShows() {
        BaseDialog dialog = new BaseDialog(Robolectric.buildActivity(Activity.class).setup().get()) {
            public n6 getBinding() { return null; }
            public Lifecycle getLifecycle() { return null; }
            public OnBackPressedDispatcher getOnBackPressedDispatcher() { return null; }
            public SavedStateRegistry getSavedStateRegistry() { return null; }
        };
        dialog.show();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void encodersWriteTheirFieldsInOrder() throws Exception {
        List<String> written = new ArrayList<>();
        ObjectEncoderContext context = (ObjectEncoderContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ObjectEncoderContext.class}, (proxy, method, args) -> {
                    written.add(((FieldDescriptor) args[0]).getName() + "=" + args[1]);
                    return proxy;
                });
        AndroidClientInfo android = new AndroidClientInfo(35, "Pixel", null, null, null, null, null, null, null, null, null, null);
        AndroidClientInfoEncoder.INSTANCE.encode(new ClientInfo(4, android), context);
        NetworkConnectionInfoEncoder.INSTANCE.encode(new NetworkInfo2(0, 13), context);
        LogRequestEncoder.LOG_REQUEST_INSTANCE.encode(new LogRequestData(List.of("batch")), context);
        assertEquals(Arrays.asList("clientType=4", "androidClientInfo=" + android, "networkType=0", "mobileSubtype=13",
                "logRequest=[batch]"), written);
    }
}
