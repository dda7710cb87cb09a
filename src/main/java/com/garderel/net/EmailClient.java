/*
 * Sends email through JavaMail, optionally with file attachments. send logs the request and checks
 * the recipient and server. It then maps the "gmail" alias to a host and port and hands off to
 * sendOne. sendOne splits recipients into an ordinary group and a group whose addresses contain
 * "onlinesms", and builds an SMTP session per group with TLS settings chosen by port. Each message
 * goes out on its own background thread with up to two attempts, so send returns before delivery.
 * writeLine and attach write raw SMTP and MIME lines to streams, and main provides a command-line
 * entry.
 */
package com.garderel.net;

import com.garderel.util.SeisCalendar;
import com.sun.mail.util.MailSSLSocketFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.activation.MailcapCommandMap;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class EmailClient {

    /**
     * Shared by all sends and threads. A successful send overwrites it with a confirmation; a
     * failed attempt overwrites it with the exception message.
     */
    public static String _err = "";
    /**
     * Carriage return and line feed, the line ending SMTP and MIME use.
     */
    final static byte[] NLBYTES = {13, 10};
    final static String NL = new String(NLBYTES);
    /**
     * MIME boundary text that attach writes after each attachment.
     */
    static String boundary = "DataSeparatorString";

    /**
     * Returns once the threads are started. Delivery errors stay inside those threads and reach
     * the caller only through _err and the log.
     */
    private static void sendOne(
            final String sender, final String password, String recipient, final String subject, String body, String bcc,
            String replyTo,
            File[] attachments, String[] attachmentNames,
            String smtpServer, final String port,
            final PrintStream out, boolean verbose) throws Exception {

        // Commas and spaces both separate addresses: "a, b c" becomes "a,b,c" and splits into
        // three entries.
        recipient = recipient.replace(", ", ",");
        recipient = recipient.replace(" ", ",");
        final String[] recipients = recipient.split(",");
        ArrayList<String> mailRecipients = new ArrayList<>();
        ArrayList<String> smsRecipients = new ArrayList<>();
        for (String rec : recipients) {
            // Entries containing this marker form a separate message, which is sent without
            // attachments.
            if (rec.contains("onlinesms")) {
                smsRecipients.add(rec);
            } else {
                mailRecipients.add(rec);
            }
        }
        final String[] recipientGroups = new String[2];
        recipientGroups[0] = String.join(",", mailRecipients);
        recipientGroups[1] = String.join(",", smsRecipients);
        // Empty groups are skipped, so a list without marker entries produces a single message.
        for (final String groupRecipients : recipientGroups) {
            if (groupRecipients == null || groupRecipients.length() <= 0) {
                continue;
            }
            Properties props = new Properties();
            props.put("mail.smtp.host", smtpServer);
            props.put("mail.smtp.port", port);
            switch (port) {
                // Port 587 upgrades a plain connection with STARTTLS. Port 465 opens TLS at once
                // through SSLSocketFactory with fallback turned off. Any other port turns fallback
                // on, which lets a failing socket factory drop back to a plain socket. All three
                // branches request TLSv1.2 and a server identity check.
                case "587":
                    props.put("mail.smtp.starttls.enable", "true");
                    props.put("mail.smtp.ssl.protocols", "TLSv1.2");
                    props.put("mail.smtp.ssl.checkserveridentity", "true");
                    break;
                case "465":
                    MailSSLSocketFactory sf = new MailSSLSocketFactory();
                    props.put("mail.imaps.ssl.trust", smtpServer);
                    props.put("mail.imaps.ssl.socketFactory", sf);
                    props.put("mail.smtp.socketFactory.port", port);
                    props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                    props.put("mail.smtp.socketFactory.fallback", "false");

                    props.put("mail.smtp.ssl.checkserveridentity", "true");
                    props.put("mail.smtp.ssl.protocols", "TLSv1.2");
                    break;
                default:
                    props.put("mail.smtp.socketFactory.class", "com.sun.mail.smtp");
                    props.put("mail.smtp.socketFactory.fallback", "true");
                    props.put("mail.smtp.ssl.checkserveridentity", "true");
                    props.put("mail.smtp.ssl.protocols", "TLSv1.2");
                    break;
            }
            //----------------------------------------------------

            Session session;
            // An authenticator is attached only when a non-empty password is given; otherwise the
            // session is created from the properties alone.
            if (password != null && password.length() > 0) {

                session = Session.getInstance(props, new javax.mail.Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(sender, password);
                    }
                });
                props.put("mail.smtp.auth", "true");

            } else {
                session = Session.getInstance(props);
            }

            //------------------------------------------------------
            session.setDebug(verbose);
            // Session debug follows verbose, and its output is redirected to out only when out is
            // non-null.
            if (out != null && verbose) {
                session.setDebugOut(out);
            }

            //------------------------------------------------------
            Message msg = new MimeMessage(session);
            msg.setFrom(new InternetAddress(sender));
            msg.setSubject(subject);

            BodyPart messageBodyPart = new MimeBodyPart();
            //--------------------------------------------
            //attempt to auto figure-out if this is an HTML message
            if (body.contains("<html>") || body.contains("<HTML>")) {
                messageBodyPart.setContent(body, "text/html");
            } else {
                messageBodyPart.setText(body);
            }

            // Replies go to the sender when no replyTo is given.
            if (replyTo != null && replyTo.length() > 0) {
                msg.setReplyTo(InternetAddress.parse(replyTo, false));
            } else {
                msg.setReplyTo(InternetAddress.parse(sender, false));
            }

            // The one-argument InternetAddress.parse parses strictly, unlike the reply-to and BCC
            // calls, which pass false.
            msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(groupRecipients));
            Multipart multipart = new MimeMultipart();
            multipart.addBodyPart(messageBodyPart);

            if (bcc != null && bcc.length() > 0) {
                msg.addRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc, false));
            }
            // Files that do not exist are skipped. The name shown for an attachment is
            // attachmentNames[i] when that array has a non-null entry at i; otherwise it is the
            // file's own name.
            if (attachments != null && !groupRecipients.contains("onlinesms")) {
                for (int i = 0; i < attachments.length; i++) {
                    if (attachments[i].exists()) {

                        messageBodyPart = new MimeBodyPart();
                        DataSource source = new FileDataSource(attachments[i]);
                        messageBodyPart.setDataHandler(new DataHandler(source));
                        String attachname;
                        if (attachmentNames != null && attachmentNames.length > i && attachmentNames[i] != null) {
                            attachname = attachmentNames[i];
                        } else {
                            attachname = attachments[i].getName();
                        }
                        messageBodyPart.setFileName(attachname);
                        multipart.addBodyPart(messageBodyPart);
                    }
                }
            }

            msg.setContent(multipart);

            //use this class's loader for the activation framework lookups
            Thread.currentThread().setContextClassLoader(EmailClient.class.getClassLoader());

            // Registers JavaMail's handlers for the text, multipart and message types, so writing
            // the multipart content can find a handler for each part.
            MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
            mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
            mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
            mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
            mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
            mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");

            // Each group gets its own thread named after the server; the initializer block copies
            // the message and group into fields that run reads.
            Thread t = new Thread(smtpServer + ".sendOne") {
                Message m;
                String recips;

                {
                    m = msg;
                    recips = groupRecipients;
                }

                public void run() {
                    // Makes at most two attempts. A successful Transport.send returns at once. A
                    // MessagingException logs its full chain of nested exceptions before the next
                    // try. Other exception types end the thread.
                    int numTries = 2;
                    for (int i = 0; i < numTries; i++) {
                        try {
                            log(out, "Sending to Recipients:" + recips);
                            Transport.send(m);
                            log(out, "... sent");
                            _err = "Email Sent to: " + recips;
                            return;
                        } catch (MessagingException e) {
                            Exception next = e.getNextException();
                            while (next != null) {
                                log(out, smtpServer + ".sendOne: " + next.getMessage());
                                if (next.getCause() != null) {
                                    log(out, next.getCause().toString());
                                }
                                log(out, Arrays.toString(next.getStackTrace()));

                                // The chain walk stops at the first nested exception that is not a
                                // MessagingException.
                                next = next instanceof MessagingException ? ((MessagingException) next).getNextException() : null;
                            }
                            log(out, smtpServer + ".sendOne 1: " + e.getMessage());
                            _err = e.getMessage();

                        }
                    }
                }
            };

            t.start();
        }

    }

    /**
     * Returns the three-digit reply code from the first line read. It returns 0 when no reply
     * arrives in time or the line is shorter than three characters. Readiness is checked up to six
     * times with five 50 ms sleeps between checks, about 250 ms in all, and an interrupt stops the
     * wait early. A line that starts with non-digits throws NumberFormatException.
     */
    public static int writeLine(String s, BufferedReader in, BufferedWriter out, PrintStream ps, boolean verbose) throws IOException {
        int num = 0;
        out.write(s + "\r\n");
        out.flush();
        if (verbose) {
            ps.println("> " + s);
        }

        //has returned from smtp server?
        int counter = 0;
        while (!in.ready()) {
            if (counter++ > 4) {
                break;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                break;
            }
        }

        if (in.ready()) {
            String ss = in.readLine();
            if (ss != null && ss.length() >= 3) {
                num = Integer.parseInt(ss.substring(0, 3));
            }
            if (verbose) {
                ps.println("< " + ss);
            }

        }

        return num;
    }

    /**
     * Writes the same CRLF-terminated line without waiting for a reply; in verbose mode the line
     * is echoed through log.
     */
    public static void writeLine(String s, BufferedWriter bw, PrintStream out, boolean verbose) throws IOException {
        bw.write(s + "\r\n");
        bw.flush();
        if (verbose) {

            log(out, s);
        }
    }

    /**
     * Does nothing if the file, type or writer is null. The transfer-encoding line carries NL on
     * top of writeLine's own CRLF. That leaves the blank line that ends the part's headers before
     * the base64 body, and the boundary line afterwards closes the part.
     */
    static void attach(File f, String name, String mime, BufferedWriter bw, PrintStream out, boolean verbose) throws IOException {
        if (f == null || mime == null || bw == null) {
            return;
        }

        String path = f.getAbsolutePath();

        // The Content-Type name is the file's own name, while the disposition uses the name
        // argument.
        writeLine("Content-Type:" + mime + "; name=" + f.getName(), bw, out, verbose);
        writeLine("Content-Disposition: attachment; filename=\"" + name + "\"", bw, out, verbose);
        writeLine("Content-transfer-encoding: base64" + NL, bw, out, verbose);

        MIMEBase64.encode(path, bw);
        writeLine(NL + "--" + boundary, bw, out, verbose);

    }

    /**
     * Arguments in order are subject, message, server, port, sender, password and recipients. An
     * optional eighth argument is an attachment path, used only if it names an existing file. The
     * sender also becomes the reply-to address. Any exception is printed, and "Done" is printed
     * either way.
     */
    public static void main(String args[]) {
        try {
            if (args.length < 7) {
                System.out.println("usage: java -jar net.jar \"subject title\" \"a little msg\" server port sender password \"recipient1,recip2\" attachpath");
            } else {
                File[] attaches = null;
                if (args.length > 7) {
                    File f = new File(args[7]);
                    if (f.isFile()) {
                        attaches = new File[1];
                        attaches[0] = f;
                    }
                }
                send(args[0], args[1], args[2], args[3], args[4], args[5], args[6], args[4], attaches, null);
            }
        } catch (Exception ioe) {
            System.out.println(ioe.getMessage());
        }

        System.out.println("Done");
    }

    /**
     * Logs to System.out with verbose session debug turned off.
     */
    public static void send(String subject, String msg, String server, String port, String sender, String password,
            String recip, String replyTo, File[] attachments, String[] attachmentNames) throws Exception {
        PrintStream out = System.out;
        send(subject, msg, server, port, sender, password,
                recip, replyTo, attachments, attachmentNames, out, false);

    }

    public static void send(String subject, String msg, String server, String port, String sender, String password,
            String recip, String replyTo, File[] attachments, String[] attachmentNames, PrintStream out, boolean verbose) throws Exception {
        SeisCalendar now = new SeisCalendar();
        log(out, now.getDateTimeText("-", false, 0) + " Sending alert to: " + recip);
        log(out, "Sending alert from: " + sender + "  " + server + ":" + port);
        log(out, "ReplyTo:" + replyTo);
        log(out, "Subject:" + subject);
        log(out, "message: " + msg);
        // A recipient string with no "@", or a server name shorter than two characters, is only
        // logged and nothing is sent.
        if (recip != null && recip.contains("@") && server != null && server.length() > 1) {
            try {
                // "gmail" is an alias for Gmail's SMTP host on implicit-TLS port 465.
                if (server.equals("gmail")) {
                    log(out, "ITS GMAIL:" + server);
                    server = "smtp.gmail.com";
                    port = "465";

                }

                // BCC is passed empty, so no BCC header is added.
                sendOne(sender, password, recip, subject, msg, "", replyTo, attachments, attachmentNames, server, port, out, verbose);
                log(out, "\n---- Sent one email to " + recip + " ----\n");
            } catch (Exception e) {
                log(out, "---- FAILED to send message: " + e.getMessage());
                e.printStackTrace(out);
                throw e;
            }
        } else {
            log(out, "Cannot send email.");
        }

    }

    /**
     * Every line is timestamped and printed to both pw and standard output, so passing System.out
     * prints it twice.
     */
    static void log(PrintStream pw, String s) {
        String ss = (new SeisCalendar()).getDateTimeText(1) + " - " + s;
        pw.println(ss);
        System.out.println(ss);

    }
}
