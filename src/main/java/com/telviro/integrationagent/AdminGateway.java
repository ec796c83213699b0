/*
 * Declares a gateway type that adds no members of its own.
 */
package com.telviro.integrationagent;

public interface AdminGateway
    extends Gateway {
}
