/*
 * Exercises Connection against a CameraStandIn started afresh for each test on a local port, and
 * the response classes that parse camera replies offline. Every query is asynchronous: it takes
 * the main-looper handler and a CompletionDelegate, and the static await helper, which
 * ConnectionFactoryTest also uses, pumps the looper until the delegate fires. The tests cover
 * settings groups written and read back, commands whose effect shows in later queries, the status
 * code each kind of failure yields, and the key parsing and bit encoding of replies. Status 2
 * means success; 1, 3, 4 and 5 are expected for a busy connection, a missing address, nobody
 * listening and a rejected or unparsable reply.
 */
package com.zentaro.ipcviewer.common.communications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.zentaro.ipcviewer.common.compat.HttpResponse;
import com.zentaro.ipcviewer.common.delegates.CompletionDelegate;
import com.zentaro.ipcviewer.common.model.AlarmSettings;
import com.zentaro.ipcviewer.common.model.CameraUser;
import com.zentaro.ipcviewer.common.model.FtpSettings;
import com.zentaro.ipcviewer.common.model.MailSettings;
import com.zentaro.ipcviewer.common.model.MotionSections;
import com.zentaro.ipcviewer.common.model.RecorderFile;
import com.zentaro.ipcviewer.common.model.Schedule;
import com.zentaro.ipcviewer.common.model.ScheduleDay;
import com.zentaro.ipcviewer.common.model.UserPermission;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private CameraStandIn _camera;
    private Connection _connection;

    @Before
    public void setUp() throws Exception {
        // A fresh camera per test keeps users, versions and recordings changed by one test away
        // from the next.
        _camera = CameraStandIn.start("garden", 0, "admin", "secret");
        _connection = new Connection(_camera.getAddress(), false, false, "admin", "secret", null);
    }

    @After
    public void tearDown() {
        _camera.stop();
    }

    /** Runs a query and waits for its completion on the main looper. */
    @SuppressWarnings("unchecked")
    static <T extends ConnectionBaseResponse> T await(Consumer<CompletionDelegate> query) throws InterruptedException {
        final Object[] result = new Object[1];
        // The loop stops on the first non-null value, so a delegate called with null would look
        // the same as no reply at all.
        query.accept(data -> result[0] = data);
        for (int i = 0; i < 250 && result[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return (T) result[0];
    }

    private int ok(Consumer<CompletionDelegate> query) throws InterruptedException {
        return await(query).getStatus();
    }

    @Test
    public void settingsGroupsAreWrittenAndReadBack() throws Exception {
        // One params reply carries every settings group; the test edits the returned group objects
        // in place and sends them back with their own setters.
        ConnectionParamsResponse params = await(d -> _connection.queryGetParams(_handler, d));
        assertEquals(2, params.getStatus());
        AlarmSettings alarm = params.getAlarmSetting();
        FtpSettings ftp = params.getFtpSettings();
        MailSettings mail = params.getMailSettings();
        assertFalse(alarm.getUseMotion());

        alarm.setUseMotion(true);
        // The query characters ? and & must survive the round trip unchanged, as checked when the
        // groups are read back.
        alarm.setHttpUrl("http://example.invalid/alarm?a=1&b=2");
        // Saturday 23:45 is bit 31 of the day's third int, which goes out as a negative number
        alarm.getSchedule().getTimetable()[ScheduleDay.SAT][95] = true;
        // Monday quarter 33 is 1*32+1, bit 1 of the day's second int, which is the value 2 used in
        // the offline schedule check below.
        alarm.getSchedule().getTimetable()[ScheduleDay.MON][33] = true;
        // A grid of 6 rows by 8 columns; row 2, column 7 becomes bit 7 of the third row int, 128,
        // giving {0, 0, 128, 0, 0, 0} on read-back.
        boolean[][] sections = new boolean[6][8];
        sections[2][7] = true;
        alarm.getMotionSections().setMotionsSections(sections);
        ftp.setServer("ftp.example.invalid");
        ftp.getSchedule().getTimetable()[ScheduleDay.SUN][0] = true;
        mail.setServer("smtp.example.invalid");
        mail.setReceiverByIndex("ops@example.invalid", 3);
        params.getDateSettings().setTzName("America/New_York");
        params.getHeadSettings().setPreSet(3);

        // Each group must be accepted with status 2 before the read-back means anything.
        assertEquals(2, ok(d -> _connection.querySetAlarm(_handler, d, alarm)));
        assertEquals(2, ok(d -> _connection.querySetFtp(_handler, d, ftp)));
        assertEquals(2, ok(d -> _connection.querySetMail(_handler, d, mail)));
        assertEquals(2, ok(d -> _connection.querySetDate(_handler, d, params.getDateSettings())));
        assertEquals(2, ok(d -> _connection.querySetHead(_handler, d, params.getHeadSettings())));

        ConnectionParamsResponse back = await(d -> _connection.queryGetParams(_handler, d));
        assertEquals(2, back.getStatus());
        assertTrue(back.getAlarmSetting().getUseMotion());
        assertEquals("http://example.invalid/alarm?a=1&b=2", back.getAlarmSetting().getHttpUrl());
        // Comparing the int form checks every quarter-hour bit of the week, not only the two that
        // were set.
        assertArrayEquals(alarm.getSchedule().getTimetableInt(), back.getAlarmSetting().getSchedule().getTimetableInt());
        assertTrue(back.getAlarmSetting().getSchedule().getTimetable()[ScheduleDay.SAT][95]);
        assertArrayEquals(new int[] {0, 0, 128, 0, 0, 0}, back.getAlarmSetting().getMotionSections().toIntArray());
        assertEquals("ftp.example.invalid", back.getFtpSettings().getServer());
        assertTrue(back.getFtpSettings().getSchedule().getTimetable()[ScheduleDay.SUN][0]);
        // The neighbouring quarter stays false, so setting one bit must not spill into the next.
        assertFalse(back.getFtpSettings().getSchedule().getTimetable()[ScheduleDay.SUN][1]);
        assertEquals("smtp.example.invalid", back.getMailSettings().getServer());
        assertEquals("ops@example.invalid", back.getMailSettings().getReceiverByIndex(3));
        assertEquals("America/New_York", back.getDateSettings().getTzName());
        assertEquals(3, back.getHeadSettings().getPreSet());
    }

    @Test
    public void cameraCommandsChangeWhatTheCameraReports() throws Exception {
        ConnectionStatusResponse status = await(d -> _connection.queryStatus(_handler, d));
        assertEquals(2, status.getStatus());
        assertEquals(_camera.getSystemVersion(), status.getSystemVersion());
        assertTrue(status.isRecordAvailable());
        assertEquals(2, ok(d -> _connection.queryUser(_handler, d)));

        // a manual recording appears in the list with its start time and capture type
        long started = System.currentTimeMillis() / 1000 * 1000;
        assertEquals(2, ok(d -> _connection.queryRecording(_handler, d, true)));
        assertEquals(2, ok(d -> _connection.queryRecording(_handler, d, false)));
        ConnectionRecorderResponse list = await(d -> _connection.queryRecorderList(_handler, d));
        assertEquals(2, list.getStatus());
        assertEquals(1, list.getRecorderList().getFileList().size());
        RecorderFile file = list.getRecorderList().getFileList().get(0);
        assertEquals(0, file.getCaptureType());
        assertEquals(started, file.getCaptureDate().getTime(), 2000);
        // The first 14 characters of the file name are its capture time, formatted with the JVM's
        // default time zone.
        assertEquals(file.getFilename().substring(0, 14), new SimpleDateFormat("yyyyMMddHHmmss").format(file.getCaptureDate()));
        // With one recording on the disk, free space is expected within 512 of the total minus
        // 256; after the delete, free space must equal the total exactly.
        assertEquals(list.getRecorderList().getDiskSpaceTotal() - 256, list.getRecorderList().getDiskSpaceAvailable(), 256 * 2);
        assertEquals(2, ok(d -> _connection.queryRecorderFileDelete(_handler, d, file.getFilename())));
        list = await(d -> _connection.queryRecorderList(_handler, d));
        assertEquals(0, list.getRecorderList().getFileList().size());
        assertEquals(list.getRecorderList().getDiskSpaceTotal(), list.getRecorderList().getDiskSpaceAvailable());

        ConnectionSnapshotResponse snapshot = await(d -> _connection.querySnapshot(_handler, d));
        assertEquals(2, snapshot.getStatus());
        assertEquals(320, snapshot.getImage().getWidth());
        assertEquals(2, ok(d -> _connection.queryDecoder(_handler, d, 0)));
        assertEquals(2, ok(d -> _connection.querySpeed(_handler, d, 4)));
        assertEquals(2, ok(d -> _connection.queryPlaySound(_handler, new byte[16000], d)));

        // The test expects setting 1 with value 200 to come back as a brightness of 200.
        assertEquals(2, ok(d -> _connection.querySetImage(_handler, d, 1, 200)));
        ConnectionImageResponse image = await(d -> _connection.queryImage(_handler, d));
        assertEquals(200, image.getImageSettings().get_brightness());

        // Each upgrade blob starts with a version= line, and the status reply afterwards reports
        // those versions as the system and app versions.
        byte[] firmware = "version=4.3.0\nfirmware image".getBytes(StandardCharsets.US_ASCII);
        byte[] htmls = "version=2.1.0\nweb pages".getBytes(StandardCharsets.US_ASCII);
        assertEquals(2, ok(d -> _connection.queryUpgradeFirmware(_handler, firmware, d)));
        assertEquals(2, ok(d -> _connection.queryUpgradeHtmls(_handler, htmls, d)));
        status = await(d -> _connection.queryStatus(_handler, d));
        assertEquals("4.3.0", status.getSystemVersion());
        assertEquals("2.1.0", status.getAppVersion());

        // the new user replaces the old one; letters beyond ASCII arrive unchanged
        assertEquals(2, ok(d -> _connection.querySetUser(_handler, new CameraUser("viewer", "p\u00e4ss word", UserPermission.VISITOR), d)));
        assertEquals("p\u00e4ss word", _camera.getPassword());
        // The old user was replaced, so its credentials are now refused with status 5, while a
        // connection using the new name and non-ASCII password succeeds.
        assertEquals(5, ok(d -> _connection.queryUser(_handler, d)));
        Connection viewer = new Connection(_camera.getAddress(), false, false, "viewer", "p\u00e4ss word", null);
        assertEquals(2, ok(d -> viewer.queryUser(_handler, d)));
    }

    @Test
    public void statusCodesOfFailedQueries() throws Exception {
        // busy: a second query on the same connection before the first one returned
        final Object[] first = new Object[1];
        // The first query is not awaited; the second, issued on the same connection while the
        // first is still running, must come back as 1, and the loop then waits for the first to
        // finish with 2.
        _connection.queryGetParams(_handler, data -> first[0] = data);
        assertEquals(1, ok(d -> _connection.queryStatus(_handler, d)));
        for (int i = 0; i < 250 && first[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, ((ConnectionBaseResponse) first[0]).getStatus());
        // a PTZ command beside a running request gets its reply, though that request ends first
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.createContext("/", exchange -> {
            try {
                if (exchange.getRequestURI().getPath().contains("decoder")) Thread.sleep(500);
            } catch (InterruptedException ignored) {
            }
            // A length of -1 tells HttpServer that the response has no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        slow.start();
        Connection busy = new Connection("127.0.0.1:" + slow.getAddress().getPort(), false, false, "admin", "secret", null);
        busy.queryStatus(_handler, data -> { });
        assertNotNull(await(d -> busy.queryDecoder(_handler, d, 0)));
        slow.stop(0);
        // no address, nobody listening, camera rejects the credentials
        assertEquals(3, ok(d -> new Connection("", false, false, "admin", "secret", null).queryStatus(_handler, d)));
        int port = _camera.getPort();
        _camera.stop();
        assertEquals(4, ok(d -> new Connection("127.0.0.1:" + port, false, false, "admin", "secret", null).queryStatus(_handler, d)));
        // _camera is reassigned so tearDown stops the restarted camera rather than the one stopped
        // above.
        _camera = CameraStandIn.start("garden", 0, "admin", "secret");
        assertEquals(5, ok(d -> new Connection(_camera.getAddress(), false, false, "admin", "wrong", null).queryGetParams(_handler, d)));

        // resolve returns null for success and non-empty text for every other code; the text for 4
        // begins with the same "Transport failed" that UpdateManagerTest sees in its error string.
        assertEquals(null, ConnectionStatus.resolve(2));
        assertTrue(ConnectionStatus.resolve(4).contains("Transport failed"));
        for (int code : new int[] {0, 1, 3, 5}) {
            assertFalse(ConnectionStatus.resolve(code).isEmpty());
        }
    }

    /**
     * Builds a reply in memory, so the response parsers can be tested without a server.
     */
    private static HttpResponse reply(int code, String contentType, String body) {
        Hashtable<String, String> headers = new Hashtable<>();
        headers.put("Content-Type", contentType);
        return new HttpResponse(code, headers, body.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void repliesAreParsedByKeyAndEncodedByBit() throws Exception {
        // Values may be quoted with single or double quotes or left bare; a key assigned twice
        // yields its first value, "x", and a missing key yields null.
        String script = "var a='x';\nb=\"y\";\nvar c=5;\nvar a='second';\n";
        assertEquals("x", ConnectionSupport.extractJavascriptValue(script, "a"));
        assertEquals("y", ConnectionSupport.extractJavascriptValue(script, "b"));
        assertEquals("5", ConnectionSupport.extractJavascriptValue(script, "c"));
        assertEquals(null, ConnectionSupport.extractJavascriptValue(script, "d"));

        String status = "var sys_ver='1.2.3';\nvar app_ver='2.0.1';\nvar record_supported=0;\n";
        // A text/plain reply with a charset is accepted, and so is the packed type; HTML, HTTP 500
        // or a body holding only sys_ver gives 5.
        ConnectionStatusResponse parsed = new ConnectionStatusResponse(reply(200, "text/plain; charset=us-ascii", status));
        assertEquals(2, parsed.getStatus());
        assertEquals("2.0.1", parsed.getAppVersion());
        assertFalse(parsed.isRecordAvailable());
        assertEquals(2, new ConnectionStatusResponse(reply(200, "application/x-packed", status)).getStatus());
        assertEquals(5, new ConnectionStatusResponse(reply(200, "text/html", status)).getStatus());
        assertEquals(5, new ConnectionStatusResponse(reply(500, "text/plain", status)).getStatus());
        assertEquals(5, new ConnectionStatusResponse(reply(200, "text/plain", "var sys_ver='1.2.3';\n")).getStatus());
        // A response built from a bare status code reports an empty app version rather than null.
        assertEquals("", new ConnectionStatusResponse(4).getAppVersion());
        // The recorder reply declares one file but lists none, and the params reply holds a single
        // key; both are rejected with 5, as is a 401 reply.
        assertEquals(5, new ConnectionRecorderResponse(reply(200, "text/plain",
                "var record_mounted=1;\nvar record_disk_total=10;\nvar record_disk_free=5;\nvar record_file_count=1;\n")).getStatus());
        assertEquals(5, new ConnectionParamsResponse(reply(200, "text/plain", "var alarm_motion_armed=1;\n")).getStatus());
        assertEquals(5, new ConnectionOkResponse(reply(401, "text/plain", "401 Unauthorized\n")).getStatus());
        // A recording whose file name has an unrecognised suffix gets capture type 4.
        assertEquals(4, new RecorderFile("20240102103000_other.asf").getCaptureType());

        // quarter k*32+b of a day is bit b of its k-th int; motion row bit j is column j
        int[][] words = new int[7][3];
        words[ScheduleDay.MON][1] = 2;
        // Integer.MIN_VALUE has only bit 31 set, which is Saturday quarter 2*32+31 = 95.
        words[ScheduleDay.SAT][2] = Integer.MIN_VALUE;
        Schedule schedule = new Schedule(words);
        assertTrue(schedule.getTimetable()[ScheduleDay.MON][33]);
        assertTrue(schedule.getTimetable()[ScheduleDay.SAT][95]);
        // Converting to booleans and back must reproduce the original int words exactly.
        assertArrayEquals(words, schedule.getTimetableInt());
        assertTrue(new MotionSections(new int[] {0, 0, 128, 0, 0, 0}).getCopyOfTable()[2][7]);
    }
}
