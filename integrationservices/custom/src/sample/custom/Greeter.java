package sample.custom;

/**
 * The SOAP interface of sample|custom, served at /custom/sample_custom. Each operation is answered
 * by the service script's function of the same name. custom.jar holds it, built in the service
 * folder with <code>javac --release 8 -d classes src/sample/custom/Greeter.java</code> and
 * <code>jar cf custom.jar -C classes .</code>.
 */
public interface Greeter
{
    String greet(String name);
}
