/*
 * Logs the kind and a few header fields of an IAX2 packet held in a byte array, reading fields bit
 * by bit with the most significant bit first. CheckFrame looks at the first bit and the first 16
 * bits to choose the full-frame, meta-frame or mini-frame path; each path only logs and returns
 * nothing. The copyBits helpers build integers from any bit offset and width, and getBit underlies
 * every read. Bits are numbered from the top bit of byte 0, so bit n lives in byte n/8.
 */
package com.jalrato.iax;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IAXChecker {

    public static Logger logger = LogManager.getLogger(IAXChecker.class);

    /**
     * len is only logged. Reads assume input is long enough; a short array throws
     * ArrayIndexOutOfBoundsException from getBit.
     */
    public static void CheckFrame(byte[] input, int len) {
        //Check for full frame
        if (getBit(input, 0) == 1) {
            CheckFullFramType(input, len);
        } else {//Mini or meta frame
            //Check for meta frame.
            short isMeta = copyBitsToShort(input, 0, 16);
            // Zero in the first 16 bits marks a meta frame. The bits at 24 and 32 are read, but
            // only the trunk bit is logged.
            if (isMeta == 0) {//Meta Frame
                int isTrunk = getBit(input, 24);//Trunk flag.
                logger.info("Got IAX2 Meta Frame:" + isTrunk + " Len:" + len);
                int isVideo = getBit(input, 32);
            } else {//mini frame
                CheckMiniFrame(input, len);
            }
        }
    }

    public static void CheckFullFramType(byte[] input, int len) {
        // Bit 80 is the start of byte 10, where the frame type byte is read.
        int posBit = 80;
        short frameTypeS = copyBitsToShort(input, posBit, 8);
        FrameType frameType = findType(frameTypeS);
        if (frameType != null) {
            logger.info("Got IAX2 FullFrame Len: " + len + " " + frameType.toString());
        } else {
            logger.info("Unknow IAX2 FullFrame Len: " + len + " Type Short:" + frameTypeS);
        }
    }

    /**
     * Linear scan of the FrameType constants by numeric value; returns null when none matches.
     */
    private static FrameType findType(int value) {
        FrameType type = null;
        for (FrameType candidate : FrameType.values()) {
            if (value == candidate.getValue()) {
                type = candidate;
                break;
            }
        }
        return type;
    }

    public static void CheckMiniFrame(byte[] input, int len) {
        logger.info("Got IAX2 Mini Frame Len:" + len);
        // Bit 0 is the full-frame flag, so the 15-bit source call number starts at bit 1 and the
        // 16-bit timestamp follows at bit 16.
        int posBit = 1;
        posBit = readSourceCallNumber(input, posBit);
        posBit = readTimeStamp(input, posBit, 16);
    }

    /**
     * Returns the bit position after the field so that reads can be chained.
     */
    protected static int readTimeStamp(byte[] input, int posBit, int lenBit) {
        long timestamp = copyBitsToLong(input, posBit, lenBit);
        logger.info("Mini Frame TimeStamp: " + timestamp);
        posBit += lenBit;
        return posBit;
    }

    protected static int readSourceCallNumber(byte[] input, int posBit) {
        int len = 15;
        short sourceCallNumber = copyBitsToShort(input, posBit, len);
        logger.info("Mini Frame sourceCallNumber: " + sourceCallNumber);
        posBit += len;
        return posBit;
    }

    public static short copyBitsToShort(byte[] input, int in_pos, int no_bits) {
        short out_value = 0;
        if (no_bits <= 16) {
            if (input != null) {
                // The mask starts at the highest output bit; each set input bit ORs the mask in,
                // then the mask moves one bit right. Example: byte 0xA0 with in_pos 0 and no_bits
                // 3 reads bits 1,0,1 and yields 5. With 16 bits, a set first bit lands in the sign
                // bit and the short comes out negative. A null input yields 0.
                int out_value_mask = 1 << no_bits - 1;
                for (int b = 0; b < no_bits; b++) {
                    int myBit = getBit(input, in_pos);
                    if (myBit > 0) {
                        out_value |= out_value_mask;
                    }
                    in_pos++;
                    out_value_mask = out_value_mask >>> 1;
                }
            }
            return out_value;
        } else {
            throw new IllegalArgumentException("Trying to copy " + no_bits + " into a short (" + 16 + "-bit)");
        }
    }

    public static int getBit(byte[] input, int bitno) throws ArrayIndexOutOfBoundsException {
        int index = bitno / 8;
        int index_bitno = bitno % 8;
        // Returns 1 when the top bit of the byte (index_bitno 0) is set, because that mask is
        // negative as a byte. For other set bits it returns the mask value itself (64, 32, ... 1),
        // and 0 means clear. Callers therefore test > 0, except for the == 1 test on bit 0.
        byte onebyte = input[index];
        byte mask = (byte) (128 >>> index_bitno);
        int res = onebyte & mask;
        if (res < 0) {
            res = 1;
        }
        return res;
    }

    public static long copyBitsToLong(byte[] input, int in_pos, int no_bits) {
        long out_value = 0;
        if (no_bits <= 64) {
            if (input != null) {
                // Same most-significant-bit-first scheme as copyBitsToShort with a long mask; at
                // 64 bits a set first bit gives a negative result.
                long out_value_mask = 1L << no_bits - 1;
                for (int b = 0; b < no_bits; b++) {
                    int myBit = getBit(input, in_pos);
                    if (myBit > 0) {
                        out_value |= out_value_mask;
                    }
                    in_pos++;
                    out_value_mask = out_value_mask >>> 1;
                }
            }
            return out_value;
        } else {
            throw new IllegalArgumentException("Trying to copy " + no_bits + " into a long (" + 64 + "-bit)");
        }
    }

}
