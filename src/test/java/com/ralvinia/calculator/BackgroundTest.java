/*
 * Checks the app's background behaviour end to end under Robolectric against the stub server. It
 * covers uploads after a consented start, the service loop running as a single instance on a
 * one-second beat, the crash handler's saved log and restart alarm, reading the install channel
 * from a built archive, and the GET client's replies. Each test starts the stub first and closes
 * the databases afterwards. Upload checks note how many requests the stub had already received and
 * then search only the newer ones, because requests from earlier tests stay in the list.
 */
package com.ralvinia.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import app.common.Channel;
import app.common.ConfigHolder;
import app.common.CrashReporter;
import app.common.HttpClient;
import app.common.Json;
import app.common.KeyValueStore;
import app.common.LogType;

import com.ralvinia.calculator.activity.MainActivity;
import com.ralvinia.calculator.service.MainService;
import com.ralvinia.calculator.service.ServiceType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kotlin.Unit;

import stubs.StubServer;

/** Jobs 13-15: background uploads, the crash handler, the channel reader, and the GET client. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.start(StubServer.DEFAULT_PORT);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        Support.closeDatabases();
    }

    /** The next start with consent given, as Android starts the app again. */
    private void startAgainWithConsent() {
        Support.giveConsent();
        // Calling onCreate again on the same Application repeats its start-up code, which now sees
        // the stored consent.
        app.onCreate();
    }

    private static List<String> receivedSince(int count) {
        List<String> all = StubServer.received();
        // Returns a view of the requests received after the given count, so only this test's
        // traffic is searched.
        return all.subList(count, all.size());
    }

    @Test
    public void servicesUploadStartupStatisticsAndQueuedLogs() throws Exception {
        int before = StubServer.received().size();
        startAgainWithConsent();
        // Runs what start-up posted to the main thread, which is where the service start is
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class).setup();
        // Queues a line now. The poll below waits for both a statistics line carrying the startup
        // event and version name and a log upload containing this line.
        CrashReporter.add(LogType.Error, "queued log line");
        // Statistics are sent only by a build that is not debuggable, as Robolectric's app and a user's install.
        Support.await(() -> receivedSince(before).stream().anyMatch(s -> s.startsWith("zs ")
                && s.contains("startup") && s.contains("versionname"))
                && receivedSince(before).stream().anyMatch(s -> s.startsWith("ziplog ") && s.contains("queued log line")));
    }

    /** Counts the calls of a callback subscribed under LoggerSubmit, for the given time of the service's loop. */
    private static int loopCallsWithin(long millis) throws Exception {
        // Flushes earlier main-thread work so the count starts from a quiet queue.
        shadowOf(Looper.getMainLooper()).idle();
        AtomicInteger calls = new AtomicInteger();
        // A Kotlin (Json) -> Unit lambda written in Java must return Unit.INSTANCE.
        MainService.Companion.subscribe(ServiceType.LoggerSubmit, json -> {
            calls.incrementAndGet();
            return Unit.INSTANCE;
        }, null);
        Thread.sleep(millis);
        // Deliveries posted to the main thread during the wait run here. The extra 300 ms lets any
        // late ones land before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        return calls.get();
    }

    /** However often the service is started, one loop hands each subscription on once a second, until the service is destroyed. */
    @Test
    public void serviceRunsOneLoopUntilItIsDestroyed() throws Exception {
        startAgainWithConsent();
        // Sends two start commands, with start ids 1 and 2, to one created service. If each
        // command began its own loop, the count below would roughly double.
        ServiceController<MainService> service = Robolectric.buildService(MainService.class).create().startCommand(0, 1).startCommand(0, 2);
        int calls = loopCallsWithin(2500);
        // One call a second gives about 2 in 2.5 s. The range of 1 to 3 absorbs timing jitter,
        // while two loops would go above it.
        assertTrue("calls in 2.5 s: " + calls, calls >= 1 && calls <= 3);
        service.destroy();
        // After destroy no loop is left, so a further 1.5 s brings no call.
        assertEquals(0, loopCallsWithin(1500));
        startAgainWithConsent();
        // A new application start brings the loop back.
        assertTrue(loopCallsWithin(1500) >= 1);
    }

    private static void crashOnThread(String message) throws Exception {
        // Clears earlier kill records so that wasKilled below reports only this crash.
        ShadowProcess.clearKilledProcesses();
        Thread thread = new Thread(() -> {
            // Thrown on a fresh thread so that the default uncaught exception handler receives it,
            // not the test thread.
            throw new IllegalStateException(message);
        });
        thread.start();
        thread.join();
        // The handler's own thread saves the log, schedules the restart and then kills the process.
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms, for up to 10 s, until the process is recorded as killed.
        while (!ShadowProcess.wasKilled(Process.myPid()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    @Test
    public void crashSavesLogForNextUploadAndSchedulesOneRestart() throws Exception {
        // Kept and restored in finally so that the handler set up by the app does not stay
        // installed for later tests.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        try {
            crashOnThread("first crash");
            assertTrue(KeyValueStore.get("lastcrashlog").contains("first crash"));
            // One restart alarm, aimed at MainActivity.
            assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
            assertEquals(MainActivity.class.getName(), shadowOf(shadowOf(alarms).getScheduledAlarms().get(0).operation)
                    .getSavedIntent().getComponent().getClassName());
            crashOnThread("second crash");
            // The second crash's log replaces the first one under the same key.
            assertTrue(KeyValueStore.get("lastcrashlog").contains("second crash"));
            // There is still one alarm after the second crash, so a new restart replaces the
            // pending one instead of adding another.
            assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        int before = StubServer.received().size();
        // The next consented start uploads the saved crash log and then empties the key.
        startAgainWithConsent();
        Support.await(() -> receivedSince(before).stream().anyMatch(s -> s.startsWith("ziplog ") && s.contains("second crash")));
        assertEquals("", KeyValueStore.get("lastcrashlog"));
    }

    private static byte[] apk(String comment) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // A single one-byte entry is enough for a valid archive. The comment is written at the
            // end of the end-of-central-directory record.
            out.putNextEntry(new ZipEntry("classes.dex"));
            out.write(1);
            out.setComment(comment);
        }
        return zip.toByteArray();
    }

    @Test
    public void channelIsReadFromTheApkSigningBlock() throws Exception {
        // Clearing the channel first makes getChannel read again instead of returning a value from
        // an earlier case. For the app as Robolectric sets it up, the result is cn_base.
        Channel.setChannel("");
        assertEquals("cn_base", Channel.Companion.getChannel(app));

        // Without a signing block the channel comes from the archive comment.
        Channel.setChannel("");
        File v1 = new File(app.getCacheDir(), "v1.apk");
        Files.write(v1.toPath(), apk("xiaomi"));
        app.getApplicationInfo().sourceDir = v1.getPath();
        assertEquals("xiaomi", Channel.Companion.getChannel(app));

        Channel.setChannel("");
        // With no comment, the end record is exactly its fixed 22 bytes. The 4-byte directory
        // offset sits at bytes 16 to 19 of that record, which is why it is read at length minus 6.
        byte[] apk = apk(null);
        // The end record's last fields: the central directory's offset, then a comment length of 0.
        int centralDir = ByteBuffer.wrap(apk).order(ByteOrder.LITTLE_ENDIAN).getInt(apk.length - 6);
        byte[] value = "huawei".getBytes(StandardCharsets.UTF_8);
        // The signing block size counts everything after the leading size field: pair length 8,
        // pair id 4, the six-byte value, trailing size 8 and the 16-byte magic, 42 in all. The
        // buffer adds the leading 8, for 50 bytes.
        int blockSize = 8 + 4 + value.length + 8 + 16;
        ByteBuffer block = ByteBuffer.allocate(8 + blockSize).order(ByteOrder.LITTLE_ENDIAN);
        // Written in APK Signing Block order: the size, one length-prefixed id-value pair (length
        // 4 + 6 = 10), the size again, then the magic.
        block.putLong(blockSize).putLong(4 + value.length).putInt(0x881155ff).put(value).putLong(blockSize)
                .put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        ByteBuffer signed = ByteBuffer.allocate(apk.length + block.capacity()).order(ByteOrder.LITTLE_ENDIAN);
        // The block goes between the entries and the central directory, because readers look for
        // it just before the directory.
        signed.put(apk, 0, centralDir).put(block.array()).put(apk, centralDir, apk.length - centralDir);
        // Moving the directory shifts its offset by the 50 block bytes. The end record's offset
        // field, still 6 bytes from the end, is rewritten to match.
        signed.putInt(signed.capacity() - 6, centralDir + block.capacity());
        File file = new File(app.getCacheDir(), "channel.apk");
        Files.write(file.toPath(), signed.array());
        app.getApplicationInfo().sourceDir = file.getPath();
        // With the block present, the channel comes from the pair's value and not from an archive
        // comment.
        assertEquals("huawei", Channel.Companion.getChannel(app));
    }

    @Test
    public void getReturnsServiceJsonOrError() throws Exception {
        // Array slots let the handler lambdas store the replies, because Java lambdas cannot
        // assign local variables.
        Json[] replies = new Json[3];
        // The query is built by hand the same way buildUrl does, plus the code and codes
        // parameters.
        String rates = ConfigHolder.getServiceUrls().get("rate") + "?method=getrates&code=USD&codes=CNY,EUR";
        HttpClient.Companion.get(rates, true, 0, new Handler(Looper.getMainLooper(), (Message m) -> {
            replies[0] = (Json) m.obj;
            return true;
        }));
        // Port 1 on localhost has no listener, so this request fails and its reply carries error
        // 1.
        HttpClient.Companion.get("http://localhost:1/", true, 0, new Handler(Looper.getMainLooper(), (Message m) -> {
            replies[1] = (Json) m.obj;
            return true;
        }));
        // A reply object that holds an array keeps its own fields at the top.
        File reply = new File(app.getCacheDir(), "reply.json");
        Files.write(reply.toPath(), "{\"code\":\"USD\",\"history\":[1,2]}".getBytes(StandardCharsets.UTF_8));
        // A file URI, read through the same client as the HTTP calls.
        HttpClient.Companion.get(reply.toURI().toString(), true, 0, new Handler(Looper.getMainLooper(), (Message m) -> {
            replies[2] = (Json) m.obj;
            return true;
        }));
        // All three handlers run on the main looper, and the wait ends once every slot is filled.
        Support.await(() -> replies[0] != null && replies[1] != null && replies[2] != null);
        // The stub's rates come back under the lowercased currency codes, with a positive
        // lastupdate stamp.
        assertEquals(7.2, replies[0].getDouble("cny"), 1e-9);
        assertEquals(0.92, replies[0].getDouble("eur"), 1e-9);
        assertTrue(replies[0].getLong("lastupdate") > 0);
        assertEquals(1, replies[1].getInt("error"));
        assertEquals("USD", replies[2].getString("code"));
    }
}
