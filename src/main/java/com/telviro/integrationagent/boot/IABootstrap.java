package com.telviro.integrationagent.boot;

/**
 * The IA bootstrap.  Starts <code>IAServer</code> through
 * the Java Service Wrapper by means of 
 * <code>IAWrapperSimpleApp</code>.
 */
public class IABootstrap {
    /**
     * The main method.
     * @param args Command line arguments.  These are ignored
     * @throws Exception If a critical error occurred
     */
    public static void main(String args[]) throws Exception {
        // The wrapper app takes the main class name as its argument. Arguments given to this
        // method are not passed on.
        String[] appArgs = {IAServer.class.getName()};
        new IAWrapperSimpleApp(appArgs);
    }
}
