/* Stand-in for STM32CubeIDE's linker script generator. */
package com.st.stm32cube.ide.mcu.linker.core.engine;

import com.st.stm32cube.ide.mcu.targetadapter.core.CpuCoreMode;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IMxULinkScriptGenerator {

	IMxULinkScriptInputs getLinkScriptInputs(CpuCoreMode coreMode, boolean... options);

	void generate(IMxULinkScriptInputs inputs, IProgressMonitor monitor) throws CoreException;

	/**
	 * @return the project-relative name of the linker script
	 */
	String getLinkScriptFileName(boolean ram, CpuCoreMode coreMode);
}
