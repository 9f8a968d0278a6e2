/*
 * Builds projects made from the Executable template and checks when the CMake configure builder
 * runs, what it writes to its console, and whether the active configuration's options end up
 * marked active. The helpers read the options stored for the default setting configuration and the
 * text of the console named after the project. buildAnswering runs the build off the test thread,
 * since the build waits on the "CMake Configure" dialog, which the test then answers on the
 * display thread. configuresOnlyWhenNeeded must run its steps in order, because each step's
 * expectation rests on the options and cache the step before it left.
 */
package com.st.stm32cube.ide.cmake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.st.stm32cube.ide.cmake.utils.CMakeOptions;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IOConsole;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The CMake configure builder on projects made from the Executable template.
 */
@RunWith(EclipseRunner.class)
public class BuilderTest {

	/**
	 * Each call loads a new CMakeOptions from the project description read with write set to
	 * false, so it sees what is stored at that moment rather than an earlier copy.
	 */
	static CMakeOptions activeOptions(IProject project) {
		CMakeOptions options = new CMakeOptions();
		options.load(CoreModel.getDefault().getProjectDescription(project, false).getDefaultSettingConfiguration());
		return options;
	}

	static String console(IProject project) {
		// The console is matched by its exact name, "CMake Configure Console [" plus the project
		// name plus "]"; when none exists yet the result is "", so a caller polling with waitFor
		// simply tries again.
		IConsole console = Arrays.stream(ConsolePlugin.getDefault().getConsoleManager().getConsoles())
				.filter(c -> c.getName().equals("CMake Configure Console [" + project.getName() + "]")).findFirst().orElse(null);
		return (console != null) ? ((IOConsole) console).getDocument().get() : "";
	}

	/**
	 * Builds the project on another thread while the existing-build-directory dialog is answered.
	 */
	private static void buildAnswering(IProject project, String answer) throws Exception {
		// The build runs on a pool thread because it blocks until the dialog is answered; the
		// CoreException is wrapped because a Runnable cannot throw checked exceptions.
		CompletableFuture<Void> build = CompletableFuture.runAsync(() -> {
			try {
				project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
			} catch (CoreException e) {
				throw new RuntimeException(e);
			}
		});
		Shell dialog = TestSupport.waitForShell("CMake Configure");
		TestSupport.sync(() -> {
			TestSupport.click(dialog, answer);
			return null;
		});
		try {
			build.join();
		} catch (Exception e) {
			// join wraps a failure in a CompletionException, so a cancellation is unwrapped to let
			// callers catch OperationCanceledException directly; any other failure is rethrown as
			// it came.
			throw (e.getCause() instanceof OperationCanceledException oce) ? oce : e;
		}
	}

	@Test
	public void configuresOnlyWhenNeeded() throws Exception {
		TestSupport.display();
		IProject project = TestSupport.fromTemplate("build", "Executable", "STM32F401RETx");
		File cache = project.getLocation().append("Debug/CMakeCache.txt").toFile();

		project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		assertTrue(cache.exists());
		assertTrue(activeOptions(project).isActive());
		TestSupport.waitFor("the console", () -> console(project).contains("cmake -S . -B Debug -GUnix Makefiles -DCMAKE_BUILD_TYPE=Debug -DCMAKE_TOOLCHAIN_FILE=cubeide-gcc.cmake"));
		assertTrue(console(project), console(project).startsWith("**** CMake Configure of configuration Debug for project build ****"));

		// unchanged options: nothing to configure
		cache.delete();
		// The cache was just deleted, so its staying absent after this build shows that configure
		// did not run while the options were unchanged.
		project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		assertFalse(cache.exists());

		// changed options, existing build directory: Reconfigure
		activeOptions(project).setMiscCommand("-DVARIANT=1");
		// Other options now differ from those last activated and Debug already exists, so the
		// builder asks before reconfiguring; answering Reconfigure recreates the cache.
		buildAnswering(project, "Reconfigure");
		assertTrue(cache.exists());
		assertTrue(activeOptions(project).isActive());

		// changed again: Cancel
		activeOptions(project).setMiscCommand("-DVARIANT=2");
		// Deleting the cache first lets its absence after Cancel show that cmake never ran; the
		// options then stay inactive.
		cache.delete();
		try {
			buildAnswering(project, "Cancel");
			fail("the build goes on after Cancel");
		} catch (OperationCanceledException e) {
			assertFalse(cache.exists());
			assertFalse(activeOptions(project).isActive());
		}
	}

	@Test
	public void emptyBuildDirectoryCancelsTheBuild() throws Exception {
		IProject project = TestSupport.fromTemplate("nodir", "Executable", "STM32G071RBTx");
		// An empty build directory makes the build stop with the exact message checked below
		// instead of running cmake.
		activeOptions(project).setBuildDirectory("");
		try {
			project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
			fail("built without a build directory");
		} catch (OperationCanceledException e) {
			assertEquals("No build directory specified.", e.getMessage());
		}
	}
}
