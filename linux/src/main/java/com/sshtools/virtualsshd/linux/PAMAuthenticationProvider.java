/*
 * Supplies a JAAS configuration that returns the same three-module stack for every application
 * name, each module given a serviceName option of "virtualsshd". Under JAAS rules a successful
 * DynamicLoginModule ends the stack at once. Otherwise both the Jpam module and
 * UnixPrincipalLoginModule must succeed, and the latter adds the Unix user and group principals.
 */
package com.sshtools.virtualsshd.linux;

import com.sshtools.server.jaas.AbstractJAASAuthenticationProvider;
import com.sshtools.server.jaas.DynamicLoginModule;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PAMAuthenticationProvider extends AbstractJAASAuthenticationProvider {

	Log log = LogFactory.getLog(PAMAuthenticationProvider.class);
	
	@Override
	public Configuration getJAASConfiguration() {
		return new Configuration() {
			
			// Nothing is cached, because the entries are rebuilt on each getAppConfigurationEntry
			// call, so refresh has nothing to reload.
			@Override
			public void refresh() {
			}
			
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				Map<String, String> options = new HashMap<String, String>();
				options.put("serviceName", "virtualsshd");
				
				return new AppConfigurationEntry[] {
						new AppConfigurationEntry(
								DynamicLoginModule.class.getName(),
								AppConfigurationEntry.LoginModuleControlFlag
										.SUFFICIENT, options),
						new AppConfigurationEntry(
										"net.sf.jpam.jaas.JpamLoginModule",
										AppConfigurationEntry.LoginModuleControlFlag
												.REQUIRED, options),
						new AppConfigurationEntry(
										UnixPrincipalLoginModule.class.getName(),
										AppConfigurationEntry.LoginModuleControlFlag
												.REQUIRED, options),};
			}
		};
	}

}
