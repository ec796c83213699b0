package com.telviro.integrationagent.apclient;

import java.text.MessageFormat;

/**
 * Contains messages that in some cases are displayed to the user (inside the
 * UI) to indicate Integration Agent state as well as the Integration Agent log.
 * 
 * Note that many of the messages contain tokens (e.g. {0}) that are replaced at
 * runtime via java.text.MessageFormat. If you need to include a single-quote in
 * a localized message, it must be doubled, otherwise it serves to quote special
 * characters (like {0}).
 * 
 */
public enum LogMessages implements com.telviro.integrationagent.log.LogMessages {
    /**
     * This message has no placeholders; the exception goes to the logger as a separate argument.
     */
    EXCEPTION_STRATEGY_ERROR("An exception occurred while processing the APClient submission."),
    HTTP_TO_APXML_BEGIN("Converting the submitted data {0} into a string using encoding {1}."),
    HTTP_TO_APXML_PARSING("Parsing the submitted string {0} into key/value pairs."),
    /**
     * The key list in this text must be kept in step with RECOGNIZED_KEYS in HttpToAPXMLMessage.
     */
    HTTP_TO_APXML_URECOGNIZED_PARAMETER_KEY(
        "The payload key {0} is unrecognized.  Only the following payload keys are allowed: message, transactionid, mapdata."),
    HTTP_TO_APXML_MULTIPLE_MESSAGE_KEYS(
        "The payload contains multiple message keys; only one such key is allowed."),
    HTTP_TO_APXML_MULTIPLE_TRANSACTION_ID_KEYS(
        "The payload contains multiple transactionid keys; only one such key is allowed."),
    HTTP_TO_APXML_TRANSACTION_ID_WITHOUT_MAPDATA(
        "The payload contains a transactionid key, but no mapdata key.  At least one mapdata key is required when a transactionid key is specified."),
    HTTP_TO_APXML_NO_POST_METHODS(
        "The payload does not define a submission method; each submission must have either a message key or mapdata keys."),
    HTTP_TO_APXML_TWO_POST_METHODS(
        "The payload defines both message and data map submissions; only one submission method is allowed per request."),
    HTTP_TO_APXML_PARAMS("The submitted string was parsed into the following key/value pairs: {0}"),
    HTTP_TO_APXML_MESSAGE_SUBMISSION("Since the submission contains a message key, it will be transformed " +
        "directly into an APXML message."),
    HTTP_TO_APXML_DATAMAP_SUBMISSION("Since the submission contains transactionid/mapdata keys, it will be " +
        "transformed into an APXML message via the targeted Integration Service''s data map.");

    /**
     * Set once per constant in the constructor and never changed afterwards.
     */
    private String logMessage;

    LogMessages(String logMessage) {
        setLogMessage(logMessage);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.telviro.integrationagent.log.LogMessages#getLogMessage(java.lang.Object[])
     */
    @Override
    public String getLogMessage(Object... params) {
        // Every message goes through MessageFormat, even ones without placeholders. Extra params
        // are ignored, and a placeholder with no matching param stays in the text as "{n}".
        return MessageFormat.format(this.logMessage, params);
    }

    private void setLogMessage(String logMessage) {
        assert logMessage != null;

        this.logMessage = logMessage;
    }
}
