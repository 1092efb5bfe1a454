package com.adventnet.ndr.dedup.hash;

/**
 * Builds the dedup cache key of a flow from its addresses, ports and protocol.
 */
public final class FlowKeyHasher {

    private static final long SEED = 0x9E3779B97F4A7C15L;
    private static final long MULTIPLIER = 0xC2B2AE3D27D4EB4FL;

    private FlowKeyHasher() {
    }

    /**
     * The same five values always give the same key. Direction counts: swapping source and
     * destination gives another key. Address lengths are mixed in, so a 4-byte address never
     * collides with a 16-byte one that starts with the same bytes.
     */
    public static long canonicalize(byte[] src, byte[] dst, int sport, int dport, short proto) {
        long h = SEED;
        h = mixBytes(h, src);
        h = mixBytes(h, dst);
        h = mix(h, ((long) sport << 32) | (dport & 0xFFFFFFFFL));
        h = mix(h, proto);
        return fmix64(h);
    }

    private static long mixBytes(long h, byte[] addr) {
        h = mix(h, addr.length);
        long word = 0L;
        for (int i = 0; i < addr.length; i++) {
            word = (word << 8) | (addr[i] & 0xFF);
            if ((i & 7) == 7) {
                h = mix(h, word);
                word = 0L;
            }
        }
        if ((addr.length & 7) != 0) {
            h = mix(h, word);
        }
        return h;
    }

    private static long mix(long h, long value) {
        return Long.rotateLeft(h ^ fmix64(value + SEED), 27) * MULTIPLIER;
    }

    //MurmurHash3 64-bit finalizer
    private static long fmix64(long k) {
        k ^= k >>> 33;
        k *= 0xFF51AFD7ED558CCDL;
        k ^= k >>> 33;
        k *= 0xC4CEB9FE1A85EC53L;
        k ^= k >>> 33;
        return k;
    }
}
