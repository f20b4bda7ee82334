package com.tibco.tpcl.org.eclipse.emf;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EPackageRegistryImpl;

/**
 * Registry for EMF package system. In an OSGi environment, this
 * is implemented as a Bundle-level registry. In addition, a 
 * top level shared registry is supported.
 * <p>
 * The bundle context is kept in a thread local variable. This makes it
 * available to this registry, which looks up the bundle-level registry
 * when it is needed.
 *
 */
public class OSGiEnabledPackageRegistry implements EPackage.Registry {
	public OSGiEnabledPackageRegistry() {
	}

	public EPackage getEPackage(String nsURI) {
		return getRegistry().getEPackage(nsURI);
	}

	public EFactory getEFactory(String nsURI) {
		return getRegistry().getEFactory(nsURI);
	}

	public int size() {
		return getRegistry().size();
	}

	public boolean isEmpty() {
		return getRegistry().isEmpty();
	}

	public boolean containsKey(Object key) {
		return getRegistry().containsKey(key);
	}

	public boolean containsValue(Object value) {
		return getRegistry().containsValue(value);
	}

	public Object get(Object key) {
		return getRegistry().get(key);
	}

	public Object put(String key, Object value) {
		return getRegistry().put(key, value);
	}

	public Object remove(Object key) {
		return getRegistry().remove(key);
	}

	public void putAll(Map<? extends String, ? extends Object> map) {
		// Each entry goes through put, which resolves the registry again per entry.
		for (Map.Entry<? extends String, ? extends Object> entry : map.entrySet())
			put(entry.getKey(), entry.getValue());
		
	}

	public void clear() {
		getRegistry().clear();
	}

	/**
	 * The returned view belongs to whichever registry was current when this was called.
	 */
	public Set<String> keySet() {
		return getRegistry().keySet();
	}

	public Collection<Object> values() {
		return getRegistry().values();
	}

	public Set<Map.Entry<String,Object>> entrySet() {
		return getRegistry().entrySet();
	}
	
	/**
	 * Set the current OSGi bundle to use for bundle-specific information.
	 * Pass null to set no bundle context.
	 * Returns the previously set bundle.
	 */
	public static Object setThreadLocalBundle(Object bundle) {
		Object previousBundle = bundleThreadLocal.get();
		bundleThreadLocal.set(bundle);
		return previousBundle;
	}
	
	/**
	 * Get the current OSGi bundle to use for bundle-specific information.
	 */
	public static Object getThreadLocalBundle() {
		return bundleThreadLocal.get();
	}
	
	/**
	 * Set the service reference to use to get the bundle-specific registry.
	 */
	public static void setServiceLookupContext(Object pkgRegistryService, Class<?> osgiBundleClass) {
		// Static, so the lookup context applies to every thread.
		OSGiEnabledPackageRegistry.pkgRegistryService = pkgRegistryService;
		OSGiEnabledPackageRegistry.osgiBundleClass = osgiBundleClass;
	}
	
	/**
	 * Resolves the registry on every call, so each operation follows the bundle set for the
	 * calling thread at that moment.
	 */
	private static EPackage.Registry getRegistry() {
		try {
			Object bundle = bundleThreadLocal.get();
			// Without a bundle on this thread, or before both lookup values are set, all callers
			// share one process-wide registry.
			if (bundle == null || pkgRegistryService == null || osgiBundleClass == null) {
				return singletonRegistry;
			}
			// getMethod finds only a public method whose declared parameter type is exactly
			// osgiBundleClass.
			Method getBundleEMFPackageRegistry = pkgRegistryService.getClass().getMethod("getBundleEMFPackageRegistry", osgiBundleClass);
			return (EPackage.Registry)getBundleEMFPackageRegistry.invoke(pkgRegistryService, bundle);
		} catch (Throwable t) {
			System.out.println("***ERROR getting registry: " + t);
			t.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Inheritable, so threads started after a bundle is set begin with that same bundle.
	 */
	private static InheritableThreadLocal<Object> bundleThreadLocal = new InheritableThreadLocal<Object>();
	
	private static EPackageRegistryImpl singletonRegistry = new EPackageRegistryImpl();
	private static Object pkgRegistryService = null;
	private static Class<?> osgiBundleClass = null;
}
