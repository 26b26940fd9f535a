/*
 * Wraps one shared Jackson ObjectMapper that ignores unknown properties when reading and writes
 * empty beans instead of failing on them. Reads from and writes to strings throw
 * UncheckedIOException on error, whereas a file read falls back to a default.
 */
package org.jalvirix.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.jalvirix.utils.Application;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * JSON through Jackson. Parse and write errors are thrown as UncheckedIOException.
 */
public class JSonStorage {
    /**
     * Shared with JsonConfig, so changing these features changes how every settings file is read
     * and written.
     */
    public static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    public static <T> T restoreFromString(final String json, final TypeRef<T> type) {
        try {
            // The type captured by the TypeRef keeps its generic arguments, so for example
            // String[] or List<String> is built as that type rather than a raw one.
            return MAPPER.readValue(json, MAPPER.getTypeFactory().constructType(type.getType()));
        } catch (final JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String toString(final Object o) {
        try {
            // Pretty printed, unlike serializeToJson, which writes compact single-line JSON.
            return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(o);
        } catch (final JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String serializeToJson(final Object o) {
        try {
            return MAPPER.writeValueAsString(o);
        } catch (final JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads relPath (relative to the home) as the type of def; def when the file is missing or
     * unreadable.
     */
    @SuppressWarnings("unchecked")
    public static <T> T restoreFromFile(final String relPath, final T def) {
        final File file = Application.getResource(relPath);
        // A null def returns null without touching the file, because its class is needed to choose
        // the type to read.
        if (def == null || !file.exists()) {
            return def;
        }
        try {
            // The runtime class of def is the read type, so generic arguments of def's declared
            // type play no part.
            final T ret = (T) MAPPER.readValue(file, def.getClass());
            // A file that holds JSON null yields def.
            return ret == null ? def : ret;
        } catch (final IOException e) {
            // Parse and read failures are swallowed and give def.
            return def;
        }
    }
}
