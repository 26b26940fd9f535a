/*
 * Checks JsonConfig, which backs a settings interface with JSON files: stored values are read,
 * unknown keys are ignored, and a getter with nothing stored gives zero, null or the interface's
 * default method. A setter writes at once, and a list property goes to its own file whose name
 * ends with the property's name. The second job checks that creating ProxySelectorImpl merges the
 * old proxy file into the ProxySelector store and deletes it.
 */
package org.jalvirix.storage.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.jalvirix.updatesys.client.defaultimpl.http.ProxySelectorImpl;
import org.jalvirix.updatesys.client.defaultimpl.http.ProxySelectorSettings;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.net.httpconnection.HTTPProxyStorable;
import org.fenreto.updatev2.UpdateSettings;
import org.junit.jupiter.api.Test;

public class JsonConfigTest {
    /**
     * Has a scalar, a defaulted and a list property, so one interface covers each kind of storage.
     */
    public interface Settings {
        int getCount();

        void setCount(int count);

        default String getName() {
            return "unnamed";
        }

        void setName(String name);

        List<String> getItems();

        void setItems(List<String> items);
    }

    private static File write(final String rel, final String json) throws Exception {
        // Creates the parent folders, since the test folders may not exist yet.
        final File file = Application.getResource(rel);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), json);
        return file;
    }

    @Test
    void filesAndDefaults() throws Exception {
        // The path is given without .json; the key "unknown" has no property and must not stop the
        // file from loading.
        write("testcfg/update.json", "{\"updateServers\":[\"http://127.0.0.1:1\"],\"publicSignatureKey\":\"KEY\",\"unknown\":1}");
        final UpdateSettings update = JsonConfig.create("testcfg/update", UpdateSettings.class);
        assertArrayEquals(new String[] { "http://127.0.0.1:1" }, update.getUpdateServers());
        assertEquals("KEY", update.getPublicSignatureKey());
        // Neither value is in the file, so both come from the defaults.
        assertTrue(update.isAutoUpdateCheckEnabled());
        assertFalse(update.isUpdateGuiAlwaysOnTop());

        final File plain = Application.getResource("cfg/" + Settings.class.getName() + ".json");
        final File items = Application.getResource("cfg/" + Settings.class.getName() + ".items.json");
        // Deletes both files so values from an earlier run cannot leak in.
        plain.delete();
        items.delete();
        final Settings s = JsonConfig.create(Settings.class);
        assertEquals(0, s.getCount());
        assertEquals("unnamed", s.getName());
        assertNull(s.getItems());
        s.setCount(3);
        s.setItems(List.of("a"));
        // The main file holds only count, with whitespace stripped so formatting does not matter,
        // while the items go to the .items.json file.
        assertEquals("{\"count\":3}", Files.readString(plain.toPath()).replaceAll("\\s", ""));
        assertEquals("[\"a\"]", Files.readString(items.toPath()).replaceAll("\\s", ""));
        assertEquals(List.of("a"), s.getItems());
        s.setName("n");
        // A second config on the same path reads "n", so setName wrote the file.
        assertEquals("n", JsonConfig.create("cfg/" + Settings.class.getName(), Settings.class).getName());
    }

    @Test
    void legacyProxyStoreIsMerged() throws Exception {
        final File legacy = write("cfg/http.proxy.json", "{\"type\":\"HTTP\",\"address\":\"127.0.0.9\",\"port\":8080}");
        new ProxySelectorImpl();
        // The old file is removed once merged.
        assertFalse(legacy.exists());
        final ArrayList<HTTPProxyStorable> proxies = JsonConfig.create("cfg/ProxySelector", ProxySelectorSettings.class).getProxies();
        // The merged proxy is the last entry of the list.
        assertEquals("127.0.0.9", proxies.get(proxies.size() - 1).address);
        assertTrue(Files.readString(Application.getResource("cfg/ProxySelector.proxies.json").toPath()).contains("127.0.0.9"));
    }
}
