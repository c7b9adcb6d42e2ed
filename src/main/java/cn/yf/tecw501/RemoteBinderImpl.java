/*
 * Value holder of a module name and a service name, stored by Module.registRemoteService.
 */
package cn.yf.tecw501;

/**
 * The phone's handle on a service of the watch, named by module and service.
 */
public class RemoteBinderImpl {

	private final String mModule;
	private final String mService;

	public RemoteBinderImpl(String module, String service) {
		mModule = module;
		mService = service;
	}
}
