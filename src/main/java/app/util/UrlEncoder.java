/*
 * Percent-encodes a string in the form-encoding style: chars in safeChars pass through, a space
 * becomes '+', and each run of other chars is turned into UTF-8 bytes written as %xx with
 * lowercase hex digits. It returns the input object itself when nothing needed changing.
 */
package app.util;

import java.io.CharArrayWriter;
import java.nio.charset.Charset;
import java.util.BitSet;

public class UrlEncoder {
    /**
     * Only codes below 256 are set, and BitSet.get reports false for any higher index, so every
     * char above that range is escaped.
     */
    static BitSet safeChars;

    static {
        int i;
        safeChars = new BitSet(256);
        for (i = 97; i <= 122; i++) {
            safeChars.set(i);
        }
        for (i = 65; i <= 90; i++) {
            safeChars.set(i);
        }
        for (i = 48; i <= 57; i++) {
            safeChars.set(i);
        }
        safeChars.set(32);
        safeChars.set(45);
        safeChars.set(95);
        safeChars.set(46);
        safeChars.set(42);
    }

    public static String encode(String str) {
        StringBuffer stringBuffer = new StringBuffer(str.length());
        CharArrayWriter writer = new CharArrayWriter();
        Charset forName = Charset.forName("UTF-8");
        boolean changed = false;
        int i = 0;
        while (i < str.length()) {
            char charAt = str.charAt(i);
            if (safeChars.get(charAt)) {
                if (charAt == ' ') {
                    charAt = '+';
                    changed = true;
                }
                stringBuffer.append(charAt);
                i++;
            } else {
                // Gathers every consecutive unsafe char before converting, so a surrogate pair or
                // other multi-char sequence is encoded as one UTF-8 unit.
                do {
                    writer.write(charAt);
                    // keep a surrogate pair together
                    if (charAt >= '\ud800' && charAt <= '\udbff') {
                        int next = i + 1;
                        if (next < str.length()) {
                            char charAt2 = str.charAt(next);
                            if (charAt2 >= '\udc00' && charAt2 <= '\udfff') {
                                writer.write(charAt2);
                                i = next;
                            }
                        }
                    }
                    i++;
                    if (i >= str.length()) {
                        break;
                    }
                    charAt = str.charAt(i);
                } while (!safeChars.get(charAt));
                writer.flush();
                byte[] bytes = new String(writer.toCharArray()).getBytes(forName);
                for (int b = 0; b < bytes.length; b++) {
                    stringBuffer.append('%');
                    // Masking with 15 undoes sign extension: byte 0xC3 is -61, and (-61 >> 4) & 15
                    // gives 12, written c, so é becomes %c3%a9.
                    stringBuffer.append(Character.forDigit((bytes[b] >> 4) & 15, 16));
                    stringBuffer.append(Character.forDigit(bytes[b] & 15, 16));
                }
                writer.reset();
                changed = true;
            }
        }
        return changed ? stringBuffer.toString() : str;
    }
}
