/*
 * Checks that BleUtil reads the manufacturer data and the 16-bit service UUID out of a raw
 * advertising record as uppercase hex strings, and that it returns null when the record lacks
 * them, is cut short or is null.
 */
package cn.com.sydator.smartringernew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.com.sydator.www.otalibrary.BleUtil;

@RunWith(RobolectricTestRunner.class)
public class BleUtilTest {
    /** Flags, a 16-bit service UUID list (fff0, little-endian), manufacturer data, then padding. */
    private static final byte[] RECORD = {2, 1, 6, 3, 2, (byte) 0xf0, (byte) 0xff, 5, (byte) 0xff, 1, 2, 3, (byte) 0xab, 0, 0};

    @Test
    public void manufacturerDataAndServiceUuidAreReadOutOfTheRecord() {
        // The manufacturer data comes back as its payload bytes in order, while the UUID's two
        // bytes come back swapped from their little-endian order in the record.
        assertEquals("010203AB", BleUtil.getManufacturerData(RECORD));
        assertEquals("FFF0", BleUtil.getServiceUUID(RECORD));
    }

    @Test
    public void recordWithoutThemOrCutShortGivesNull() {
        byte[] flagsOnly = {2, 1, 6, 9, (byte) 0xff, 1};
        assertNull(BleUtil.getManufacturerData(flagsOnly));
        assertNull(BleUtil.getServiceUUID(flagsOnly));
        assertNull(BleUtil.getManufacturerData(null));
    }
}
