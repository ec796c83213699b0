/*
 * Declares the three SOAP operations GenericService serves, each taking and returning a DOM
 * document.
 */
package com.telviro.integrationagent;

import org.w3c.dom.Document;

public interface GenericServiceWS
{
    public Document SubmitAPXML( Document apxml ) throws Exception;
    public Document IntegrationServiceRequest( Document apxml ) throws Exception;
    public Document IntegrationServiceRequest2( Document apxml ) throws Exception;
}
