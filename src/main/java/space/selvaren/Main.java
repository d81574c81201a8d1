/*
 * Starts a serial-port tool: it reads config.yml for port settings and an exclude list, opens a
 * YAML save file under saves, starts the Sender thread, registers a Receiver, and then shows the
 * Menu. All state is static and shared: yamlConfig holds the open save, sender.messages is the
 * outgoing queue, and connection is the current port. execute() is the command dispatcher that
 * Receiver calls for frames starting with '/'. The Menu is built before anything is loaded,
 * because load() refreshes its tree.
 */
package space.selvaren;

import com.fazecast.jSerialComm.SerialPort;
import com.formdev.flatlaf.FlatDarkLaf;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.WindowConstants;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

import space.selvaren.eventHandler.Event;
import space.selvaren.task.Receiver;
import space.selvaren.task.Sender;
import space.selvaren.ui.Menu;

public class Main {
    public static final Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
    public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy'-'MM'-'dd'_'HH'.'mm'.'ss'_'SSS");
    public static Menu menu;
    public static List<String> exclude = new ArrayList<>();
    public static final File configFile = new File("config.yml");
    public static Map<String,Object> configConfig;
    public static SerialPortConnection connection;
    public static Sender sender;
    public static File file;
    public static Map<String,Object> yamlConfig;
    public static void main(String[] args) throws IOException {
        FlatDarkLaf.setup();
        menu = new Menu();
        menu.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        // config.yml must exist; if it is missing this throws and main stops before the window
        // appears.
        try (FileReader fileReader = new FileReader(configFile)) {
            configConfig = yaml.load(fileReader);
            // SnakeYAML returns null for an empty document, so an empty config becomes an empty
            // map.
            if (configConfig == null) {configConfig = new LinkedHashMap<>();}
        }
        Object tempConfigValue = configConfig.get("exclude");
        if (tempConfigValue instanceof List) {exclude = (List<String>) tempConfigValue;}
        tempConfigValue = configConfig.get("saves");
        // A string under saves names the save opened at start, read from saves/<name>.yml.
        if (tempConfigValue instanceof String) {open((String) tempConfigValue);}
        sender = new Sender();
        sender.start();
        Event.addEventListener(new Receiver());

        System.out.println("..监听成功！");
        menu.setVisible(true);
    }

    /**
     * Splits on single spaces. A known command with the wrong number of arguments leaves the
     * switch with no effect, while an unknown first word throws.
     */
    public static void execute(String command) throws IOException {
        String[] args = command.split(" ");
        switch (args[0]) {
            case "stop" -> {
                if (args.length > 1) {break;}
                stop();
            }
            case "load" -> {
                if (args.length > 1) {break;}
                load();
            }
            case "save" -> {
                if (args.length > 1) {break;}
                save();
            }
            case "send" -> {
                if (args.length > 1) {break;}
                List<String> strings = space.selvaren.utils.Yaml.flattenMap(yamlConfig);
                // Drops entries with no '=' and entries starting with any exclude prefix; the loop
                // repeats until a pass removes nothing.
                while (strings.removeIf(k -> { if (!k.contains("=")) {return true;} for (String s : exclude) {if (k.startsWith(s)) {return true;}} return false;})) {}
                // The queue is replaced, so any messages still waiting are dropped.
                sender.messages.clear();
                sender.messages.addAll(strings);
            }
            case "received" -> {
                // Needs exactly one argument. Sender puts each sent message back on the queue, so
                // removing it here stops it being resent. For example, received a.b=3 sets
                // main.a.b to 3, and received foo sets main.foo to an empty string.
                if (args.length <= 1 || args.length > 2) {break;}
                sender.messages.remove(args[1]);
                int equalSign = args[1].indexOf("=");
                if (equalSign < 0) {equalSign = args[1].length();}
                String path = "main." + args[1].substring(0,equalSign);
                String value;
                if (equalSign >= args[1].length()) {value = "";}
                else {value = args[1].substring(equalSign + 1);}
                space.selvaren.utils.Yaml.set(path, value);
            }
            case "receive" -> {
                if (args.length > 1) {break;}
                receive();
            }
            case "wave" -> {
                // Each argument must parse as a float: wave 1 2.5 plots [1.0, 2.5], and wave alone
                // passes an empty array. The index in the error message counts from the first
                // argument.
                float[] values = new float[args.length - 1];
                for (int i = 0; i < args.length - 1; i++) {
                    try {values[i] = Float.parseFloat(args[i + 1]);}
                    catch (NumberFormatException _) {throw new IllegalArgumentException("["+i+"]: \""+args[i+1]+"\" not float");}
                }
                menu.oscilloscope().updateData(values);
            }
            default -> throw new IllegalArgumentException("未知指令");
        }
    }
    /**
     * The four settings must be stored as integers in config.yml, or the casts throw. An open
     * connection is closed and the queue cleared before the SerialPortConnection constructor opens
     * the new port.
     */
    public static void connect(SerialPort port) throws IOException {
        port.setBaudRate((int) configConfig.get("BaudRate"));
        port.setNumDataBits((int) configConfig.get("NumDataBits"));
        port.setNumStopBits((int) configConfig.get("NumStopBits"));
        port.setParity((int) configConfig.get("Parity"));
        if (connection != null && connection.isOpen()) {
            connection.close();
            sender.messages.clear();
        }
        connection = new SerialPortConnection(port);
    }
    public static void stop() throws IOException {
        if (connection != null && connection.isOpen()) {connection.close();}
        System.exit(0);
    }

    public static void open(String string) throws IOException {
        // The current save is written first, if it exists, so switching files keeps its edits.
        if (file != null && file.exists()) {save();}
        file = new File("saves", string + ".yml");
        load();
    }

    public static void load() throws IOException {
        // A missing save is created empty, along with the saves directory.
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
        try (FileReader fileReader = new FileReader(file)) {
            yamlConfig = yaml.load(fileReader);
            if (yamlConfig == null) {yamlConfig = new LinkedHashMap<>();}
            // An empty save gets a single main key with a null value, the key that the received
            // command writes under.
            if (yamlConfig.isEmpty()) {yamlConfig.put("main",null);}
        }
        menu.loadTree();
    }
    public static void save() throws IOException {
        // Overwrites the whole file with the current yamlConfig.
        try (FileWriter fileWriter = new FileWriter(file)) {
            yaml.dump(yamlConfig,fileWriter);
        }
    }

    public static void receive() {
        // Queues the command text stored under reveiveCommand; like any sent message, Sender puts
        // it back on the queue after sending.
        sender.messages.add((String) configConfig.get("reveiveCommand"));
    }
}
