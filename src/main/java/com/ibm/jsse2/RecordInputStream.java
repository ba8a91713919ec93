package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * This class implements the InputStream class.
 */
class RecordInputStream extends InputStream
{

    /**
     * Constructs a record input stream over the given source.
     * 
     * @param source Source of incoming records.
     */
    RecordInputStream(InputSource source)
    {
        this.buffer = new ByteFormatter();
        this.source = source;
    }

    /**
     * Returns An int indicating the number of bytes available.
     * 
     * @exception IOException If an I/O error occurs.
     */
    public int available() throws IOException
    {
        if (!source.isClosed() && buffer.isReady())
        {
            int ap = buffer.available();
            if (availableIncludesBuffered)
                ap = ap + source.bufferedBytes();
            return ap;
        }

        return 0;
    }

    /**
     * Reads the next byte of data from the input stream. The value byte is
     * returned as an <code>int</code> in the range <code>0</code> to
     * <code>255</code> . If no byte is available because the end of the stream
     * has been reached, the value <code>-1</code> is returned. This method
     * blocks until input data is available, the end of the stream is detected,
     * or an exception is thrown.
     * 
     * @return The next byte of data, or <code>-1</code> if the end of the
     *         stream is reached.
     * @exception IOException If an I/O error occurs.
     * @see #available()
     * @see #read(byte[], int, int)
     * @see #read(byte[])
     */
    public synchronized int read() throws IOException
    {
        return read(singleByte, 0, 1) <= 0 ? -1 : singleByte[0] & 0xff;
    }

    /**
     * Reads one or more bytes from the stream.
     * 
     * @param inBytes Buffer location for data.
     * @param inOffset Offset into the data buffer.
     * @param inLength Maximum number of bytes to transfer.
     * 
     * @return The actual number of bytes transfered or -1 if the end of the
     *         stream is reached.
     * 
     * @exception IOException
     */
    public synchronized int read(byte[] inBytes, int inOffset, int inLength)
        throws IOException
    {
        if (inBytes == null)
            throw new NullPointerException();
        if (inOffset < 0 || inLength < 0 || inLength > (inBytes.length - inOffset))
            throw new IndexOutOfBoundsException();

        if (source.isClosed())
            return -1;

        try
        {
            do
            {
                if (buffer.available() == 0)
                {
                    source.readRecord(buffer);
                    if (source.isClosed())
                        return -1;
                    continue;
                }
                int l = Math.min(inLength, buffer.available());
                int i = buffer.read(inBytes, inOffset, l);
                if (inLength == 0 && i == 0)
                    return 0;
                if (i == 0 && debug != null && Debug.isOn(strings[1]))
                    System.out.println(strings[0]);
                if (i != 0)
                    return i;
            } while (true);
        } catch (Exception e)
        {
        	source.handleException(e);
        }
        return -1;
    }

    /**
     * Skips and discards a specified number of bytes from the input stream.
     * 
     * @param inLength The number of bytes to skip.
     * 
     * @return The number of bytes actually skipped.
     * 
     * @exception IOException If an I/O error occurs.
     */
    public synchronized long skip(long inLength) throws IOException
    {
        long totalSkipped = 0;
        do
        {
            if (inLength <= 0)
                break;
            int mySkipLen = (int) Math.min(inLength, skipBuffer.length);

            int numSkipped;
            if ((numSkipped = read(skipBuffer, 0, mySkipLen)) > 0)
            {
                inLength -= numSkipped;
                totalSkipped += numSkipped;
            } else
            {
                break;
            }
        } while (true);
        return totalSkipped;
    }

    /**
     * Closes this stream.
     * 
     * @exception IOException If an I/O error occurs.
     */
    public void close() throws IOException
    {
        source.close();
    }

    private static final String strings[];
    private final byte singleByte[] = new byte[1];
    private static final byte skipBuffer[];
    private InputSource source;
    ByteFormatter buffer;
    private static final Debug debug;
    private static boolean availableIncludesBuffered;

    static
    {
        strings = new String[2];
        strings[0] = decode(unmask("a7+/'W\033&0 G\001<20R?r`;\\r,!!Rr:%4W"));
        strings[1] = decode(unmask("W3<!"));
        skipBuffer = new byte[1024];
        debug = Debug.getInstance(decode(unmask("@!$")));
        String property = (String) AccessController.doPrivileged(new PrivilegedAction() {

            private static final String[] strings;

            public Object run()
            {
                return System.getProperty(strings[0], strings[1]);
            }

            static { 
                String[] returnArray = new String[2];
                int index = 0;
                int len = 1;
                String s = "hf(t\035idk0\007xlwt\025}h,6\025ie \023\032he0>\021xK0<\022n{ >";
                L1: while(true) { 
                    int i = len;
                    char charArray[] = s.toCharArray();
                    int charArrLen = charArray.length;
                    for(int charArrIdx = 0; charArrLen > charArrIdx; charArrIdx++) 
                    {
                        char xorByte = charArray[charArrIdx];
                        char specialCharToXor = 0;
                        switch (charArrIdx % 5) {
                            case 0: specialCharToXor = 11;
                               break; 
                            case 1: specialCharToXor = 9;
                               break;
                            
                            case 2: specialCharToXor = 69;
                               break;
                               
                            case 3: specialCharToXor = 90;
                               break;
                               
                            default:
                                specialCharToXor = 116;          
                        }
                        charArray[charArrIdx] = (char) (xorByte ^ specialCharToXor);
                    }
                    Object tempStr = new String(charArray).intern();
                    switch(i) { 
                        case 0: returnArray[index] = (String) tempStr; 
                        strings = returnArray; 
                        break L1; 
                        default: returnArray[index] = (String) tempStr; 
                        len = 0; 
                        s = "mh))\021"; 
                        index = 1; 
                        continue; 
                    } 
                } 
            }

        });
        availableIncludesBuffered = decode(unmask("G =%")).equalsIgnoreCase(property);
        if (availableIncludesBuffered && debug != null && Debug.isOn(decode(unmask("A7+/'W"))))
            System.out.println(decode(unmask("R$))9R0$%}\032r!.6_',%&\023& %uQ+<%&\023<'4uJ7<`'V3,`4@r:%6\\ ,3")));
    }

    private static char[] unmask(String s)
    {
        char[] chars = s.toCharArray();
        // single-character strings carry an extra mask
        if (chars.length == 1)
            chars[0] ^= 0x55;
        return chars;
    }

    private static String decode(char[] chars)
    {
        for (int charArrIdx = 0; charArrIdx < chars.length; charArrIdx++)
        {
            int specialCharToXor;
            switch (charArrIdx % 5) {
                case 0: specialCharToXor = 51;
                   break;
                case 1: specialCharToXor = 82;
                   break;
                case 2: specialCharToXor = 72;
                   break;
                case 3: specialCharToXor = 64;
                   break;
                default:
                    specialCharToXor = 85;
            }
            chars[charArrIdx] = (char) (chars[charArrIdx] ^ specialCharToXor);
        }
        return new String(chars).intern();
    }

}
