/*
 * Starts one Equinox framework the first time any test class needs it, and afterwards gives each
 * test class to a standard JUnit 4 runner, loading the class through the plug-in's bundle. The
 * static bundle is shared by all test classes in the JVM, and plugin() is synchronized so only one
 * thread can start the framework.
 */
package com.st.stm32cube.ide.cmake;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.runner.Description;
import org.junit.runner.Runner;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import stubs.Launcher;

/**
 * Runs a test class inside Equinox, started with the launcher's bundles and the IDE application:
 * the class is loaded from the tests' fragment of the plug-in, JUnit and Hamcrest from the application class loader.
 */
public class EclipseRunner extends Runner {

	private static Bundle fPlugin;

	private final Runner fRunner;

	/**
	 * The class is loaded again through the bundle so that it sees the plug-in's classes; the
	 * runner the test annotation names is not used directly.
	 */
	public EclipseRunner(Class<?> testClass) throws Exception {
		fRunner = new BlockJUnit4ClassRunner(plugin().loadClass(testClass.getName()));
	}

	private static synchronized Bundle plugin() throws Exception {
		if (fPlugin == null) {
			File workspace = new File("target/test-workspace").getAbsoluteFile(); //$NON-NLS-1$
			if (workspace.exists()) {
				try (var files = Files.walk(workspace.toPath())) {
					// Deepest paths come first in reverse order, so files are deleted before the
					// directories holding them, leaving a fresh workspace.
					files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
				}
			}
			Map<String, String> properties = Launcher.configure(workspace, List.of());
			// With the application class loader as parent and JUnit and Hamcrest boot-delegated,
			// the bundle-loaded test class and this runner share one copy of org.junit, so the
			// annotations and assertions match.
			properties.put("osgi.parentClassloader", "app"); //$NON-NLS-1$ //$NON-NLS-2$
			properties.put("org.osgi.framework.bootdelegation", "org.junit,org.junit.*,org.hamcrest,org.hamcrest.*"); //$NON-NLS-1$ //$NON-NLS-2$
			EclipseStarter.setInitialProperties(properties);
			BundleContext context = EclipseStarter.startup(new String[] {"-consoleLog", "-data", workspace.getPath()}, null); //$NON-NLS-1$ //$NON-NLS-2$
			// EclipseStarter.run blocks while the application runs, so it gets its own daemon
			// thread, which does not keep the JVM alive after the tests.
			Thread ide = new Thread(() -> {
				try {
					EclipseStarter.run(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}, "IDE"); //$NON-NLS-1$
			ide.setDaemon(true);
			ide.start();
			// Throws if no bundle has the plug-in's symbolic name, so a missing plug-in fails at
			// startup rather than at class loading.
			fPlugin = Arrays.stream(context.getBundles()).filter(b -> b.getSymbolicName().equals("com.st.stm32cube.ide.cmake")).findFirst().orElseThrow(); //$NON-NLS-1$
		}
		return fPlugin;
	}

	@Override
	public Description getDescription() {
		return fRunner.getDescription();
	}

	@Override
	public void run(RunNotifier notifier) {
		fRunner.run(notifier);
	}
}
