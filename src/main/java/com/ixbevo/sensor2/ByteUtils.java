/*
 * Static, stateless helpers for sensor byte data: splitting and joining 16-bit values, printing
 * bytes as colon-separated uppercase hex, parsing hex text into bytes, and checking text for
 * printable ASCII.
 */
package com.ixbevo.sensor2;

import java.util.Formatter;

public class ByteUtils {

	public static byte lowByte(short value) {
		return (byte) (value & 0xff);
	}

	/**
	 * The shift keeps the sign, so 0x1234 gives 0x12 and (short) 0x8001 gives 0x80.
	 */
	public static byte highByte(short value) {
		return (byte) (value >> 8);
	}

	/**
	 * Masking the second byte stops sign extension, so (0x01, (byte) 0xFF) gives 0x01FF rather
	 * than 0x00FF.
	 */
	public static short bytesToShort(byte one, byte two) {
		return (short) ((one << 8) + ((two & 0xff)));
	}

    /**
     * Only the first len bytes print, so {0x0A, 0xFF} with len 2 gives "0A:FF" and len 0 gives an
     * empty string; a len past the array end throws.
     */
    public static String toColonHex(byte[] bytes, int len) {
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        Formatter formatter = new Formatter(sb);
        for (int i = 0; i < len; i++) {
            if (i < len -1)
                formatter.format("%02X:", bytes[i]);
            else
                formatter.format("%02X", bytes[i]);

        }
        formatter.close();
        return sb.toString();
    }

    static String toColonHexWithOrder(byte[] bytes, boolean reverse) {
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        Formatter formatter = new Formatter(sb);

        // With reverse set, the same bytes print from last to first, so {0x0A, 0xFF} gives
        // "FF:0A".
        if(!reverse)
        {
            for (int i = 0; i < bytes.length; i++) {
                if (i < bytes.length -1)
                    formatter.format("%02X:", bytes[i]);
                else
                    formatter.format("%02X", bytes[i]);

            }
        }
        else
        {
            for (int i = bytes.length -1; i >=0; i--) {
                if (i > 0)
                    formatter.format("%02X:", bytes[i]);
                else
                    formatter.format("%02X", bytes[i]);

            }
        }
        formatter.close();
        return sb.toString();
    }

    // Parses hex digits into bytes, skipping other characters; returns the number of complete bytes.
    public static int parseHex(String str, byte[] bdata)
	{
		int count =0;
		int j =0;

		if(str !=null)
		{
			for(int i=0;i<str.length();i++)
			{
				if( (str.charAt(i) >= '0'&& str.charAt(i) <= '9')||(str.charAt(i)>= 'a' && str.charAt(i)<= 'f') || (str.charAt(i)>= 'A' && str.charAt(i) <= 'F'))
				{
					// j alternates between 0 and 1: a first digit fills the high nibble and a
					// second adds the low nibble, completing the byte, so "0a:1b" fills {0x0A,
					// 0x1B} and returns 2.
					if(j!=0)
					{
						bdata[count]+= Character.digit(str.charAt(i), 16);
						count++;
					}
					else
					{
						// An odd trailing digit is still stored but not counted, so "abc" returns
						// 1 and leaves 0xC0 in bdata[1]; bdata must have room for it.
						bdata[count] = (byte) (Character.digit(str.charAt(i), 16) << 4);
					}
					if(j==0)
						j=1;
					else
						j=0;
				}
			}
		}

		return count;
	}

	public static boolean isPrintable(String s) {
		// A null string gives false and an empty one gives true; allowed characters run from space
		// through '~'.
		if (s != null) {
			for (int i = 0, len = s.length(); i < len; i++) {
				if (!isPrintableChar(s.charAt(i))) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	private static boolean isPrintableChar(char c) {
		return c >= ' ' && c < 0x7F;
	}
}
