/*
 * Stand-in for STM32CubeIDE's linker script generator: a GNU ld script whose MEMORY is the core's flash and RAM,
 * with the sections and symbols that the startup file, syscalls.c and sysmem.c use.
 */
package com.st.stm32cube.ide.mcu.linker.core.engine;

import com.st.stm32cube.ide.mcu.productdb.core.Board;
import com.st.stm32cube.ide.mcu.productdb.core.Core;
import com.st.stm32cube.ide.mcu.targetadapter.core.CpuCoreMode;

import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class MCULinkScriptGeneratorFactory {

	private static class Inputs implements IMxULinkScriptInputs {
		private final CpuCoreMode fCoreMode;
		private boolean fAllInRam;

		Inputs(CpuCoreMode coreMode) {
			fCoreMode = coreMode;
		}

		@Override
		public void setAllInRam(boolean allInRam) {
			fAllInRam = allInRam;
		}
	}

	public static IMxULinkScriptGenerator createLinkScriptGenerator(IProject project, Board board) {
		return new IMxULinkScriptGenerator() {
			@Override
			public IMxULinkScriptInputs getLinkScriptInputs(CpuCoreMode coreMode, boolean... options) {
				return new Inputs(coreMode);
			}

			@Override
			public String getLinkScriptFileName(boolean ram, CpuCoreMode coreMode) {
				return board.getMcu().getRefName().toUpperCase() + (ram ? "_RAM.ld" : "_FLASH.ld"); //$NON-NLS-1$ //$NON-NLS-2$
			}

			@Override
			public void generate(IMxULinkScriptInputs linkScriptInputs, IProgressMonitor monitor) throws CoreException {
				Inputs inputs = (Inputs) linkScriptInputs;
				Core core = inputs.fCoreMode.getCore();
				String rom = inputs.fAllInRam ? "RAM" : "FLASH"; //$NON-NLS-1$ //$NON-NLS-2$
				String text = String.format("""
						/* Linker script of the %1$s, %2$s core: %3$s */
						ENTRY(Reset_Handler)

						_estack = ORIGIN(RAM) + LENGTH(RAM);
						_Min_Heap_Size = 0x200;
						_Min_Stack_Size = 0x400;

						MEMORY
						{
						  RAM (xrw) : ORIGIN = 0x%5$08X, LENGTH = %6$dK
						  FLASH (rx) : ORIGIN = 0x%7$08X, LENGTH = %8$dK
						}

						SECTIONS
						{
						  .isr_vector : { . = ALIGN(4); KEEP(*(.isr_vector)) . = ALIGN(4); } >%4$s
						  .text : { . = ALIGN(4); *(.text) *(.text*) *(.glue_7) *(.glue_7t) *(.eh_frame)
						    KEEP(*(.init)) KEEP(*(.fini)) . = ALIGN(4); _etext = .; } >%4$s
						  .rodata : { . = ALIGN(4); *(.rodata) *(.rodata*) . = ALIGN(4); } >%4$s
						  .ARM.extab : { *(.ARM.extab* .gnu.linkonce.armextab.*) } >%4$s
						  .ARM : { __exidx_start = .; *(.ARM.exidx*) __exidx_end = .; } >%4$s
						  .preinit_array : { PROVIDE_HIDDEN(__preinit_array_start = .); KEEP(*(.preinit_array*)) PROVIDE_HIDDEN(__preinit_array_end = .); } >%4$s
						  .init_array : { PROVIDE_HIDDEN(__init_array_start = .); KEEP(*(SORT(.init_array.*))) KEEP(*(.init_array*)) PROVIDE_HIDDEN(__init_array_end = .); } >%4$s
						  .fini_array : { PROVIDE_HIDDEN(__fini_array_start = .); KEEP(*(SORT(.fini_array.*))) KEEP(*(.fini_array*)) PROVIDE_HIDDEN(__fini_array_end = .); } >%4$s

						  _sidata = LOADADDR(.data);
						  .data : { . = ALIGN(4); _sdata = .; *(.data) *(.data*) . = ALIGN(4); _edata = .; } >RAM AT> %4$s
						  .bss : { . = ALIGN(4); _sbss = .; __bss_start__ = _sbss; *(.bss) *(.bss*) *(COMMON) . = ALIGN(4); _ebss = .; __bss_end__ = _ebss; } >RAM
						  ._user_heap_stack : { . = ALIGN(8); PROVIDE(end = .); PROVIDE(_end = .);
						    . = . + _Min_Heap_Size; . = . + _Min_Stack_Size; . = ALIGN(8); } >RAM
						  .ARM.attributes 0 : { *(.ARM.attributes) }
						}
						""", board.getMcu().getRefName(), core.getCpuCore(), //$NON-NLS-1$ //$NON-NLS-2$
						inputs.fAllInRam ? "all in RAM" : "code in flash", rom, //$NON-NLS-1$ //$NON-NLS-2$
						core.getRamOrigin(), core.getRamSize() / 1024, core.getFlashOrigin(), core.getFlashSize() / 1024);
				IFile file = project.getFile(getLinkScriptFileName(inputs.fAllInRam, inputs.fCoreMode));
				file.write(text.getBytes(StandardCharsets.UTF_8), true, false, false, monitor);
			}
		};
	}
}
