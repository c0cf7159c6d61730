package com.ixlelix.lagumansyursoffline;

import android.os.Binder;

/**
 * Binder that hands the bound service itself to clients in the same process.
 */
public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	/**
	 * Returns the very instance given to the constructor; there is no copy and no proxy.
	 */
	public T getService() {
		return this.service;
	}
}
