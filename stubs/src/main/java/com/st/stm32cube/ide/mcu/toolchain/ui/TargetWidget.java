/* Stand-in for STM32CubeIDE's device selector: the MCU, then that MCU's CPU and core, from TargetHelper's MCUs. */
package com.st.stm32cube.ide.mcu.toolchain.ui;

import com.st.stm32cube.ide.mcu.ide.core.TargetHelper;
import com.st.stm32cube.ide.mcu.productdb.core.Core;
import com.st.stm32cube.ide.mcu.productdb.core.Cpu;
import com.st.stm32cube.ide.mcu.productdb.core.Mcu;

import java.util.List;
import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class TargetWidget extends Composite {

	private final Combo fMcu;
	private final Combo fCpu;
	private final Combo fCore;

	public TargetWidget(Composite parent, int style, Runnable onChange) {
		super(parent, style);
		setLayout(new GridLayout(2, false));
		fMcu = createCombo("MCU:"); //$NON-NLS-1$
		fCpu = createCombo("CPU:"); //$NON-NLS-1$
		fCore = createCombo("Core:"); //$NON-NLS-1$
		TargetHelper.getMcus().forEach(mcu -> fMcu.add(mcu.getRefName()));
		fMcu.addListener(SWT.Selection, e -> {
			fill(fCpu, getSelectedMcu().map(Mcu::getCpus).orElse(List.of()).stream().map(Cpu::getId).toList());
			fillCores();
			onChange.run();
		});
		fCpu.addListener(SWT.Selection, e -> {
			fillCores();
			onChange.run();
		});
		fCore.addListener(SWT.Selection, e -> onChange.run());
	}

	private void fillCores() {
		fill(fCore, getSelectedCpu().map(Cpu::getCores).orElse(List.of()).stream().map(Core::getId).toList());
	}

	private Combo createCombo(String label) {
		new Label(this, SWT.NONE).setText(label);
		Combo combo = new Combo(this, SWT.READ_ONLY);
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return combo;
	}

	/**
	 * Lists the items, and chooses the only one there is.
	 */
	private static void fill(Combo combo, List<String> items) {
		combo.setItems(items.toArray(new String[0]));
		if (items.size() == 1) {
			combo.select(0);
		}
	}

	public Optional<Mcu> getSelectedMcu() {
		return TargetHelper.getMcu(fMcu.getText());
	}

	public Optional<Cpu> getSelectedCpu() {
		return getSelectedMcu().map(mcu -> mcu.getCpu(fCpu.getText()));
	}

	public Optional<Core> getSelectedCore() {
		return getSelectedCpu().map(cpu -> cpu.getCore(fCore.getText()));
	}
}
