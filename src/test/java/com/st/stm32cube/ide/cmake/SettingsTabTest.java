/*
 * Drives the CMake tab of the project's build settings property page through its own widgets.
 * inProperties opens the property dialog without blocking and runs the test's action on the
 * display thread, so the action must close the dialog itself. storesTheEditedOptions relies on
 * order: Apply, then Apply and Close, then Restore Defaults, each checked against the stored
 * options of the active configuration.
 */
package com.st.stm32cube.ide.cmake;

import static com.st.stm32cube.ide.cmake.TestSupport.after;
import static com.st.stm32cube.ide.cmake.TestSupport.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.st.stm32cube.ide.cmake.utils.CMakeOptions;

import java.util.function.Consumer;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The CMake settings tab in the build settings property page.
 */
@RunWith(EclipseRunner.class)
public class SettingsTabTest {

	/**
	 * Everything runs inside one sync call, since SWT widgets may only be touched on the display
	 * thread; setBlockOnOpen(false) lets open return so the action can work the open dialog.
	 */
	private static void inProperties(IProject project, Consumer<Shell> action) throws Exception {
		TestSupport.sync(() -> {
			PreferenceDialog dialog = PreferencesUtil.createPropertyDialogOn(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
					project, "org.eclipse.cdt.managedbuilder.ui.properties.Page_BuildSettings", null, null);
			dialog.setBlockOnOpen(false);
			dialog.open();
			action.accept(dialog.getShell());
			return null;
		});
	}

	@Test
	public void storesTheEditedOptions() throws Exception {
		IProject project = TestSupport.fromTemplate("tab", "Executable", "STM32H743ZITx");
		inProperties(project, shell -> {
			// A template project starts with the configuration name as build directory and the
			// template's toolchain file.
			assertEquals("Debug", ((Text) after(shell, "Build directory:")).getText());
			assertEquals("cubeide-gcc.cmake", ((Text) after(shell, "CMake toolchain file:")).getText());
			((Text) after(shell, "Other options:")).setText("-DAPPLIED=1");
			// Apply stores the value while the dialog is still open, so the Cancel that follows
			// does not undo it.
			click(shell, "Apply");
			assertEquals("-DAPPLIED=1", BuilderTest.activeOptions(project).getMiscCommand());
			click(shell, "Cancel");
		});
		inProperties(project, shell -> {
			((Text) after(shell, "Build directory:")).setText("out");
			// The build type is a combo, so it is changed through select, which also fires the
			// selection event the tab listens to.
			TestSupport.select(after(shell, "CMake build type:"), "RelWithDebInfo");
			click(shell, "Apply and Close");
		});
		CMakeOptions options = BuilderTest.activeOptions(project);
		assertEquals("out", options.getBuildDirectory());
		// The other options set by the first dialog survive the second, which changed only the
		// build directory and build type.
		assertEquals("-DAPPLIED=1", options.getMiscCommand());
		assertEquals("RelWithDebInfo", options.getfCmakeBuildType());
		inProperties(project, shell -> {
			// Restore Defaults puts back build directory "Debug", empty other options and build
			// type "Debug", as checked after the dialog closes.
			click(shell, "Restore Defaults");
			click(shell, "Apply and Close");
		});
		options = BuilderTest.activeOptions(project);
		assertEquals("Debug", options.getBuildDirectory());
		assertEquals("", options.getMiscCommand());
		assertEquals("Debug", options.getfCmakeBuildType());
	}

	@Test
	public void hiddenOnOtherProjects() throws Exception {
		// A plain project has no CMake nature, so the page must open without the CMake tab's
		// "Build directory:" label.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("plain");
		project.create(null);
		project.open(null);
		inProperties(project, shell -> {
			assertFalse(TestSupport.find(shell, Label.class).stream().anyMatch(l -> l.getText().equals("Build directory:")));
			// The title check shows the dialog really opened for this project rather than failing
			// silently.
			assertTrue(shell.getText().contains("plain"));
			click(shell, "Cancel");
		});
	}
}
