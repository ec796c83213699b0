package com.telviro.integrationagent.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import java.util.Base64;

/**
 * This class implements a symmetric-key cipher using Triple DES or Triple
 * Data Encryption Standard.
 * 
 * This class supports both text encryption
 * and encryption and decryption of properties files.
 */
public class TripleDES implements SymmetricCipher
{
    protected static final String CIPHER_SPEC = "DESede";
    protected static final String DEFAULT_KEY_ALIAS = "TripleDES Cipher Key";
    protected static final int DEFAULT_KEY_SIZE = 112;
    protected static final String DEFAULT_KEYSTORE_TYPE = "JCEKS"; // i.e. Java Cryptography Extensions KeyStore

	private String keyStore;
	private String keyAlias;
    private int keySize;
    private char[] keyPassword;
    private String keyStoreType;
    private SecretKey secretKey;
	private Base64.Encoder base64Encoder;
	private Base64.Decoder base64Decoder;

    /**
     * @throws SymmetricCipherException
     */
    public TripleDES() throws SymmetricCipherException 
	{
    	setKeyAlias( DEFAULT_KEY_ALIAS );
		setKeySize( DEFAULT_KEY_SIZE );
		setKeyStoreType( DEFAULT_KEYSTORE_TYPE );
		setBase64Encoder( Base64.getMimeEncoder() );
		setBase64Decoder( Base64.getMimeDecoder() );
	}
	
	/**
	 * Store and encrypt the given properties to the given file
	 * using the current configuration of this TripleDES object.
	 * @param properties	Properties to encrypt
	 * @param file			Filename to store the properties.
	 * @throws SymmetricCipherException 
	 */
	public void storeProperties(Properties properties, String file) throws SymmetricCipherException 
	{
		try {
			Cipher desCipher = Cipher.getInstance( CIPHER_SPEC );
			desCipher.init( Cipher.ENCRYPT_MODE, getSecretKey() );

            final FileOutputStream fileOutputStream = new FileOutputStream( file );
            try (final CipherOutputStream cipherOutputStream = new CipherOutputStream(
                    fileOutputStream, desCipher )) {
				properties.store( cipherOutputStream, null ); // null header
			}
		} catch (Exception exception) {
			throw new SymmetricCipherException( exception );
		}
	}

	/**
	 * Load encrypted properties from the given filename.
	 * @param file		File to load properties from.  The file is looked up
	 * in the file system first, then in the classpath.
	 * @return Properties	Properties from the source file.
	 * @throws SymmetricCipherException 
	 */
	public Properties loadProperties(String file) throws SymmetricCipherException 
	{
		try {
			Cipher desCipher = Cipher.getInstance( CIPHER_SPEC );
			desCipher.init( Cipher.DECRYPT_MODE, getSecretKey() );

			// Try to find resource from current directory first,
            // then try to find resource in the classpath
            InputStream inputStream;
			if (new File( file ).exists()){
                inputStream = new FileInputStream( file );
            }
            else{
                inputStream = getClass().getClassLoader().getResourceAsStream( file );
            }
			Properties properties = new Properties();
            try (final CipherInputStream cipherInputStream = new CipherInputStream( inputStream, desCipher )) {
				properties.load( cipherInputStream );
			}

			return properties;
		} catch (Exception exception) {
			throw new SymmetricCipherException( exception );
		}
	}

	/* (non-Javadoc)
	 * @see com.telviro.integrationagent.security.SymmetricCipher#decrypt(java.lang.String)
	 */
	public String decrypt( String inputString ) throws SymmetricCipherException 
	{
		try {
			Cipher desCipher = Cipher.getInstance( CIPHER_SPEC );
			desCipher.init( Cipher.DECRYPT_MODE, getSecretKey() );
			byte[] cipherText = getBase64Decoder().decode( inputString );
			byte[] clearText = desCipher.doFinal( cipherText );
			return new String( clearText );
		} catch (Exception exception) {
			throw new SymmetricCipherException( exception );
		}
	}

	/* (non-Javadoc)
	 * @see com.telviro.integrationagent.security.SymmetricCipher#encrypt(java.lang.String)
	 */
	public String encrypt( String inputString ) throws SymmetricCipherException 
	{
		try {
			Cipher desCipher = Cipher.getInstance( CIPHER_SPEC );
			desCipher.init( Cipher.ENCRYPT_MODE, getSecretKey() );
			byte[] clearText = inputString.getBytes();
			byte[] cipherText = desCipher.doFinal( clearText );
			String encodedCipherText = getBase64Encoder().encodeToString( cipherText );
			return encodedCipherText;
		} catch (Exception exception) {
			throw new SymmetricCipherException( exception );
		}
	}

	/**
	 * Generate a cipher key in the specified directory using parameters in this object.
	 * @param outputDirectory Key is output to this directory
	 * @throws SymmetricCipherException 
	 */
	protected void generateKey( String outputDirectory ) throws SymmetricCipherException 
	{
		try {
		
			// Generate a secret key
	        final KeyGenerator keygen = KeyGenerator.getInstance( CIPHER_SPEC );
	        keygen.init( getKeySize() );
	        final SecretKey desKey = keygen.generateKey();

	        // Place key in a KeyStore for later retrieval
	        final KeyStore keyStore = KeyStore.getInstance( getKeyStoreType() );
	        
	        keyStore.load( null, null ); // Create an empty keystore
	        
	        final KeyStore.SecretKeyEntry keyEntry = new KeyStore.SecretKeyEntry( desKey );
	        final KeyStore.ProtectionParameter passwordProtection = new KeyStore.PasswordProtection( getKeyPassword() );
	        keyStore.setEntry( getKeyAlias(), keyEntry, passwordProtection );

	        // Save the keystore to a file
	        try (OutputStream keyStoreStream = new FileOutputStream( outputDirectory + File.separatorChar + getKeyStore() )) {
				keyStore.store( keyStoreStream, getKeyPassword() );
			}
		} catch (Exception exception) {
			throw new SymmetricCipherException( exception );
		}
	}
		
	public String getKeyStore() {
		return keyStore;
	}

	public void setKeyStore(String keyStore) {
		this.keyStore = keyStore;
	}

	public char[] getKeyPassword() {
		return keyPassword;
	}

	public void setKeyPassword(char[] keyPassword) {
		this.keyPassword = keyPassword;
	}
	
	/**
	 * Load the triple DES cipher key from the key file
	 * @throws SymmetricCipherException 
	 */
	public void loadKey() throws SymmetricCipherException
	{
		try {
			// Read key from file
			KeyStore keyStore = KeyStore.getInstance( getKeyStoreType() );

            try (final InputStream keyInputStream = getClass().getClassLoader().getResourceAsStream( getKeyStore() )) {
                if (keyInputStream == null){
                    throw new SymmetricCipherException( LogMessages.ERROR_INVALID_UNI_KEY.getLogMessage( getKeyStore() ));
                }
                keyStore.load( keyInputStream, getKeyPassword() );
            }

            setSecretKey( (SecretKey)keyStore.getKey( getKeyAlias(), getKeyPassword() ) );
            if (getSecretKey() == null){
                throw new SymmetricCipherException( LogMessages.ERROR_INVALID_KEY.getLogMessage());
            }
		} catch (Exception exception) {
			throw new SymmetricCipherException( exception );
		}
	}

    private Base64.Decoder getBase64Decoder() {
        return base64Decoder;
    }

    private void setBase64Decoder(Base64.Decoder base64Decoder) {
        this.base64Decoder = base64Decoder;
    }

    private Base64.Encoder getBase64Encoder() {
        return base64Encoder;
    }

    private void setBase64Encoder(Base64.Encoder base64Encoder) {
        this.base64Encoder = base64Encoder;
    }
		
	protected String getKeyAlias() {
		return keyAlias;
	}

	protected void setKeyAlias(String keyAlias) {
		this.keyAlias = keyAlias;
	}

	protected int getKeySize() {
		return keySize;
	}

	protected void setKeySize(int keySize) {
		this.keySize = keySize;
	}

	protected String getKeyStoreType() {
		return keyStoreType;
	}

	protected void setKeyStoreType(String keyStoreType) {
		this.keyStoreType = keyStoreType;
	}

	protected SecretKey getSecretKey() {
		return secretKey;
	}

	protected void setSecretKey(SecretKey secretKey) {
		this.secretKey = secretKey;
	}

}
