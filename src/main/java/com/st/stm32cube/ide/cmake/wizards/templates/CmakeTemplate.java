package com.st.stm32cube.ide.cmake.wizards.templates;

import java.util.Arrays;
import java.util.List;

public class CmakeTemplate {

	private static List<CmakeTemplate> fTemplates = null;

	private String fUxName;
	private List<String> fSupportedToolchains;
	private ITemplateGenerator fGenerator;

	public CmakeTemplate(String name, ITemplateGenerator generator, List<String> supportedToolchains) {
		fUxName = name;
		fSupportedToolchains = supportedToolchains;
		fGenerator = generator;
	}

	public String getName() {
		return fUxName;
	}

	public List<String> getSupportedToolchains() {
		return fSupportedToolchains;
	}

	public ITemplateGenerator getGenerator() {
		return fGenerator;
	}

	public static List<CmakeTemplate> getTemplates() {
		if (fTemplates == null){
			fTemplates = Arrays.asList(
				new CmakeTemplate("Executable", new ExecGenerator(), Arrays.asList(
					"com.st.stm32cube.ide.mcu.gnu.managedbuild.toolchain.exe.debug"
				)),
				new CmakeTemplate("Static library", new StaticLibGenerator(), Arrays.asList(
					"com.st.stm32cube.ide.mcu.gnu.managedbuild.toolchain.exe.debug"
				))
			);
		}
		return fTemplates;
	}
}
