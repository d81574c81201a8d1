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
     * Only the subtree under "main" is flattened, so the list is empty without a "main" entry.
     * Example: main {a: {b: 1}, c: [x]} gives "a.b=1" and "c[0]=x".
     */
    @SuppressWarnings("unchecked")
    public static List<String> flattenMap(Map<String, Object> yamlMap)
    {
        final List<String> result = new ArrayList<>();
        processNested("", yamlMap.get("main"), result);
        return result;
    }

    /**
     * Null values add no line, and an empty value adds the bare key without "=".
     */
    @SuppressWarnings("unchecked")
    private static void processNested(String parentKey, Object data, List<String> output)
    {
        if(data instanceof Map<?, ?> map)
        {
            for(Map.Entry<?, ?> entry : map.entrySet())
            {
                final String currentKey = entry.getKey().toString();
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
            if(data == null) return;
            final String value = data.toString();
            if(value.isEmpty()) output.add(String.format("%s", parentKey));
            else output.add(String.format("%s=%s", parentKey, value));
        }
    }

    /**
     * The tree is rebuilt before saving. A failed save shows an error dialog instead of throwing,
     * so the in-memory change is kept.
     */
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

    private static void set(Map<String, Object> yaml, String path, String value)
    {
        // A path of only dots splits into no keys and is rejected.
        final String[] keys = path.split("\\.");
        if(keys.length == 0) throw new IllegalArgumentException("Invalid path");

        // walks the dotted path, creating missing intermediate maps
        Map<String, Object> current = Main.yamlConfig;
        for(int i = 0; i < keys.length - 1; i++)
        {
            final String key = keys[i];
            final Object node = current.get(key);

            if(node instanceof Map mapNode)
            {
                current = mapNode;
            }
            else
            {
                final Map<String, Object> newMap = new LinkedHashMap<>();
                current.put(key, newMap);
                current = newMap;
            }
        }

        final String finalKey = keys[keys.length - 1];
        current.put(finalKey, value);
    }
}
