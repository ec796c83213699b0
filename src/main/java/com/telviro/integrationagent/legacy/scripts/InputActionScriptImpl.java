/*
 * Action script built from an input-action element or from plain strings, with no behaviour beyond
 * its base class.
 */
package com.telviro.integrationagent.legacy.scripts;

import org.dom4j.Node;

public class InputActionScriptImpl extends AbstractActionScriptImpl
		implements InputActionScript {
	private static final String INPUT_ACTION = "input-action";

	/**
	 * Builds the script from an &lt;input-action&gt; element.
	 */
	public InputActionScriptImpl(Node node) {
		super(node);
		// This runs after super, so an element that lacks a method fails with NO_METHOD before its
		// element name is checked.
		if (!(node.getName().equals(INPUT_ACTION))) {
			throw new IllegalArgumentException(LogMessages.NOT_INPUT_ACTION
					.getLogMessage(node.getName(), this.getName()));
		}
	}

	public InputActionScriptImpl(String name, String method, String subclass,
			String script) {
		super(name, method, subclass, script);
	}
}
