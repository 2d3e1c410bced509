package app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import androidx.activity.OnBackPressedDispatcher;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.savedstate.SavedStateRegistry;
import androidx.viewbinding.ViewBinding;
import camera.Camera2CameraControl;
import camera.Camera2CameraControlImpl;
import camera.Camera2CameraImpl;
import camera.ReleasableSurface;
import capture.CaptureSession;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.encoders.ObjectEncoderContext;
import dialog.BaseDialog;
import io.flutter.embedding.engine.systemchannels.PlatformChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformPlugin;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import kotlin.Unit;
import messaging.Messenger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import reply.ChannelResult;
import scanner.ScanResult;
import talrilia.*;
import transport.AttemptClock;
import transport.LockGuard;
import transport.TransportContext;
import transport.Uploader;
import transport.WorkScheduler;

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
        new IntDispatchTask(sessions, 4, 3).run();
        assertFalse(a.closed);
        new IntDispatchTask(sessions, 5, 3).run();
        assertTrue(a.closed);
        assertFalse(b.closed);

        Camera2CameraImpl device = new Camera2CameraImpl();
        new FlagTask(device, false, 1).run();
        assertEquals(Camera2CameraImpl.InternalState.PENDING_OPEN, device.state);
        new FlagTask(device, true, 1).run();
        assertTrue(device.cameraAvailable);
        assertEquals(Camera2CameraImpl.InternalState.OPENING, device.state);

        Camera2CameraControl control = new Camera2CameraControl(new Camera2CameraControlImpl(), Runnable::run);
        control.pendingUpdate = true;
        new FlagTask(control, true, 2).run();
        new FlagTask(control, true, 2).run();
        assertEquals(1, control.controlImpl.applied.get());
        assertFalse(control.pendingUpdate);
        ListenableFuture<Object> pending = CallbackToFutureAdapter.getFuture(completer -> control.completer = completer);
        new FlagTask(control, false, 2).run();
        assertNull(control.completer);
        assertTrue(pending.isDone());
        assertThrows(ExecutionException.class, pending::get);
    }

    @Test
    public void systemUiChangeTellsWhetherTheBarsShow() {
        Messenger messenger = new Messenger();
        List<String> sent = new ArrayList<>();
        messenger.sink = sent::add;
        PlatformPlugin.SystemUiListener platform = new PlatformPlugin.SystemUiListener(
                new PlatformPlugin(new PlatformChannel(new MethodChannel(messenger, "flutter/platform"))));
        new IntDispatchTask(platform, 0, 1).run();
        new IntDispatchTask(platform, 4, 1).run();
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
        new ResultMapper(1, r1).invoke(new ScanResult(barcodes));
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
        LockGuard guard = new LockGuard(50);
        Uploader uploader = new Uploader(context, new AttemptClock(), new WorkScheduler(), guard);
        TransportContext online = new TransportContext("online"), offline = new TransportContext("offline"),
                busy = new TransportContext("busy");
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
        assertEquals(Set.of(offline, busy), uploader.workScheduler.scheduled.keySet());
        assertEquals(4, (int) uploader.workScheduler.scheduled.get(busy));
        assertTrue(uploader.clock.lastAttemptMs > 0);
        assertEquals(3, calls[0]);
    }

    @Test
    public void dialogSubclassShows() {
        BaseDialog dialog = new BaseDialog(Robolectric.buildActivity(Activity.class).setup().get()) {
            public ViewBinding getBinding() { return null; }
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
        NetworkConnectionInfoEncoder.INSTANCE.encode(new NetworkConnectionInfo(0, 13), context);
        LogRequestEncoder.LOG_REQUEST_INSTANCE.encode(new LogRequestData(List.of("batch")), context);
        assertEquals(Arrays.asList("clientType=4", "androidClientInfo=" + android, "networkType=0", "mobileSubtype=13",
                "logRequest=[batch]"), written);
    }
}
