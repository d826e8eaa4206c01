package com.vallaria.mobile.android;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream that base64-encodes what it reads from the wrapped stream, with the flags of
 * android.util.Base64 (the public android.util.Base64InputStream only decodes).
 */
public class Base64EncodeInputStream extends InputStream
{
    // 57 bytes (19 groups of 3) make one 76-character line, so encoding whole blocks of lines one
    // after another gives the same output as encoding the stream in one go.
    private static final int BLOCK_SIZE = 57 * 36;

    private final InputStream in;
    private final int flags;
    private final byte[] inputBuffer = new byte[BLOCK_SIZE];
    private byte[] output = new byte[0];
    private int outputStart = 0;
    private boolean eof = false;

    public Base64EncodeInputStream(InputStream in, int flags)
    {
        this.in = in;
        this.flags = flags;
    }

    @Override
    public int read() throws IOException
    {
        if (!fill())
            return -1;

        return output[outputStart++] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        if (len == 0)
            return 0;

        if (!fill())
            return -1;

        int n = Math.min(len, output.length - outputStart);
        System.arraycopy(output, outputStart, b, off, n);
        outputStart += n;
        return n;
    }

    @Override
    public int available()
    {
        return output.length - outputStart;
    }

    @Override
    public void close() throws IOException
    {
        in.close();
    }

    /**
     * Encodes the next block once the last one has been read out. Returns false at the end of
     * the input.
     */
    private boolean fill() throws IOException
    {
        while (outputStart >= output.length)
        {
            if (eof)
                return false;

            // A block is read in full: a short block in the middle would break the lines and
            // put padding inside the output.
            int n = 0;
            int r;
            while (n < BLOCK_SIZE && (r = in.read(inputBuffer, n, BLOCK_SIZE - n)) != -1)
                n += r;

            eof = (n < BLOCK_SIZE);
            output = Base64.encode(inputBuffer, 0, n, flags);
            outputStart = 0;
        }

        return true;
    }
}
