/*
 * Decodes bytes through a java.nio CharsetDecoder chosen by charset name. Each call wraps the
 * custom buffers' arrays in nio buffers, copies their positions in, decodes, and copies the
 * advanced positions back. The decoder keeps its state between calls until Reset.
 */
package com.fenlerel.msdict.MSVDocumentFactory;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

public class MSVCharsetConvertor implements IMSVCharsetConverter 
{
	  CharsetDecoder decoder;
	  
	  public MSVCharsetConvertor(String charsetName)
	  {
		  setCharset(charsetName);
	  }
	  
	public void ConvertToUnicode(MSVByteBuffer sourceBuffer, MSVCharBuffer DestinationBuffer) 
	{
		// wrap sets the limit to offset plus capacity, so capacity is read as a length counted
		// from offset.
		ByteBuffer inputBuffer = ByteBuffer.wrap(sourceBuffer.array(), sourceBuffer.offset(), sourceBuffer.capacity());
		((Buffer) inputBuffer).position(sourceBuffer.position());
		
		// create a CharBuffer to receive the result
		CharBuffer cb = CharBuffer.wrap(DestinationBuffer.array(), DestinationBuffer.offset(), DestinationBuffer.capacity());
		((Buffer) cb).position(DestinationBuffer.position());
		// With endOfInput false, a trailing incomplete byte sequence is left unconsumed instead of
		// reported as malformed, so the caller sees fewer bytes read.
		decoder.decode(inputBuffer, cb, false);
		sourceBuffer.position( inputBuffer.position() );
		DestinationBuffer.position(cb.position());
	}
	
	

	 public void setCharset(String charsetName)
	  {
	
	    // forName throws for an unknown or unsupported charset name.
	    Charset charset = Charset.forName(charsetName);
	    decoder = charset.newDecoder();
	  }



	@Override
	public void Reset() 
	{
		decoder.reset();
	}


	
}
