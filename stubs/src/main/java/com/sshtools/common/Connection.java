/*
 * Stand-in for the SSH library's connection: one per Apache SSHD session, carrying the context
 * that was created for it. getIoSession() is the MINA session under it (sshd-mina transport).
 */
package com.sshtools.common;

import org.apache.mina.core.session.IoSession;
import org.apache.sshd.common.AttributeRepository.AttributeKey;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.mina.MinaSession;

public class Connection<C> {

	public static final AttributeKey<Connection<?>> KEY = new AttributeKey<Connection<?>>();

	private final Session session;
	private final C context;

	public Connection(Session session, C context) {
		this.session = session;
		this.context = context;
		session.setAttribute(KEY, this);
	}

	@SuppressWarnings("unchecked")
	public static <C> Connection<C> of(Session session) {
		return (Connection<C>) session.getAttribute(KEY);
	}

	public C getContext() {
		return context;
	}

	public IoSession getIoSession() {
		return ((MinaSession) session.getIoSession()).getSession();
	}

	public String getUsername() {
		return session.getUsername();
	}
}
