/*
 * Launches MainActivity on the PhoneHost setup and checks four things: the main screen's texts,
 * that BleService is started and bound once, that Bluetooth being off leads to an enable request,
 * and that scans are logged to a file on external storage.
 */
package cn.com.sydator.smartringernew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Environment;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import cn.com.sydator.www.otalibrary.BleService;

/** The start of the app and its log. */
public class MainScreenTest extends PhoneHost {

    @Test
    public void startShowsTheMainScreenAndStartsAndBindsTheService() {
        launch();
        assertEquals("v1.0", text(R.id.tv_version));
        // The time may be in 24-hour form or carry AM or PM, depending on the clock setting.
        assertTrue(text(R.id.tv_time).matches("\\d\\d:\\d\\d( [AP]M)?"));
        assertTrue(text(R.id.tv_date).matches("\\w+ \\w+ \\d+, \\d{4}"));
        assertEquals("Device", text(R.id.bt_device));
        assertEquals("About", text(R.id.bt_about));
        assertEquals(BleService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void startWithBluetoothOffAsksForIt() {
        bluetooth(false);
        launch();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void bleStepsAreAppendedToTheLog() throws Exception {
        launch();
        tap(R.id.bt_device);
        tap(R.id.bt_device);
        File log = new File(Environment.getExternalStorageDirectory(), "SmARFErrorLog/SmARFLog.txt");
        String text = new String(Files.readAllBytes(log.toPath()));
        // Splitting with a limit of -1 keeps trailing empty pieces, so the number of pieces minus
        // one counts every occurrence, including one at the very end.
        assertEquals(2, text.split("start scan SmARF-1000", -1).length - 1);
    }
}
