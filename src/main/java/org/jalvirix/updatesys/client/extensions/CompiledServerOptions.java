/*
 * Builds a tree of ServerOptionNode objects from the manager's stored path-to-JSON entries so
 * options can be looked up by relative file path. The constructor parses each entry and hangs it
 * on the node for its path via getPath and map. Entries whose JSON fails to parse are dropped from
 * the manager, which is then saved. getServerOption walks the same split path as far as nodes
 * exist, so a path with no entry of its own gets its nearest mapped ancestor's options.
 */
package org.jalvirix.updatesys.client.extensions;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.serveroptions.ServerOptionsManager;
import org.jalvirix.updatesys.transport.exchange.ServerOptions;
import org.jalvirix.utils.logging2.LogInterface;

public class CompiledServerOptions extends ServerOptionNode {

    private final ServerOptionsManager manager;
    private final LogInterface         logger;

    public CompiledServerOptions(final ServerOptionsManager serverOptionsManager) {
        super("root");
        this.manager = serverOptionsManager;
        this.logger = manager.getUpdateClient().getLogger();
        final ArrayList<String> removeList = new ArrayList<String>();

        for (final Map.Entry<String, String> e : serverOptionsManager.getAll().entrySet()) {
            final File f = new File(e.getKey());
            try {
                final ServerOptions so = JSonStorage.restoreFromString(e.getValue(), UpdateClient.TYPE_SERVEROPTIONS);
                map(f, so);
            } catch (final RuntimeException e1) {

                logger.log(e1);
                logger.info("Bad Json Format: " + e + "");
                removeList.add(e.getKey());
            }

        }

        // Bad keys are removed only after the loop so the map is not changed while its entry set
        // is being iterated, and save runs only when something was removed.
        if (removeList.size() > 0) {
            for (final String s : removeList) {
                manager.getAll().remove(s);
            }
            try {
                manager.save();
            } catch (final UnsupportedEncodingException e1) {
                logger.log(e1);
            } catch (final IOException e1) {
                logger.log(e1);
            }
        }
    }

    public ServerOptionsManager getManager() {
        return manager;
    }

    private void map(final File f, ServerOptions so) {
        final List<String> path = getPath(f);
        ServerOptionNode node = this;
        for (final String s : path) {
            node = node.getOrCreate(s);
            // At each level the entry's options are merged with what that node already holds, and
            // the result is carried down to the leaf.
            so = merge(so, node.getServerOptions());
        }

        node.setServerOptions(so);
    }

    private List<String> getPath(final File f) {
        File pathFile = f;
        final LinkedList<String> path = new LinkedList<String>();

        // Names are collected from the leaf upward and each is inserted at the front, so
        // "a/b/c.jar" yields [a, b, c.jar]; the list always has at least one element.
        do {
            path.add(0, pathFile.getName());
            pathFile = pathFile.getParentFile();
        } while (pathFile != null);
        return path;
    }

    public ServerOptions getServerOption(final String relPath) {

        final List<String> path = getPath(new File(relPath));
        ServerOptionNode node = this;
        ServerOptionNode newNode = null;
        for (final String s : path) {
            newNode = node.get(s);
            // Stops at the first missing segment; if even the first is missing, the root's options
            // are returned, and the constructor never sets those.
            if (newNode == null) {
                break;
            }
            node = newNode;
        }

        return node.getServerOptions();
    }
}
