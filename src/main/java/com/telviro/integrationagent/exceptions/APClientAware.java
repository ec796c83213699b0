package com.telviro.integrationagent.exceptions;

/**
 * Indicates that this exception type contains information necessary to return a
 * proper status response to the AP Integration Server client.
 */
public interface APClientAware
{
    /**
     * Returns the information necessary to construct a properly formatted
     * status response.
     * 
     * @return the properly formatted status error information
     */
    public APXMLErrorInfo getAPXMLErrorInfo();

    /**
     * Defines the fields that make up the error part of a status response.
     */
    public static interface APXMLErrorInfo
    {
        /**
         * The string value of the code that will appear in the status
         * response.
         * 
         * @return the code
         */
        public String getErrorCode();

        /**
         * The string value of the text that will appear in the status
         * response.
         * 
         * @return the text
         */
        public String getErrorText();

        /**
         * Additional detail to include in the status response.
         * 
         * @return the detail
         */
        public String getErrorDetail();

        /**
         * The input that was being processed when the error occurred.
         * 
         * @return the input
         */
        public String getIncomingMessage();
    }
}
