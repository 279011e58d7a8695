/*
 * Converts between bytes and standard Base64 text. encode packs each 3 bytes into 4 alphabet
 * characters with '=' padding, and decode reverses this through a lookup table built once from the
 * same alphabet. decodeToolFile rewrites a few characters of its input before handing it to
 * decode.
 */
package app.util;

/**
 * Base64 encoding and decoding with the standard alphabet.
 */
public abstract class Base64Codec {

    private static final char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
            .toCharArray();

    /**
     * Indexed by character code and filled only for the 64 alphabet characters, so decode requires
     * input characters below 128.
     */
    private static int[] decodeTable = new int[128];

    static {
        for (int i = 0; i < alphabet.length; i++) {
            decodeTable[alphabet[i]] = i;
        }
    }

    public static byte[] decode(String value) {
        int padding = value.endsWith("==") ? 2 : value.endsWith("=") ? 1 : 0;
        // Four characters carry three bytes, minus the padding; for example "TWE=" gives 4*3/4-1 =
        // 2 bytes. The input length must be a multiple of 4.
        byte[] decoded = new byte[value.length() * 3 / 4 - padding];
        for (int i = 0, index = 0; i < value.length(); i += 4) {
            int c1 = decodeTable[value.charAt(i + 0)];
            int c2 = decodeTable[value.charAt(i + 1)];
            decoded[index++] = (byte)((c1 << 2 | c2 >> 4) & 0xFF);
            // These checks stop the loop once the output is full, so padding characters are never
            // looked up.
            if (index >= decoded.length) {
                break;
            }
            int c3 = decodeTable[value.charAt(i + 2)];
            decoded[index++] = (byte)((c2 << 4 | c3 >> 2) & 0xFF);
            if (index >= decoded.length) {
                break;
            }
            int c4 = decodeTable[value.charAt(i + 3)];
            decoded[index++] = (byte)((c3 << 6 | c4) & 0xFF);
        }
        return decoded;
    }

    public static byte[] decodeToolFile(String value) {
        // Maps '|' to 'E' and swaps 'a' and 'd' before decoding
        return decode(value.replace('|', 'E').replace('d', '*').replace('a','d').replace('*', 'a'));
    }

    public static String encode(byte[] source) {
        int idx = 0; // index *into* source
        int aidx = 0; // index *into* out
        int len = source.length;
        int b1, b2, b3;
        // Rounds up to whole 4-character groups; for example, 4 bytes give 8 characters.
        char[] out = new char[((len + 2) / 3) * 4];
        while (idx < len) {
            b1 = source[idx++] & 0xFF;
            b2 = (idx < len) ? (source[idx++] & 0xff) : 0;
            b3 = (idx < len) ? (source[idx++] & 0xff) : 0;

            out[aidx++] = alphabet[(b1 >> 2)];
            out[aidx++] = alphabet[(((b1 << 4) | (b2 >> 4)) & 0x3f)];
            out[aidx++] = alphabet[(((b2 << 2) | (b3 >> 6)) & 0x3f)];
            out[aidx++] = alphabet[(b3 & 0x3f)];

        }
        // Case 1 falls through to case 2, so one leftover byte overwrites the last two characters
        // with '=' and two leftover bytes overwrite one.
        switch (len % 3) {
            case 1:
                out[--aidx] = '=';
            case 2:
                out[--aidx] = '=';
        }
        return new String(out);
    }
}
