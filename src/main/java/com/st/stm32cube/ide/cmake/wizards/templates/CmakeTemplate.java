/*
 * Pairs a display name with the generator that creates a project's files and the toolchain ids it
 * supports. It also keeps a lazily built list of two such templates, an executable and a static
 * library, each supporting one toolchain id.
 */
package com.st.stm32cube.ide.cmake.wizards.templates;

import com.st.stm32cube.ide.cmake.utils.CMakeUtils;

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
		// The list is built on the first call and the same instance is returned afterwards;
		// Arrays.asList makes it fixed-size, so add or remove on it throws
		// UnsupportedOperationException.
		if (fTemplates == null){
			fTemplates = Arrays.asList(
				new CmakeTemplate("Executable", new ExecGenerator(), Arrays.asList(
					CMakeUtils.TOOLCHAIN_ID_MCUARMGCC
				)),
				new CmakeTemplate("Static library", new StaticLibGenerator(), Arrays.asList(
					CMakeUtils.TOOLCHAIN_ID_MCUARMGCC
				))
			);
		}
		return fTemplates;
	}
}
