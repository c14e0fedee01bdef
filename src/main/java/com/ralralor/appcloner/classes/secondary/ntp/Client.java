/*
 * Asks an NTP server for its time in one UDP request and reply, and returns the local clock
 * corrected by the computed offset, in milliseconds since the Unix epoch. Message serializes the
 * request and parses the reply, while NtpTimestamp supplies the local send and arrival times.
 */
package com.ralralor.appcloner.classes.secondary.ntp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class Client {
    private int mPort;
    private String mHost;
    private int mTimeout;

    public Client(int port, String host, int timeout) {
        this.mPort = port;
        this.mHost = host;
        this.mTimeout = timeout;
    }

    public long getServerTimestamp() throws IOException {
        // Port must be positive, host non-null and timeout non-negative; a timeout of 0 makes
        // receive block indefinitely.
        if (mPort <= 0 || mHost == null || mTimeout < 0) {
            throw new IllegalArgumentException("Invalid parameters");
        }
        DatagramSocket sock = new DatagramSocket();
        sock.setSoTimeout(mTimeout);

        InetAddress addr = InetAddress.getByName(this.mHost);

        Message req = new Message();
        // NTP version 4, mode 3 (client).
        req.version = 4;
        req.mode = 3;
        req.stratum = 3;
        req.refId = "LOCL".getBytes();
        req.xmtTime = NtpTimestamp.now();

        byte[] data = req.toByteArray();
        DatagramPacket pkt = new DatagramPacket(data, data.length, addr, this.mPort);
        sock.send(pkt);

        // The reply is read into the request's own buffer, so only as many bytes as a serialized
        // request are kept.
        pkt = new DatagramPacket(data, data.length);
        sock.receive(pkt);

        // Arrival time is taken right after receive so that parsing time does not enter the
        // offset.
        NtpTimestamp t3 = NtpTimestamp.now();
        long t3p = System.currentTimeMillis();
        Message resp = new Message(pkt.getData());

        sock.close();

        // NTP offset ((T2-T1)+(T3-T4))/2 in seconds: T1 is the echoed originate time, T2 and T3
        // are the server's receive and transmit times, and T4 is local arrival. Example: 10, 15,
        // 15.2 and 10.4 give (5+4.8)/2 = 4.9, so 4900 ms is added.
        double t = (resp.recTime.value - resp.orgTime.value
                + (resp.xmtTime.value - t3.value)) / 2;

        long delta = (long) (1000.0 * t);

        return t3p + delta;
    }
}
