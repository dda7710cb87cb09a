// Stand-in for the Kelunji Hub server of Waves' Get From Kelunji Hub (see the class comment).
package khserver;

import com.garderel.fileformat.gecko.RPChange;
import com.garderel.fileformat.gecko.RPFilePart;
import com.garderel.fileformat.gecko.RPSimple;
import com.garderel.fileformat.gecko.RasboraPacket;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Kelunji Hub server (a server that commands recorders in the field). It speaks
 * the packet exchange of fileformat.gecko.KelunjihubConn far enough for the Waves Kelunji Hub
 * dialog: IDENTIFY, the client's IDENT_NL (network and password checked when given), LINK_INIT,
 * then one REQUEST_FILE answered with FILE_PART packets (an INFO part, data parts each waiting
 * for the client's ACK, and an empty closing part). It serves from a folder of minute files
 * named "yyyy-MM-dd HHmm STATION.ext":
 *   "sites"                        the station statuses: a first line with the time of the first
 *                                  box, then "STATION,boxes" with one box a minute for the last
 *                                  BOXES minutes of data ('1' a file is there, '0' none);
 *   "WAVE=STATION,yyyy-MM-dd HHmm" that minute's file (empty when there is none).
 * Start: java -cp "target/classes:target/lib/*" khserver.KhServer port folder [network password]
 */
public class KhServer implements Runnable {

    static final int BOXES = 10;
    static final int PART = 8000;
    static final Pattern MINUTEFILE = Pattern.compile("(\\d{4}-\\d\\d-\\d\\d \\d{4}) ([^ .]+)\\..*");
    static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HHmm");

    final File _folder;
    final String _net, _pass;
    final ServerSocket _server;

    public KhServer(int port, File folder, String net, String pass) throws IOException {
        _folder = folder;
        _net = net;
        _pass = pass;
        _server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return _server.getLocalPort();
    }

    public void close() throws IOException {
        _server.close();
    }

    @Override
    public void run() {
        while (!_server.isClosed()) {
            try {
                Socket s = _server.accept();
                new Thread(() -> serve(s), "hub client").start();
            } catch (IOException e) {
                if (!_server.isClosed()) System.out.println("hub accept: " + e.getMessage());
            }
        }
    }

    void serve(Socket s) {
        try (Socket sock = s) {
            InputStream is = new BufferedInputStream(sock.getInputStream());
            OutputStream os = sock.getOutputStream();
            new RPSimple(RasboraPacket.IDENTIFY).write(os);
            String[] snp = Packet.next(is).ident().split(",", -1);
            if (_net != null && (snp.length != 3 || !snp[1].equals(_net) || !snp[2].equals(_pass))) {
                System.out.println("hub: refused network/password of " + snp[0]);
                new RPSimple(RasboraPacket.NACK).write(os);
                return;
            }
            new RPSimple(RasboraPacket.LINK_INIT).write(os);
            Packet.next(is);                       // the client's ACK
            String name = Packet.next(is).text();  // REQUEST_FILE
            System.out.println("hub: request " + name);
            byte[] file = name.startsWith("sites") ? statuses().getBytes(StandardCharsets.UTF_8) : minute(name);
            sendFile(is, os, name, file);
            while (Packet.next(is) != null) {
                // until the client hangs up
            }
        } catch (IOException e) {
            System.out.println("hub client: " + e.getMessage());
        }
    }

    void sendFile(InputStream is, OutputStream os, String name, byte[] file) throws IOException {
        RPFilePart part = new RPFilePart();
        part.setPayload(0, ("INFO:filename=" + name + ",bytes=" + file.length + ",type=wave").getBytes(StandardCharsets.UTF_8));
        part.write(os);
        Packet.next(is);
        int index = 1;
        for (int from = 0; from < file.length; from += PART, index++) {
            part = new RPFilePart();
            part.setPayload(index, Arrays.copyOfRange(file, from, Math.min(file.length, from + PART)));
            part.write(os);
            Packet.next(is);
        }
        part = new RPFilePart();
        part.setFinishPayload(index);
        part.write(os);
    }

    /** Minute files of the folder: station, then the minutes it has. */
    TreeMap<String, TreeSet<String>> minuteFiles() {
        TreeMap<String, TreeSet<String>> stations = new TreeMap<>();
        String[] names = _folder.list();
        for (String n : names == null ? new String[0] : names) {
            Matcher m = MINUTEFILE.matcher(n);
            if (m.matches()) stations.computeIfAbsent(m.group(2), k -> new TreeSet<>()).add(m.group(1));
        }
        return stations;
    }

    String statuses() {
        TreeMap<String, TreeSet<String>> stations = minuteFiles();
        String last = null;
        for (TreeSet<String> minutes : stations.values()) {
            if (last == null || minutes.last().compareTo(last) > 0) last = minutes.last();
        }
        LocalDateTime first = last == null ? LocalDateTime.now().withSecond(0).withNano(0)
                : LocalDateTime.parse(last, MINUTE).minusMinutes(BOXES - 1);
        StringBuilder sb = new StringBuilder(first.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))).append('\n');
        for (String stn : stations.keySet()) {
            sb.append(stn).append(',');
            for (int i = 0; i < BOXES; i++)
                sb.append(stations.get(stn).contains(first.plusMinutes(i).format(MINUTE)) ? '1' : '0');
            sb.append('\n');
        }
        return sb.toString();
    }

    byte[] minute(String request) throws IOException {
        String[] p = request.substring(request.indexOf('=') + 1).split(",", 2);
        String[] names = _folder.list();
        for (String n : names == null ? new String[0] : names) {
            Matcher m = MINUTEFILE.matcher(n);
            if (p.length == 2 && m.matches() && m.group(2).equals(p[0]) && m.group(1).equals(p[1].trim()))
                return Files.readAllBytes(new File(_folder, n).toPath());
        }
        return new byte[0];
    }

    /** A packet as read here, with the header fields the ident key is made of. */
    static class Packet extends RPSimple {
        Packet(byte id) {
            super(id);
        }

        static Packet next(InputStream is) throws IOException {
            int header = is.read();
            if (header < 0) return null;
            if (header != HEADER_BYTE) throw new IOException("bad header byte " + header);
            Packet p = new Packet((byte) is.read());
            p.read(is);
            return p;
        }

        String text() {
            return new String(_b, StandardCharsets.UTF_8).replace("\0", "");
        }

        String ident() {
            return new String(RPChange.to(_b, RPChange.get(_sourceId, _destId, _timestamp)), StandardCharsets.UTF_8);
        }
    }

    public static void main(String[] args) throws IOException {
        KhServer hub = new KhServer(Integer.parseInt(args[0]), new File(args[1]),
                args.length > 3 ? args[2] : null, args.length > 3 ? args[3] : null);
        System.out.println("Kelunji Hub stand-in on 127.0.0.1:" + hub.getPort() + " serving " + args[1]);
        hub.run();
    }
}
