/*
 * Converts between NTP's 64-bit wire timestamp and seconds since 1900, held as a double.
 */
package com.ralralor.appcloner.classes.secondary.ntp;

class NtpTimestamp {
    /**
     * Seconds between the NTP epoch (1900) and the Unix epoch (1970).
     */
    private static final long POSIX_TIME_CORRECTION = 2208988800L;
    /**
     * 2^32, the scale of the 32-bit fraction part.
     */
    private static final double MAX_TIME = 4294967296.0D;
    double value;

    NtpTimestamp(byte[] bs) {
        if (bs == null || bs.length != 8) {
            throw new IllegalArgumentException("Invalid input");
        }
        double v = 0.0D;

        // Reads the 8 bytes big-endian; for example, 00 00 00 01 80 00 00 00 yields 1.5 seconds.
        for (int i = 0; i < 8; ++i) {
            int b = bs[i] < 0 ? bs[i] + 256 : bs[i];
            v = v * 256.0D + b;
        }

        this.value = v / MAX_TIME;
    }

    private NtpTimestamp(long posixTime) {
        double v = posixTime;
        v /= 1000.0D;
        // For example, 1500 ms becomes 1.5 + 2208988800 seconds.
        this.value = v + POSIX_TIME_CORRECTION;
    }

    static NtpTimestamp now() {
        return new NtpTimestamp(System.currentTimeMillis());
    }

    byte[] toByteArray() {
        byte[] bs = new byte[8];
        double v = this.value / MAX_TIME;

        // Each step shifts the next byte above the binary point; the clamp keeps rounding from
        // producing 256.
        for (int i = 0; i < 8; ++i) {
            int b = (int) (v *= 256.0D);
            if (b >= 256) {
                b = 255;
            }

            bs[i] = (byte) b;
            v -= b;
        }

        return bs;
    }
}
