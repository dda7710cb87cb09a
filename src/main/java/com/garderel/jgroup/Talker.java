package com.garderel.jgroup;

import java.awt.EventQueue;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

/**
 * Group talk between the suite's programs running on this machine. Each Talker binds the first
 * free UDP port of a band of NUMPORTS ports on the loopback address, starting at the setting
 * jgroup.port (default PORT); send() goes to every other port of the band, so each running
 * program but the sender gets the message. Messages are handed to the listener on the event
 * thread.
 */
public class Talker implements Runnable {

    /** Kind of program: Waves. */
    public static final int EQWAVE = 1;
    public static final int PORT = 45588;
    public static final int NUMPORTS = 16;

    private final TalkListener _listener;
    private final InetAddress _host = InetAddress.getLoopbackAddress();
    private final int _base = Integer.getInteger("jgroup.port", PORT);
    private DatagramSocket _socket = null;

    /**
     * When every port of the band is taken, this Talker can still send but hears nothing.
     */
    public Talker(int kind, TalkListener listener) {
        _listener = listener;
        for (int port = _base; port < _base + NUMPORTS && _socket == null; port++) {
            try {
                _socket = new DatagramSocket(port, _host);
            } catch (SocketException e) {
                // taken by another program: try the next one
            }
        }
        if (_socket == null) {
            System.out.println("Talker: no free port in " + _base + "-" + (_base + NUMPORTS - 1));
            return;
        }
        Thread t = new Thread(this, "Talker " + kind + " on " + _socket.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    public void send(String msg) {
        byte[] b = msg.getBytes(StandardCharsets.UTF_8);
        int own = _socket == null ? -1 : _socket.getLocalPort();
        try (DatagramSocket out = new DatagramSocket(0, _host)) {
            for (int port = _base; port < _base + NUMPORTS; port++) {
                if (port != own)
                    out.send(new DatagramPacket(b, b.length, _host, port));
            }
        } catch (IOException e) {
            System.out.println("Talker.send failed: " + e.getMessage());
        }
    }

    @Override
    public void run() {
        byte[] buf = new byte[65507];
        while (!_socket.isClosed()) {
            DatagramPacket dp = new DatagramPacket(buf, buf.length);
            try {
                _socket.receive(dp);
            } catch (IOException e) {
                System.out.println("Talker.receive failed: " + e.getMessage());
                return;
            }
            final Paket p = new Paket(new String(dp.getData(), 0, dp.getLength(), StandardCharsets.UTF_8));
            EventQueue.invokeLater(() -> _listener.receive(p));
        }
    }
}
