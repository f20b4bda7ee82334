/*
 * Checks that EMF's EPackage.Registry.INSTANCE is an OSGiEnabledPackageRegistry that acts as a
 * plain shared map while no bundle is set on the thread. Once a lookup service and a thread bundle
 * are set, calls go to that bundle's registry from the service.
 */
package com.tibco.tpcl.org.eclipse.emf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.junit.Test;

public class OSGiEnabledPackageRegistryTest {

	private static final EPackage.Registry registry = EPackage.Registry.INSTANCE;

	private static EPackage put(String name) {
		EPackage ePackage = EcoreFactory.eINSTANCE.createEPackage();
		ePackage.setNsURI(name);
		registry.put(name, ePackage);
		return ePackage;
	}

	@Test
	public void sharedRegistryIsEmfGlobalRegistry() {
		assertTrue(registry instanceof OSGiEnabledPackageRegistry);
		EPackage one = put("one");
		// This is the size after "one"; adding and then removing "two" must bring it back to this
		// value.
		int size = registry.size();
		Map<String, Object> more = new HashMap<>();
		more.put("two", EcoreFactory.eINSTANCE.createEPackage());
		registry.putAll(more);

		assertSame(one, registry.getEPackage("one"));
		assertSame(one.getEFactoryInstance(), registry.getEFactory("one"));
		assertTrue(registry.keySet().contains("two"));
		registry.remove("two");
		assertEquals(size, registry.size());
		registry.clear();
		assertTrue(registry.isEmpty());
	}

	@Test
	public void routesToTheRegistryOfTheThreadsBundle() throws Exception {
		RegistryExample.RegistryService service = new RegistryExample.RegistryService();
		EPackage shared = put("shared");
		// RegistryService keys its registries by bundle name strings, the kind passed to
		// setThreadLocalBundle below.
		OSGiEnabledPackageRegistry.setServiceLookupContext(service, String.class);
		// setThreadLocalBundle returns the bundle set before it, null here since none was set.
		assertNull(OSGiEnabledPackageRegistry.setThreadLocalBundle("bundleA"));
		EPackage a = put("a");
		assertNull(registry.getEPackage("shared"));
		assertSame(a, service.registries.get("bundleA").getEPackage("a"));

		assertEquals("bundleA", OSGiEnabledPackageRegistry.setThreadLocalBundle("bundleB"));
		EPackage b = put("b");
		assertNull(registry.getEPackage("a"));
		Object[] seen = new Object[1];
		// A thread started after the switch is expected to see bundleB's package as well.
		Thread thread = new Thread(() -> seen[0] = registry.getEPackage("b"));
		thread.start();
		thread.join();
		assertSame(b, seen[0]);

		// Setting null goes back to the shared registry, which still holds "shared".
		assertEquals("bundleB", OSGiEnabledPackageRegistry.setThreadLocalBundle(null));
		assertSame(shared, registry.getEPackage("shared"));
	}
}
