/*
 * Frames outgoing records of one content type and writes them through the context's transport.
 * writeData cuts application data into fragments, and writeRecord seals and flushes buffered
 * records of types 20 to 22. writeFragment lays out each record in place inside the caller's
 * ByteBuffer: a 5-byte header, the encoder's header, the payload, an optional MAC and, where the
 * version calls for it, an explicit nonce, all encrypted before the header is filled in. sendBytes
 * copies the finished bytes into a new buffer for the transport.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

final class RecordOutput extends RecordLayer {

	/**
	 * Set by markPending and cleared by flush. Flush only clears this flag and writes no bytes.
	 */
	private boolean pending = false;
	private Transport transport;
	private SslContext context;

	RecordOutput(byte contentType, SslContext context)
	{
		// bufferSize is static, so it can run before super is called.
		super(contentType, bufferSize(contentType));
		transport = context.transport;
		this.context = context;
	}

	private static int bufferSize(byte contentType)
	{
		// Types 20 and 21 get 0x21b bytes, type 22 gets 0x4219 and type 23 gets 0. Any other type
		// throws, with the type appended to the message.
		switch (contentType) {
			case 20:
			case 21:
				return 0x21b;
			case 22:
				return 0x4219;
			case 23:
				return 0;
		}
		throw new RuntimeException(strings[0] + contentType);
	}

	void markPending()
	{
		pending = true;
	}
	
	public void flush() throws IOException
	{
		pending = false;
	}

	boolean isPending()
	{
		return pending;
	}

	@Override
	void sendBytes(OutputStream out, byte buffer[], int offset, int len, int flags) throws IOException
	{
		// The new buffer is flipped, so the transport sees position 0 and limit len. The out
		// stream and flags play no part in the write.
		ByteBuffer output = ByteBuffer.allocate(len).put(buffer, offset, len).flip();
		transport.write(output);
	}

	void writeRecord(CipherBase cipher, MessageEncoder message) throws IOException
	{
	    // Nothing is sent when the record is empty. Type 23 and unknown types throw, because
	    // application data goes through writeData.
	    switch (contentType()) {
		case 20:
		case 21:
		case 22:
		    if (!isEmpty()) 
		    {
		    	seal(cipher, message);
		    	flushRecord((OutputStream)null, false, null);
		    }
		    break;
		default: 
			throw new RuntimeException(strings[5]);
        }
    }

	void writeData(RecordBuffer messageData, CipherBase cipher, MessageEncoder message) throws IOException
	{
		assert contentType() == 23;
		// Data is dropped silently when the cipher is HmacCipher.instance or there is nothing left
		// to send.
		if(cipher == HmacCipher.instance || messageData.remaining() == 0)
	    	return;

		int len;
	    if(context.needsRecordSplit(message, protocolVersion))
	    {
	        // a one-byte record goes out ahead of the rest of the data
	        writeFragment(messageData, cipher, message, 1);
	        // Takes the buffer back to its mark so the remaining data is framed after the one-byte
	        // record. The second fragment is then held to 15846 bytes.
	        messageData.reset();
	        len = Math.min(messageData.remaining(), 15846);
	    } else
	    {
	        len = Math.min(messageData.remaining(), 16384);
	    }
	    if(len > 0)
	        writeFragment(messageData, cipher, message, len);
	}

	void writeFragment(RecordBuffer messageData, CipherBase cipher, MessageEncoder message, int payloadLen) throws IOException
	{
		ByteBuffer buffer = messageData.buffer;
		// recordStart and bufferLimit are saved so the header can be written at fixed offsets and
		// the caller's limit restored at the end.
		int recordStart = buffer.position();
		int bufferLimit = buffer.limit();
		
		// leave room for the 5-byte record header and the encoder's header
		int dataStart = recordStart + 5 + message.headerSize();
		buffer.position(dataStart);
		messageData.transfer(payloadLen);
		// The limit is narrowed to the end of the payload, so the MAC and encryption cover only
		// this fragment.
		buffer.limit(buffer.position());
		buffer.position(dataStart);
		if(cipher instanceof HmacCipher)
		{
			HmacCipher mac = (HmacCipher)cipher;
			if(mac.getKeyLength() != 0)
			{
				byte macBytes[] = mac.computeMac(contentType(), buffer, false);
				// Worked example: with dataStart 5 and a 100-byte payload, a 20-byte MAC moves the
				// limit from 105 to 125.
				buffer.limit(buffer.limit() + macBytes.length);
				buffer.put(macBytes);
				buffer.limit(buffer.position());
				buffer.position(dataStart);
			}
		}
		if(message.isNull())
		{
		    // With a null encoder the payload goes out as plaintext, and the position is moved to
		    // the limit.
		    buffer.position(buffer.limit());
		} 
		else
		{
			if(protocolVersion.value >= ProtocolVersion.EXPLICIT_NONCE_MIN.value)
			{
				if(message.isBlock() || message.isAead())
				{
					byte nonce[] = message.explicitNonce(cipher, contentType(), buffer.remaining());
					buffer.position(recordStart + 5);
					buffer.put(nonce);
					// For block ciphers the position goes back to the nonce so it is encrypted
					// too. For AEAD the position stays after the nonce.
					if(!message.isAead())
						buffer.position(recordStart + 5);
				}
			}
			message.encrypt(buffer, bufferLimit);

			if(debug != null)
			{
				if(Debug.isOn(strings[2]) || (Debug.isOn(strings[3]) && contentType() == 20))
				{
					System.out.println(Thread.currentThread().getName() + strings[4] + protocolVersion + " " + ByteFormatter.typeName(contentType()) + strings[1] + payloadLen);
				}
			}
		}
		// record header: content type, protocol version, fragment length
		int len = buffer.limit() - recordStart - 5;
		buffer.put(recordStart, contentType());
		buffer.put(recordStart + 1, protocolVersion.major);
		buffer.put(recordStart + 2, protocolVersion.minor);
		buffer.put(recordStart + 3, (byte)(len >> 8));
		buffer.put(recordStart + 4, (byte)(len));
		buffer.limit(bufferLimit);
	}

	private static final String[] strings;

	static { 
		// Each pass fills one slot, chosen by len. The slots fill in the order 0, 2, 4, 5, 1, 3,
		// and strings is assigned only after slot 3.
		String[] returnArray = new String[6];
		int index = 0;
		int len = 1;
		String s = "!\005Na+\003\005\005l+\032\037@a0T\037\\\177!NK";
		L1: while(true) { 
			int i = len;
			char charArray[] = s.toCharArray();
			int charArrLen = charArray.length;
			for(int charArrIdx = 0; charArrLen > charArrIdx; charArrIdx++) 
			{
			    char xorByte = charArray[charArrIdx];
			    char specialCharToXor = 0;
			    switch (charArrIdx % 5) {
			        case 0: specialCharToXor = 116;
			           break; 
			        case 1: specialCharToXor = 107;
			           break;
			        
			        case 2: specialCharToXor = 37;
			           break;
			           
			        case 3: specialCharToXor = 15;
			           break;
			           
			        default:
			            specialCharToXor = 68;          
                }
			    charArray[charArrIdx] = (char) (xorByte ^ specialCharToXor);
            }
			Object tempStr = new String(charArray).intern();
			switch(i) { 
				case 0: returnArray[index] = (String) tempStr; 
				len = 2; 
				s = "XKIj*\023\037M/yT"; 
				index = 1; 
				continue; 
				case 1: returnArray[index] = (String) tempStr; 
				len = 3; 
				s = "\006\016F`6\020"; 
				index = 2; 
				continue; 
				case 2: returnArray[index] = (String) tempStr; 
				len = 4; 
				s = "\034\012Kk7\034\012Nj"; 
				index = 3; 
				continue; 
				case 3: returnArray[index] = (String) tempStr; 
				len = 5; 
				s = "XKr]\015 .\037/"; 
				index = 4; 
				continue; 
				case 4: returnArray[index] = (String) tempStr; 
				strings = returnArray; 
				break L1; 
				default: returnArray[index] = (String) tempStr; 
				len = 0; 
				s = "\003\031L{!&\016F`6\020KFn*\032\004Q/7\021\005A/0\034\002V/'\033\005Qj*\000KQv4\021"; 
				index = 5; 
				continue; 
			} 
		} 
	}

}
