package com.telviro.integrationagent.jms;

import java.util.ArrayList;
import java.util.List;

import org.mule.providers.jms.SingleJmsMessageReceiver;
import org.mule.umo.UMOComponent;
import org.mule.umo.UMOException;
import org.mule.umo.endpoint.UMOEndpoint;
import org.mule.umo.lifecycle.InitialisationException;
import org.mule.umo.provider.UMOConnector;
import org.mule.util.MapUtils;

/**
 * Receives a service's inbound queue with as many consumers as the endpoint's numThreads. Each
 * consumer has a session of its own and processes one message at a time on it, so the rollback of
 * a {@link RetriableJmsTransaction} recovers only the message whose processing failed.
 */
public class RetriableJmsMessageReceiver extends SingleJmsMessageReceiver {

	/** The receivers of the consumers after the first, which this receiver starts and stops. */
	private final List<SingleJmsMessageReceiver> receivers = new ArrayList<SingleJmsMessageReceiver>();

	public RetriableJmsMessageReceiver(UMOConnector connector, UMOComponent component, UMOEndpoint endpoint)
			throws InitialisationException {
		super(connector, component, endpoint);
		for (int i = 1; i < MapUtils.getIntValue(endpoint.getProperties(), "numThreads", 1); i++) {
			receivers.add(new SingleJmsMessageReceiver(connector, component, endpoint));
		}
	}

	@Override
	protected void doStart() throws UMOException {
		super.doStart();
		for (SingleJmsMessageReceiver receiver : receivers) {
			receiver.start();
		}
	}

	@Override
	protected void doStop() throws UMOException {
		super.doStop();
		for (SingleJmsMessageReceiver receiver : receivers) {
			receiver.stop();
		}
	}
}
