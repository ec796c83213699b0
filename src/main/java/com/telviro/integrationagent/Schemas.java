package com.telviro.integrationagent;

/**
 * The schemas used by IA.
 *
 */
public enum Schemas
{

   /**
    * The managed service config schema
    */
   SERVICE_CONFIG_SCHEMA("lib/schemas/ServiceConfig.xsd"),

   /**
    * The IA config schema
    */
   IA_CONFIG_SCHEMA("lib/schemas/IAConfig.xsd"),

   /**
    * The event deduplicator config schema
    */
   EVENT_DEDUPLICATOR_SCHEMA("lib/schemas/EventDeduplicator.xsd");

   /**
    * A relative file path, so the file it finds depends on the base directory it is resolved
    * against.
    */
   private final String uri;


   Schemas(String uri)
   {
      this.uri = uri;
   }


   /**
    * Get the file name of the schema.
    * 
    * @return the schema file name
    */
   public String getUri()
   {
      return uri;
   }
}
