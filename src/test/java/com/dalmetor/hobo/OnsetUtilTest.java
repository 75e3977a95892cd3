/*
 * Plain JUnit tests of OnsetUtil's static helpers, without Robolectric: bit extraction, a
 * reversible data scrambling keyed through setPrivateKey, splitting a string into set-data
 * commands, and label filtering.
 */
package com.dalmetor.hobo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.dalmetor.hobo.commands.gateway.SetDataCommand;
import com.google.common.primitives.UnsignedLong;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class OnsetUtilTest {

    @Test
    public void getBitsReadsMostSignificantBitFirst() {
        byte[] data = {(byte) 0xA5, (byte) 0x3C};           // 1010 0101 0011 1100
        // Offsets count from the top bit of the first byte. Bits 0 to 3 of 0xA5 give 0xA, and bits
        // 4 to 11 span both bytes and give 0x53.
        assertEquals(0xA, OnsetUtil.getBits(data, 0, 4).intValue());
        assertEquals(0x53, OnsetUtil.getBits(data, 4, 8).intValue());
        assertEquals(0xA53C, OnsetUtil.getBits(data, 0, 16).intValue());
        // A zero result must be the shared UnsignedLong.ZERO instance, because assertSame checks
        // identity.
        assertSame(UnsignedLong.ZERO, OnsetUtil.getBits(new byte[]{0x0F}, 0, 4));
    }

    @Test
    public void encryptDataTwiceGivesTheInputBack() {
        // The key is static state, so it is set before encryptData and stays set for any later
        // test in the same JVM.
        OnsetUtil.setPrivateKey(0x12345678);
        byte[] plain = "{\"ssid\":\"net\",\"password\":\"secret\"}".getBytes();
        byte[] once = OnsetUtil.encryptData(plain);
        assertFalse(Arrays.equals(plain, once));
        assertArrayEquals(plain, OnsetUtil.encryptData(once));
    }

    @Test
    public void setDataCommandsCarryAtMostElevenBytes() {
        List<SetDataCommand> commands = OnsetUtil.generateSetDataCommands("Greenhouse gateway");  // 18 bytes
        // 18 bytes split as 11 + 7. Each command adds 9 bytes around its payload, giving lengths
        // of 20 and 16.
        assertEquals(2, commands.size());
        assertEquals(9 + 11, commands.get(0).getCommandRequestBytes().length);
        assertEquals(9 + 7, commands.get(1).getCommandRequestBytes().length);
        // Byte 6 of a request holds the packet index, counted from zero.
        assertEquals(1, commands.get(1).getCommandRequestBytes()[6]);   // packet index 1
        // An empty string still yields one command.
        assertEquals(1, OnsetUtil.generateSetDataCommands("").size());
    }

    @Test
    public void filterLabelStringKeepsAllowedCharacters() {
        // The tab and the Greek capital pi are dropped, while letters, digits, space, '#' and '-'
        // are kept. Null gives an empty string.
        assertEquals("Pond #2-east", OnsetUtil.filterLabelString("Pond #2\t-east\u03A0"));
        assertEquals("", OnsetUtil.filterLabelString(null));
    }
}
