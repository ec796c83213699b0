package com.telviro.integrationagent;

/**
 * The namespaces used by IA files.
 *
 */
public enum Namespaces
{

   /**
    * The web service schema namespace
    */
   TELVIRO_WEBSERVICE_SCHEMA("http://www.telviro.com/webservices/schema"),

   /**
    * The TelviRo File namespace
    */
   TELVIRO_FILE_SCHEMA("http://www.telviro.com/schema"),

   /**
    * The Integration Agent namespace
    */
   IA_FILE_SCHEMA("http://integrationagent.telviro.com");

   /**
    * Namespace URIs are matched as exact strings, so any change in case or trailing slash names a
    * different namespace.
    */
   private final String namespace;


   Namespaces(String namespace)
   {
      this.namespace = namespace;
   }


   /**
    * Get the namespace URI.
    * 
    * @return the namespace URI
    */
   public String getNamespace()
   {
      return namespace;
   }
}
