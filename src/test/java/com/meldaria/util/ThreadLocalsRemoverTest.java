/*
 * Checks that only thread-locals matching a package prefix are removed.
 */
package com.meldaria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ThreadLocalsRemoverTest {

	@Test
	public void removesOnlyThreadLocalsOfTheGivenPackages() {
		ThreadLocal<Object> matching = new ThreadLocal<Object>();
		ThreadLocal<Object> other = new ThreadLocal<Object>();
		// Matched through the value, since the ThreadLocal class itself lies outside com.meldaria.
		matching.set(new StringUtils());
		other.set("texto");

		ThreadLocalsRemover remover = new ThreadLocalsRemover();
		remover.addPackagePrefix("com.meldaria");
		remover.removeThreadLocals();

		assertNull(matching.get());
		assertEquals("texto", other.get());
	}
}
