/*
 * A tree node that is itself a map from child name to child node, holding a name, a parent link
 * and the ServerOptions in effect at that point. Children made by getOrCreate start with their
 * parent's options. setServerOptions pushes a new value down the subtree by merging it into each
 * child's existing options.
 */
package org.jalvirix.updatesys.client.extensions;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.updatesys.transport.exchange.ServerOptions;
import org.jalvirix.utils.StringUtils;

public class ServerOptionNode extends HashMap<String, ServerOptionNode> {
    private String            name;
    private ServerOptions     serverOptions;
    private ServerOptionNode  parent;

    public ServerOptionNode getParent() {
        return parent;
    }

    public ServerOptions getServerOptions() {
        return serverOptions;
    }

    public ServerOptionNode(final String s) {
        name = s;
    }

    protected ServerOptions merge(final ServerOptions child, final ServerOptions parent) {
        return ServerOptions.merge(child, parent);
    }

    public ServerOptionNode getOrCreate(final String s) {
        ServerOptionNode ret = super.get(s);
        if (ret == null) {

            ret = new ServerOptionNode(s);
            ret.setParent(this);
            // A new child starts with the parent's current options, so a path without its own
            // entry still resolves to its ancestor's settings.
            ret.setServerOptions(getServerOptions());

            put(s, ret);

        }
        return ret;
    }

    public String toPath() {
        final StringBuilder sb = new StringBuilder();
        final ArrayList<String> path = new ArrayList<String>();
        ServerOptionNode node = this;
        do {
            path.add(0, node.getName());
            node = node.getParent();
        } while (node != null);

        // Each name gets a leading separator, so root, a, b becomes "/root/a/b" where
        // File.separator is "/".
        for (final String s : path) {
            sb.append(File.separator);
            sb.append(s);
        }

        return sb.toString();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(StringUtils.fillPost(toPath(), " ", 128)).append(" = ");
        sb.append(JSonStorage.toString(getServerOptions())).append("\r\n");
        // Recursion prints the subtree depth-first, one line per node, in HashMap order.
        for (final Map.Entry<String, ServerOptionNode> s : entrySet()) {
            sb.append(s.getValue().toString());
        }
        return sb.toString();
    }

    private String getName() {
        return name;
    }

    private void setParent(final ServerOptionNode serverOptionNode) {
        parent = serverOptionNode;

    }

    public void setServerOptions(final ServerOptions so) {
        serverOptions = so;
        for (final Map.Entry<String, ServerOptionNode> e : entrySet()) {
            // Each child's merge result becomes the parent value for its own children, so the
            // change reaches every descendant.
            e.getValue().setServerOptions(merge(e.getValue().getServerOptions(), so));
        }
    }
}
