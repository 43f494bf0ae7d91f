/*
 * Drives the About screens through PhoneHost's helpers. The upgrade tests start a local HttpServer
 * from StorePage for a given version and point VersionChecker at it through its system property.
 * They then wait for the background lookup to fill in the latest version. The other tests fill in
 * the send-log form and check the mail intents, the saved client preferences and the information
 * dialogs.
 */
package cn.com.sydator.smartringernew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import stubs.StorePage;

/** About: upgrade against the store page, send log, user and company information. */
public class AboutTest extends PhoneHost {
    private HttpServer store;

    @After
    public void closeStore() {
        // Stops the server and clears the property after every test. VersionChecker reads the
        // property on each lookup, so later tests fall back to the default store address.
        if (store != null) store.stop(0);
        System.clearProperty(VersionChecker.STORE_URL_PROPERTY);
    }

    /**
     * Each test calls this before openUpgrade, so the lookup started by the screen already sees
     * the local address.
     */
    private void storeServing(String version) throws Exception {
        store = StorePage.start(version, 0);
        System.setProperty(VersionChecker.STORE_URL_PROPERTY, StorePage.url(store));
    }

    private void openUpgrade() {
        launch();
        tap(R.id.bt_about);
        tap(R.id.bt_upgrade_firmware);
    }

    @Test
    public void newerVersionOnTheStoreShowsRedAndUpdateOpensTheStore() throws Exception {
        storeServing("2.0");
        openUpgrade();
        assertEquals("This device version:v1.0", text(R.id.tv_current_version));
        // The lookup runs off the main thread, so the test polls for up to five seconds instead of
        // asserting at once. 0xffff0000 is opaque red in ARGB, shown because 2.0 is newer than the
        // running 1.0.
        assertTrue(waitFor(5000, () -> text(R.id.tv_latest_version).equals("v2.0")));
        assertEquals(0xffff0000, ((TextView) view(R.id.tv_latest_version)).getCurrentTextColor());
        tap(R.id.bt_update);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Update opens the store's own page, not the local server address used for the lookup.
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=cn.com.sydator.smartringernew"), store.getData());
    }

    @Test
    public void sameVersionOnTheStoreIsLatest() throws Exception {
        storeServing("1.0");
        openUpgrade();
        assertTrue(waitFor(5000, () -> text(R.id.tv_latest_version).equals("v1.0")));
        tap(R.id.bt_update);
        assertEquals("current version is latest version", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storeThatCannotBeReadIsReported() throws Exception {
        storeServing("2.0");
        // Stopping the server before the screen opens makes the connection fail. VersionChecker
        // then returns null and the screen shows its error toast.
        store.stop(0);
        openUpgrade();
        assertTrue(waitFor(5000, () -> "No version of the current app on Google Play was obtained".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void sendLogKeepsTheFormAndMailsTheLogFiles() {
        launch();
        tap(R.id.bt_device);
        tap(R.id.bt_about);
        tap(R.id.bt_send_log);
        type(R.id.et_first_name, "Ada");
        tap(R.id.bt_send);
        // With the last name still empty, the form is refused and no activity is started.
        assertEquals("please input firstname and lastname", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);

        type(R.id.et_last_name, "Lovelace");
        type(R.id.et_company, "Analytical");
        tap(R.id.bt_send);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        // The mail carries the form in its text and exactly one log file, shared through the app's
        // FileProvider authority; the last name is also saved in the client preferences.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("FirstName: Ada LastName:Lovelace Company: Analytical"));
        ArrayList<Uri> logs = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, logs.size());
        assertEquals("cn.com.sydator.smartringernew.fileProvider", logs.get(0).getAuthority());
        assertTrue(logs.get(0).getPath().endsWith("/SmARFLog.txt"));
        assertEquals("Lovelace", app.getSharedPreferences("client", Context.MODE_PRIVATE).getString("lastName", null));

        // Cancel and reopen keep the typed values, while Clear empties every field.
        tap(R.id.bt_cancel);
        tap(R.id.bt_send_log);
        assertEquals("Analytical", text(R.id.et_company));
        tap(R.id.bt_clear);
        assertEquals("", text(R.id.et_first_name));
        assertEquals("", text(R.id.et_company));
    }

    @Test
    public void userAndCompanyInformation() {
        launch();
        tap(R.id.bt_about);
        assertEquals("APPS version: v1.0", text(R.id.tv_about_version));
        tap(R.id.bt_user_information);
        assertTrue(text(R.id.tv_model).startsWith("Model: "));
        assertEquals("Software version: 1.0", text(R.id.tv_software_version));
        tap(R.id.bt_cancel);
        tap(R.id.bt_company_information);
        tap(R.id.tv_web);
        assertEquals(Uri.parse("https://www.vendor.example"), shadowOf(activity).getNextStartedActivity().getData());
        tap(R.id.tv_email);
        // The email link also goes through a chooser, and the intent it wraps is ACTION_SEND.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
    }
}
