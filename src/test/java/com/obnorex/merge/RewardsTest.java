/*
 * Robolectric tests for the rewards client: how requests build their plain or encrypted bodies,
 * how retry tasks deliver them to a local BackendServer and count failures, and how ApkDownloader
 * checks MD5, reports and installs. setUp gives every test a fresh backend and points SdkInfo at
 * it. It also clears the AdReporter singleton's reports, which waitFor polls for. Static state
 * such as NetworkRetryGate.failedSends and ApkDownloader.currentUrl outlives a test, so the tests
 * compare against a value read first or reset it in a finally block.
 */
package com.obnorex.merge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.obnorex.merge.http.NetworkRetryGate;
import com.obnorex.merge.http.base.BaseRequest;
import com.obnorex.merge.http.request.*;
import com.obnorex.merge.manager.AdReporter;
import com.obnorex.merge.server.BackendServer;
import com.obnorex.merge.task.RetryCheckTask;
import com.obnorex.merge.task.RetryTask;
import com.obnorex.merge.task.TaskExecutor;
import com.obnorex.merge.update.ApkDownloader;
import com.obnorex.merge.update.Md5Util;
import com.obnorex.merge.util.SdkInfo;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RewardsTest {
    BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = new BackendServer();
        // Requests and tasks read the server address from this static field, so it must point at
        // this test's backend before anything is built or sent.
        SdkInfo.serverUrl = backend.url();
        SdkInfo.appId = "app1";
        // With an empty imei, the init body is expected to carry the fixed value that
        // requestsBuildPlainAndEncryptedBodies asserts.
        SdkInfo.imei = "";
        // A fully set-up activity lets the downloader show toasts and start activities that the
        // shadows can inspect.
        SdkInfo.activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The reporter is a singleton shared by all tests, so without this clear the contains
        // checks could match reports left by an earlier test.
        AdReporter.getInstance().reports.clear();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Polls up to 500 times at 10 ms, roughly 5 s. Each round idles the main looper so that
     * callbacks the background threads post there actually run. The final assert fails the test if
     * the condition never held.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void requestsBuildPlainAndEncryptedBodies() throws Exception {
        BaseRequest[] plain = {new AccountInfoRequest(), new InitRequest(), new ParentBindRequest(),
                new ParentInfoRequest(), new TaskRewardRequest(), new WithdrawListRequest()};
        BaseRequest[] encrypted = {new CashCountRequest(), new CashWithdrawRequest(), new EncryptedInfoRequest(),
                new RewardAmountRequest(), new StudentReportRequest(), new VideoRewardRequest()};
        for (BaseRequest request : plain) {
            JSONObject body = new JSONObject(request.buildBody());
            assertEquals(request.actionId, body.getInt("actionId"));
            assertEquals("app1", body.getJSONObject("biz").getString("appid"));
        }
        // An encrypted body exposes only biz.data, which must decrypt to exactly the request's
        // bizParam, compared as strings.
        for (BaseRequest request : encrypted) {
            JSONObject body = new JSONObject(request.buildBody());
            assertEquals(request.actionId, body.getInt("actionId"));
            JSONObject biz = BackendServer.decrypt(body.getJSONObject("biz").getString("data"));
            assertEquals(request.bizParam.toString(), biz.toString());
        }
        CashWithdrawRequest withdraw = new CashWithdrawRequest();
        withdraw.cash = 0.1f;
        JSONObject withdrawBody = new JSONObject(withdraw.buildBody());
        // The zero delta is strict: a float 0.1f widened to double is 0.10000000149…, so this
        // passes only if cash is written in a form that reads back as exactly 0.1.
        assertEquals(0.1, BackendServer.decrypt(withdrawBody.getJSONObject("biz").getString("data")).getDouble("cash"), 0);
        InitRequest init = new InitRequest();
        init.code = "";
        JSONObject biz = new JSONObject(init.buildBody()).getJSONObject("biz");
        assertEquals("123456", biz.getString("imei"));
        // An empty code is expected to be left out of biz entirely, not sent as an empty string.
        assertFalse(biz.has("code"));
    }

    @Test
    public void tasksDeliverBodiesAndRetryAfterFailure() throws Exception {
        TaskRewardRequest reward = new TaskRewardRequest();
        reward.userId = "u1";
        // Both tasks go to the shared executor and run off the test thread. The index-based reads
        // below expect the backend to record them in submission order.
        TaskExecutor.executeOn(TaskExecutor.getInstance().executor, new RetryTask(reward));
        CashCountRequest cash = new CashCountRequest();
        cash.count = 3;
        cash.cash = 0.1f;
        TaskExecutor.executeOn(TaskExecutor.getInstance().executor, new RetryCheckTask(cash));
        waitFor(() -> backend.received.size() == 2);
        assertEquals("u1", backend.received.get(0).getJSONObject("biz").getString("userId"));
        // count is read straight from biz even though CashCountRequest is an encrypted request, so
        // the backend's record is expected to hold the decrypted biz.
        assertEquals(3, backend.received.get(1).getJSONObject("biz").getInt("count"));
        assertEquals(0.1, backend.received.get(1).getJSONObject("biz").getDouble("cash"), 0);

        // From here the backend fails every send. runTask is called directly, so both attempts
        // finish on the test thread before the asserts.
        backend.fail = true;
        // failedSends is static and adds up across tests, so only the increase from this value is
        // checked.
        int failed = NetworkRetryGate.failedSends;
        RetryTask retry = new RetryTask(reward);
        RetryCheckTask check = new RetryCheckTask(cash);
        retry.runTask();
        check.runTask();
        // Both sends fail, yet the counter rises by one. The two task kinds also end at different
        // retry counts: 1 for the plain task and 4 for the check task, whose request had count 3.
        assertEquals(failed + 1, NetworkRetryGate.failedSends);
        assertEquals(1, retry.retryCount);
        assertEquals(4, check.retryCount);
    }

    @Test
    public void apkDownloadChecksMd5ReportsAndInstalls() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Any file from the build works as the payload; only its bytes matter for the MD5. The
        // test therefore needs the build to have produced this file first.
        byte[] apk = Files.readAllBytes(new File("target/resources.ap_").toPath());
        // Port 0 picks a free port. The handler returns the same bytes for any path.
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        files.start();
        String url = "http://127.0.0.1:" + files.getAddress().getPort() + "/game.apk";
        File saved = new File(SdkInfo.activity.getCacheDir(), "game.apk");
        try {
            // A digest of "00" cannot match, so the download is expected to finish, report with
            // slot 2, delete the file and clear currentUrl. The 7 and 2 show up as ad= and slot=
            // in the reports.
            new ApkDownloader().startDownload(url, "00", 7, 2);
            // Waiting for currentUrl to be empty as well matters: a non-empty value marks the
            // downloader busy and would make the next startDownload be rejected.
            waitFor(() -> AdReporter.getInstance().reports.contains("downloadFinished slot=2") && ApkDownloader.currentUrl.isEmpty());
            assertFalse(saved.exists());

            String md5 = Md5Util.toHex(java.security.MessageDigest.getInstance("MD5").digest(apk));
            new ApkDownloader().startDownload(url, md5, 7, 2);
            // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below
            // still gets it.
            waitFor(() -> shadowOf(SdkInfo.activity).peekNextStartedActivity() != null && ApkDownloader.currentUrl.isEmpty());
            assertTrue(AdReporter.getInstance().reports.contains("apkReady ad=7 slot=2"));
            assertEquals(md5, Md5Util.computeMd5(saved.getPath()));
            Intent launched = shadowOf(SdkInfo.activity).getNextStartedActivity();
            assertEquals(SdkInfo.activity.getPackageName(), launched.getPackage());

            // Forcing the installed version code to 0 is expected to send the download down the
            // installStarted path. Slot 3 keeps this report apart from the earlier slot-2 ones,
            // since reports is not cleared in between.
            shadowOf(SdkInfo.activity.getPackageManager())
                    .getInternalMutablePackageInfo(SdkInfo.activity.getPackageName()).setLongVersionCode(0);
            new ApkDownloader().startDownload(url, md5, 7, 3);
            waitFor(() -> AdReporter.getInstance().reports.contains("installStarted slot=3"));

            // A non-empty currentUrl makes the downloader look busy, so this start is expected
            // only to show the busy toast. That toast appears once the looper is idled.
            ApkDownloader.currentUrl = "busy.apk";
            new ApkDownloader().startDownload(url, md5, 7, 2);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("正在下载", ShadowToast.getTextOfLatestToast());
        } finally {
            // Resetting the static URL keeps later tests from finding the downloader busy.
            ApkDownloader.currentUrl = "";
            files.stop(0);
        }
        File abc = File.createTempFile("abc", ".txt");
        Files.write(abc.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        // This is the well-known MD5 of "abc". It checks computeMd5 on its own and shows that it
        // returns upper-case hex.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", Md5Util.computeMd5(abc.getPath()));
    }
}
