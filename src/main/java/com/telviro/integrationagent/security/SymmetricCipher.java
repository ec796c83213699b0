package com.telviro.integrationagent.security;

import java.util.Properties;

/**
 * This interface provides encryption and decryption
 * of strings and properties.
 */

public interface SymmetricCipher
{
	/**
	 * Encrypt the given properties to the given file
	 * @param properties    Properties to encrypt
	 * @param file          File to store the properties.
	 * @throws SymmetricCipherException
	 */
	void storeProperties(Properties properties, String file) throws SymmetricCipherException;

	/**
	 * Load encrypted properties from the given file
	 * @param file          File to load properties from.
	 * @return Properties   Properties from the source file
	 * @throws SymmetricCipherException
	 */
	Properties loadProperties(String file) throws SymmetricCipherException;

	/**
	 * Decrypt the given String into it's plain text form.
	 * 
	 * @param inputString The string to decrypt.
	 * @return The plain text String
	 * @throws SymmetricCipherException if an error occurs
	 * trying to obtain the cipher key or trying to decrypt the
	 * input.
	 */
	public abstract String decrypt(String inputString) throws SymmetricCipherException;

	
	/**
	 * Encrypt the given String into ciphertext.
	 * @param inputString The string to encrypt.
	 * @return The ciphertext String
	 * @throws SymmetricCipherException if an error occurs
	 * trying to obtain the cipher key or trying to encrypt the
	 * input.
	 */
	public abstract String encrypt(String inputString) throws SymmetricCipherException;

}
