/*
 * Reads a wpa_supplicant config file into nested maps, lets callers read or write string values by
 * key path, and writes the whole structure back. load parses line by line with a stack of maps
 * whose top is the block being filled: "name={" pushes a new map and "}" pops it. Values are kept
 * as the raw text after '=', quotes included. store rewrites the file entirely from the maps, so
 * comment and blank lines are not kept; load has to run first, or store writes out only what was
 * set since.
 */
package ch.schiller.services.embedded.net;

import ch.schiller.commons.Strings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper for the WPA supplicant config file
 * (a hierarchical text config file)
 */
public final class WPASupplicantConfig
{
    private static final Logger LOG = LoggerFactory.getLogger(WPASupplicantConfig.class);

    private final Path wpaConfigFile;
    /**
     * Values are a String, a Map for a nested block, or a List of Maps when a block name repeats.
     */
    private final Map<String, Object> configEntries = new LinkedHashMap<>();

    public final static String SETTING_EAPOL_VERSION = "eapol_version";
    public final static String SETTING_FAST_REAUTH = "fast_reauth";
    public final static String SETTING_COUNTRY = "country";

    public WPASupplicantConfig(final Path wpaConfigFile)
    {
        this.wpaConfigFile = wpaConfigFile;
    }

    @SuppressWarnings("FeatureEnvy")
    public void load() throws IOException
    {
        // Cleared first so a reload replaces the earlier content; a missing file leaves an empty
        // config and raises no error.
        configEntries.clear();
        if (Files.notExists(wpaConfigFile))
        {
            return;
        }

        try (final BufferedReader reader = Files.newBufferedReader(this.wpaConfigFile))
        {
            String line;
            final Deque<Map<String, Object>> configValuesStack = new ArrayDeque<>();
            // The root map is the stack bottom, so top-level lines go into configEntries.
            configValuesStack.push(configEntries);
            while ((line = reader.readLine()) != null)
            {
                parseConfigLine(configValuesStack, line);
            }
        }
    }

    @SuppressWarnings("FeatureEnvy")
    private void parseConfigLine(final Deque<Map<String, Object>> configValuesStack,
            final String configLine)
    {
        final String trimmedLine = configLine.trim();
        // Comment lines are detected on the trimmed line, so indented comments are skipped as
        // well.
        if (Strings.isBlank(configLine) || trimmedLine.startsWith("#"))
        {
            return;
        }
        // A lone "}" closes the current block by popping its map.
        if (Objects.equals(trimmedLine, "}"))
        {
            configValuesStack.pop();
            return;
        }

        // The line is split at the first '=', so a value may itself contain '='; for example,
        // psk="a=b" gives the name psk and the value "a=b" with its quotes.
        final int nameEnd = trimmedLine.indexOf('=');
        if (nameEnd == -1)
        {
            LOG.warn("Cannot parse wpa supplicant config line {} (no '=' found)", configLine);
            return;
        }

        final String name = trimmedLine.substring(0, nameEnd);
        final String value = trimmedLine.substring(nameEnd + 1);
        // A value whose trimmed text starts with '{' opens a nested block; any other value is
        // stored as-is.
        if (!value.trim().startsWith("{"))
        {
            configValuesStack.peek().put(name, value);
        }
        else
        {
            // Nested blocks use a HashMap, so their key order is not kept on store, while
            // top-level entries keep file order. Blocks of the same name (e.g. several networks)
            // are kept in a list, in file order.
            final Map<String, Object> nestedMap = new HashMap<>();
            configValuesStack.peek().merge(name, nestedMap, (earlier, block) -> {
                @SuppressWarnings("unchecked")
                final List<Object> blocks = earlier instanceof List ? (List<Object>) earlier : new ArrayList<>(List.of(earlier));
                blocks.add(block);
                return blocks;
            });
            configValuesStack.push(nestedMap);
            // The rest of the line after '{' is parsed into the new block: "network={" leaves an
            // empty string, which is skipped as blank, while "network={ssid=x" stores ssid in the
            // block.
            parseConfigLine(configValuesStack, value.substring(value.indexOf('{') + 1));
        }
    }

    public void store() throws IOException
    {
        // With only TRUNCATE_EXISTING given, the file is not created, so store throws if it does
        // not exist.
        try (final BufferedWriter writer = Files.newBufferedWriter(this.wpaConfigFile,
                StandardOpenOption.TRUNCATE_EXISTING))
        {
            for (final Map.Entry<String, Object> entry : configEntries.entrySet())
            {
                // Top-level entries are written in LinkedHashMap order, which is file order plus
                // newly set keys at the end.
                writer.append(buildLine(entry.getKey(), entry.getValue()));
            }
        }
    }

    private String buildLine(final String name, final Object value)
    {
        final String valueString;
        if (value instanceof String)
        {
            valueString = (String) value;
        }
        else if (value instanceof List)
        {
            final StringBuilder builder = new StringBuilder();
            for (final Object block : (List<?>) value)
            {
                // Each block in a list is written as its own name={...} entry, repeating the name
                // once per block.
                builder.append(buildLine(name, block));
            }
            return builder.toString();
        }
        else if (value instanceof Map)
        {
            final StringBuilder builder = new StringBuilder("{\n");
            //noinspection unchecked
            for (final Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet())
            {
                // Nested entries are indented two spaces and end with a closing "}" line.
                builder.append("  ").append(buildLine(entry.getKey(), entry.getValue()));
            }
            builder.append("}\n");
            valueString = builder.toString();
        }
        else
        {
            //noinspection ProhibitedExceptionThrown
            throw new UnsupportedOperationException("Unsupported value type " + (value != null
                                                                                 ? value.getClass()
                                                                                 : "<null>"));
        }
        // Example: name country and value CH give "country=CH\n"; a map value gives "network={\n
        // ssid=x\n}\n".
        return String.format("%s=%s\n", name, valueString);
    }

    /**
     * Every path element except the last must name a single existing block: a missing block causes
     * a NullPointerException, and a repeated block name holds a List, so the cast throws
     * ClassCastException.
     */
    public String getStringValue(final String... entryPath)
    {
        Map<String, Object> map = configEntries;
        for (int idx = 0; idx < entryPath.length - 1; ++idx)
        {
            //noinspection unchecked
            map = (Map<String, Object>) map.get(entryPath[idx]);
        }
        // Returns the raw text with its quotes, or null if the key is absent; if the key names a
        // block, the String cast throws.
        return (String) map.get(entryPath[entryPath.length - 1]);
    }

    @SuppressWarnings("FeatureEnvy")
    public void setStringValue(final String value, final String... entryPath)
    {
        Map<String, Object> map = configEntries;
        for (int idx = 0; idx < entryPath.length - 1; ++idx)
        {
            //noinspection unchecked
            map = (Map<String, Object>) map.get(entryPath[idx]);
        }
        if (value == null)
        {
            map.remove(entryPath[entryPath.length - 1]);
        }
        else
        {
            // Replacing an existing key keeps its position in the map, while a new top-level key
            // is added at the end.
            map.put(entryPath[entryPath.length - 1], value);
        }
    }

}
