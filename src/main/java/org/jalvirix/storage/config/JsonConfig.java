/*
 * Creates one proxy per path and interface and routes every interface call to a Handler that keeps
 * that path's loaded values. A getter resolves in this order: the plain object loaded once, or for
 * other types a cached value or its own file; then the interface's default method; then null or
 * the primitive's zero. A setter updates memory first and then rewrites the whole file that holds
 * its key. Each handler serializes its calls, and proxies and handlers stay cached for the life of
 * the JVM.
 */
package org.jalvirix.storage.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.HashMap;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.utils.Application;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Settings interfaces backed by JSON files under the home. getX/isX read, setX writes and saves.
 * Plain values (primitives, boxes, String, enums, arrays of these) form one object in
 * &lt;path&gt;.json; any other value lives alone in &lt;path&gt;.&lt;key&gt;.json. A file missing in
 * the home is looked up as a class path resource. Unset values come from the interface's default
 * method, else the type's default.
 */
public class JsonConfig {
    /**
     * Keyed by path plus interface name, so the same interface at two paths gets two proxies with
     * separate state, while repeated create calls for one pair share a proxy.
     */
    private static final HashMap<String, Object> CACHE = new HashMap<String, Object>();

    public static <T> T create(final Class<T> iface) {
        // For example, UpdateSettings gets the path cfg/org.fenreto.updatev2.UpdateSettings, and
        // its plain values come from that path plus .json.
        return create("cfg/" + iface.getName(), iface);
    }

    /**
     * Synchronized on the class, so two threads cannot build separate proxies for the same id.
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T> T create(final String path, final Class<T> iface) {
        final String id = path + "|" + iface.getName();
        Object ret = CACHE.get(id);
        if (ret == null) {
            ret = Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface }, new Handler(path));
            CACHE.put(id, ret);
        }
        return (T) ret;
    }

    private static class Handler implements InvocationHandler {
        private final String                  path;
        /**
         * Loaded on the first plain get or set and kept afterwards; later changes to the file on
         * disk are not seen.
         */
        private ObjectNode                    plain;
        /**
         * Holds non-plain values by key, filled by a read or a set. A key whose file is missing
         * stays absent, so it is looked up on disk again at every get.
         */
        private final HashMap<String, Object> others = new HashMap<String, Object>();

        private Handler(final String path) {
            this.path = path;
        }

        @Override
        public synchronized Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
            final String name = method.getName();
            // Object methods never touch the settings: equals compares identity, hashCode is the
            // identity hash, and any other method, such as toString, returns the path.
            if (method.getDeclaringClass() == Object.class) {
                switch (name) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    return path;
                }
            }
            // Any one-argument method whose name starts with set writes. The key drops the prefix,
            // so setUpdateServers stores updateServers.
            if (name.startsWith("set") && args != null && args.length == 1) {
                set(key(name, 3), method.getGenericParameterTypes()[0], args[0]);
                return null;
            }
            // is is tested before get, so both isAutoUpdateCheckEnabled and
            // getAutoUpdateCheckEnabled read the key autoUpdateCheckEnabled.
            final int prefix = name.startsWith("is") ? 2 : name.startsWith("get") ? 3 : 0;
            if (prefix > 0 && (args == null || args.length == 0)) {
                final String key = key(name, prefix);
                final Type type = method.getGenericReturnType();
                final boolean isSet;
                Object value = null;
                if (isPlain(method.getReturnType())) {
                    final JsonNode node = plain().get(key);
                    isSet = node != null;
                    if (isSet) {
                        // The node is converted to the generic return type, so for example a JSON
                        // array fits a String[] return.
                        value = JSonStorage.MAPPER.convertValue(node, JSonStorage.MAPPER.getTypeFactory().constructType(type));
                    }
                } else {
                    // A cached key counts as set with no further file read; otherwise read loads
                    // the key's file into others and reports whether the file was found.
                    isSet = others.containsKey(key) || read(key, type);
                    value = others.get(key);
                }
                // A null value for a primitive return falls through to the defaults, since null
                // cannot unbox; an object return gives the stored null.
                if (isSet && (value != null || !method.getReturnType().isPrimitive())) {
                    return value;
                }
            }
            // Reached when the key is unset, when the name matches no get, is or set form, or for
            // a null primitive. For example, an unset isAutoUpdateCheckEnabled runs the interface
            // body and gives true.
            if (method.isDefault()) {
                return InvocationHandler.invokeDefault(proxy, method, args);
            }
            // Without a default method, void and object returns give null, and primitives give
            // their zero.
            return defaultValue(method.getReturnType());
        }

        private static String key(final String method, final int prefix) {
            // Lowercases only the first character after the prefix, so getURLList gives uRLList.
            return Character.toLowerCase(method.charAt(prefix)) + method.substring(prefix + 1);
        }

        private static boolean isPlain(final Class<?> c) {
            // An array counts as plain by its component type, so String[] and int[] are plain,
            // while a List or a bean is not.
            final Class<?> t = c.isArray() ? c.getComponentType() : c;
            return t.isPrimitive() || t.isEnum() || t == String.class || Number.class.isAssignableFrom(t) || t == Boolean.class || t == Character.class;
        }

        private static Object defaultValue(final Class<?> c) {
            if (!c.isPrimitive() || c == void.class) {
                return null;
            }
            // A new one-element primitive array holds that type's zero, for example 0 for int or
            // false for boolean.
            return Array.get(Array.newInstance(c, 1), 0);
        }

        private File file(final String suffix) {
            return Application.getResource(path + suffix);
        }

        private InputStream open(final String suffix) throws IOException {
            final File file = file(suffix);
            // A file in the home takes precedence over a class path resource of the same relative
            // name; if both are missing the result is null.
            if (file.exists()) {
                return new FileInputStream(file);
            }
            return Application.class.getClassLoader().getResourceAsStream(path + suffix);
        }

        private ObjectNode plain() {
            if (plain == null) {
                JsonNode node = null;
                try {
                    final InputStream is = open(".json");
                    if (is != null) {
                        try {
                            node = JSonStorage.MAPPER.readTree(is);
                        } finally {
                            is.close();
                        }
                    }
                } catch (final IOException e) {
                    e.printStackTrace();
                }
                // A missing, unreadable or non-object file gives an empty object, and an I/O error
                // is only printed.
                plain = node instanceof ObjectNode ? (ObjectNode) node : JSonStorage.MAPPER.createObjectNode();
            }
            return plain;
        }

        private boolean read(final String key, final Type type) {
            try {
                // The key is part of the file name, so for a key proxy the file read is the path
                // plus .proxy.json.
                final InputStream is = open("." + key + ".json");
                if (is == null) {
                    return false;
                }
                try {
                    // The value is cached only after it parses; a failed parse leaves the key
                    // uncached and reports it as unset.
                    others.put(key, JSonStorage.MAPPER.readValue(is, JSonStorage.MAPPER.getTypeFactory().constructType(type)));
                    return true;
                } finally {
                    is.close();
                }
            } catch (final IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        private void set(final String key, final Type type, final Object value) {
            // The raw class of the setter's parameter decides where the value goes, using the same
            // plain test that getters use.
            final Class<?> raw = JSonStorage.MAPPER.getTypeFactory().constructType(type).getRawClass();
            final File file;
            final Object content;
            if (isPlain(raw)) {
                // The whole plain object, including values first read from a class path resource,
                // is written to the home file on every plain set.
                plain().set(key, JSonStorage.MAPPER.valueToTree(value));
                file = file(".json");
                content = plain;
            } else {
                others.put(key, value);
                file = file("." + key + ".json");
                content = value;
            }
            file.getParentFile().mkdirs();
            try {
                JSonStorage.MAPPER.writerWithDefaultPrettyPrinter().writeValue(file, content);
            } catch (final IOException e) {
                // The value in memory has already changed when a write fails and surfaces to the
                // setter's caller.
                throw new UncheckedIOException(e);
            }
        }
    }
}
