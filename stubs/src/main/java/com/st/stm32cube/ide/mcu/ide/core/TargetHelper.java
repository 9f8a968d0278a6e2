/* Stand-in for STM32CubeIDE's target helper: the MCUs of the data file mcus.csv shipped with the stand-in. */
package com.st.stm32cube.ide.mcu.ide.core;

import com.st.stm32cube.ide.mcu.productdb.core.Core;
import com.st.stm32cube.ide.mcu.productdb.core.Cpu;
import com.st.stm32cube.ide.mcu.productdb.core.FpuCoreEnum;
import com.st.stm32cube.ide.mcu.productdb.core.Mcu;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class TargetHelper {

	private static List<Mcu> fMcus;

	public static synchronized List<Mcu> getMcus() {
		if (fMcus == null) {
			Map<String, Mcu> mcus = new LinkedHashMap<>();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(TargetHelper.class.getResourceAsStream("/mcus.csv"), StandardCharsets.UTF_8))) { //$NON-NLS-1$
				for (String line : reader.lines().filter(line -> !line.startsWith("#")).toList()) { //$NON-NLS-1$
					String[] f = line.split(";"); //$NON-NLS-1$
					Mcu mcu = mcus.computeIfAbsent(f[0], refName -> new Mcu(refName, f[1]));
					Cpu cpu = mcu.getCpu(f[2]);
					if (cpu == null) {
						cpu = new Cpu(f[2]);
						mcu.getCpus().add(cpu);
					}
					FpuCoreEnum fpu = Arrays.stream(FpuCoreEnum.values()).filter(value -> value.toString().equals(f[5])).findFirst().orElseThrow();
					cpu.getCores().add(new Core(f[3], f[4], fpu, new long[] {size(f[6]), size(f[7]), size(f[8]), size(f[9])}));
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			fMcus = new ArrayList<>(mcus.values());
		}
		return fMcus;
	}

	private static long size(String value) {
		return value.endsWith("K") ? Long.parseLong(value.substring(0, value.length() - 1)) * 1024 : Long.decode(value); //$NON-NLS-1$
	}

	/**
	 * @return the MCU of that reference name, empty for an unknown or null name
	 */
	public static Optional<Mcu> getMcu(String refName) {
		return getMcus().stream().filter(mcu -> mcu.getRefName().equals(refName)).findFirst();
	}
}
