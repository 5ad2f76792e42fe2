package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the LED fan (a device): it listens on TCP port 20320 of this machine and speaks the
 * app's protocol. Each message is "C0EEB7C9BAA3", three length bytes (L/323, L/17%19+99,
 * L%323%17+98 for a payload of L bytes), the payload and "C0EEBDF9E5B7"; the bare
 * "C0EEB7C9BAA3C0EEBDF9E5B7" is the handshake. It answers the handshake and every change with its
 * list (payload 0x69: each file's name length and name, then 16 status bytes) and the password
 * request 'r' with 0x72 and the password. Commands: 'a' power, 'c' next, 'd' previous, 'e' play or
 * pause, 'g' play once, 'h' loop, 'B'+n play item n, 'A'+n delete item n, 'i'+m colour mode,
 * 'j' format, 'k' clear, 'l'/'m' brightness down/up, 'p'/'q' rotate, 'C'+n play duration limit,
 * 's'+length+name+password Wi-Fi, 'b'+four bytes clock. An upload comes on a connection of its
 * own: 'F'+name starts a file, 'D' frame data and 'M' its MP3 are appended, 'E' ends it; the file
 * is kept under its name in the folder (the MP3 beside it), and the list goes to every connection.
 * Every command it acts on is printed.
 *
 * Run: java -cp target/classes standin.FanStandIn FOLDER [PORT]
 */
public class FanStandIn implements Closeable {

    public static final int PORT = 20320;
    private static final byte[] START = "C0EEB7C9BAA3".getBytes();
    private static final byte[] END = "C0EEBDF9E5B7".getBytes();
    private static final Charset NAMES = Charset.forName("GB2312");

    private final File folder;
    private final ServerSocket server;
    private final List<String> files = new ArrayList<>();
    private final List<OutputStream> clients = new CopyOnWriteArrayList<>();
    /** Current item, device type, audio, power, brightness, loop, pause, clock, 8 spare. */
    public final byte[] status = {0, 1, 1, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0};
    public volatile String wifiName = "3DFAN0001";
    public volatile String password = "12345678";
    public volatile int colorMode, rotation, durationLimit, clockSeconds = -1;
    public final byte[] clock = new byte[3];

    public FanStandIn(File folder, int port) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        String[] names = folder.list((dir, name) -> !name.endsWith(".mp3"));
        if (names != null) {
            Arrays.sort(names);
            files.addAll(Arrays.asList(names));
        }
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 8);
        Thread acceptor = new Thread(this::accept, "fan-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        new FanStandIn(new File(args.length > 0 ? args[0] : "fan-files"), args.length > 1 ? Integer.parseInt(args[1]) : PORT);
        System.out.println("fan stand-in listening on 127.0.0.1:" + (args.length > 1 ? args[1] : PORT));
        Thread.sleep(Long.MAX_VALUE);
    }

    public synchronized List<String> files() {
        return new ArrayList<>(files);
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (OutputStream out : clients) {
            out.close();
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread reader = new Thread(() -> serve(socket), "fan-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        OutputStream out = null;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            out = s.getOutputStream();
            clients.add(out);
            ByteArrayOutputStream upload = null;
            ByteArrayOutputStream mp3 = null;
            String uploadName = null;
            byte[] marker = new byte[12];
            while (true) {
                in.readFully(marker);
                byte[] length = new byte[3];
                in.readFully(length);
                if (length[1] < 99) {
                    // No length bytes: the rest of the end marker, so this is the handshake.
                    in.readFully(new byte[9]);
                    System.out.println("fan: handshake");
                    send(out, list());
                    continue;
                }
                int size = (length[0] & 0xFF) * 323 + (length[1] - 99) * 17 + (length[2] - 98);
                byte[] payload = new byte[size];
                in.readFully(payload);
                in.readFully(marker);
                char type = (char) payload[0];
                byte[] data = Arrays.copyOfRange(payload, 1, payload.length);
                if (type == 'F') {
                    uploadName = new String(data, NAMES);
                    upload = new ByteArrayOutputStream();
                    mp3 = new ByteArrayOutputStream();
                    System.out.println("fan: receiving " + uploadName);
                } else if (type == 'D' && upload != null) {
                    upload.write(data);
                } else if (type == 'M' && mp3 != null) {
                    mp3.write(data);
                } else if (type == 'E' && upload != null) {
                    store(uploadName, upload.toByteArray(), mp3.toByteArray());
                    upload = null;
                    broadcastList();
                } else if (type == 'r') {
                    System.out.println("fan: password asked");
                    send(out, ("r" + password).getBytes());
                } else if (command(type, data)) {
                    broadcastList();
                }
            }
        } catch (IOException e) {
            // The connection closed.
        } finally {
            clients.remove(out);
        }
    }

    private synchronized void store(String name, byte[] frames, byte[] mp3) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
            out.write(frames);
        }
        if (mp3.length > 0) {
            try (FileOutputStream out = new FileOutputStream(new File(folder, name.replaceAll("\\.bin$", "") + ".mp3"))) {
                out.write(mp3);
            }
        }
        if (!files.contains(name)) {
            files.add(name);
        }
        System.out.println("fan: stored " + name + " (" + frames.length + " bytes" + (mp3.length > 0 ? ", mp3 " + mp3.length + " bytes" : "") + ")");
    }

    /** Acts on a command; true when the list or the status bytes changed. */
    private synchronized boolean command(char type, byte[] data) {
        int count = files.size();
        boolean changed = true;
        switch (type) {
            case 'a': status[3] = (byte) (status[3] == 0 ? 1 : 0); break;
            case 'c': status[0] = (byte) (count == 0 ? 0 : (status[0] + 1) % count); break;
            case 'd': status[0] = (byte) (count == 0 ? 0 : (status[0] + count - 1) % count); break;
            case 'e': status[6] = (byte) (status[6] == 0 ? 1 : 0); break;
            case 'g': status[5] = 0; break;
            case 'h': status[5] = 1; break;
            case 'B': status[0] = data[0]; status[6] = 0; break;
            case 'A':
                if (data[0] >= 0 && data[0] < count) {
                    String name = files.remove(data[0]);
                    new File(folder, name).delete();
                    if (status[0] >= files.size()) {
                        status[0] = 0;
                    }
                }
                break;
            case 'i': colorMode = data[0]; changed = false; break;
            case 'j':
            case 'k':
                for (String name : files) {
                    new File(folder, name).delete();
                }
                files.clear();
                status[0] = 0;
                break;
            case 'l': status[4] = (byte) Math.min(2, status[4] + 1); break;
            case 'm': status[4] = (byte) Math.max(0, status[4] - 1); break;
            case 'p': rotation = (rotation + 1) % 4; changed = false; break;
            case 'q': rotation = (rotation + 3) % 4; changed = false; break;
            case 'C': durationLimit = data[0] & 0xFF; changed = false; break;
            case 's':
                int nameLength = data[0];
                wifiName = new String(data, 1, nameLength);
                password = new String(data, 1 + nameLength, data.length - 1 - nameLength);
                changed = false;
                break;
            case 'b':
                if (data[3] == 0 || data[3] == 1) {
                    clockSeconds = (data[0] & 0xFF) | (data[1] & 0xFF) << 8 | (data[2] & 0xFF) << 16;
                } else {
                    clock[Math.min(2, Math.max(0, data[3] - 2))] = data[0];
                }
                changed = false;
                break;
            default:
                System.out.println("fan: unknown command " + type);
                return false;
        }
        System.out.println("fan: command " + type + (data.length > 0 ? " " + Arrays.toString(data) : ""));
        return changed;
    }

    private synchronized byte[] list() {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        payload.write(0x69);
        for (String name : files) {
            byte[] bytes = name.getBytes(NAMES);
            payload.write(bytes.length);
            payload.write(bytes, 0, bytes.length);
        }
        payload.write(status, 0, status.length);
        return payload.toByteArray();
    }

    private void broadcastList() {
        byte[] list = list();
        for (OutputStream out : clients) {
            try {
                send(out, list);
            } catch (IOException e) {
                clients.remove(out);
            }
        }
    }

    private static void send(OutputStream out, byte[] payload) throws IOException {
        int l = payload.length;
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.write(START);
        message.write(new byte[]{(byte) (l / 323), (byte) (l / 17 % 19 + 99), (byte) (l % 323 % 17 + 98)});
        message.write(payload);
        message.write(END);
        synchronized (out) {
            out.write(message.toByteArray());
            out.flush();
        }
    }
}
