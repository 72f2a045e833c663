/*
 * Static helpers that convert between bytes and strings without a charset lookup. They provide a
 * one-to-one byte/char mapping that keeps only the low 8 bits, ASCII-only case folding that leaves
 * every other character alone, and a hand-written UTF-8 encoder that streams into a
 * ByteArrayOutputStream. The case helpers return the input string itself when nothing changed.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AccessController;

public abstract class ByteStringUtils {
    public static final int sharedFlag;

    static {
        sharedFlag = 0;
        try {
            String str = (String) AccessController.doPrivileged(new PrivilegedStringLookup());
        } catch (Exception e) {
            try {
                String.format("");
            } catch (Exception e2) {
            }
        }
    }

    public static String bytesToLatin1String(byte[] bytes) {
        int length = bytes.length;
        char[] chars = new char[length];
        for (int index = 0; index != length; index++) {
            // Masking with 255 stops sign extension, so byte -1 becomes char 255 rather than
            // 65535.
            chars[index] = (char) (bytes[index] & 255);
        }
        return new String(chars);
    }

    /**
     * The byte cast keeps only the low 8 bits, so char 256 becomes byte 0; a round trip through
     * bytesToLatin1String is exact only for chars 0 to 255.
     */
    public static byte[] latin1ToBytes(String str) {
        int length = str.length();
        byte[] bytes = new byte[length];
        for (int index = 0; index != length; index++) {
            bytes[index] = (byte) str.charAt(index);
        }
        return bytes;
    }

    public static String toLowerCaseAscii(String str) {
        char[] charArray = str.toCharArray();
        boolean changed = false;
        for (int index = 0; index != charArray.length; index++) {
            char ch = charArray[index];
            if ('A' <= ch && 'Z' >= ch) {
                // Adding 32 moves an ASCII capital to its lowercase letter, for example 'A' (65)
                // to 'a' (97).
                charArray[index] = (char) (ch + ' ');
                changed = true;
            }
        }
        return changed ? new String(charArray) : str;
    }

    /**
     * Writes one byte below 128, two below 2048, three for other non-surrogate chars and four for
     * a surrogate pair; the last continuation byte of every multi-byte form comes from the shared
     * step after the branches.
     */
    public static void writeUtf8(char[] chars, ByteArrayOutputStream outputStream) throws IOException {
        for (int index = 0; index < chars.length; index++) {
            int value = chars[index];
            if (value < 128) {
                outputStream.write(value);
            } else {
                int continuationMark = 128;
                if (value < 2048) {
                    outputStream.write((value >> 6) | 192);
                } else if (value < 55296 || value > 57343) {
                    outputStream.write((value >> 12) | 224);
                    outputStream.write(((value >> 6) & 63) | 128);
                } else {
                    // A surrogate consumes the next char as its second half; one at the end of the
                    // array is reported through ArgChecker.fail and encoding returns.
                    index++;
                    if (index >= chars.length) {
                        ArgChecker.fail("invalid UTF-16 codepoint");
                        return;
                    }
                    char lowSurrogate = chars[index];
                    if (value > 56319) {
                        ArgChecker.fail("invalid UTF-16 codepoint");
                        return;
                    } else {
                        // Joins the two 10-bit halves and adds 65536: chars 55357 and 56832 give
                        // ((61 << 10) | 512) + 65536 = 128512.
                        int codePoint = (((value & 1023) << 10) | (lowSurrogate & 1023)) + 65536;
                        outputStream.write((codePoint >> 18) | 240);
                        outputStream.write(((codePoint >> 12) & 63) | continuationMark);
                        outputStream.write(((codePoint >> 6) & 63) | continuationMark);
                        // Re-masking this value in the shared step leaves it unchanged, so that
                        // step writes it as the fourth byte.
                        value = (codePoint & 63) | continuationMark;
                    }
                }
                value = (value & 63) | continuationMark;
                outputStream.write(value);
            }
        }
    }

    public static String toUpperCaseAscii(String str) {
        char[] charArray = str.toCharArray();
        boolean changed = false;
        for (int index = 0; index != charArray.length; index++) {
            char ch = charArray[index];
            if ('a' <= ch && 'z' >= ch) {
                charArray[index] = (char) (ch - ' ');
                changed = true;
            }
        }
        return changed ? new String(charArray) : str;
    }
}
