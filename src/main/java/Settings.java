import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Settings
{
	public static boolean vibrateOn = false;
	public static boolean soundOn = false;
	public static boolean musicOn = false;
	
	private static RecordStore store = null;
	/**
	 * Stays -1 until load finds or creates the record. save uses both store and recordId, so load
	 * must run first.
	 */
	private static int recordId = -1; //only one record is used
	
	/**
	 * Loads the string table from a UTF-16LE resource, one string per line.
	 * A backslash followed by 'n' becomes a line break.
	 */
	private static void loadStrings()
	{

		try
		{
			 String fileName = "/Strings.txt";
		      DataInputStream strings = new DataInputStream (
			         fileName.getClass().getResourceAsStream( fileName ) );
			      

			         
			      boolean isEOF = false;

			      int character;

			      	// readUnsignedShort is big-endian, so 0xFFFE means the file starts
			      	// with bytes FF FE, the UTF-16LE byte order mark.
			      	if ( strings.readUnsignedShort() != 0xFFFE )
					{
						// Not a UNICODE (specifically UTF-16LE) file
						GameCanvas.getInstance().log("Not a valid UNICODE file.");
						strings.close();
						return;
					}
				
					
					// Unicode character buffer.
					StringBuffer line = new StringBuffer();
			      for (int s = 0; s < StringTable.strings.length; s++)
					{
						if(isEOF)
							break;
						
						// Read line.
						try
						{
							
							// Each character is read low byte first, then high byte. Characters
							// below 32 are dropped, which also discards '\r' so CRLF line endings
							// work.
							while ((character = strings.readUnsignedByte() + (strings.readUnsignedByte() << 8)) != '\n')
							{
								
								
								// Ignore other control characters.
								if (character >= 32)
								{
									// Escape character?
									if (character == '\\')
									{
										// Read next character and append
										// appropriate character to line.
										switch (strings.readUnsignedByte() + (strings.readUnsignedByte() << 8))
										{
											// A backslash followed by anything other than 'n'
											// drops both characters.
											case 'n': line.append('\n'); break;
										}
									}
									else
									{
										line.append((char)character);
									}
								}
								
								
							}
							
						}
						catch (EOFException e)
						{
							// End of file inside a line still stores the partial line below, and
							// the loop stops on the next pass. Lines beyond
							// StringTable.strings.length are never read.
							isEOF = true;
							strings.close ();
						}
						
						
						// Add line to strings table
						StringTable.strings[s] = line.toString();
						line.setLength(0);

					} // End for.
			      strings.close();
			      
			      
		
		}
		catch (IOException e) {
		}
	}

	public static final void load()
	{
		
		try {

			store = RecordStore.openRecordStore("DolphSettings.A", true);
			if(store.getNumRecords() == 0)
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				try {
					// Record layout is byte 0 sound, byte 1 music, byte 2 vibrate. A new store
					// starts with all three on.
					dos.writeByte(1);
					dos.writeByte(1);
					dos.writeByte(1);

				} catch (IOException ioe) {
					ioe.printStackTrace();
				}

				byte[] record = baos.toByteArray( );

				recordId = store.addRecord(record, 0, record.length);
			}
			
			//Load record ID
			if(recordId == -1)
			{
				// When the store already existed, the single record is whichever one the
				// enumeration returns first.
				RecordEnumeration re = store.enumerateRecords(null, null, true);
				recordId = re.nextRecordId();
				re.destroy();
			}

			
			byte[] b = store.getRecord(recordId);

			soundOn  = b[0] > 0;
			musicOn  = b[1] > 0;
			vibrateOn  = b[2] > 0;
			
			
		} catch (RecordStoreException rse) {
			rse.printStackTrace();
		}

		
	
		// This runs even if the record store failed, so strings load independently of the
		// settings.
		loadStrings();
	}
	
	public static final void close()
	{
		try
		{
			store.closeRecordStore();
		}
		catch (RecordStoreException rse)
		{
			rse.printStackTrace();

		}
		
	}
	
	public static final void save()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeByte( soundOn ? 1 : 0);
			dos.writeByte( musicOn ? 1 : 0);
			dos.writeByte( vibrateOn ? 1 : 0);

		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		byte[] record = baos.toByteArray( );

		try
		{
			store.setRecord(recordId, record, 0, record.length);
		}
		catch (RecordStoreException rse)
		{
			rse.printStackTrace();

		}

	}

	

}
