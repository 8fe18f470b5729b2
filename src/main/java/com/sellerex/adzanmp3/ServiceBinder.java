package com.sellerex.adzanmp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the components that bind it. The reference is weak so that a bound
 * client does not keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {
	/**
	 * Clients must expect get() to return null once the service is collected.
	 */
	final WeakReference<S> serviceRef;

	public ServiceBinder(S service) {
		serviceRef = new WeakReference<S>(service);
	}
}
