package seltato;

/**
 * ParseException which additionaly stores a file offset
 */

public class PdfParseException extends java.text.ParseException
{

	public PdfParseException(String msg, int offs)
	{
		super(msg, offs);
	}
	
	public int getOffset()
	{
		// The offset is the one passed as offs to the constructor.
		return getErrorOffset();
	}
	
}
