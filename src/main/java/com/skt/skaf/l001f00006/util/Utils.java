package com.skt.skaf.l001f00006.util;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class Utils {
    private static final String TAG = "TCA";
    private static final String SUBTAG = "[Utils] ";

    public static String inputStreamToString(InputStream inStream)
            throws IOException {
        // stream -> buff 변환
        BufferedReader rd = new BufferedReader(new InputStreamReader(inStream));

        // buff -> string 변환
        StringBuilder sb = new StringBuilder();
        String line;
        // Every line gets a trailing "\n", including the last one, and an empty stream gives "".
        while ((line = rd.readLine()) != null) {
            sb.append(String.valueOf(line) + "\n");
        }
        rd.close();

        return sb.toString();
    }

    public static byte[] inputStreamToByteArray(InputStream inStream, int size)
            throws IOException {
        byte[] buff = new byte[size];
        new DataInputStream(inStream).readFully(buff);
        return buff;
    }

    /**
     * convert int to nSize bytes in little endian
     * @param nSize
     * @param nValue
     * @return
     */
    public static byte[] IntToBytes(int nSize, int nValue) {
        // Byte i holds bits 8i to 8i+7, so IntToBytes(2, 0x1234) gives {0x34, 0x12}. Java masks
        // int shift counts to 5 bits, so with nSize above 4 the low bytes repeat.
        byte[] b = new byte[nSize];
        for (int i = 0; i < nSize; i++) {
            b[i] = (byte) (nValue >>> (i * 8));
        }
        return b;
    }

    public static byte[] IntToBytesByBigEndian(int nSize, int nValue) {
        // These are the same bytes with the most significant first, so (2, 0x1234) gives {0x12,
        // 0x34}. With nSize below 4 the high bytes are dropped.
        byte[] b = new byte[nSize];
        for (int i = 0; i < nSize; i++) {
            b[i] = (byte) (nValue >>> ((nSize - i - 1) * 8));
        }
        return b;
    }

    /**
     * This writes into b in place, and b needs nSize bytes free from off, or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public static void IntToBytes(byte[] b, int off, int nSize, int nValue) {
        for (int i = 0; i < nSize; i++) {
            b[off + i] = (byte) (nValue >>> (i * 8));
        }
    }

    /**
     * It returns the array it was given, so the call can be used inline.
     */
    public static byte[] IntToBytesByBigEndian(byte[] b, int off,
            int nSize, int nValue) {
        for (int i = 0; i < nSize; i++) {
            b[off + i] = (byte) (nValue >>> ((nSize - i - 1) * 8));
        }

        return b;
    }

    /**
     * convert size bytes to integer in little endian
     * @param b
     * @param off
     * @param size
     * @return
     */
    public static int BytesToInt(byte[] b, int off, int size) {
        // The & 0xFF stops sign extension, so byte 0x80 adds 128, not -128. For example, {0x34,
        // 0x12} gives 0x1234. With size 4 and a top byte of 0x80 or more, the result is negative.
        int n = 0;
        for (int i = 0; i < size; i++) {
            n |= ((b[off + i] & 0xFF) << (i * 8));
        }

        return n;
    }

    /**
     * convert size bytes to integer in big endian
     * @param b
     * @param off
     * @param size
     * @return
     */
    public static int BytesToIntByBigEndian(byte[] b, int off, int size) {
        int n = 0;
        for (int i = 0; i < size; i++) {
            // With size 2, {0x12, 0x34} gives 0x1234.
            n |= ((b[off + i] & 0xFF) << ((size - i - 1) * 8));
        }
        return n;
    }

    /**
     * 지정한 위치부터 문자열을 복사한다
     * 
     * @param b
     * @param off
     * @param s
     */
    public static void StringToBytes(byte[] b, int off, String s) {
        // This uses the default charset and writes no terminating '\0'. b needs room for
        // tmp.length bytes from off.
        byte[] tmp = s.getBytes();
        int nLength = tmp.length;
        for (int i = 0; i < nLength; i++)
            b[off + i] = tmp[i];
    }

    public static String toHexString(byte b) {
        byte[] a = new byte[1];
        a[0] = b;

        // The array form adds a space after each byte, so (byte) 0x0A becomes "0x0A ".
        return "0x" + toHexString(a);
    }

    public static String toHexString(byte[] b) {
        if (b != null) {
            StringBuffer buff = new StringBuffer();
            int tmp;
            for (int i = 0; i < b.length; i++) {
                // Nibbles 10-15 map to 'A'-'F' (0x41 is 'A'), and 0-9 are appended as ints, so
                // they print as digits.
                tmp = (b[i] >> 4) & 0x0F;
                if (tmp <= 9)
                    buff.append(tmp);
                else
                    buff.append((char) (tmp + 0x41 - 10));

                tmp = b[i] & 0x0F;
                if (tmp <= 9)
                    buff.append(tmp);
                else
                    buff.append((char) (tmp + 0x41 - 10));

                buff.append(" ");

                if (((i + 1) % 20) == 0) { // 20바이트당 1개 라인
                    buff.append("\n");

                }
            }

            return buff.toString();
        } else
            return null;
    }

    /**
     * 지정한 위치부터 지정한 길이만큼의 byte 배열을 문자열로 변환한다
     * 
     * @param buff
     * @param nOffset
     * @param nLength
     * @return
     */
    public static String toHexString(byte[] buff, int nOffset, int nLength) {
        // A null buffer or a length of 0 or less returns null. This form adds no spaces or breaks,
        // so {0x1F, (byte) 0xA0} gives "1FA0".
        if (nLength <= 0 || buff == null) {
            return null;
        }

        int nMaxLength = nOffset + nLength;
        StringBuffer strBuff = new StringBuffer();
        int nTemp;

        for (int i = nOffset; i < nMaxLength; i++) {
            nTemp = (buff[i] >> 4) & 0x0F;
            if (nTemp <= 9) {
                strBuff.append(nTemp);
            } else {
                strBuff.append((char) (nTemp + 0x41 - 10)); // 10 번 부터 A 를
                                                            // 나타내므로.
            }
            nTemp = buff[i] & 0x0F;
            if (nTemp <= 9)
                strBuff.append(nTemp);
            else
                strBuff.append((char) (nTemp + 0x41 - 10));
        }

        return strBuff.toString();
    }

    public static String MakeEUC_KRString(byte[] b, int nOffset, int nLength) {
        String cBuff = null;

        // If the runtime lacks EUC-KR, the stack trace is printed and null is returned.
        try {
            cBuff = new String(b, nOffset, nLength, "EUC-KR");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return cBuff;
    }

    /**
     * 마지막 2바이트 문자가 잘린 경우 그 바이트를 제외하고 문자열을 얻는다
     * 
     * @param szPrefix
     * @param nLoc
     * @param nLen
     * @return
     */
    public static String MakeKSC5601String(byte[] szPrefix, int nLoc, int nLen) {
        int i, nLimit = nLoc + nLen;

        // A byte of 0x80 or more starts a two-byte character, so i jumps by 2. If the last one
        // starts on the final byte, i ends at nLimit + 1 and that lead byte is dropped. With nLen
        // 3, {0x41, 0xB0, 0xA1} stops at i = 3 and all three bytes are kept, while {0x41, 0x42,
        // 0xB0} stops at i = 4 and nLen becomes 2.
        for (i = nLoc; i < nLimit;) {
            if ((szPrefix[i] & 0xff) >= 0x80) // -> EUC-KR 문자열 식별방식
                i += 2;
            else
                i++;
        }

        if (i > nLimit)
            nLen--;

        // The bytes are decoded with the platform default charset, not with EUC-KR by name.
        String str = new String(szPrefix, nLoc, nLen);

        return str;
    }

    /**
     * '\0'을 만날때까지 문자열의 길이를 반환한다
     * 
     * @param szText - 버퍼
     * @param nLoc - 버퍼의 Head 포인터(offset)
     * @return
     */
    public static int STRLEN(byte[] szText, int nLoc) {
        // With no '\0' the scan stops at the buffer end, so the result is never more than
        // szText.length - nLoc.
        int i, nLen = szText.length - nLoc;
        for (i = 0; i < nLen && szText[nLoc + i] != '\0'; i++)
            ;
        return i;
    }

    /**
     * '\0'을 만날때까지 문자열의 길이를 반환한다
     * 
     * @param szText - 버퍼
     * @return
     */
    public static int STRLEN(byte[] szText) {
        return STRLEN(szText, 0);
    }

    /**
     * '\0'을 만날때까지 문자열의 길이를 반환한다
     * 
     * @param strText - 문자열
     * @return
     */
    public static int STRLEN(String strText) {
        // This counts bytes in the default charset, not chars.
        return STRLEN(strText.getBytes(), 0);
    }

    /**
     * 왼쪽에 '0'을 대입한다
     * 
     * @param src
     * @param width
     * @return
     */
    public static String format(short src, int width) {
        return format(src, width, '0', false);
    }

    /**
     * '맞추려는 width'만큼 fillChar를 채워 정렬하여 반환한다
     * 
     * @param src
     * @param width
     * @param fillChar
     * @param leftJustify
     * @return
     */
    public static String format(short src, int width, char fillChar,
            boolean leftJustify) {
        String s = Short.toString(src);
        byte[] b = s.getBytes();
        return format(b, width, fillChar, leftJustify);
    }

    /**
     * 왼쪽에 '0'을 대입한다
     * 
     * @param src
     * @param width
     * @return
     */
    public static String format(int src, int width) {
        return format(src, width, '0', false);
    }

    /**
     * '맞추려는 width'만큼 fillChar를 채워 정렬하여 반환한다
     * 
     * @param src
     * @param width
     * @param fillChar
     * @param leftJustify
     * @return
     */
    public static String format(int src, int width, char fillChar,
            boolean leftJustify) {
        String s = Integer.toString(src);
        byte[] b = s.getBytes();
        return format(b, width, fillChar, leftJustify);
    }

    /**
     * 왼쪽에 '0'을 대입한다
     * 
     * @param src
     * @param width
     * @return
     */
    public static String format(float src, int width) {
        return format(src, width, '0', false);
    }

    /**
     * '맞추려는 width'만큼 fillChar를 채워 정렬하여 반환한다
     * 
     * @param src
     * @param width
     * @param fillChar
     * @param leftJustify
     * @return
     */
    public static String format(float src, int width, char fillChar,
            boolean leftJustify) {
        String s = Float.toString(src);
        byte[] b = s.getBytes();
        return format(b, width, fillChar, leftJustify);
    }

    /**
     * 왼쪽에 '0'을 대입한다
     * 
     * @param src
     * @param width
     * @return
     */
    public static String format(double src, int width) {
        return format(src, width, '0', false);
    }

    /**
     * '맞추려는 width'만큼 fillChar를 채워 정렬하여 반환한다
     * 
     * @param src
     * @param width
     * @param fillChar
     * @param leftJustify
     * @return
     */
    public static String format(double src, int width, char fillChar,
            boolean leftJustify) {
        String s = Double.toString(src);
        byte[] b = s.getBytes();
        return format(b, width, fillChar, leftJustify);
    }

    /**
     * '오른쪽에 빈공간(' ')'을 대입한다
     * 
     * @param src
     * @param width
     * @return
     */
    public static String format(String src, int width) {
        // Strings pad with spaces on the right, and width counts bytes, not characters.
        return format(src, width, ' ', true);
    }

    /**
     * '오른쪽에 빈공간(' ')'을 대입한다
     * 
     * @param src
     * @param width
     * @param charset
     * @return
     * @throws UnsupportedEncodingException
     */
    public static String format(String src, int width, String charset)
            throws UnsupportedEncodingException {
        return format(src, width, ' ', true, charset);
    }

    /**
     * '맞추려는 width'만큼 fillChar를 채워 정렬하여 반환한다
     * 
     * @param src
     * @param width
     * @param fillChar
     * @param leftJustify
     * @return
     */
    public static String format(String src, int width, char fillChar,
            boolean leftJustify) {
        byte[] b = null;
        if (src != null) {
            b = src.getBytes();
        }

        return format(b, width, fillChar, leftJustify);
    }

    /**
     * '맞추려는 width'만큼 fillChar를 채워 정렬하여 반환한다
     * 
     * @param src
     * @param width
     * @param fillChar
     * @param leftJustify
     * @param charset
     * @return
     * @throws UnsupportedEncodingException
     */
    public static String format(String src, int width, char fillChar,
            boolean leftJustify, String charset)
            throws UnsupportedEncodingException {
        byte[] b = null;
        if (src != null) {
            b = src.getBytes(charset);
        }

        return format(b, width, fillChar, leftJustify, charset);
    }

    /**
     * '맞추려는 width'만큼 fillChar를 채워 정렬하여 반환한다
     * 
     * @param src
     * @param width
     * @param fillChar
     * @param leftJustify
     * @return
     */
    public static String format(byte[] src, int width, char fillChar,
            boolean leftJustify) {
        // The result is always exactly width bytes. A shorter src is padded with fillChar, and a
        // longer src keeps only its first width bytes under either justification. So format(7, 3)
        // gives "007" and format(12345, 3) gives "123". A null src gives width copies of fillChar,
        // and only the low 8 bits of fillChar are kept.
        byte[] b = new byte[width];
        int i, j;
        if (src == null) {
            for (i = 0; i < width; i++) {
                b[i] = (byte) fillChar;
            }
        } else {
            if (leftJustify) {// fillChar를 오른쪽에 채워넣을 경우
                for (i = 0, j = 0; i < width;) {
                    if (i < src.length) {
                        b[i++] = src[j++];
                    } else {
                        b[i++] = (byte) fillChar;
                    }
                }
            } else {// fillChar를 왼쪽에 채워넣을 경우
                for (i = 0, j = 0; i < width;) {
                    if (i < (width - src.length)) {
                        b[i++] = (byte) fillChar;
                    } else {
                        b[i++] = src[j++];
                    }
                }
            }
        }
        return new String(b);
    }

    /**
     * '맞추려는 width'만큼 fillChar를 채워 정렬하여 반환한다
     * 
     * @param src
     * @param width
     * @param fillChar
     * @param leftJustify
     * @param charset
     * @return
     * @throws UnsupportedEncodingException
     */
    public static String format(byte[] src, int width, char fillChar,
            boolean leftJustify, String charset)
            throws UnsupportedEncodingException {
        // This pads the same way as the four-argument version, but decodes with charset, so the
        // bytes are read back in the encoding they were made with.
        byte[] b = new byte[width];
        int i, j;

        if (src == null) {
            for (i = 0; i < width; i++) {
                b[i] = (byte) fillChar;
            }
        } else {
            if (leftJustify) {// fillChar를 오른쪽에 채워넣을 경우
                for (i = 0, j = 0; i < width;) {
                    if (i < src.length) {
                        b[i++] = src[j++];
                    } else {
                        b[i++] = (byte) fillChar;
                    }
                }
            } else {// fillChar를 왼쪽에 채워넣을 경우
                for (i = 0, j = 0; i < width;) {
                    if (i < (width - src.length)) {
                        b[i++] = (byte) fillChar;
                    } else {
                        b[i++] = src[j++];
                    }
                }
            }
        }

        return new String(b, 0, b.length, charset);
    }

    /**
     * byte배열을 Hex Edit 형식으로 출력한다
     * 
     * @param b
     * @param off
     * @param len
     * @return
     */
    public static String dump(byte b[], int off, int len) {
        StringBuffer buff = new StringBuffer();
        int x;
        int i, j, k;
        int nHeader;

        nHeader = 16;

        // The dump has one row per 16 bytes plus one. So len 20 gives 2 rows, and len 16 also
        // gives 2, with the second row printed as 00 and dots.
        x = len / nHeader + 1;

        for (i = 0; i < x; i++) {
            // The offset column is the row start in hex, padded to 8 digits, so row 2 prints
            // 00000020.
            buff.append(format(Integer.toHexString(i * 16), 8, '0', false));
            buff.append(' ');

            // Each row has eight groups of two bytes, and any position past len prints as 00.
            for (j = 0; j < 8; j++) {
                k = i * 16 + j * 2;
                if (k < len)
                    buff.append(format(
                            Integer.toHexString(b[off + k + 0] & 0xff), 2,
                            '0', false));
                else
                    buff.append("00");
                if (k + 1 < len)
                    buff.append(format(
                            Integer.toHexString(b[off + k + 1] & 0xff), 2,
                            '0', false));
                else
                    buff.append("00");
                buff.append(' ');
            }
            buff.append(' ');

            StringBuffer s = new StringBuffer();
            for (j = 0; j < 16; j++) {
                k = i * 16 + j;
                if (k < len) {
                    // Control bytes below 0x20 show as '.', and bytes 0x80-0xFF show as the char
                    // with the same code.
                    char c = (char) (b[off + k] & 0xff);
                    if (c < 0x20)
                        s.append('.');
                    else
                        s.append(c);
                } else
                    s.append('.');
            }
            buff.append(s.toString());
            buff.append('\n');
        }

        // The last line gives the byte count in decimal.
        buff.append(len);
        buff.append('\n');

        return buff.toString();
    }

    public static byte[] parseHexString(String s) {
        if (s != null) {
            // Upper-casing lets a-f parse like A-F. An odd trailing character is ignored, and a
            // non-hex digit counts as 0. For example, "1f" gives {0x1F}.
            s = s.toUpperCase();
            int b;
            byte[] res = new byte[s.length() / 2];

            for (int i = 0; i < (s.length() / 2); i++) {
                b = 0;
                int z = i * 2;
                if (s.charAt(z) >= 0x30 && s.charAt(z) <= 0x39) { // 0 ~ 9
                    b = s.charAt(z) - 0x30;

                } else if (s.charAt(z) >= 0x41 && s.charAt(z) <= 0x46) { // A ~
                                                                         // F
                    b = s.charAt(z) - 0x41 + 10;
                }

                b *= 16;
                int a = 0;

                if (s.charAt(z + 1) >= 0x30 && s.charAt(z + 1) <= 0x39) {
                    a = s.charAt(z + 1) - 0x30;

                } else if (s.charAt(z + 1) >= 0x41 && s.charAt(z + 1) <= 0x46) {
                    a = s.charAt(z + 1) - 0x41 + 10;
                }

                a += b;
                // a is in 0..255, and the cast keeps the low 8 bits, so 0xFF is stored as -1.
                res[i] = (byte) a;
            }
            return res;
        }
        return null;

    }
}
