/*
 * Builds a Swing tree from a YAML map and turns a selected TreePath back into a dotted path and
 * value. Map keys become nodes, list items become "[i]" nodes, and string values are folded into
 * their parent's label as "key=value". parse strips the root and the brackets to rebuild the path.
 */
package space.selvaren.utils;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class YamlTree
{
    private YamlTree() {}

    @SuppressWarnings("unchecked")
    public static DefaultMutableTreeNode getMainNode(Map<String, Object> yamlMap)
    {
        // The first key in the map's iteration order becomes the root label. An empty map makes
        // next() throw NoSuchElementException.
        final String rootKey = yamlMap.keySet().iterator().next();
        final Object rootValue = yamlMap.get(rootKey);

        final DefaultMutableTreeNode mainNode = new DefaultMutableTreeNode(rootKey);

        if(rootValue instanceof Map)
        {
            buildTree(mainNode, rootValue);
        }
        else if(rootValue != null)
        {
            mainNode.add(new DefaultMutableTreeNode(rootValue.toString()));
        }
        return mainNode;
    }

    @SuppressWarnings("unchecked")
    private static void buildTree(DefaultMutableTreeNode parent, Object data)
    {
        if(data instanceof Map mapData)
        {
            final Map<String, Object> map = (Map<String, Object>) mapData;
            for(Map.Entry<String, Object> entry : map.entrySet())
            {
                final String key = entry.getKey();
                final Object value = entry.getValue();

                final DefaultMutableTreeNode node = new DefaultMutableTreeNode(key);
                parent.add(node);

                buildTree(node, value);
            }
        }
        else if(data instanceof List listData)
        {
            final List<Object> list = (List<Object>) listData;
            for(int i = 0; i < list.size(); i++)
            {
                final DefaultMutableTreeNode node = new DefaultMutableTreeNode("[" + i + "]");
                parent.add(node);
                buildTree(node, list.get(i));
            }
        }
        else if(data instanceof String stringData)
        {
            // A string is appended to the label of its key or index node, not added as a child, so
            // a leaf reads "port=80" or "[1]=x". An empty string keeps the bare label.
            if(stringData.isEmpty()) parent.setUserObject(parent.getUserObject());
            else parent.setUserObject(parent.getUserObject() + "=" + stringData);
        }
    }

    public static Map.Entry<String, String> parse(TreePath path)
    {
        if(path == null) return null;
        final Object[] nodes = path.getPath();
        final StringBuilder pathBuilder = new StringBuilder();
        String value = null;

        // starts at 1 to skip the root node
        for(int i = 1; i < nodes.length; i++)
        {
            final DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes[i];
            final Object userObject = node.getUserObject();

            String segment = "";
            if(userObject instanceof String str)
            {
                // "[0]" becomes "0", but "[1]=x" does not end with "]", so it falls through to the
                // leaf branch and keeps the segment "[1]".
                if(str.startsWith("[") && str.endsWith("]")) segment = str.substring(1, str.length() - 1);

                else if(node.isLeaf() && str.contains("="))
                {
                    // Splitting only at the first "=" keeps any later "=" inside the value. value
                    // stays null when no leaf on the path holds "=".
                    final String[] parts = str.split("=", 2);
                    segment = parts[0].trim();
                    value = parts.length > 1 ? parts[1].trim() : "";
                }
                else segment = str;
            }
            else segment = userObject.toString();

            if(pathBuilder.length() > 0) pathBuilder.append(".");
            pathBuilder.append(segment);
        }

        // For example, the labels root > "c" > "[1]=x" give ("c.[1]", "x").
        return new AbstractMap.SimpleEntry<>(pathBuilder.toString(), value);
    }
}
