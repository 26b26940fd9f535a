/*
 * Checks how ParameterParser groups arguments: each switch, written with one or two dashes, takes
 * the following arguments up to the next switch, and an argument before the first switch belongs
 * to no switch.
 */
package org.jalvirix.app.launcher.parameterparser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

public class ParameterParserTest {
    @Test
    public void switchesTakeTheArgumentsUpToTheNextSwitch() throws Exception {
        final ParameterParser pp = new ParameterParser(new String[] { "a", "-selftest", "tmp/x", "/root", "-n", "--focus", "-install", "chat" });
        pp.parse(null);
        // Four switches: selftest, n, focus and install; "a" is not among the keys.
        assertEquals(4, pp.getMap().size());
        assertArrayEquals(new String[] { "tmp/x", "/root" }, pp.getCommandSwitch("selftest").getParameters());
        assertArrayEquals(new String[0], pp.getCommandSwitch("n").getParameters());
        assertArrayEquals(new String[0], pp.getCommandSwitch("focus").getParameters());
        assertArrayEquals(new String[] { "chat" }, pp.getCommandSwitch("install").getParameters());
        assertFalse(pp.hasCommandSwitch("a"));
    }
}
