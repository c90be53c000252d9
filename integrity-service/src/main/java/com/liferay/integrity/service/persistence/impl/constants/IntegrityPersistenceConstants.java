package com.liferay.integrity.service.persistence.impl.constants;

import com.liferay.petra.string.StringBundler;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;

/**
 * @brief Constants related to the integrity persistence service.
 *
 * Defines constants such as bundle symbolic name, filters, and activation behavior.
 */
@Component(immediate = true, service = {})
public class IntegrityPersistenceConstants {

	public static final String BUNDLE_SYMBOLIC_NAME =
		"com.liferay.integrity.service";

	public static final String ORIGIN_BUNDLE_SYMBOLIC_NAME_FILTER =
		"(origin.bundle.symbolic.name=" + BUNDLE_SYMBOLIC_NAME + ")";

	// Resolves to "(&(origin.bundle.symbolic.name=com.liferay.integrity.service)(name=service))".
	public static final String SERVICE_CONFIGURATION_FILTER =
		"(&" + ORIGIN_BUNDLE_SYMBOLIC_NAME_FILTER +
			"(name=service))";

	// Runs at startup because the component is immediate and registers no service.
	@Activate
	protected void activate(BundleContext bundleContext) {
		Bundle bundle = bundleContext.getBundle();

		// The filters embed this name, so activation fails unless the deploying bundle carries it.
		if (!BUNDLE_SYMBOLIC_NAME.equals(bundle.getSymbolicName())) {

			throw new IllegalStateException(
				StringBundler.concat(
					"Incorrect ", Constants.BUNDLE_SYMBOLICNAME,
					" for bundle ", bundle.getSymbolicName()));
		}
	}

}
