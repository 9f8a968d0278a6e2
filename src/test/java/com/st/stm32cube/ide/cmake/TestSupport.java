/*
 * Helpers shared by the tests: creating a project from a named template for a given MCU, polling
 * for a condition, and working SWT widgets on the workbench display thread. sync runs code on that
 * thread and carries any failure back to the test thread; find, after, click and select locate and
 * drive widgets by their visible text. Loading the class first turns workspace auto-building off,
 * so builds happen only when a test calls them.
 */
package com.st.stm32cube.ide.cmake;

import static org.junit.Assert.assertTrue;

import com.st.stm32cube.ide.cmake.utils.CMakeUtils;
import com.st.stm32cube.ide.cmake.wizards.templates.CmakeTemplate;
import com.st.stm32cube.ide.mcu.toolchain.IToolChainInfo;
import com.st.stm32cube.ide.mcu.toolchain.ToolChainHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * The tests' helpers: projects from a template, and the widgets of the running IDE, worked on its display's thread.
 */
final class TestSupport {

	static {
		// the tests build when they choose to
		try {
			// This runs once, on the first use of the class, and later tests depend on it staying
			// in force.
			IWorkspaceDescription description = ResourcesPlugin.getWorkspace().getDescription();
			description.setAutoBuilding(false);
			ResourcesPlugin.getWorkspace().setDescription(description);
		} catch (CoreException e) {
			throw new IllegalStateException(e);
		}
	}

	private TestSupport() {
	}

	static IProject fromTemplate(String name, String template, String mcu) throws Exception {
		IToolChainInfo tcInfo = ToolChainHelper.getDefaultToolChain();
		// The map is copied into a HashMap so the setup task gets a map it can change; CPU and
		// core are both given as "0".
		Map<String, String> options = new HashMap<>(Map.of(tcInfo.getBuildOptionMcuId(), mcu, tcInfo.getBuildOptionCpuId(), "0", tcInfo.getBuildOptionCoreId(), "0"));
		CmakeTemplate cmakeTemplate = CmakeTemplate.getTemplates().stream().filter(t -> t.getName().equals(template)).findFirst().orElseThrow();
		// run executes the setup task on the calling thread; a setup failure surfaces as an
		// InvocationTargetException whose cause carries the message.
		CMakeUtils.createCmakeTemplateSetupTask(cmakeTemplate, name, null, CMakeUtils.TOOLCHAIN_ID_MCUARMGCC, CMakeUtils.TOOLCHAIN_MCUARMGCC_PROJECTTYPE_ID, options).run(null);
		return ResourcesPlugin.getWorkspace().getRoot().getProject(name);
	}

	static void waitFor(String what, Supplier<Boolean> condition) throws InterruptedException {
		// The deadline is 60 seconds from the first check, and the condition is tried every 100
		// ms, so at most about 600 tries pass before the assertion fails.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.get()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	static Display display() throws InterruptedException {
		// First the workbench must be running, then it must have an active window, which is read
		// on the display thread.
		waitFor("the workbench", PlatformUI::isWorkbenchRunning);
		Display display = PlatformUI.getWorkbench().getDisplay();
		waitFor("the workbench window", () -> sync(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null, display));
		return display;
	}

	/**
	 * @return what the supplier gives on the display's thread, where a failure would not reach the test
	 */
	private static <T> T sync(Supplier<T> supplier, Display display) {
		// The references carry the result and any failure out of the lambda that runs on the
		// display thread.
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Throwable> failure = new AtomicReference<>();
		display.syncExec(() -> {
			try {
				result.set(supplier.get());
			} catch (Throwable t) {
				failure.set(t);
			}
		});
		if (failure.get() != null) {
			// An Error, including a failed assertion, is rethrown as it is; any other throwable is
			// wrapped in an AssertionError, so the test fails with its cause.
			throw (failure.get() instanceof Error error) ? error : new AssertionError(failure.get());
		}
		return result.get();
	}

	static <T> T sync(Supplier<T> supplier) throws InterruptedException {
		return sync(supplier, display());
	}

	static Shell waitForShell(String title) throws InterruptedException {
		AtomicReference<Shell> shell = new AtomicReference<>();
		// Only a visible shell whose title equals the one asked for counts; the lookup runs on the
		// display thread at each poll.
		waitFor("the shell " + title, () -> sync(() -> {
			shell.set(Arrays.stream(PlatformUI.getWorkbench().getDisplay().getShells())
					.filter(s -> s.isVisible() && s.getText().equals(title)).findFirst().orElse(null));
			return shell.get() != null;
		}, PlatformUI.getWorkbench().getDisplay()));
		return shell.get();
	}

	/**
	 * Walks depth first and collects matches at every level below the root, each before its own
	 * children; the root itself is never included.
	 */
	static <T extends Control> List<T> find(Composite root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control child : root.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite composite) {
				found.addAll(find(composite, type));
			}
		}
		return found;
	}

	/**
	 * @return the control that follows the label in its parent
	 */
	@SuppressWarnings("unchecked")
	static <T extends Control> T after(Composite root, String label) {
		Label found = find(root, Label.class).stream().filter(l -> l.getText().equals(label)).findFirst().orElseThrow(() -> new AssertionError(label));
		List<Control> siblings = Arrays.asList(found.getParent().getChildren());
		// The control is the label's next sibling in its parent's child order, so a label that is
		// the last child throws IndexOutOfBoundsException.
		return (T) siblings.get(siblings.indexOf(found) + 1);
	}

	static void click(Composite root, String text) {
		// Mnemonic markers are removed before comparing, so a button labelled "&Apply" matches
		// "Apply"; the first matching button wins.
		Button button = find(root, Button.class).stream().filter(b -> b.getText().replace("&", "").equals(text)).findFirst().orElseThrow(() -> new AssertionError(text));
		// notifyListeners does not change a button's selection, so a radio or check is selected by
		// hand, after clearing every radio button in the same parent.
		if ((button.getStyle() & (SWT.RADIO | SWT.CHECK)) != 0) {
			find(button.getParent(), Button.class).stream().filter(b -> (b.getStyle() & SWT.RADIO) != 0).forEach(b -> b.setSelection(false));
			button.setSelection(true);
		}
		button.notifyListeners(SWT.Selection, new Event());
	}

	static void select(Combo combo, String item) {
		combo.select(Arrays.asList(combo.getItems()).indexOf(item));
		// Selecting programmatically fires no selection event in SWT, so the listeners are
		// notified explicitly.
		combo.notifyListeners(SWT.Selection, new Event());
	}
}
