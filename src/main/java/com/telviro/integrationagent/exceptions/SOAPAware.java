/*
 * Contract for exceptions that describe themselves as a SOAP fault, giving a qualified code, a
 * message and details as text.
 */
package com.telviro.integrationagent.exceptions;

import javax.xml.namespace.QName;

public interface SOAPAware {

	FaultInfo getFaultInfo();

	public static interface FaultInfo {

		QName getCode();

		String getMessage();

		String getDetailsAsString();

	}

}
