/*
 * Checks that VolumeHelper.getVolume counts only whole 16-bit little-endian samples within the
 * given length.
 */
package com.lanvatia.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VolumeHelperTest {
    @Test
    public void onlyTheWholeSamplesReadCount() {
        // Samples 16 and -16, then stale bytes from an earlier read.
        byte[] read = { 0x10, 0x00, (byte) 0xF0, (byte) 0xFF, 0x7F, 0x7F, 0x7F };
        double volume = 10 * Math.log10((16 * 16 + 15 * 15) / 2.0);

        assertEquals(volume, VolumeHelper.getVolume(read, 4), 1e-9);
        // Length 5 gives the same volume as 4, so the odd fifth byte is ignored.
        assertEquals(volume, VolumeHelper.getVolume(read, 5), 1e-9);
    }
}
