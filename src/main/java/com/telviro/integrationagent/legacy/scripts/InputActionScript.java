/*
 * Marker interface adding no members to ActionScript, used for input action scripts.
 */
package com.telviro.integrationagent.legacy.scripts;

public interface InputActionScript extends ActionScript {
}
