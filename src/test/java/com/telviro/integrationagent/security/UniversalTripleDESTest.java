/*
 * Generates a key store into a temporary folder and loads the cipher class again through a loader
 * that sees that folder first. Text encrypted with the generated key must decrypt with it, but not
 * with the key on the test's own class path.
 */
package com.telviro.integrationagent.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The key-store generator.
 */
public class UniversalTripleDESTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void generatedKeyStoreHoldsTheKeyTheCipherLoads() throws Exception
    {
        UniversalTripleDES.main(new String[] { folder.getRoot().getPath() });

        // The cipher loads its key store from the class path root, here the generated one first.
        URL classes = UniversalTripleDES.class.getProtectionDomain().getCodeSource().getLocation();
        // With the platform loader as parent, the application loader is left out of delegation, so
        // the class is defined anew and finds the folder's key store.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { folder.getRoot().toURI().toURL(), classes },
                ClassLoader.getPlatformClassLoader()))
        {
            Class<?> cipher = loader.loadClass(UniversalTripleDES.class.getName());
            Object generated = cipher.getConstructor().newInstance();
            // The reloaded class differs from UniversalTripleDES here, so it is reached by
            // reflection, not a cast.
            String encrypted = (String) cipher.getMethod("encrypt", String.class).invoke(generated, "secret");
            assertEquals("secret", cipher.getMethod("decrypt", String.class).invoke(generated, encrypted));
            String shipped;
            try
            {
                shipped = new UniversalTripleDES().decrypt(encrypted);
            }
            catch (SymmetricCipherException ex)
            {
                // A decryption that throws counts as not recovering the text.
                shipped = null;
            }
            assertNotEquals("secret", shipped);
        }
    }
}
