/*
 * Encodes bytes as standard padded Base64, so three bytes become four characters.
 */
package util;

import java.util.Base64;

/**
 * Turns bytes into text that can be stored in a preference.
 */
public abstract class ByteEncoder
{
    public static String encode(byte[] data)
    {
        return Base64.getEncoder().encodeToString(data);
    }
}
