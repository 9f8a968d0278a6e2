/*
 * With no cmake reachable from the build environment's PATH, a build of a template project must
 * end in OperationCanceledException, the console must explain that CMake could not be run, and the
 * active configuration must stay marked not active.
 */
package com.st.stm32cube.ide.cmake;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.OperationCanceledException;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The builder where the build environment's PATH holds no cmake (run with such a PATH).
 */
@RunWith(EclipseRunner.class)
public class NoCmakeTest {

	@Test
	public void buildWithoutCmakeIsCancelled() throws Exception {
		TestSupport.display();
		IProject project = TestSupport.fromTemplate("nocmake", "Executable", "STM32F401RETx");
		try {
			project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
			fail("built without cmake");
		} catch (OperationCanceledException e) {
			// The console text is written asynchronously, so the check polls for up to 60 seconds
			// instead of reading it once.
			TestSupport.waitFor("the console", () -> BuilderTest.console(project)
					.contains("Cannot run program: \"cmake\": Ensure CMake is installed and available from the system PATH."));
			assertFalse(BuilderTest.activeOptions(project).isActive());
		}
	}
}
