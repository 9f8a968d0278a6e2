/*
 * Stand-in for STM32CubeIDE's startup file generator: GNU assembler for a Cortex-M core with the vector table
 * of its exceptions, a Reset_Handler that copies .data, zeroes .bss and calls main, and default handlers.
 */
package com.st.stm32cube.ide.mcu.ide.engine;

import com.st.stm32cube.ide.mcu.productdb.core.Board;
import com.st.stm32cube.ide.mcu.targetadapter.core.CpuCoreMode;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class MCUStartupGenerator {

	// The exceptions of the ARMv6-M and ARMv7-M cores after the reset, null where the table holds a reserved entry
	private static final List<String> EXCEPTIONS_V6M = Arrays.asList("NMI_Handler", "HardFault_Handler", null, null, null, //$NON-NLS-1$ //$NON-NLS-2$
			null, null, null, null, "SVC_Handler", null, null, "PendSV_Handler", "SysTick_Handler"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	private static final List<String> EXCEPTIONS_V7M = Arrays.asList("NMI_Handler", "HardFault_Handler", "MemManage_Handler", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"BusFault_Handler", "UsageFault_Handler", null, null, null, null, "SVC_Handler", "DebugMon_Handler", null, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"PendSV_Handler", "SysTick_Handler"); //$NON-NLS-1$ //$NON-NLS-2$

	private final IProject fProject;
	private final Board fBoard;

	public MCUStartupGenerator(IProject project, Board board) {
		fProject = project;
		fBoard = board;
	}

	public String getStartupFileName() {
		return "startup_" + fBoard.getMcu().getRefName().toLowerCase() + ".s"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public CpuCoreMode getStartupInputs(CpuCoreMode coreMode) {
		return coreMode;
	}

	/**
	 * Writes Startup/<startup file name> in the project.
	 */
	public void generate(CpuCoreMode inputs, IProgressMonitor monitor) throws CoreException {
		String cpuCore = inputs.getCore().getCpuCore();
		List<String> exceptions = cpuCore.startsWith("cortex-m0") ? EXCEPTIONS_V6M : EXCEPTIONS_V7M; //$NON-NLS-1$
		StringBuilder text = new StringBuilder();
		text.append("/* Startup code of the ").append(fBoard.getMcu().getRefName()).append(", ").append(cpuCore).append(" core */\n") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			.append("  .syntax unified\n  .cpu ").append(cpuCore).append("\n  .thumb\n\n") //$NON-NLS-1$ //$NON-NLS-2$
			.append("  .global g_pfnVectors\n  .global Default_Handler\n\n") //$NON-NLS-1$
			.append("  .section .text.Reset_Handler,\"ax\",%progbits\n  .weak Reset_Handler\n  .type Reset_Handler, %function\n") //$NON-NLS-1$
			.append("Reset_Handler:\n  ldr r0, =_estack\n  mov sp, r0\n") //$NON-NLS-1$
			.append("/* Copy the initial values of .data from flash */\n") //$NON-NLS-1$
			.append("  ldr r0, =_sdata\n  ldr r1, =_edata\n  ldr r2, =_sidata\n  b 2f\n") //$NON-NLS-1$
			.append("1:\n  ldr r3, [r2]\n  str r3, [r0]\n  adds r0, r0, #4\n  adds r2, r2, #4\n2:\n  cmp r0, r1\n  bcc 1b\n") //$NON-NLS-1$
			.append("/* Zero .bss */\n  ldr r0, =_sbss\n  ldr r1, =_ebss\n  movs r3, #0\n  b 4f\n") //$NON-NLS-1$
			.append("3:\n  str r3, [r0]\n  adds r0, r0, #4\n4:\n  cmp r0, r1\n  bcc 3b\n") //$NON-NLS-1$
			.append("  bl __libc_init_array\n  bl main\n5:\n  b 5b\n  .size Reset_Handler, .-Reset_Handler\n\n") //$NON-NLS-1$
			.append("  .section .text.Default_Handler,\"ax\",%progbits\nDefault_Handler:\n  b Default_Handler\n") //$NON-NLS-1$
			.append("  .size Default_Handler, .-Default_Handler\n\n") //$NON-NLS-1$
			.append("  .section .isr_vector,\"a\",%progbits\n  .type g_pfnVectors, %object\n") //$NON-NLS-1$
			.append("g_pfnVectors:\n  .word _estack\n  .word Reset_Handler\n"); //$NON-NLS-1$
		for (String handler : exceptions) {
			text.append("  .word ").append((handler != null) ? handler : "0").append('\n'); //$NON-NLS-1$ //$NON-NLS-2$
		}
		text.append("  .size g_pfnVectors, .-g_pfnVectors\n\n"); //$NON-NLS-1$
		for (String handler : exceptions) {
			if (handler != null) {
				text.append("  .weak ").append(handler).append("\n  .thumb_set ").append(handler).append(", Default_Handler\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		IFile file = fProject.getFile("Startup/" + getStartupFileName()); //$NON-NLS-1$
		if (!file.getParent().exists()) {
			((IFolder) file.getParent()).create(true, true, monitor);
		}
		file.write(text.toString().getBytes(StandardCharsets.UTF_8), true, false, false, monitor);
	}
}
