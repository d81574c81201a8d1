/*
 * Main window of the tool. A toolbar opens the config, connect and about frames. A tree built from
 * Main.yamlConfig fills the input field when a leaf is selected. A read-only log shows coloured
 * tx/rx lines, and an oscilloscope panel sits above a slider that sets its horizontal point count.
 * Input starting with "/" goes to Main.execute; any other input is queued in Main.sender.messages,
 * but only while Main.connection is open. message() and clear() are synchronized on this frame, so
 * appends and clearing never interleave with each other.
 */
package space.selvaren.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import space.selvaren.Main;
import space.selvaren.utils.YamlTree;

public class Menu extends JFrame {
    /**
     * The child frames are created once, together with the menu, and reused on every button press.
     */
    public Config configFrame = new Config();
    public Connect connectFrame = new Connect();
    public About aboutFrame = new About();

    public Menu() {
        initComponents();
    }

    /**
     * Rebuilds the tree and keeps what the user had open. Expanded paths are saved as lists of
     * node names because the fresh nodes are new objects, so old TreePath instances cannot match
     * them. The root is then replaced with YamlTree.getMainNode(Main.yamlConfig), and each saved
     * name list is walked again from the new root.
     */
    public void loadTree() {
        DefaultTreeModel model = (DefaultTreeModel) tree.getModel();

        //记录展开状态
        List<List<String>> expandedPaths = new ArrayList<>();
        TreePath rootPath = new TreePath(model.getRoot());
        // Returns null when the root itself is collapsed, so nothing is recorded in that case.
        Enumeration<TreePath> expanded = tree.getExpandedDescendants(rootPath);
        if (expanded != null) {
            while (expanded.hasMoreElements()) {
                TreePath path = expanded.nextElement();
                List<String> pathNames = new ArrayList<>();
                for (Object node : path.getPath()) {
                    DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) node;
                    // Names come from the user object's toString(), so two sibling nodes with
                    // equal text can't be told apart.
                    pathNames.add(treeNode.getUserObject().toString());
                }
                expandedPaths.add(pathNames);
            }
        }

        //重新加载树
        DefaultMutableTreeNode newRoot = YamlTree.getMainNode(Main.yamlConfig);
        model.setRoot(newRoot);
        // Reloading collapses the whole view, so restoring expansion must come after this step.
        model.reload();

        //恢复展开状态
        for (List<String> pathNames : expandedPaths) {
            DefaultMutableTreeNode currentNode = newRoot;
            boolean isPathValid = true;

            // A saved path is discarded when the root's name has changed, since every saved path
            // starts at the root.
            if (pathNames.isEmpty() || !pathNames.getFirst().equals(newRoot.getUserObject().toString()))
                continue;

            // Example: the saved list ["root","a","b"] moves to the child named "a", then to its
            // child named "b". Among equal names, the first match wins.
            for (String name : pathNames.subList(1, pathNames.size())) {
                boolean found = false;
                for (int i = 0; i < currentNode.getChildCount(); i++) {
                    DefaultMutableTreeNode child = (DefaultMutableTreeNode) currentNode.getChildAt(i);
                    if (child.getUserObject().toString().equals(name)) {
                        currentNode = child;
                        found = true;
                        break;
                    }
                }
                // If any name is missing, the whole path is skipped. Its ancestors are still
                // restored through their own entries, because each expanded node was recorded
                // separately.
                if (!found) {
                    isPathValid = false;
                    break;
                }
            }

            if (isPathValid) {
                tree.expandPath(new TreePath(currentNode.getPath()));
            }
        }
    }

    /**
     * The config frame reloads its contents before it is shown, so it reflects current state each
     * time it opens.
     */
    private void config(ActionEvent e) {
        configFrame.load();
        configFrame.setVisible(true);
    }

    /**
     * The connect frame is reloaded for the same reason before it is shown.
     */
    private void connect(ActionEvent e) {
        connectFrame.load();
        connectFrame.setVisible(true);
    }

    private void about(ActionEvent e) {
        aboutFrame.setVisible(true);
    }

    private void send(ActionEvent e) {
        send();
    }

    /**
     * 发送来自textField1的数据
     */
    public void send() {
        // A leading "/" marks a local command. The text without the slash goes to Main.execute, so
        // "/abc" runs "abc". IO and argument errors appear in an Err dialog instead of
        // propagating.
        if (textField1.getText().startsWith("/")) {
            try {
                Main.execute(textField1.getText().substring(1));
            } catch (IOException | IllegalArgumentException ex) {
                Err err = new Err();
                err.setMessage(ex.getMessage());
                err.setVisible(true);
            }
        } else {
            // Plain text needs an open connection. Otherwise an Err dialog is shown and nothing is
            // queued. The input field is not cleared in either branch.
            if (Main.connection == null || !Main.connection.isOpen()) {
                Err err = new Err();
                err.setMessage("未连接");
                err.setVisible(true);
                return;
            }
            // The text is only queued here; this method does not transmit it itself.
            Main.sender.messages.add(textField1.getText());
        }
    }

    /**
     * Shared text styles for the log: timestamps dark green, sent text dark red, received text
     * blue.
     */
    public static final SimpleAttributeSet timestampStyle = new SimpleAttributeSet();
    public static final SimpleAttributeSet txStyle = new SimpleAttributeSet();
    public static final SimpleAttributeSet rxStyle = new SimpleAttributeSet();

    static {
        StyleConstants.setForeground(timestampStyle, new Color(0, 0x7F, 0));
        StyleConstants.setForeground(txStyle, new Color(0x7F, 0, 0));
        StyleConstants.setForeground(rxStyle, Color.BLUE);
    }

    /**
     * 显示数据
     */
    public synchronized void message(String text, boolean send) {
        //检查显示
        if (send) {
            // send=true marks outgoing text and false marks incoming text. Each direction is
            // dropped silently when its toggle (tx or rx) is off, so hidden traffic is never
            // stored in the log.
            if (!tx.isSelected()) {
                return;
            }
        } else {
            if (!rx.isSelected()) {
                return;
            }
        }

        Document doc = textPane1.getDocument();

        try {
            // Each entry starts with a newline rather than ending with one, so the log opens with
            // an empty line and the last entry has no trailing break.
            doc.insertString(doc.getLength(), "\n", timestampStyle);
            if (timestamp.isSelected()) {
                // The timestamp is the local time of display, formatted by Main.timestampFormat.
                doc.insertString(doc.getLength(), "[" + Main.timestampFormat.format(new Date()) + "] ", timestampStyle);
            }
            doc.insertString(doc.getLength(), text, send ? txStyle : rxStyle);
            //检查文档长度
            if (doc.getLength() > 1024) {
                doc.remove(0, doc.getLength() - 1024);
            }
        } catch (BadLocationException e) {
            // Offsets are always derived from getLength(), so this is not an expected path; it is
            // rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Clears the input field, the whole log and the pending send queue. Text that was queued but
     * not yet sent is lost.
     */
    private synchronized void clear(ActionEvent e) {
        textField1.setText("");
        Document doc = textPane1.getDocument();

        try {
            doc.remove(0, doc.getLength());
        } catch (BadLocationException ex) {
            throw new RuntimeException(ex);
        }

        //清空待发送的数据
        Main.sender.messages.clear();
    }

    /**
     * Only leaf selections fill the input. YamlTree.parse turns the selected path into a key and
     * an optional value, giving "key" when the value is null and "key=value" otherwise. The text
     * goes into the field of the instance held by Main.menu, not necessarily this one.
     */
    private void treeValueChanged(TreeSelectionEvent e) {
        TreePath selectedPath = tree.getSelectionPath();
        if (selectedPath != null) {
            DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) selectedPath.getLastPathComponent();
            // 选中叶子节点时把对应的命令填入输入框
            if (selectedNode.isLeaf()) {
                Map.Entry<String, String> result = YamlTree.parse(selectedPath);
                if (result.getValue() == null) {
                    Main.menu.textField1.setText(result.getKey());
                } else {
                    Main.menu.textField1.setText(result.getKey() + "=" + result.getValue());
                }
            }
        }
    }

    private void thisWindowStateChanged(WindowEvent e) {
    }

    private void sendKeyPressed(KeyEvent e) {
    }

    private void thisKeyPressed(KeyEvent e) {
    }

    private void textField1KeyPressed(KeyEvent e) {
        // Enter in the input field sends, just like the send button.
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            send();
        }
    }

    private void treeTreeCollapsed(TreeExpansionEvent e) {

    }

    /**
     * Before a node collapses, each expanded direct child is collapsed as well. collapsePath
     * raises this same event for that child, so the collapse cascades down the subtree, and
     * re-expanding a node later shows its children closed.
     */
    private void treeTreeWillCollapse(TreeExpansionEvent e) throws ExpandVetoException {
        // 获取被收起的节点
        Object parentNode = e.getPath().getLastPathComponent();

        // 遍历该节点的所有子节点
        TreeModel model = tree.getModel();
        // A leaf has no children to collapse.
        if (model.isLeaf(parentNode)) return;
        int childCount = model.getChildCount(parentNode);

        for (int i = 0; i < childCount; i++) {
            Object childNode = model.getChild(parentNode, i);
            TreePath childPath = e.getPath().pathByAddingChild(childNode);

            // 如果子节点是展开状态，强制收起它
            if (tree.isExpanded(childPath)) {
                tree.collapsePath(childPath);
            }
        }
    }

    private void slider1StateChanged(ChangeEvent e) {
        // The slider is inverted: maxPoints = 1024 - value. The default value 1000 gives 24 points
        // and value 1 gives 1023, so moving right shows fewer, wider-spaced samples.
        panel3.maxPoints = slider1.getMaximum() - slider1.getValue();
    }

    private void slider1PropertyChange(PropertyChangeEvent e) {

    }

    /**
     * Layout: the toolbar is installed as the menu bar and the tree sits on the WEST side. The
     * SOUTH area stacks the log toggles, the scrolling log and the input row. The CENTER holds the
     * oscilloscope above its slider.
     */
    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents  @formatter:off
        toolbar = new JMenuBar();
        config = new JButton();
        connect = new JButton();
        about = new JButton();
        tree = new JTree();
        sendArea = new JPanel();
        menuBar2 = new JMenuBar();
        timestamp = new JToggleButton();
        rx = new JToggleButton();
        tx = new JToggleButton();
        clear = new JButton();
        scrollPane1 = new JScrollPane();
        textPane1 = new JTextPane();
        panel1 = new JPanel();
        send = new JButton();
        textField1 = new JTextField();
        panel2 = new JPanel();
        panel3 = new OscilloscopePanel();
        slider1 = new JSlider();

        //======== this ========
        setIconImage(new ImageIcon(getClass().getResource("/stl4096.png")).getImage());
        setTitle("menu");
        addWindowStateListener(e -> {
            thisWindowStateChanged(e);
        });
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                thisKeyPressed(e);
            }
        });
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        //======== toolbar ========
        {
            toolbar.setPreferredSize(new Dimension(256, 35));
            toolbar.setMaximumSize(new Dimension(512, 35));

            //---- config ----
            config.setText("config");
            config.addActionListener(e -> config(e));
            toolbar.add(config);

            //---- connect ----
            connect.setText("connect");
            connect.addActionListener(e -> connect(e));
            toolbar.add(connect);

            //---- about ----
            about.setText("about");
            about.addActionListener(e -> about(e));
            toolbar.add(about);
        }
        setJMenuBar(toolbar);

        //---- tree ----
        tree.setMaximumSize(new Dimension(25200, 9600));
        tree.setPreferredSize(new Dimension(252, 96));
        // A single click expands or collapses a node.
        tree.setToggleClickCount(1);
        tree.setShowsRootHandles(true);
        tree.addTreeSelectionListener(e -> treeValueChanged(e));
        tree.addTreeExpansionListener(new TreeExpansionListener() {
            @Override
            public void treeExpanded(TreeExpansionEvent e) {

            }

            @Override
            public void treeCollapsed(TreeExpansionEvent e) {
                treeTreeCollapsed(e);
            }
        });
        tree.addTreeWillExpandListener(new TreeWillExpandListener() {
            @Override
            public void treeWillExpand(TreeExpansionEvent e) throws ExpandVetoException {

            }

            @Override
            public void treeWillCollapse(TreeExpansionEvent e) throws ExpandVetoException {
                treeTreeWillCollapse(e);
            }
        });
        contentPane.add(tree, BorderLayout.WEST);

        //======== sendArea ========
        {
            sendArea.setLayout(new BorderLayout());

            //======== menuBar2 ========
            {

                //---- timestamp ----
                timestamp.setText("timestamp");
                // All three log toggles start selected, so both directions appear with timestamps.
                timestamp.setSelected(true);
                menuBar2.add(timestamp);

                //---- rx ----
                rx.setText("rx");
                rx.setSelected(true);
                menuBar2.add(rx);

                //---- tx ----
                tx.setText("tx");
                tx.setSelected(true);
                menuBar2.add(tx);

                //---- clear ----
                clear.setText("clear");
                clear.addActionListener(e -> clear(e));
                menuBar2.add(clear);
            }
            sendArea.add(menuBar2, BorderLayout.NORTH);

            //======== scrollPane1 ========
            {
                // The vertical scrollbar is always shown, so the layout does not shift as the log
                // grows.
                scrollPane1.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
                scrollPane1.setAutoscrolls(true);

                //---- textPane1 ----
                textPane1.setEditable(false);
                textPane1.setMinimumSize(new Dimension(7, 19));
                textPane1.setPreferredSize(new Dimension(7, 190));
                scrollPane1.setViewportView(textPane1);
            }
            sendArea.add(scrollPane1, BorderLayout.CENTER);

            //======== panel1 ========
            {
                panel1.setLayout(new BorderLayout());

                //---- send ----
                send.setText("send");
                send.addActionListener(e -> send(e));
                send.addKeyListener(new KeyAdapter() {
                    @Override
                    public void keyPressed(KeyEvent e) {
                        sendKeyPressed(e);
                    }
                });
                panel1.add(send, BorderLayout.EAST);

                //---- textField1 ----
                textField1.setMinimumSize(new Dimension(490, 34));
                textField1.setPreferredSize(new Dimension(490, 34));
                textField1.addKeyListener(new KeyAdapter() {
                    @Override
                    public void keyPressed(KeyEvent e) {
                        textField1KeyPressed(e);
                    }
                });
                panel1.add(textField1, BorderLayout.CENTER);
            }
            sendArea.add(panel1, BorderLayout.SOUTH);
        }
        contentPane.add(sendArea, BorderLayout.SOUTH);

        //======== panel2 ========
        {
            panel2.setLayout(new BorderLayout());
            panel2.add(panel3, BorderLayout.CENTER);

            //---- slider1 ----
            slider1.setPaintLabels(true);
            // The value is set before the change listener is attached. As a result, panel3 keeps
            // its own initial maxPoints of 256 until the user first moves the slider.
            slider1.setMaximum(1024);
            slider1.setMinimum(1);
            slider1.setValue(1000);
            slider1.addChangeListener(e -> slider1StateChanged(e));
            slider1.addPropertyChangeListener(e -> slider1PropertyChange(e));
            panel2.add(slider1, BorderLayout.SOUTH);
        }
        contentPane.add(panel2, BorderLayout.CENTER);
        setSize(835, 665);
        setLocationRelativeTo(getOwner());
        // JFormDesigner - End of component initialization  //GEN-END:initComponents  @formatter:on
    }

    private JMenuBar toolbar;
    private JButton config;
    private JButton connect;
    private JButton about;
    private JTree tree;
    private JPanel sendArea;
    private JMenuBar menuBar2;
    private JToggleButton timestamp;
    private JToggleButton rx;
    private JToggleButton tx;
    private JButton clear;
    private JScrollPane scrollPane1;
    private JTextPane textPane1;
    private JPanel panel1;
    private JButton send;
    private JTextField textField1;
    private JPanel panel2;
    private OscilloscopePanel panel3;
    private JSlider slider1;
    // JFormDesigner - End of variables declaration  //GEN-END:variables  @formatter:on

    public OscilloscopePanel oscilloscope() {
        return panel3;
    }
}
