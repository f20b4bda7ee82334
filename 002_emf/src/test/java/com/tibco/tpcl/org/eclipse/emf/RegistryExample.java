package com.tibco.tpcl.org.eclipse.emf;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.impl.EPackageRegistryImpl;

/**
 * Example: EMF's global registry, shared, then the registry of the bundle set on the thread.
 */
public class RegistryExample {

	/** The lookup service: one registry a bundle, here a bundle's name. */
	public static class RegistryService {
		final Map<String, EPackage.Registry> registries = new HashMap<>();

		public EPackage.Registry getBundleEMFPackageRegistry(String bundle) {
			return registries.computeIfAbsent(bundle, b -> new EPackageRegistryImpl());
		}
	}

	public static void main(String[] args) {
		EPackage.Registry registry = EPackage.Registry.INSTANCE;
		System.out.println("EMF's registry is a " + registry.getClass().getName());
		OSGiEnabledPackageRegistry.setServiceLookupContext(new RegistryService(), String.class);
		String[] bundles = { null, "bundleA", "bundleB" };
		for (String bundle : bundles) {
			OSGiEnabledPackageRegistry.setThreadLocalBundle(bundle);
			registry.put("http://example/" + (bundle == null ? "shared" : bundle), EcoreFactory.eINSTANCE.createEPackage());
		}
		for (String bundle : bundles) {
			OSGiEnabledPackageRegistry.setThreadLocalBundle(bundle);
			System.out.println((bundle == null ? "shared" : bundle) + " holds " + registry.keySet());
		}
	}
}
