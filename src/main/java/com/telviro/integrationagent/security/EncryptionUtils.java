package com.telviro.integrationagent.security;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.apache.log4j.Logger;

/**
 * Provides encryption and decryption of strings and files
 * using the universal TripleDES key.
 */
public class EncryptionUtils
{
	private static Logger logger = Logger.getLogger( "com.telviro.integrationagent" );
	
	private static final char[] ENCRYPTION_KEY_PASSWORD
								  = "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray();
	
	// Keystore filenames: common and AIX-specific
	private static final String KEYSTORE_FILENAME_COMMON = "APUniversal";  
	private static final String KEYSTORE_FILENAME_AIX= "APUniversalAIX";
	private static final String KEY_ALIAS = "APUniversal TripleDES Cipher Key";
	
	private static TripleDES encryptor;
																  
	private static synchronized void init() throws SymmetricCipherException
	{
		if ( encryptor == null )
		{
			encryptor = newEncryptor();
		}
	}
	
	private static TripleDES newEncryptor() throws SymmetricCipherException
	{
		// Initialize the TripleDES encrytor/decrytor
		TripleDES encryptor = new TripleDES();
		encryptor.setKeyStore( getKeystoreName() );
        
        encryptor.setKeyPassword( ENCRYPTION_KEY_PASSWORD );
        encryptor.setKeyAlias( KEY_ALIAS );
        encryptor.loadKey();
        
        return encryptor;
	}
		
	/**
	 * Encrypt the given String.  Exceptions are caught.
	 * @param toEncrypt The string to encrypt.
	 * @return The encrypted String if encryption is
	 * successful, null otherwise.
	 */
	public static String encrypt( String toEncrypt ) 
	{
		String crypted = null;
		
		try 
		{
			init();
			crypted = encryptor.encrypt(toEncrypt);
		}
		catch (SymmetricCipherException e) 
		{
			logger.error( LogMessages.ERROR_ENCRYPT.getLogMessage() );
			e.printStackTrace();
		}
		
		return crypted;
	}

    /**
     * Encrypt the given string and write the contents
     * to the given file.
     * @param toEncrypt Contents to encrypt.
     * @param out File to write the encrypted string to.
     */
    public static void encrypt(String toEncrypt, File out)
    {
        String crypt = EncryptionUtils.encrypt( toEncrypt );
        try
        {
        	setContents( crypt, out );
        }
        catch(Exception e)
        {
        	logger.error( LogMessages.ERROR_WRITING_FILE.getLogMessage( out.getAbsolutePath() ) );
        	e.printStackTrace();
        }
    }

    /**
     * Decrypt the given String.
     * 
     * @param toDecrypt String to decrypt.
     * @return The decrypted string
     * @throws SymmetricCipherException if an error occurs
     *         while decrypting the string.
     */
    public static String decrypt( String toDecrypt ) 
    	throws SymmetricCipherException
    {
		init();
        return encryptor.decrypt( toDecrypt );
    }
    
    /**
     * Decrypt the contents of the given file.  This
     * utility method will read the contents of the
     * file and decrypt them.
     * 
     * @param toDecrypt File to read data from and decrypt.
     * @return The decrypted file contents
     * @throws SymmetricCipherException if an error occurs
     *         while decrypting the data.
     */
    public static String decrypt( File toDecrypt )
    	throws SymmetricCipherException
    {
		assert toDecrypt.exists();
		
		String cipher = getContents( toDecrypt );
		
		return decrypt( cipher );
    }

    
	//
	// Locate and read the contents of a file
	// and return the contents
	//
	public static String getContents(File aFile)
	{
		// Store contents a stringbuffer
		StringBuffer contents = new StringBuffer();
		
		try
		{
			// Input stream to read the file
			BufferedReader input = 
				new BufferedReader( new FileReader(aFile) );
			try
			{
				String line = null;
				
				//
				// Read in the contents and then append them
				// to the string buffer
				//
				line = input.readLine();
				contents.append(line);
				while ((line = input.readLine()) != null)
				{
					contents.append(System.getProperty("line.separator"));
					contents.append(line);
				}
			}
			finally
			{
				//close up the stream
				input.close();
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		//return the readable data
		return contents.toString();
	}	
	/**
	 * Set the contents of the given file object
	 * to the value of the given string.
	 * The file must already exist as a writable regular file.
	 * @param   aContents	The string to write out.
	 * @param   aFile		The file to write to.
	 * @exception FileNotFoundException if
	 * the file cannot be opened for writing.
	 * @exception IOException if there is an error during writes.
	 */
	public static void setContents(String aContents, File aFile)
		throws FileNotFoundException, IOException
	{
		if ( aFile == null )
		{
			throw new IllegalArgumentException("File should not be null.");
		}
		
		if ( !aFile.isFile() )
		{
			throw new IllegalArgumentException("Should not be a directory: " + aFile);
		}
		
		if ( !aFile.canWrite() )
		{
			throw new IllegalArgumentException("File cannot be written: " + aFile);
		}
		
		// use buffering
		Writer output = 
			new BufferedWriter( new FileWriter(aFile) );
		try
		{
			//FileWriter always assumes default char encoding is set
			output.write( aContents );
		}
		finally
		{
			output.close();
		}
	}
	
	private static String getKeystoreName()
	{
		return System.getProperty("os.name").equalsIgnoreCase("AIX") ? KEYSTORE_FILENAME_AIX: KEYSTORE_FILENAME_COMMON;
	}

}
