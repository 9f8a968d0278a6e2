/*
 * Sets up a new CMake static-library project for the MCU, CPU and core named in the build options.
 * It writes no linker script, startup file or sources. It copies the toolchain cmake file, fills
 * the CMakeLists template with target settings and an empty source list, then registers Debug and
 * Release build configurations. The result is true only if every step succeeds, and later steps
 * still run after an earlier one fails.
 */
package com.st.stm32cube.ide.cmake.wizards.templates;

import com.st.stm32cube.ide.cmake.utils.CMakeBuildConfigurationSetup;
import com.st.stm32cube.ide.cmake.utils.CMakeBuildTarget;
import com.st.stm32cube.ide.cmake.utils.CMakeOptions;
import com.st.stm32cube.ide.cmake.utils.CMakeUtils;
import com.st.stm32cube.ide.mcu.ide.core.TargetHelper;
import com.st.stm32cube.ide.mcu.productdb.core.Core;
import com.st.stm32cube.ide.mcu.productdb.core.Cpu;
import com.st.stm32cube.ide.mcu.productdb.core.FpuCoreEnum;
import com.st.stm32cube.ide.mcu.productdb.core.Mcu;
import com.st.stm32cube.ide.mcu.toolchain.IToolChainInfo;
import com.st.stm32cube.ide.mcu.toolchain.ToolChainHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;

public class StaticLibGenerator extends AbstractTemplateGenerator {

	@Override
	public boolean generate(IProject project, String toolchainId, String projectTypeId, Map<String, String> tsOptions) {
		boolean ret = false;

		// Get the MCU row from the tsOptions
		Mcu mcu = null;
		Cpu cpu = null;
		Core core = null;
		IToolChainInfo tcInfo = ToolChainHelper.getDefaultToolChain();
		// The option keys come from the default toolchain; if any key is missing or a lookup
		// fails, nothing is written and false is returned.
		String mcuOptStr = tsOptions.get(tcInfo.getBuildOptionMcuId());
		String cpuOptStr = tsOptions.get(tcInfo.getBuildOptionCpuId());
		String coreOptStr = tsOptions.get(tcInfo.getBuildOptionCoreId());
		if (mcuOptStr != null && cpuOptStr != null && coreOptStr != null) {
			mcu = TargetHelper.getMcu(mcuOptStr).orElse(null);
			if (mcu != null){
				cpu = mcu.getCpu(cpuOptStr);
				if (cpu != null){
					core = cpu.getCore(coreOptStr);
				}
			}
		}
		if (mcu != null && core != null && cpu != null){
			// Create the files for the project

			// Create and save the cubeide-gcc.cmake file
			ret = processTemplateResource("cubeide-gcc.cmake", null, project, "cubeide-gcc.cmake");

			// Create and save the CMakeLists.txt
			Map<String, String> templateVars = new HashMap<String, String>();
			StringBuilder targetVars = new StringBuilder();
			targetVars.append("set (PROJECT_NAME             \"" + project.getName() + "\")\n");
			// static-lib takes the place of exe, and no LINKER_SCRIPT line is written for a
			// library.
			targetVars.append("set (PROJECT_TYPE             \"static-lib\")\n");
			targetVars.append("set (MCPU                     \"-mcpu=" + core.getCpuCore().toString() + "\")\n");
			FpuCoreEnum fpu = core.getFpu().getFpuCore();
			// MFPU is added only when the core has an FPU.
			if (fpu != FpuCoreEnum.None) {
				targetVars.append("set (MFPU                 \"-mfpu=" + fpu.toString() + "\")\n");
			}
			targetVars.append("set (MFLOAT_ABI               \"\")\n");
			targetVars.append("set (RUNTIME_LIBRARY          \"--specs=nano.specs\")\n");
			targetVars.append("set (RUNTIME_LIBRARY_SYSCALLS \"--specs=nosys.specs\")\n");
			templateVars.put("<TEMPLATE_VAR_TARGET_SETTINGS>", targetVars.toString());
			// The sources placeholder is still replaced, here with an empty string, so its marker
			// does not stay in CMakeLists.txt.
			templateVars.put("<TEMPLATE_VAR_SOURCES>", "");
			ret &= processTemplateResource("exec_lib_template.txt", templateVars, project, "CMakeLists.txt");


			// Uses the same Debug and Release configurations and cmake targets as the executable,
			// with -B Debug or Release matching the make -C directories.
			List<CMakeBuildConfigurationSetup> cdtConfigs = Arrays.asList(
				new CMakeBuildConfigurationSetup("Debug", "${workspace_loc:" + project.getFullPath() + "}", "-C Debug VERBOSE=1 -j",
					new CMakeOptions(".", "Debug", "Unix Makefiles", "Debug", "", "cubeide-gcc.cmake", ""), tsOptions),
				new CMakeBuildConfigurationSetup("Release", "${workspace_loc:" + project.getFullPath() + "}", "-C Release VERBOSE=1 -j",
					new CMakeOptions(".", "Release", "Unix Makefiles", "Release", "", "cubeide-gcc.cmake", ""), tsOptions)
			);
			List<CMakeBuildTarget> buildTargets = Arrays.asList(
				new CMakeBuildTarget("CMake Debug", "-S . -B Debug -G\"Unix Makefiles\" "),
				new CMakeBuildTarget("CMake Release", "-S . -B Release -G\"Unix Makefiles\" ")
				);
			// Registers the configurations and targets on the project; the result is ANDed in like
			// the file steps, so a failure here also makes generate return false.
			ret &= CMakeUtils.setupForCmake(project, toolchainId, projectTypeId, cdtConfigs, buildTargets);
		}
		return ret;
	}
}
