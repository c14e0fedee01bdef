package com.ralralor.appcloner.classes.secondary.ntp;

import java.util.Arrays;

/**
 * The 48-byte SNTP packet (RFC 4330). Only the fields the client sets or reads are kept; the
 * others are sent as zeros.
 */
class Message {
    private static final String TAG = Message.class.getSimpleName();

    /**
     * The size of an SNTP packet without the optional fields.
     */
    private static final int LENGTH = 48;

    int version;
    int mode;
    int stratum;
    byte[] refId = new byte[4];
    NtpTimestamp orgTime = new NtpTimestamp(new byte[8]);
    NtpTimestamp recTime = new NtpTimestamp(new byte[8]);
    NtpTimestamp xmtTime = new NtpTimestamp(new byte[8]);

    Message() {
    }

    Message(byte[] bs) {
        // Byte 0 holds the leap indicator (2 bits), version (3 bits) and mode (3 bits).
        version = (bs[0] >> 3) & 7;
        // For 0x24 (00 100 100) this gives version 4 and mode 4; the & 7 masks also drop the sign
        // bits that the shift of a negative byte carries in.
        mode = bs[0] & 7;
        // & 0xff reads the byte as unsigned, 0 to 255.
        stratum = bs[1] & 0xff;
        // The array must reach byte 24: copyOfRange pads a short range with zeros but throws when
        // the range starts past the end.
        refId = Arrays.copyOfRange(bs, 12, 16);
        orgTime = new NtpTimestamp(Arrays.copyOfRange(bs, 24, 32));
        recTime = new NtpTimestamp(Arrays.copyOfRange(bs, 32, 40));
        xmtTime = new NtpTimestamp(Arrays.copyOfRange(bs, 40, 48));
    }

    byte[] toByteArray() {
        // version and mode are not masked; a value above 7 spills into the neighbouring bits of
        // byte 0.
        byte[] bs = new byte[LENGTH];
        // Leap indicator 0; poll, precision, root delay, root dispersion and the reference time
        // stay zero in a client request.
        bs[0] = (byte) ((version << 3) | mode);
        bs[1] = (byte) stratum;
        System.arraycopy(refId, 0, bs, 12, 4);
        System.arraycopy(orgTime.toByteArray(), 0, bs, 24, 8);
        System.arraycopy(recTime.toByteArray(), 0, bs, 32, 8);
        System.arraycopy(xmtTime.toByteArray(), 0, bs, 40, 8);
        return bs;
    }
}
