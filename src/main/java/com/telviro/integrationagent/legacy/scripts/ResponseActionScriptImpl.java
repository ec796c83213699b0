package com.telviro.integrationagent.legacy.scripts;

import org.dom4j.Node;

public class ResponseActionScriptImpl extends AbstractActionScriptImpl
		implements ResponseActionScript {
	private boolean consume;
	private static final String RESPONSE_ACTION = "response-action";
	private static final String CONSUME_XPATH = "@consume";

	/**
	 * Builds the script from a &lt;response-action&gt; element; consume is
	 * true unless the consume attribute is "false".
	 */
	public ResponseActionScriptImpl(Node node) {
		super(node);
		if (!(node.getName().equals(RESPONSE_ACTION))) {
			throw new IllegalArgumentException(LogMessages.NOT_RESPONSE_ACTION
					.getLogMessage(node.getName(), this.getName()));
		}
		Node consumeNode = node.selectSingleNode(CONSUME_XPATH);
		// Case and surrounding whitespace are ignored, so " False " turns consume off. Any other
		// value, or no attribute, leaves it on.
		if (consumeNode != null && consumeNode.getText().trim().equalsIgnoreCase("false")) {
			this.setConsume(false);
		} else {
			this.setConsume(true);
        }
	}

	public ResponseActionScriptImpl(String name, String method,
			String subclass, String script) {
		// Built without an element, there is no consume attribute, so consume is on.
		super(name, method, subclass, script);
		this.setConsume(true);
	}

	public boolean isConsume() {
		return this.consume;
	}

	private void setConsume(boolean consume) {
		this.consume = consume;
	}
}
