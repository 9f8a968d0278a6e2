/*
 * Opens the CMake project wizard on the folder or project the user has selected when this command
 * runs. execute asks getContainer for the first selected element that is a container, then builds
 * an STM32CmakeWizard in its existing-project use case for that container. It initialises the
 * wizard with the active workbench and no selection, and shows it in a dialog on the window's
 * shell. If nothing suitable is selected or no workbench window is active, nothing is shown.
 */
package com.st.stm32cube.ide.cmake.handlers;

import com.st.stm32cube.ide.cmake.wizards.STM32CmakeWizard;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IContainer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

public class CmakeToSTM32CubeIdeCommandHandler extends AbstractHandler {

	/**
	 * The constructor.
	 */
	public CmakeToSTM32CubeIdeCommandHandler() {
	}

	/**
	 * the command has been executed, so extract the needed information
	 * from the application context.
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {

		IContainer container = getContainer(event);

		if (container != null) {
			IWorkbenchWindow wb = HandlerUtil.getActiveWorkbenchWindow(event);
			if (wb != null) {
				STM32CmakeWizard wizard =
					new STM32CmakeWizard(STM32CmakeWizard.UseCase.PROJECT_WITH_EXISTING, container);
				wizard.init(wb.getWorkbench(), null);
				Shell shell = wb.getShell();
				WizardDialog dialog = new WizardDialog(shell, wizard);
				// create() builds the dialog's controls before open() displays them.
				dialog.create();
				dialog.open();
			}
		}
		// Returns null in every case, whether or not the wizard was shown.
		return null;
	}

	private IContainer getContainer(ExecutionEvent event) {
		ISelection isel = HandlerUtil.getCurrentSelection(event);
		if (isel instanceof IStructuredSelection) {
			IStructuredSelection ssel = (IStructuredSelection) isel;
			Object el = ssel.getFirstElement();
			// Only the first selected element is checked, so a file or any other non-container
			// yields null.
			if (el instanceof IContainer) {
				return (IContainer) el;
			}
		}

		return null;
	}
}
