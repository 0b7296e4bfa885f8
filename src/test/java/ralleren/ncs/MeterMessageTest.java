/*
 * Checks that meter messages take their fields from the bytes after the first one, and that they
 * throw InvalidMeterMessageException for null or too-short input.
 */
package ralleren.ncs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import ralleren.ncs.taximeter.messages.InvalidMeterMessageException;
import ralleren.ncs.taximeter.messages.MeterBusyNotBusy;
import ralleren.ncs.taximeter.messages.MeterRate;

public class MeterMessageTest {

    @Test
    public void messagesReadTheirBodyAfterTheHeaderAndRejectShortOnes() throws Exception {
        MeterRate rate = new MeterRate(new byte[]{0x52, '3', MeterRate.RATE_ON});
        assertEquals('3', rate.getRate());
        assertEquals(MeterRate.RATE_ON, rate.getRateSwitch_state());
        assertEquals('B', new MeterBusyNotBusy(new byte[]{0x42, 'B'}).getState());

        // A rate message of only two bytes is rejected, so it needs all three; a busy message
        // needs two.
        for (byte[] bytes : new byte[][]{null, {0x52, '3'}})
            assertThrows(InvalidMeterMessageException.class, () -> new MeterRate(bytes));
        for (byte[] bytes : new byte[][]{null, {0x42}})
            assertThrows(InvalidMeterMessageException.class, () -> new MeterBusyNotBusy(bytes));
    }
}
