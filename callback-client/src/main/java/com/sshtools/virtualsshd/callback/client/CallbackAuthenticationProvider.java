/*
 * Authentication provider whose JAAS configuration always starts with the REQUIRED dynamic login
 * module and then appends any modules registered through addLoginModule.
 */
package com.sshtools.virtualsshd.callback.client;

import com.sshtools.server.jaas.AbstractJAASAuthenticationProvider;
import com.sshtools.server.jaas.DynamicLoginModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CallbackAuthenticationProvider extends AbstractJAASAuthenticationProvider {

	Log log = LogFactory.getLog(CallbackAuthenticationProvider.class);

	/**
	 * Read on every getAppConfigurationEntry call, so modules added or removed later change the
	 * chain for later logins.
	 */
	private List<AppConfigurationEntry> additionalLoginModules = new ArrayList<AppConfigurationEntry>();

	public void addLoginModule(AppConfigurationEntry entry) {
		additionalLoginModules.add(entry);
	}

	public void removeLoginModule(AppConfigurationEntry entry) {
		additionalLoginModules.remove(entry);
	}

	@Override
	public void init(String[] args) {
	}

	@Override
	public Configuration getJAASConfiguration() {
		return new Configuration() {

			@Override
			public void refresh() {
			}

			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				// Built fresh on each call, with the name ignored: any application name gets the
				// same chain, the dynamic module first and then the extra modules in insertion
				// order.
				List<AppConfigurationEntry> e = new ArrayList<AppConfigurationEntry>();
				e.add(new AppConfigurationEntry(DynamicLoginModule.class.getName(),
						AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, new HashMap<String, String>()));
				e.addAll(additionalLoginModules);
				return e.toArray(new AppConfigurationEntry[0]);
			}
		};
	}

}
