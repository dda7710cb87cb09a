/*
 * Stand-in for a SeedLink server (SeedLink 3 protocol over TCP), for Slinktool and Streams.
 * It serves the miniSEED files of one folder: INFO STREAMS lists their streams as XML in info
 * packets; STATION, SELECT, DATA, TIME and FETCH are answered OK; after END the records of the
 * selected streams follow as 512-byte data packets (re-cut into 32-bit integer records), then the
 * connection stays open as a live server with no new data would. BYE closes.
 * Start: java -cp "target/classes:target/lib/*" seedlinkserver.SeedLinkServer port folder
 */
package seedlinkserver;

import edu.sc.seis.seisFile.mseed.Blockette1000;
import edu.sc.seis.seisFile.mseed.Btime;
import edu.sc.seis.seisFile.mseed.DataHeader;
import edu.sc.seis.seisFile.mseed.DataRecord;
import edu.sc.seis.seisFile.mseed.SeedRecord;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SeedLinkServer extends Thread {

    static final int RECORD = 512, HEADER = 64;
    final ServerSocket server;
    final File folder;
    final List<Socket> clients = new CopyOnWriteArrayList<>();

    public SeedLinkServer(int port, File folder) throws IOException {
        super("SeedLinkServer");
        server = new ServerSocket(port);
        this.folder = folder;
        setDaemon(true);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public static void main(String[] args) throws IOException {
        SeedLinkServer s = new SeedLinkServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("SeedLink stand-in on port " + s.getPort() + " serving " + s.folder);
        s.run();
    }

    @Override
    public void run() {
        try {
            while (true) {
                Socket sock = server.accept();
                clients.add(sock);
                new Thread(() -> serve(sock), "SeedLink client").start();
            }
        } catch (IOException e) {
            System.out.println("SeedLink stand-in stopped: " + e.getMessage());
        }
    }

    /** Stops listening and ends the open connections. */
    public void close() throws IOException {
        server.close();
        for (Socket s : clients) {
            s.close();
        }
    }

    /** The records of the folder's files, by stream "NET.STA.LOC.CHA". */
    Map<String, List<DataRecord>> readFolder() throws IOException {
        Map<String, List<DataRecord>> streams = new TreeMap<>();
        File[] files = folder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(files[i]))) {
                while (true) {
                    SeedRecord sr = SeedRecord.read(in);
                    if (sr instanceof DataRecord) {
                        DataHeader h = ((DataRecord) sr).getHeader();
                        String key = h.getNetworkCode().trim() + "." + h.getStationIdentifier().trim() + "."
                                + h.getLocationIdentifier().trim() + "." + h.getChannelIdentifier().trim();
                        streams.computeIfAbsent(key, k -> new ArrayList<>()).add((DataRecord) sr);
                    }
                }
            } catch (EOFException eof) {
                // end of this file
            } catch (Exception e) {
                System.out.println("Skipping " + files[i] + ": " + e);
            }
        }
        return streams;
    }

    void serve(Socket sock) {
        try (Socket s = sock; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            Map<String, List<DataRecord>> streams = readFolder();
            Set<String> selected = new HashSet<>();
            String station = null;
            int seq = 0;
            String line;
            while ((line = readLine(in)) != null) {
                String[] w = line.trim().split("\\s+");
                String cmd = w[0].toUpperCase();
                if (cmd.isEmpty()) {
                    continue;
                } else if (cmd.equals("HELLO")) {
                    send(out, "SeedLink v3.1 (stand-in)\r\nstand-in\r\n");
                } else if (cmd.equals("INFO")) {
                    byte[] xml = infoXml(streams).getBytes(StandardCharsets.US_ASCII);
                    for (int off = 0; off < xml.length; off += RECORD - HEADER) {
                        int n = Math.min(RECORD - HEADER, xml.length - off);
                        byte[] chunk = new byte[n];
                        System.arraycopy(xml, off, chunk, 0, n);
                        String head = off + n < xml.length ? "SLINFO *" : "SLINFO  ";
                        out.write(head.getBytes(StandardCharsets.US_ASCII));
                        out.write(record("XX", "INFO", "", "LOG", new Btime(), 0, (byte) 0, chunk, n));
                    }
                    out.flush();
                } else if (cmd.equals("STATION") && w.length > 2) {
                    station = w[2] + "." + w[1];
                    send(out, "OK\r\n");
                } else if (cmd.equals("SELECT") && w.length > 1 && station != null) {
                    // "LLCCC.D": location, channel, then the type.
                    String sel = w[1].replaceAll("\\..*", "");
                    // Selector wildcards such as ? are kept as literal text here, so they match no
                    // stream, unlike SeedLink, which expands them against the station's streams.
                    int c = Math.max(0, sel.length() - 3);
                    selected.add(station + "." + sel.substring(0, c) + "." + sel.substring(c));
                    send(out, "OK\r\n");
                } else if (cmd.equals("DATA") || cmd.equals("TIME") || cmd.equals("FETCH") || cmd.equals("STATION")) {
                    // Arguments of DATA, TIME and FETCH (sequence number, begin and end times) are
                    // ignored and no transfer starts here. In SeedLink's uni-station mode these
                    // commands start the data, and FETCH closes the connection once the buffered
                    // data is sent, while here records come only after END and the connection
                    // stays open.
                    send(out, "OK\r\n");
                } else if (cmd.equals("END")) {
                    for (Map.Entry<String, List<DataRecord>> e : streams.entrySet()) {
                        // Only streams named by SELECT are sent, so a STATION with no SELECT gets
                        // nothing, unlike SeedLink, where it means every stream of that station.
                        if (selected.contains(e.getKey())) {
                            for (DataRecord dr : e.getValue()) {
                                for (byte[] rec : recut(dr)) {
                                    // Sequence numbers restart at 1 on each connection, not taken
                                    // from a server-wide ring.
                                    out.write(String.format("SL%06X", ++seq).getBytes(StandardCharsets.US_ASCII));
                                    out.write(rec);
                                }
                            }
                        }
                    }
                    out.flush();
                } else if (cmd.equals("BYE")) {
                    break;
                } else {
                    send(out, "ERROR\r\n");
                }
            }
        } catch (Exception e) {
            System.out.println("SeedLink client ended: " + e);
        }
    }

    static String infoXml(Map<String, List<DataRecord>> streams) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        f.setTimeZone(Btime.UTC);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><seedlink software=\"SeedLink v3.1 (stand-in)\">");
        String open = null;
        for (Map.Entry<String, List<DataRecord>> e : streams.entrySet()) {
            String[] id = e.getKey().split("\\.", -1);
            if (!(id[0] + "." + id[1]).equals(open)) {
                if (open != null) {
                    sb.append("</station>");
                }
                open = id[0] + "." + id[1];
                sb.append("<station name=\"").append(id[1]).append("\" network=\"").append(id[0]).append("\" description=\"stand-in\">");
            }
            List<DataRecord> recs = e.getValue();
            Btime begin = recs.get(0).getStartBtime(), end = recs.get(recs.size() - 1).getPredictedNextStartBtime();
            sb.append("<stream location=\"").append(id[2]).append("\" seedname=\"").append(id[3]).append("\" type=\"D\" begin_time=\"")
                    .append(f.format(begin.convertToCalendar().getTime())).append(String.format(".%04d", begin.getTenthMilli()))
                    .append("\" end_time=\"").append(f.format(end.convertToCalendar().getTime())).append(String.format(".%04d", end.getTenthMilli()))
                    .append("\"/>");
        }
        if (open != null) {
            sb.append("</station>");
        }
        return sb.append("</seedlink>").toString();
    }

    /** The samples of a record as 512-byte records of 32-bit integers. */
    static List<byte[]> recut(DataRecord dr) throws Exception {
        // Records are decoded and re-encoded as 32-bit integers (encoding 3) in new 512-byte
        // records, where SeedLink forwards the stored records unchanged.
        int[] samples = dr.decompress().getAsInt();
        DataHeader h = dr.getHeader();
        long start = h.getStartBtime().convertToCalendar().getTimeInMillis();
        float rate = dr.getSampleRate();
        List<byte[]> recs = new ArrayList<>();
        int per = (RECORD - HEADER) / 4;
        for (int i = 0; i < samples.length; i += per) {
            int n = Math.min(per, samples.length - i);
            ByteBuffer data = ByteBuffer.allocate(n * 4);
            for (int j = 0; j < n; j++) {
                data.putInt(samples[i + j]);
            }
            Btime t = new Btime(new java.util.Date(start + Math.round(i * 1000.0 / rate)));
            recs.add(record(h.getNetworkCode(), h.getStationIdentifier(), h.getLocationIdentifier(),
                    h.getChannelIdentifier(), t, rate, (byte) 3, data.array(), n));
        }
        return recs;
    }

    /** One 512-byte miniSEED record with blockette 1000. */
    public static byte[] record(String net, String sta, String loc, String chan, Btime start, float rate,
            byte encoding, byte[] data, int numSamples) throws Exception {
        DataHeader h = new DataHeader(1, 'D', false);
        h.setNetworkCode(net.trim());
        h.setStationIdentifier(sta.trim());
        h.setLocationIdentifier(loc.trim());
        h.setChannelIdentifier(chan.trim());
        h.setStartBtime(start);
        h.setNumSamples((short) numSamples);
        h.setSampleRate(rate);
        DataRecord r = new DataRecord(h);
        Blockette1000 b = new Blockette1000();
        b.setEncodingFormat(encoding);
        b.setWordOrder(Blockette1000.SEED_BIG_ENDIAN);
        b.setDataRecordLength((byte) 9);
        r.addBlockette(b);
        r.setData(data);
        r.setRecordSize(RECORD);
        return r.toByteArray();
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\r' || c == '\n') {
                return sb.toString();
            }
            sb.append((char) c);
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    static void send(OutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }
}
