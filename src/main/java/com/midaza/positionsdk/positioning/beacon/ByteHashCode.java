package com.midaza.positionsdk.positioning.beacon;

import com.midaza.positionsdk.positioning.scan.beacon.Preconditions;

import java.io.Serializable;
import java.security.MessageDigest;

/**
 * An immutable hash code backed by a byte array.
 */
public abstract class ByteHashCode {

    /**
     * Returns a hash code instance for the specified {@code bytes} array.
     * This method is supposed for generic constructions of hash code from precomputed bit strings.
     */
    public static ByteHashCode fromBytes(byte[] bytes) {
        // Copies the input so later changes to the caller's array cannot alter this hash code; an
        // empty array is rejected.
        Preconditions.checkArgument(bytes.length >= 1, "A HashCode must contain at least 1 byte.");
        return wrap(bytes.clone());
    }

    /**
     * Does not copy; callers must hand over an array nobody else will modify.
     */
    static ByteHashCode wrap(byte[] bytes) {
        return new ArrayHashCode(bytes);
    }

    private static final class ArrayHashCode extends ByteHashCode implements Serializable {
        final byte[] bytes;

        ArrayHashCode(byte[] bytes) {
            this.bytes = Preconditions.checkNotNull(bytes);
        }

        @Override
        public int asInt() {
            // Little-endian: bytes 01 02 03 04 give 0x04030201. Needs at least 4 bytes, which
            // hashCode guarantees by checking bitLength first.
            return  (bytes[0] & 0xFF)
                    | ((bytes[1] & 0xFF) << 8)
                    | ((bytes[2] & 0xFF) << 16)
                    | ((bytes[3] & 0xFF) << 24);
        }

        @Override
        public byte[] getBytes() {
            // Returns a copy so the internal array stays immutable.
            return bytes.clone();
        }

        @Override
        public int bitLength() {
            return bytes.length * 8;
        }
    }

    /**
     * Returns the number of bits in this hash code; a positive multiple of 8.
     */
    public abstract int bitLength();

    /**
     * Returns the first four bytes of the hash code.
     */
    public abstract int asInt();

    /**
     * Returns a byte array whose content is identical to the content of this HashCode.
     */
    public abstract byte[] getBytes();

    /**
     * Returns {@code true} if the {@linkplain #getBytes() byte arrays} representing the two
     * hash codes are equal.
     */
    @Override
    public final boolean equals(Object o) {
        if (o instanceof ByteHashCode) {
            ByteHashCode that = (ByteHashCode) o;
            // Compares the full byte content, not just the first four bytes used by hashCode.
            return MessageDigest.isEqual(this.getBytes(), that.getBytes());
        }
        return false;
    }

    /**
     * @return int value with the first bytes of the hashCode
     */
    @Override
    public final int hashCode() {
        // If we have at least 32 bits we can use the first 4 bytes.
        if (bitLength() >= 32) {
            return asInt();
        }

        // We have less than 32 bits. Act as if we are little-endian and "or" the bytes.
        int val = 0;
        // Same little-endian packing as asInt for arrays shorter than 4 bytes, e.g. {0x01, 0x02}
        // gives 0x0201.
        byte[] bytes = getBytes();
        for (int i = 0; i < bytes.length; i++) {
            val |= (bytes[i] & 0xFF) << (i * 8);
        }
        return val;
    }

    /**
     * Returns a string containing each byte of {@link #getBytes}, in hexadecimal format.
     */
    @Override
    public final String toString() {
        byte[] bytes = getBytes();
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // High nibble first, so byte 0x4c becomes "4c"; the mask makes negative bytes map
            // correctly.
            sb.append(hexDigits[(b >> 4) & 0xf]).append(hexDigits[b & 0xf]);
        }
        return sb.toString();
    }

    private static final char[] hexDigits = "0123456789abcdef".toCharArray();
}
