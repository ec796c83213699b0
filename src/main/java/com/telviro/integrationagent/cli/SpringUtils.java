package com.telviro.integrationagent.cli;

import com.telviro.integrationagent.util.StringUtils;

import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.FileSystemResource;

/**
 * A class for obtaining IA-related Spring Beans.  A reference to a XmlBeanFactory object
 * is held in a static field.  We observe the Singleton pattern so that we don't
 * have to create a new XmlBeanFactory for every getBean() call.  The IA's Spring
 * config file is re-read every time a new factory is created.
 */
public class SpringUtils
{
    private static final String CONTEXT_PATH = "./conf/spring-config.xml";
    private static XmlBeanFactory factory = new XmlBeanFactory(new FileSystemResource(CONTEXT_PATH));
    
    

    /**
     * Obtains a Spring Bean using the XmlBeanFactory's getBean() method.
     * @param name the name of the Bean to obtain
     * @return a Bean object defined in the IA's Spring config file
     */
    public static Object getBean(String name)
    {
        StringUtils.ensureNonEmpty("name", name);
        return factory.getBean(name);
    }

}
