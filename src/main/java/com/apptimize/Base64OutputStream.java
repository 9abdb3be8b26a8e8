package com.apptimize;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Base64-encodes (or decodes) all data written to this output stream and
 * writes the result to the wrapped OutputStream. Data is decoded when the
 * encode option bit is not set.
 */
public class Base64OutputStream extends FilterOutputStream {

    private boolean encode, suspended;
    private byte[] buffer;           // Small buffer holding converted data
    private int bufferPos;           // Where we're writing into the buffer
    private int      bufferLength;       // Length of buffer (3 or 4)
    private int lineLength;
    private boolean breakLines;      // Break lines at less than 80 characters
    private byte[] encodedBuffer;   // Output buffer, allocated in constructor
    private int options;                // Record options
    private byte[] decodabet; // Decoding table for the options

    // Messages are stored XOR-obfuscated and decoded once at class load
    private static final String[] strings = decode(new String[] { "", "" });

    /**
     * Constructs a {@link Base64OutputStream} that encodes or decodes as data are written.
     * <p>
     * Option bits:
     * <pre>
     *   1: Encode (otherwise decode) as data are written.
     *   8: Break encoded lines after 76 characters.
     * </pre>
     *
     * @param out     the <tt>OutputStream</tt> to which data are written.
     * @param options Specified options
     */
    public Base64OutputStream(final OutputStream out, final int options) {
        super(out);
        breakLines = (options & 8) != 0;
        encode = (options & 1) != 0;
        bufferLength = encode ? 3 : 4;
        buffer = new byte[bufferLength];
        bufferPos = 0;
        lineLength = 0;
        suspended = false;
        encodedBuffer = new byte[4];
        this.options = options;
        decodabet = Base64Codec.getDecodabet(options);
    }   // end constructor

    private static String[] decode(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 125;
                        break;
                    case 1:
                        mask = 25;
                        break;
                    case 2:
                        mask = 17;
                        break;
                    case 3:
                        mask = 11;
                        break;
                    default:
                        mask = 73;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            decoded[n] = new String(chars).intern();
        }
        return decoded;
    }

    /**
     * Flushes pending data and closes the stream.
     */
    @Override
    public void close() throws IOException {
        // 1. Ensure that pending characters are written
        try {
            flushBuffer();
        } finally {
            // 2. Actually close the stream
            // Base class both flushes and closes.
            super.close();
        }

        buffer = null;
        out = null;
    }   // end close


    /**
     * Encodes or decodes a single byte, writing output once a full group is buffered.
     *
     * @param theByte
     * @throws IOException on a character that is neither Base64 nor white space
     */
    @Override
    public void write(int theByte) throws IOException {
        // Encoding suspended?
        if (suspended) {
            this.out.write(theByte);
            return;
        }   // end if: suspended

        if (encode) {
            buffer[bufferPos++] = (byte) theByte;
            if (bufferPos >= bufferLength)  // Enough to encode.
            {
                this.out.write(Base64Codec.encode3to4(encodedBuffer, buffer, bufferLength, options));

                lineLength += 4;
                if (breakLines && lineLength >= 76) {
                    this.out.write('\n');
                    lineLength = 0;
                }   // end if: end of line

                // Now we can reuse buffer
                bufferPos = 0;
            }   // end if: enough to output
        } else {
            if (decodabet[theByte & 0x7f] > Base64Codec.WHITE_SPACE) {
                // Meaningful Base64 character
                buffer[bufferPos++] = (byte) theByte;
                if (bufferPos >= bufferLength)  // Enough to output.
                {
                    int len = Base64Codec.decode4to3(buffer, 0, encodedBuffer, 0, options);
                    this.out.write(encodedBuffer, 0, len);

                    // Now we can reuse buffer
                    bufferPos = 0;
                }   // end if: enough to output
            }   // end if: meaningful base64 character
            else if (decodabet[theByte & 0x7f] != Base64Codec.WHITE_SPACE) {
                throw new IOException(strings[0]);
            }   // end else: not white space either
        }   // end else: decoding

    }   // end write


    /**
     * Calls {@link #write(int)} repeatedly until <var>len</var>
     * bytes are written.
     *
     * @param theBytes Array from which to read bytes
     * @param off      Offset for array
     * @param len      Max number of bytes to read into array
     */
    @Override
    public void write(byte[] theBytes, int off, int len) throws IOException {
        // Encoding suspended?
        if (suspended) {
            this.out.write(theBytes, off, len);
            return;
        }   // end if: suspended

        for (int i = 0; i < len; i++) {
            write(theBytes[off + i]);
        }   // end for: each byte written

    }   // end write


    /**
     * Pads and writes any buffered bytes without closing the stream.
     */
    public void flushBuffer() throws IOException {
        if (bufferPos > 0) {
            if (encode) {
                this.out.write(Base64Codec.encode3to4(encodedBuffer, buffer, bufferPos, options));
                bufferPos = 0;
            } else {
                throw new IOException(strings[1]);
            }   // end else: decoding
        }   // end if: buffer partially full

    }   // end flush

}
