/*
 * Flattens the "main" section of a nested YAML map into "key.sub[0]=value" lines, and writes a
 * single string value back into the shared Main.yamlConfig by its dotted path. The public set
 * updates that map, then rebuilds the menu tree, then saves, so the tree and the file both show
 * the new value. A save failure is shown in an Err window instead of being thrown.
 */
package space.selvaren.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import space.selvaren.Main;
import space.selvaren.ui.Err;

public class Yaml
{
    private Yaml() {}

    /**
     * Only the value under "main" is walked, so keys start below it. If "main" is missing, the
     * walk gets null and the result is an empty list.
     */
    @SuppressWarnings("unchecked")
    public static List<String> flattenMap(Map<String, Object> yamlMap)
    {
        final List<String> result = new ArrayList<>();
        processNested("", yamlMap.get("main"), result);
        return result;
    }

    @SuppressWarnings("unchecked")
    private static void processNested(String parentKey, Object data, List<String> output)
    {
        if(data instanceof Map<?, ?> map)
        {
            for(Map.Entry<?, ?> entry : map.entrySet())
            {
                final String currentKey = entry.getKey().toString();
                // Top-level keys get no leading dot: {a:{b:1}} gives "a.b=1".
                final String fullKey = parentKey.isEmpty() ? currentKey : parentKey + "." + currentKey;
                processNested(fullKey, entry.getValue(), output);
            }
        }
        else if(data instanceof List<?> list)
        {
            for(int i = 0; i < list.size(); i++)
            {
                final String fullKey = String.format("%s[%d]", parentKey, i);
                processNested(fullKey, list.get(i), output);
            }
        }
        else
        {
            // Null values add no line. An empty string adds the bare key with no "=".
            if(data == null) return;
            final String value = data.toString();
            if(value.isEmpty()) output.add(parentKey);
            else output.add(String.format("%s=%s", parentKey, value));
        }
    }

    public static void set(String path, String value)
    {
        set(Main.yamlConfig, path, value);
        Main.menu.loadTree();
        try
        {
            Main.save();
        }
        catch(IOException e)
        {
            final Err err = new Err();
            err.setMessage(e.getMessage());
            err.setVisible(true);
        }
    }

    @SuppressWarnings("unchecked")
    private static void set(Map<String, Object> yaml, String path, String value)
    {
        final String[] keys = path.split("\\.");
        // split drops trailing empty strings, so only a path made solely of dots, such as ".",
        // gets here.
        if(keys.length == 0) throw new IllegalArgumentException("Invalid path");

        // walks the dotted path, creating missing intermediate maps. A list is entered by the
        // index that follows it, as YamlTree.parse writes it: "main.c.0" and "main.c.[0]" are the
        // first item of c.
        Object current = Main.yamlConfig;
        for(int i = 0; i < keys.length - 1; i++)
        {
            final String key = keys[i];
            final int index = index(current, key);
            final Object node = index >= 0 ? ((List<Object>) current).get(index) : ((Map<String, Object>) current).get(key);

            // Descends into a map, or into a list only when the next key is a valid index of it.
            // Anything else is replaced by a new empty map: a missing key, a scalar, or an
            // out-of-range index. For example, "main.c.5" with a two-item list c turns c into a
            // map that holds key "5".
            if(node instanceof Map || index(node, keys[i + 1]) >= 0)
            {
                current = node;
            }
            else
            {
                final Map<String, Object> newMap = new LinkedHashMap<>();
                if(index >= 0) ((List<Object>) current).set(index, newMap);
                else ((Map<String, Object>) current).put(key, newMap);
                current = newMap;
            }
        }

        final String finalKey = keys[keys.length - 1];
        final int index = index(current, finalKey);
        // A final index replaces an existing list item, so lists never grow here.
        if(index >= 0) ((List<Object>) current).set(index, value);
        else ((Map<String, Object>) current).put(finalKey, value);
    }

    /**
     * The item number that key, "1" or "[1]", names in node, or -1 when node is not a list or has
     * no such item.
     */
    private static int index(Object node, String key)
    {
        // Allowing at most nine digits keeps parseInt within int range.
        if(!(node instanceof List<?> list) || !key.matches("\\d{1,9}|\\[\\d{1,9}]")) return -1;
        // Removing the non-digits turns "[12]" into 12.
        final int index = Integer.parseInt(key.replaceAll("\\D", ""));
        return index < list.size() ? index : -1;
    }
}
