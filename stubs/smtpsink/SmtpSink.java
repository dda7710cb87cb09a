/*
 * Stand-in for the outside SMTP server that EmailClient sends alerts through. It speaks plain SMTP
 * (EHLO/HELO, AUTH PLAIN/LOGIN taking any password, MAIL, RCPT, DATA, RSET, NOOP, QUIT) on a port of
 * this machine and writes each message it receives, as sent, to a folder: one .eml file a message.
 * Start: java -cp "target/classes:target/lib/*" smtpsink.SmtpSink <port> <folder>
 */
package smtpsink;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class SmtpSink implements Runnable {

	private final ServerSocket _server;
	private final File _dir;
	private int _count = 0;

	/** port 0 takes a free port; the folder is made if needed */
	public SmtpSink(int port, File dir) throws IOException {
		_dir = dir;
		_dir.mkdirs();
		_server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return _server.getLocalPort();
	}

	public void start() {
		Thread t = new Thread(this, "smtp sink");
		t.setDaemon(true);
		t.start();
	}

	public void close() throws IOException {
		_server.close();
	}

	@Override
	public void run() {
		while (!_server.isClosed()) {
			try {
				Socket s = _server.accept();
				new Thread(() -> session(s), "smtp session").start();
			} catch (IOException e) {
				if (!_server.isClosed()) System.out.println("smtp sink: " + e.getMessage());
			}
		}
	}

	private void session(Socket s) {
		try (Socket sock = s;
		     BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.ISO_8859_1));
		     PrintWriter out = new PrintWriter(sock.getOutputStream(), true, StandardCharsets.ISO_8859_1)) {
			reply(out, "220 localhost SMTP stand-in");
			String line;
			while ((line = in.readLine()) != null) {
				String cmd = line.toUpperCase();
				if (cmd.startsWith("EHLO")) {
					reply(out, "250-localhost\r\n250-AUTH PLAIN LOGIN\r\n250 8BITMIME");
				} else if (cmd.startsWith("HELO")) {
					reply(out, "250 localhost");
				} else if (cmd.startsWith("AUTH LOGIN")) {
					reply(out, "334 VXNlcm5hbWU6");
					in.readLine();
					reply(out, "334 UGFzc3dvcmQ6");
					in.readLine();
					reply(out, "235 Authenticated");
				} else if (cmd.startsWith("AUTH PLAIN")) {
					if (line.trim().length() == 10) {
						reply(out, "334 ");
						in.readLine();
					}
					reply(out, "235 Authenticated");
				} else if (cmd.startsWith("DATA")) {
					reply(out, "354 End data with <CR><LF>.<CR><LF>");
					StringBuilder msg = new StringBuilder();
					while ((line = in.readLine()) != null && !line.equals(".")) {
						msg.append(line.startsWith(".") ? line.substring(1) : line).append("\r\n");
					}
					save(msg.toString());
					reply(out, "250 OK");
				} else if (cmd.startsWith("QUIT")) {
					reply(out, "221 Bye");
					return;
				} else { // MAIL, RCPT, RSET, NOOP
					reply(out, "250 OK");
				}
			}
		} catch (IOException e) {
			System.out.println("smtp sink session: " + e.getMessage());
		}
	}

	private static void reply(PrintWriter out, String text) {
		out.print(text + "\r\n");
		out.flush();
	}

	/** written beside, then moved in, so a reader of the folder sees whole messages only */
	private synchronized void save(String msg) throws IOException {
		String name = System.currentTimeMillis() + "-" + (++_count) + ".eml";
		File tmp = new File(_dir, name + ".part");
		Files.write(tmp.toPath(), msg.getBytes(StandardCharsets.ISO_8859_1));
		Files.move(tmp.toPath(), new File(_dir, name).toPath(), StandardCopyOption.ATOMIC_MOVE);
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.out.println("usage: SmtpSink port folder");
			return;
		}
		SmtpSink sink = new SmtpSink(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("SMTP stand-in on port " + sink.getPort() + ", writing to " + args[1]);
		sink.run();
	}
}
