import java.io.DataInputStream;

/**
 * Strings loaded once from a resource and looked up by index.
 */
public final class StringTable 
{
	//==============================
    // Constructor
    //==============================

    //------------------------------
    // Load the strings from the specified stream.
    // If there's a problem loading the strings, keep going with
    // whatever has been read so far.
    //------------------------------

	String[] strings;

    /**
     * Format: one skipped byte, a short count, then per string a short byte length and that many
     * UTF-8 bytes. On a read error the strings read so far are kept and the rest stay null.
     */
    StringTable(DataInputStream in) {

        byte[] buf;
        short count;
        int length;

        // Read the string table
        // NOTE: all strings are stored as UTF-8 bytes
        try {
            // Skip the header byte
            in.read();

            // #of strings
            count = in.readShort();
            // A negative count throws here and leaves strings null, so every getString then fails.
            strings = new String[count];
            for (int i = 0; i < count; i++) {
                // Length
                length = in.readShort();

                // Bytes
                buf = new byte[length];
                in.readFully(buf);
                strings[i] = decodeUtf8(buf, 0, buf.length);
            }
        } catch (Exception e) { }
    }

    //==============================
    // Methods
    //==============================

    //------------------------------
    // Get a string
    //------------------------------

    public final String getString(int index) {
            // Throws for an index outside the table.
            return strings[index];
    }

	//------------------------------ 
	//	UTF-8 decoding
	//------------------------------

	
	private static String decodeUtf8(byte[] utf8, int offset, int size)
    {
		StringBuffer retVal = new StringBuffer();

		int i = offset;
		final int end = offset + size;

		while (i < end)
		{
			char c;

			if((utf8[i]&0x80)==0) 
			{
				c = (char)utf8[i];
			} 
			else 
			{
				if((utf8[i]&0xe0)==0xc0) 
				{
					c = 0;
					c |= (char)(((utf8[i])&0x1f)<<6); i++;
					c |= (char)(((utf8[i])&0x3f)<<0);
				}
				else if ( (utf8[i]&0xf0) == 0xe0 )
				{
					c = 0;
					c |= (char)(((utf8[i])&0x0f)<<12); i++;
					c |= (char)(((utf8[i])&0x3f)<<6); i++;
					c |= (char)(((utf8[i])&0x3f)<<0);
				}
				
				else if ( (utf8[i]&0xf8) == 0xf0) 
				{
					// Bits above 16 are lost in the char
					c = 0;
					// Only the low 16 bits survive the char cast, so a 4-byte sequence never
					// yields a surrogate pair.
					c |= (char)(((utf8[i])&0x07)<<18); i++;
					c |= (char)(((utf8[i])&0x3f)<<12); i++;
					c |= (char)(((utf8[i])&0x3f)<<6); i++;
					c |= (char)(((utf8[i])&0x3f)<<0);
				}
				else
				{
					// Unrecognised lead bytes, including stray continuation bytes, become one '?'
					// each.
					c = '?'; // substitute '?' for invalid lead bytes.
				}

			}
			retVal.append(c);
			i++;
		}

		return retVal.toString();

	}

}
