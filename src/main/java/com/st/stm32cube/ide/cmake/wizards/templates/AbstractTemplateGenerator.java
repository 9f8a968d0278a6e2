package com.st.stm32cube.ide.cmake.wizards.templates;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.cmake.Activator;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Map;
import java.util.regex.Matcher;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public abstract class AbstractTemplateGenerator implements ITemplateGenerator{

	/**
	 * Get the template resource as an inputstream
	 * @param path the file path, relative to the "resources" folder in the cmake plugin
	 * @return the input stream, null if it failed to get it
	 */
	public InputStream getTemplateResource(String path) {
		InputStream ret = null;
		// The path is resolved under the bundle's "resources/" folder. A missing entry returns
		// null without logging, and only a failure to open is logged.
		URL pathUrl = Activator.getDefault().getBundle().getResource("resources/" + path);
		if (pathUrl != null) {
			try { ret = pathUrl.openStream(); } catch (IOException e) {
				MCULoggerPlugin.logException("com.st.stm32cube.ide.cmake", e, "AbstractTemplateGenerator, failed finding template resource.");
			}
		}
		return ret;
	}

	/**
	 * Process a template resource.
	 * - Open the file as an inputstream
	 * - Read each line and replace all occurrences of the template variables
	 * - Save the modified template into the project.
	 * @param templateResource the template resource path, relative to the resources folder of the cmake plugin
	 * @param templateVars map of template variables
	 * @param project the project we're adding the resource to
	 * @param dst the destination path, relative to the project
	 * @return true if the template was applied successfully
	 */
	public boolean processTemplateResource(String templateResource, Map<String, String> templateVars, IProject project, String dst) {
		boolean ret = false;

		InputStream templateResourceStream = getTemplateResource(templateResource);
		if (templateResourceStream != null) {

			// project.getFile only returns a handle. Nothing exists on disk until createFile
			// succeeds.
			IFile destinationFile = project.getFile(dst);
			if (templateVars == null) {
				// With no variables the resource is copied byte for byte, with no line or newline
				// changes.
				destinationFile = createFile(destinationFile, templateResourceStream);
				if (destinationFile != null) ret = true;
			} else {
				try (BufferedReader listFileReader = new BufferedReader(new InputStreamReader(templateResourceStream))) {
					// The file is created empty first so its parent folders exist, then filled by
					// setContents. If the destination already exists, create throws, createFile
					// returns null and the method returns false.
					destinationFile = createFile(destinationFile, new ByteArrayInputStream("".getBytes()));
					if (destinationFile != null) {
						StringBuilder listFileOut = new StringBuilder();

						String line = "";
						while ((line = listFileReader.readLine()) != null) {
							for (Map.Entry<String, String> var : templateVars.entrySet()) {
								// Keys are regular expressions and every match is replaced. Values
								// go through quoteReplacement, so "$" and "\" in a value are
								// copied literally. Keys are applied in map iteration order.
								line = line.replaceAll(var.getKey(), Matcher.quoteReplacement(var.getValue()));
							}
							// Every line is written with "\n", so the output always uses LF
							// endings and ends with a newline. Reading and writing both use the
							// platform default charset.
							listFileOut.append(line + "\n");
						}
						destinationFile.setContents(new ByteArrayInputStream(listFileOut.toString().getBytes()), IFile.FORCE, null);
						ret = true;
					}
				} catch (Exception e) {
					MCULoggerPlugin.logException("com.st.stm32cube.ide.cmake", e, "AbstractTemplateGenerator, failed process template.");
				}
			}
		}
		return ret;
	}

	/**
	 * Create a file, creating its parent folders if needed.
	 */
	public IFile createFile(IFile file, InputStream content) {
		try {
			if (file.getParent() instanceof IFolder) {
				createFolder((IFolder) file.getParent());
			}
			file.create(content, IFile.FORCE, null);
			return file;
		} catch (CoreException e) {
			MCULoggerPlugin.logException("com.st.stm32cube.ide.cmake", e, "AbstractTemplateGenerator, failed create file.");
		}
		return null;
	}

	/**
	 * Create a folder and its parents if needed.
	 */
	public void createFolder(IFolder folder) throws CoreException {
		if (!folder.exists()) {
			IContainer parent = folder.getParent();
			if (parent instanceof IFolder) {
				createFolder((IFolder) parent);
			}
			folder.create(IFolder.FORCE, true, null);
		}
	}
}
