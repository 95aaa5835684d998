/*
 * Robolectric runner used by every test class. It changes only the class-loader configuration, so
 * that the listed packages and class are loaded outside Robolectric's instrumenting sandbox
 * loader.
 */
package com.dalmedex.mopomon;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The one runner of every test class: the app's org.apache.http comes from httpclient 4.5.14, not
 * from the few old copies in android-all, and the server stand-in is loaded once per JVM.
 */
public class MopomonTestRunner extends RobolectricTestRunner {
	public MopomonTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// The builder starts from the default configuration for the method, so all other
		// Robolectric settings stay as they are.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquireClass("org.apache.http.impl.client.DefaultHttpClient")
				.doNotAcquirePackage("gameserver.")
				.build();
	}
}
