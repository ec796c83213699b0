package com.telviro.integrationagent.security;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * This class implements the Integration Agent Universal Triple DES interface
 */
public class UniversalTripleDES extends TripleDES
{
	private static final char[] ENCRYPTION_KEY_PASSWORD
		= "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray();
	
	// Keystore filenames: common and AIX-specific
	private static final String KEYSTORE_FILENAME_COMMON = "APUniversal";  
	private static final String KEYSTORE_FILENAME_AIX= "APUniversalAIX";
	private static final String KEY_ALIAS = "APUniversal TripleDES Cipher Key";
	
	public UniversalTripleDES() throws SymmetricCipherException
	{
		setKeyStore( getKeystoreName() );  //ensure platform correct key file is used
		setKeyPassword( ENCRYPTION_KEY_PASSWORD );
		setKeyAlias( KEY_ALIAS );
		loadKey();
	}
		
	/**
	 * Key generation
	 * @param args Command-line arguments:
	 * outputDirectory The directory to place the generated key file;
	 * default is the current directory if not indicated.
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception 
	{
        /*
         * Generate a DES key
         */
        String outputDirectory = args != null && args.length > 0 ? args[0] : ".";

        KeyGenerator keygen = KeyGenerator.getInstance( CIPHER_SPEC );
        keygen.init( DEFAULT_KEY_SIZE );
        SecretKey desKey = keygen.generateKey();
        
        //save into keysotre
        KeyStore ks = KeyStore.getInstance( TripleDES.DEFAULT_KEYSTORE_TYPE );

        ks.load( null, null );
        
        KeyStore.SecretKeyEntry keyEntry = new KeyStore.SecretKeyEntry( desKey );
        KeyStore.ProtectionParameter passwordProtection = new KeyStore.PasswordProtection( ENCRYPTION_KEY_PASSWORD );
        ks.setEntry( KEY_ALIAS, keyEntry, passwordProtection );
        
        //create file to store the keystore
        try (OutputStream keyStoreStream = new FileOutputStream( outputDirectory + File.separatorChar + getKeystoreName() )) {
			ks.store( keyStoreStream, ENCRYPTION_KEY_PASSWORD );
		}
	}

	private static String getKeystoreName()
	{
		return System.getProperty("os.name").equalsIgnoreCase("AIX") ? KEYSTORE_FILENAME_AIX : KEYSTORE_FILENAME_COMMON ;
	}
}
