package com.sshtools.virtualsshd.callback.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The callbacks waiting on this server, by callback ID.
 */
public class CallbackSessionManager {

	private static final CallbackSessionManager instance = new CallbackSessionManager();

	private final Map<String, CallbackSession> sessions = new ConcurrentHashMap<String, CallbackSession>();

	public static CallbackSessionManager getInstance() {
		return instance;
	}

	public CallbackSession getSession(String callbackId) {
		return sessions.get(callbackId);
	}

	void addSession(CallbackSession session) {
		sessions.put(session.getCallbackId(), session);
	}

	void removeSession(CallbackSession session) {
		sessions.remove(session.getCallbackId(), session);
	}
}
