/*
 * Action script type for response-action elements, adding a consume flag.
 */
package com.telviro.integrationagent.legacy.scripts;

public interface ResponseActionScript extends ActionScript {
	public boolean isConsume();
}
