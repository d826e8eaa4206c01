package com.vallaria.mobile.data;

/**
 * Sizes of Base64 text as android.util.Base64 writes it: padded 4-character groups in lines of
 * 76 characters.
 */
public class Base64Encoder
{
    /**
     * Upper bound on the encoded length of inputSize bytes, counting a CR LF after every line.
     */
    public static long getMaxOutputSize(long inputSize)
    {
        long size = (inputSize + 2) / 3 * 4;
        if (inputSize > 0)
            size += ((inputSize - 1) / 57 + 1) * 2;
        return size;
    }
}
