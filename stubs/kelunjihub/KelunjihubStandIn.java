/*
 * Stand-in for the kelunjihub program (the Kelunji Hub that talks to Gecko recorders), which Streams
 * starts as "kelunjihub --streams", watches and restarts (streams.KelunjiHub). The shell script
 * stubs/kelunjihub/kelunjihub runs this class; the "kelunjihub" setting of
 * ~/eqsuitefiles/streams/settings/kelunjihub.props points Streams at that script.
 * Like the hub it works through the files of ~/eqsuitefiles/streams:
 *  - it replays the recorders of a folder of sample data (the "samples" property): the miniSEED
 *    records of its .ms files, re-timed to follow on from the last ones sent, go into the monitor
 *    folder (the "monitordir" setting) as they fall due, so the data runs live, and so do the
 *    recorder's triggers of its .trig.xml files when the replay reaches their time;
 *  - a recorder with settings (<station>.<serial>.ss in the sample folder) is reported connected
 *    (transactions/sites/<net>/<station>.<serial>, touched every 10 s), its settings are kept in
 *    download/<station>.<serial>/settings.ss and sent to the monitor folder each minute, where Streams
 *    reads them, and so is its state-of-health histogram (<station>.<serial>.histo, its rows dated now);
 *  - it answers the requests queued in upload/<station>.<serial>/: backfill_*.pkt asks for one minute,
 *    written from the data sent in the last 70 minutes to the "archive1" path of that minute +
 *    ".ms.zip" (or ".backfill.txt" telling that it failed); "8A key=value" changes a setting; every
 *    request handled is renamed to *.sent.00;
 *  - it writes settings/khversion and settings/khhistory.
 * It ends when the process that started it ends.
 */
package kelunjihub;

import com.garderel.props.HubProps;
import com.garderel.util.PropertyFile;
import com.garderel.util.SeisCalendar;

import edu.sc.seis.seisFile.mseed.Btime;
import edu.sc.seis.seisFile.mseed.DataRecord;
import edu.sc.seis.seisFile.mseed.SeedRecord;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class KelunjihubStandIn {

    static final String BASE = PropertyFile.STREAMS_DIR;
    static final Pattern BACKFILL = Pattern.compile("(\\d{4}-\\d{2}-\\d{2} \\d{4})");
    static final Pattern SETTING = Pattern.compile("^8A ([^ ?=]+)=(.*)$");
    static final Pattern TRIGGER = Pattern.compile("<trigger>.*?</trigger>", Pattern.DOTALL);
    static final DateTimeFormatter TRIGGER_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HHmm ss.SSS");

    /** one replayed channel: its sample records and when the next one starts (epoch seconds) */
    static class Stream {
        final List<DataRecord> records = new ArrayList<>();
        /** each record's own start in the sample (epoch seconds) */
        final List<Double> sampleStarts = new ArrayList<>();
        /** the triggers of this channel: sample time (epoch seconds) and the trigger's text */
        final List<Object[]> triggers = new ArrayList<>();
        int next = 0;
        double start;
    }

    final Map<String, Stream> _streams = new TreeMap<>();
    /** station.serial to station, network */
    final Map<String, String[]> _recorders = new LinkedHashMap<>();
    final File _samples;
    final File _monitor;
    /** records sent in the last 70 minutes, by station: start (epoch ms) and bytes */
    final Map<String, List<Object[]>> _sent = new TreeMap<>();
    final HubProps _props = new HubProps(HubProps.KH_PROPS_PATH);

    public KelunjihubStandIn(File samples) throws IOException {
        _samples = samples;
        if (new File(_props.getPath()).isFile()) _props.load();
        _monitor = new File(_props.getPath("monitordir", BASE + "monitor"));
        _monitor.mkdirs();
        double now = System.currentTimeMillis() / 1000.0;
        File[] files = samples.listFiles();
        if (files == null) throw new IOException("No sample folder " + samples);
        for (File f : files) {
            if (f.getName().endsWith(".ms")) readRecords(f, now - 60);
            if (f.getName().endsWith(".ss")) addRecorder(f);
        }
        for (File f : files) {
            if (f.getName().endsWith(".trig.xml")) readTriggers(f);
        }
        write("settings/khversion", "0.1-standin\n");
        write("settings/khhistory", "0.1-standin  Kelunji Hub stand-in: replays the sample recorders of " + samples + "\n");
    }

    private void readRecords(File f, double start) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)))) {
            while (true) {
                SeedRecord sr = SeedRecord.read(in);
                if (sr instanceof DataRecord) {
                    DataRecord dr = (DataRecord) sr;
                    String key = dr.getHeader().getNetworkCode().trim() + "." + dr.getHeader().getStationIdentifier().trim()
                            + "." + dr.getHeader().getLocationIdentifier().trim() + "." + dr.getHeader().getChannelIdentifier().trim();
                    Stream s = _streams.computeIfAbsent(key, k -> new Stream());
                    s.start = start;
                    s.records.add(dr);
                    s.sampleStarts.add(dr.getHeader().getStartBtime().convertToCalendar().getTimeInMillis() / 1000.0);
                }
            }
        } catch (EOFException end) {
            // all records read
        } catch (Exception e) {
            throw new IOException("Cannot read " + f + ": " + e.getMessage(), e);
        }
    }

    private void readTriggers(File f) throws IOException {
        Matcher m = TRIGGER.matcher(Files.readString(f.toPath()));
        while (m.find()) {
            String t = m.group();
            String key = element(t, "network") + "." + element(t, "station") + "." + element(t, "location") + "." + element(t, "channel");
            Stream s = _streams.get(key);
            if (s != null) {
                double when = LocalDateTime.parse(element(t, "time"), TRIGGER_TIME).toEpochSecond(ZoneOffset.UTC)
                        + Double.parseDouble(element(t, "time").substring(16)) % 1;
                s.triggers.add(new Object[] { when, t });
            }
        }
    }

    private static String element(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1).trim() : "";
    }

    private void addRecorder(File ss) throws IOException {
        String stnId = ss.getName().substring(0, ss.getName().length() - 3);
        String text = Files.readString(ss.toPath());
        Matcher m = Pattern.compile("\"network_code\"=\"([^\"]*)\"").matcher(text);
        String net = m.find() ? m.group(1) : "__";
        _recorders.put(stnId, new String[] { stnId.substring(0, stnId.indexOf('.')), net });
        File settings = new File(BASE + "download/" + stnId + "/settings.ss");
        if (!settings.exists()) {
            settings.getParentFile().mkdirs();
            Files.copy(ss.toPath(), settings.toPath());
        }
        sendSettings(stnId);
    }

    /** the recorder's settings go to Streams through the monitor folder */
    private void sendSettings(String stnId) throws IOException {
        moveIn(Files.readAllBytes(new File(BASE + "download/" + stnId + "/settings.ss").toPath()), stnId + ".ss");
    }

    private void sendHistogram(String stnId) throws IOException {
        File f = new File(_samples, stnId + ".histo");
        if (!f.isFile()) return;
        String now = LocalDateTime.now(ZoneOffset.UTC).withNano(0).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        String text = Files.readString(f.toPath()).replaceAll("(?m)^2\\d{3}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d", now);
        moveIn(text.getBytes(StandardCharsets.UTF_8), stnId + "_" + System.currentTimeMillis() + ".histo");
    }

    private void write(String path, String text) throws IOException {
        File f = new File(BASE + path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** written beside the monitor folder, then moved in whole */
    private void moveIn(byte[] bytes, String name) throws IOException {
        File tmp = new File(_monitor.getParentFile(), "kelunjihub.tmp");
        Files.write(tmp.toPath(), bytes);
        Files.move(tmp.toPath(), new File(_monitor, name).toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    public void run() throws Exception {
        System.out.println("kelunjihub stand-in: " + _streams.size() + " channels from " + _samples + " to " + _monitor);
        long lastTouch = 0;
        int touches = 0;
        while (true) {
            sendDueRecords();
            long now = System.currentTimeMillis();
            if (now - lastTouch > 10000) {
                lastTouch = now;
                boolean resend = ++touches % 6 == 0; // the settings again each minute
                for (Map.Entry<String, String[]> r : _recorders.entrySet()) {
                    File f = new File(BASE + "transactions/sites/" + r.getValue()[1] + "/" + r.getKey());
                    f.getParentFile().mkdirs();
                    if (!f.createNewFile()) f.setLastModified(now);
                    if (resend) {
                        sendSettings(r.getKey());
                        sendHistogram(r.getKey());
                    }
                }
            }
            answerRequests();
            Thread.sleep(1000);
        }
    }

    /** the records whose end has passed, one file a station */
    void sendDueRecords() throws Exception {
        double now = System.currentTimeMillis() / 1000.0;
        Map<String, ByteArrayOutputStream> files = new TreeMap<>();
        StringBuilder triggers = new StringBuilder();
        for (Stream s : _streams.values()) {
            if (s.start < now - 600) s.start = now - 60; // after a pause, go on from a minute ago
            while (true) {
                DataRecord dr = s.records.get(s.next);
                double dur = dr.getHeader().getNumSamples() / dr.getHeader().getSampleRate();
                if (s.start + dur > now) break;
                double sampleStart = s.sampleStarts.get(s.next);
                for (Object[] t : s.triggers) {
                    double when = (Double) t[0];
                    if (when >= sampleStart && when < sampleStart + dur) {
                        String live = LocalDateTime.ofEpochSecond(0, 0, ZoneOffset.UTC)
                                .plusNanos((long) ((s.start + when - sampleStart) * 1e9)).format(TRIGGER_TIME);
                        triggers.append(((String) t[1]).replaceAll("<time>.*?</time>", "<time>" + live + "</time>")).append("\n");
                    }
                }
                dr.getHeader().setStartBtime(new Btime(s.start));
                byte[] b = dr.toByteArray();
                String stn = dr.getHeader().getStationIdentifier().trim();
                files.computeIfAbsent(stn, k -> new ByteArrayOutputStream()).write(b);
                _sent.computeIfAbsent(stn, k -> new ArrayList<>()).add(new Object[] { (long) (s.start * 1000), b });
                s.start += dur;
                s.next = (s.next + 1) % s.records.size();
            }
        }
        for (Map.Entry<String, ByteArrayOutputStream> f : files.entrySet()) {
            moveIn(f.getValue().toByteArray(), f.getKey() + "_" + System.currentTimeMillis() + ".ms");
        }
        if (triggers.length() > 0) moveIn(triggers.toString().getBytes(StandardCharsets.UTF_8), "trig_" + System.currentTimeMillis() + ".trig.xml");
        long old = System.currentTimeMillis() - 70 * 60000L;
        for (List<Object[]> l : _sent.values()) l.removeIf(o -> (Long) o[0] < old);
    }

    void answerRequests() throws IOException {
        File[] dirs = new File(BASE + "upload").listFiles();
        if (dirs == null) return;
        for (File dir : dirs) {
            File[] pkts = dir.listFiles((d, n) -> n.endsWith(".pkt"));
            if (pkts == null) continue;
            for (File pkt : pkts) {
                String text = Files.readString(pkt.toPath()).trim();
                String stnId = dir.getName();
                System.out.println("kelunjihub: " + stnId + " <- " + text);
                try {
                    if (pkt.getName().startsWith("backfill_")) {
                        Matcher m = BACKFILL.matcher(text);
                        if (m.find()) backfill(stnId, m.group(1));
                    } else {
                        Matcher m = SETTING.matcher(text);
                        if (m.find()) setting(stnId, m.group(1), m.group(2).trim());
                    }
                } catch (IOException e) {
                    System.out.println("kelunjihub: cannot answer " + pkt + ": " + e.getMessage());
                }
                pkt.renameTo(new File(pkt.getPath() + ".sent.00"));
            }
        }
    }

    /** one minute of the data sent, in the archive as the hub names it */
    void backfill(String stnId, String minuteText) throws IOException {
        String[] r = _recorders.get(stnId);
        String stn = r != null ? r[0] : stnId.substring(0, stnId.indexOf('.'));
        String net = r != null ? r[1] : "";
        String id = stnId.substring(stnId.indexOf('.') + 1);
        SeisCalendar cal = new SeisCalendar(minuteText);
        String base = _props.getArchivePath(1, cal, stn, net, id);
        long from = cal.getMillisec();
        ByteArrayOutputStream ms = new ByteArrayOutputStream();
        for (Object[] o : _sent.getOrDefault(stn, new ArrayList<>())) {
            long t = (Long) o[0];
            if (t >= from && t < from + 60000) ms.write((byte[]) o[1]);
        }
        new File(base + ".ms.zip").getParentFile().mkdirs();
        if (ms.size() == 0) {
            Files.write(new File(base + ".backfill.txt").toPath(), ("Fail. no data from " + stnId + " at " + minuteText).getBytes());
            return;
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(base + ".ms.zip"))) {
            zip.putNextEntry(new ZipEntry(new File(base).getName() + ".ms"));
            zip.write(ms.toByteArray());
            zip.closeEntry();
        }
        System.out.println("kelunjihub: wrote " + base + ".ms.zip");
    }

    /** sets "key"=value in the recorder's settings and sends them on */
    void setting(String stnId, String key, String value) throws IOException {
        File f = new File(BASE + "download/" + stnId + "/settings.ss");
        if (!f.isFile()) return;
        String line = "\"" + key + "\"=" + (value.matches("-?[0-9.]+") ? value : "\"" + value + "\"");
        List<String> lines = new ArrayList<>(Files.readAllLines(f.toPath()));
        boolean found = false;
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).startsWith("\"" + key + "\"=")) {
                lines.set(i, line);
                found = true;
            }
        }
        if (!found) lines.add(line);
        Files.write(f.toPath(), lines);
        sendSettings(stnId);
    }

    public static void main(String[] args) throws Exception {
        ProcessHandle.current().parent().ifPresent(p -> p.onExit().thenRun(() -> System.exit(0)));
        new KelunjihubStandIn(new File(System.getProperty("samples", "samples"))).run();
    }
}
