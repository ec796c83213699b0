/*
 * Extends Spring's placeholder configurer so that, once the encrypted flag is set, each property
 * value is decrypted before placeholders are replaced; a value that cannot be decrypted stops
 * processing with an unchecked exception.
 */
package com.telviro.integrationagent.config;

import com.telviro.integrationagent.security.EncryptionUtils;
import com.telviro.integrationagent.security.SymmetricCipherException;

import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

public class IAPropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer {
    /**
     * Defaults to false, so values pass through unchanged unless setIsEncrypted(true) runs before
     * Spring processes the properties.
     */
    private boolean isEncrypted;  

    // Return a decrypted value if the property file indicates values are encrypted.
    protected String convertPropertyValue(String originalValue) {
    	String convertedValue = originalValue;
    	if (isEncrypted) {
    		try {
				convertedValue = EncryptionUtils.decrypt(originalValue);
			} catch (SymmetricCipherException ex) {
				// The overridden method declares no checked exceptions, so the cipher failure is
				// wrapped.
				throw new RuntimeException("Unable to decrypt property value \"" + originalValue + "\".", ex);
			}
    	}
    	return convertedValue;
    }

    public boolean isEncrypted() {
        return isEncrypted;
    }

    public void setIsEncrypted(boolean encrypted) {
        this.isEncrypted = encrypted;
    }
}
