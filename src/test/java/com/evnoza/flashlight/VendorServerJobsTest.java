/*
 * Tests the privacy policy dialog and the rating prompt against VendorServer, which listens on
 * port 80 and serves files from a chosen data directory. AsyncTask work runs at once, so after
 * each fetch idle() only has to deliver the result to the main thread. A temporary folder provides
 * an empty directory for 404 answers and holds ratings configs written per test. ReviewsManager
 * results are collected through a listener, and its counter and flags are checked through shared
 * preferences and its getters.
 */
package com.evnoza.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.evnoza.privacypolicy.PrivacyPolicy;
import com.evnoza.reviews.ReviewsManager;
import com.evnoza.reviews.ReviewsManager.RESULT;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import vendor.VendorServer;

/** The privacy policy and review prompt jobs, fed by the stand-in of the vendor's server. */
@RunWith(RobolectricTestRunner.class)
public class VendorServerJobsTest {
    /**
     * PrivacyPolicy returns this text for every failure tested here: no server, a 404, and a body
     * without a policy.
     */
    private static final String ERROR = "Error - Could not retrieve privacy policy at this time";

    /**
     * An empty root serves only 404s until fetchConfig writes a config into it.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private VendorServer server;
    private final List<RESULT> results = new ArrayList<>();

    @Before
    public void setUp() {
        // The background work of each AsyncTask runs at once, so every fetch is finished here.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Stops the server so that port 80 is free for the next test.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Stops any running server before starting a new one, because both would need port 80.
     */
    private void serve(Path dataDir) throws IOException {
        if (server != null) {
            server.stop();
        }
        server = new VendorServer(80, dataDir);
        server.start();
    }

    private ReviewsManager manager(int layout) {
        // A plain Activity is enough to host the ReviewsManager; layout 0 makes it use the
        // standard alert dialog, and any other value is inflated as its custom dialog.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return new ReviewsManager(activity, results::add, layout);
    }

    @Test
    public void privacyButtonShowsServersPolicy() throws IOException {
        serve(Paths.get("stubs/vendor"));
        Phone.service();
        ActivityController<FlashlightController> controller = Robolectric.buildActivity(FlashlightController.class).setup();
        FlashlightController activity = controller.get();
        Phone.idle();

        activity.findViewById(R.id.privacy).performClick();
        Phone.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Privacy Policy", shadowOf(dialog).getTitle().toString());
        // The message is the served file trimmed of surrounding whitespace.
        assertEquals(Files.readString(Paths.get("stubs/vendor/privacy_policy.txt")).trim(),
                shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // Leaving while the policy loads shows nothing.
        activity.findViewById(R.id.privacy).performClick();
        controller.pause().stop();
        Phone.idle();
        // The same dialog as before shows that the second fetch, which finished after the screen
        // stopped, opened nothing.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void privacyPolicyErrorPaths() throws IOException {
        PrivacyPolicy policy = new PrivacyPolicy(Phone.app());
        assertEquals(ERROR, policy.getPrivacyPolicy()); // server down

        serve(folder.getRoot().toPath()); // no policy kept: 404
        assertEquals(ERROR, policy.getPrivacyPolicy());
        server.stop();
        // Set to null so that tearDown does not stop the same server a second time.
        server = null;

        // A plain JDK server on the same port answers 200 with JSON that has no policy in it.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        other.createContext("/", exchange -> {
            byte[] body = "{\"text\": \"no policy here\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        try {
            assertEquals(ERROR, policy.getPrivacyPolicy());
        } finally {
            // Stopped in finally so port 80 is freed even if the assertion fails.
            other.stop(0);
        }
    }

    @Test
    public void controllerAsksForReviewOnServersSchedule() throws IOException {
        serve(Paths.get("stubs/vendor"));
        Phone.prefs().edit().putInt("reviews_nag_counter", 2).commit(); // the server's first appearance is 3
        Phone.service();
        FlashlightController activity = Robolectric.buildActivity(FlashlightController.class).setup().get();
        Phone.idle();

        // Opening the controller counts one check, from 2 up to 3, and 3 is the point where the
        // served schedule shows the dialog.
        assertEquals(3, Phone.prefs().getInt("reviews_nag_counter", 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enjoying Flashlight? Please rate it in the Play store.", shadowOf(dialog).getMessage().toString());
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals("Never ask", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        Button yes = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Rate it", yes.getText().toString());

        yes.performClick();
        Phone.idle();
        // "Rate it" marks the rating as sent and opens the store page for this package.
        assertTrue(Phone.prefs().getBoolean("review_sent", false));
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.evnoza.flashlight", market.getDataString());
    }

    @Test
    public void customLayoutDialogAnswers() throws IOException {
        serve(Paths.get("stubs/vendor"));
        Phone.prefs().edit().putInt("reviews_nag_counter", 2).commit();
        ReviewsManager manager = manager(R.layout.reviewdlg);
        manager.askForReview();
        Phone.idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Enjoying Flashlight? Please rate it in the Play store.",
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        assertEquals("Later", ((Button) dialog.findViewById(R.id.noButton)).getText().toString());
        assertEquals("Never ask", ((Button) dialog.findViewById(R.id.neverButton)).getText().toString());
        assertEquals("Rate it", ((Button) dialog.findViewById(R.id.yesButton)).getText().toString());

        // "Later" closes the dialog and reports USER_DECLINED without setting either flag, so the
        // prompt can come back.
        dialog.findViewById(R.id.noButton).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList(RESULT.USER_DECLINED), results);
        assertFalse(Phone.prefs().contains("review_sent") || Phone.prefs().contains("never_clicked"));

        manager.showReviewDlg();
        dialog = ShadowDialog.getLatestDialog();
        shadowOf(Phone.app()).checkActivities(true); // no app here opens market: links
        // Even though no activity can handle the link, the click still reports USER_AGREED and
        // saves review_sent.
        dialog.findViewById(R.id.yesButton).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(RESULT.USER_AGREED, results.get(1));
        assertTrue(Phone.prefs().getBoolean("review_sent", false));

        manager.showReviewDlg();
        dialog = ShadowDialog.getLatestDialog();
        // "Never ask" saves never_clicked, and the schedule then shows nothing more.
        dialog.findViewById(R.id.neverButton).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(RESULT.USER_CLICKED_NEVER, results.get(2));
        assertTrue(Phone.prefs().getBoolean("never_clicked", false));
    }

    @Test
    public void canceledManagerOrLeftActivityShowsNothingButCounts() throws IOException {
        serve(Paths.get("stubs/vendor"));
        Phone.prefs().edit().putInt("reviews_nag_counter", 2).commit();
        ReviewsManager manager = manager(0);
        // A cancelled manager still fetches the config and counts the check, but shows no dialog.
        manager.cancel();
        manager.askForReview();
        Phone.idle();

        assertEquals(3, Phone.prefs().getInt("reviews_nag_counter", 0));
        assertNull(ShadowDialog.getLatestDialog());

        // The config arrives after the user has left the activity.
        Phone.prefs().edit().putInt("reviews_nag_counter", 2).commit();
        Activity left = Robolectric.buildActivity(Activity.class).setup().get();
        new ReviewsManager(left).askForReview();
        // The activity finishes before idle() delivers the fetched config, so the check is counted
        // but no dialog is shown.
        left.finish();
        Phone.idle();
        assertEquals(3, Phone.prefs().getInt("reviews_nag_counter", 0));
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * checkReview advances the counter on every call, and the counter value is recorded each time
     * it returns true.
     */
    private List<Integer> shownUpTo(ReviewsManager manager, int checks) {
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < checks; i++) {
            if (manager.checkReview()) {
                shown.add(manager.getCounterValue());
            }
        }
        return shown;
    }

    /**
     * The server must already be serving the temporary folder for the config written here to be
     * fetched.
     */
    private void fetchConfig(ReviewsManager manager, String config) throws IOException {
        Path ratings = folder.getRoot().toPath().resolve("ratings");
        Files.createDirectories(ratings);
        Files.writeString(ratings.resolve("com.evnoza.flashlight.json"), config);
        manager.askForReview();
        Phone.idle();
    }

    @Test
    public void reviewScheduleRules() throws IOException {
        ReviewsManager manager = manager(0);
        // Cancelled so that the fetches in this test count checks without opening dialogs.
        manager.cancel();

        // The defaults: first at 6, then every 18.
        assertEquals(Arrays.asList(6, 24, 42), shownUpTo(manager, 42));

        // resetCounter starts the schedule again.
        manager.resetCounter();
        assertEquals(Arrays.asList(6), shownUpTo(manager, 6));

        // A sent review or a Never click stops the dialog.
        manager.resetCounter();
        manager.setReviewSentFlag(true);
        assertEquals(Arrays.asList(), shownUpTo(manager, 6));
        manager.setReviewSentFlag(false);
        manager.setNeverClickedFlag(true);
        assertEquals(Arrays.asList(), shownUpTo(manager, 6));
        manager.setNeverClickedFlag(false);

        // Answers that leave the check uncounted: a 404 and malformed JSON.
        manager.resetCounter();
        serve(folder.getRoot().toPath());
        manager.askForReview();
        Phone.idle();
        // A 404 answer does not advance the counter at all.
        assertEquals(0, manager.getCounterValue());
        fetchConfig(manager, "[5, 3, \"message\"");
        assertEquals(0, manager.getCounterValue());

        // A config of another length keeps the defaults but still counts.
        fetchConfig(manager, "[1, 1]");
        // The two-element config is counted once (the counter goes to 1) but changes nothing, so
        // five more checks land on the default point at 6.
        assertEquals(1, manager.getCounterValue());
        assertEquals(Arrays.asList(6), shownUpTo(manager, 5));

        // A frequency of 0 or less is refused: the default 18 stays.
        manager.resetCounter();
        fetchConfig(manager, "[0, 1, \"m\", \"y\", \"n\", \"x\"]");
        // The fetch counts 1; with the default frequency of 18 kept, the next dialog comes 18
        // checks later, at 19.
        assertEquals(Arrays.asList(19), shownUpTo(manager, 18));
    }
}
