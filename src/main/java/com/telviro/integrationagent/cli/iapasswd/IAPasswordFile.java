/*
 * Wraps one password file on disk whose single line holds the password encrypted with
 * UniversalTripleDES. getPassword reads the first line and decrypts it; setPassword encrypts the
 * value and overwrites the whole file. Both rethrow any failure as a plain Exception carrying only
 * the original message.
 */
package com.telviro.integrationagent.cli.iapasswd;

import com.telviro.integrationagent.security.SymmetricCipherException;
import com.telviro.integrationagent.security.UniversalTripleDES;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class IAPasswordFile
{

	private File file;
	private UniversalTripleDES crypto;
	
	public IAPasswordFile(String filePath) throws SymmetricCipherException
	{
		this.file = new File(filePath);
		this.crypto = new UniversalTripleDES();
	}
	
	public String getPassword()  throws Exception
	{
		String password = null;
		
		if(file.exists() && file.canWrite())
		{
		    try
		    {
		    	FileReader input = new FileReader(file);
				BufferedReader bufRead = new BufferedReader(input);
				
				// Only the first line is read; an empty file gives null, which is then passed to
				// decrypt.
				password = bufRead.readLine();
			
				bufRead.close();
		    }
		    catch(Exception e)
		    {
		    	throw new Exception(e.getMessage());
		    }
	    	password = decrypt(password);
		}
		else 
		{
			throw new Exception("Either the password file does not exist or is not readable.");
		}
		return password;
	}
	
	public void setPassword(String pwd) throws Exception
	{
		String encryptedPwd = null;
		
		System.out.println("Saving password to " + file.getAbsolutePath());
		
        try 
        {
            encryptedPwd = encrypt(pwd);
            // FileWriter truncates any existing content, so the new encrypted value replaces the
            // old one rather than being appended.
            FileWriter fstream = new FileWriter(file);
            BufferedWriter out = new BufferedWriter(fstream);
            try
            {
                out.write(encryptedPwd);
            }
            finally
            {
                // Closing in finally releases the file even when the write fails, before the error
                // is rethrown.
                out.close();
            }
        }
        catch(Exception e)
        {
        	throw new Exception(e.getMessage());
        }
	}
	public boolean exists()
	{
		return file.exists();
	}
	
	
	public boolean isWritable()
	{
		return file.canWrite();
	}

    private String decrypt(String value) throws Exception
    {
    	return crypto.decrypt(value);
    }
    
    private String encrypt(String value) throws Exception
    {
    	return crypto.encrypt(value);
    }
	
	

}
