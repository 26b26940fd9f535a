/*
 * Tests how ServerOptions.merge lets a child's set values win over a parent's, how set replaces
 * values outright, and how BooleanTristate.isTrueOrNull reads unset states.
 */
package org.jalvirix.updatesys.transport.exchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.jalvirix.updatesys.transport.exchange.ServerOptions.BooleanTristate;
import org.junit.jupiter.api.Test;

public class ServerOptionsTest {

    @Test
    void mergeLetsTheChildOverrideOnlyWhatItSets() {
        final ServerOptions parent = new ServerOptions();
        parent.setWindows(BooleanTristate.FALSE);
        parent.setLinux(BooleanTristate.TRUE);
        parent.setArch("X86");
        parent.setParentIDList(new HashSet<String>(Set.of("Ext1")));
        final ServerOptions child = new ServerOptions();
        child.setLinux(BooleanTristate.FALSE);
        child.setMac(null);
        child.setArch("");
        child.setParentIDList(new HashSet<String>(Set.of("EXT2")));

        // The parent's windows FALSE stays because the child never sets windows, while the child's
        // linux FALSE wins over the parent's TRUE.
        final ServerOptions merged = ServerOptions.merge(child, parent);
        assertEquals(BooleanTristate.FALSE, merged.getWindows());
        assertEquals(BooleanTristate.FALSE, merged.getLinux());
        // A null Tristate on the child, with nothing on the parent, merges to NOTSET and not to
        // null.
        assertEquals(BooleanTristate.NOTSET, merged.getMac());
        // The child's empty arch counts as unset, so the parent's X86 survives.
        assertEquals("X86", merged.getArch());
        // The ID lists are joined, not replaced, and come back lower-cased: Ext1 and EXT2 give
        // ext1 and ext2.
        assertEquals(Set.of("ext1", "ext2"), merged.getParentIDList());
        // the parent is copied, not changed
        assertEquals(BooleanTristate.TRUE, parent.getLinux());
        assertEquals(Set.of("ext1"), parent.getParentIDList());

        // With one side null, merge returns the other object itself, not a copy.
        assertSame(parent, ServerOptions.merge(null, parent));
        assertSame(child, ServerOptions.merge(child, null));
        // Two empty options leave IDs and arch null, not an empty set or string.
        final ServerOptions noIds = ServerOptions.merge(new ServerOptions(), new ServerOptions());
        assertNull(noIds.getParentIDList());
        assertNull(noIds.getArch());

        // a forced set replaces the IDs, also with none
        final ServerOptions forced = parent.clone();
        forced.set(child);
        assertEquals(Set.of("ext2"), forced.getParentIDList());
        forced.set(new ServerOptions());
        assertNull(forced.getParentIDList());
    }

    @Test
    void booleanTristateRules() {
        // A null reference and NOTSET both count as true, and FALSE counts as false.
        assertTrue(BooleanTristate.isTrueOrNull(null));
        assertTrue(BooleanTristate.isTrueOrNull(BooleanTristate.NOTSET));
        assertFalse(BooleanTristate.isTrueOrNull(BooleanTristate.FALSE));
    }
}
