/*
 * Combines the gateway and periodic component contracts into one type that declares nothing of its
 * own.
 */
package com.telviro.integrationagent;

public interface APClientGateway
    extends Gateway, PeriodicComponent {
}
