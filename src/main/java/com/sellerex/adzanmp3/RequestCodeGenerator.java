package com.sellerex.adzanmp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives each PendingIntent its own request code, so that one is never reused with another's extras.
 */
public class RequestCodeGenerator {
	private static final AtomicInteger lastCode = new AtomicInteger(1000);

	public static int next() {
		// Atomic, so two threads never get the same code; the first is 1001.
		return lastCode.incrementAndGet();
	}
}
