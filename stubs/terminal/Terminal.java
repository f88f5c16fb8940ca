// Stand-in for the sorting terminal that the app remote-controls over TCP; the real terminal can't be had here.
// It keeps the ten buttons as a definition in the app's format (@DEF nn|column|status|text joined by # @DEF),
// answers the app's commands on its own port and pushes each line typed on standard input to the app's inPort.
// Run: java stubs/terminal/Terminal.java PORT APPHOST APPINPORT [DEFINITION]
package terminal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Terminal {
    public static final String BUILT_IN = "@DEF01|1|1|Fichte#02|1|0|Tanne#03|1|0|L\u00e4rche#04|1|0|Buche"
            + "#05|2|0|Fichte 1.#06|2|0|Ahorn#07|2|0|Fichten 3.#08|3|1|B#09|3|0|C#10|3|0|D@DEF";
    private static final String SELECT = "@STA\\d\\d@STA";

    private final List<String[]> table = new ArrayList<>();
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private ServerSocket server;

    public Terminal(String definition) {
        for (String item : definition.substring(4, definition.length() - 4).split("#")) {
            table.add(item.split("\\|", 4));
        }
    }

    public synchronized String definition() {
        StringJoiner def = new StringJoiner("#", "@DEF", "@DEF");
        for (String[] item : table) {
            def.add(String.join("|", item));
        }
        return def.toString();
    }

    // Button nn becomes selected, the other selectable buttons of its column unselected.
    public synchronized void select(String nn) {
        String[] chosen = table.stream().filter(item -> item[0].equals(nn)).findFirst().orElse(null);
        if (chosen == null || chosen[2].equals("2")) return;
        for (String[] item : table) {
            if (item[1].equals(chosen[1]) && !item[2].equals("2")) item[2] = item == chosen ? "1" : "0";
        }
    }

    public String answer(String command) {
        if (command.matches(SELECT)) {
            select(command.substring(4, 6));
            return command;
        }
        return command.equals("@REFRESH@") ? definition() : "";
    }

    // The app writes its command without a line end and reads answer lines until the connection closes.
    public void start(int port) throws IOException {
        server = new ServerSocket(port);
        new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    String command = readCommand(s.getInputStream());
                    received.add(command);
                    String answer = answer(command);
                    System.out.println("< " + command + "  > " + answer);
                    s.getOutputStream().write((answer + "\n").getBytes(UTF_8));
                } catch (IOException e) {
                    // closed, or the app went away
                }
            }
        }).start();
    }

    public void stop() throws IOException {
        server.close();
    }

    private static String readCommand(InputStream in) throws IOException {
        StringBuilder command = new StringBuilder();
        int c;
        while (!command.toString().matches(SELECT + "|@REFRESH@") && command.length() < 64 && (c = in.read()) >= 0) {
            command.append((char) c);
        }
        return command.toString();
    }

    public void push(String host, int port, String line) throws IOException {
        if (line.matches(SELECT)) select(line.substring(4, 6));
        try (Socket s = new Socket(host, port)) {
            s.getOutputStream().write((line + "\n").getBytes(UTF_8));
        }
    }

    public static void main(String[] args) throws IOException {
        Terminal terminal = new Terminal(args.length > 3 ? args[3] : BUILT_IN);
        terminal.start(Integer.parseInt(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                terminal.push(args[1], Integer.parseInt(args[2]), line);
            } catch (IOException e) {
                System.err.println(e);
            }
        }
    }
}
