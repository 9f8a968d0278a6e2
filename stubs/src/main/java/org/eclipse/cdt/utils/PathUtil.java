/* Stand-in for Eclipse CDT's path utilities. */
package org.eclipse.cdt.utils;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class PathUtil {

	/**
	 * @return the executable named program in one of the folders of pathList, or null
	 */
	public static IPath findProgramLocation(String program, String pathList) {
		for (String folder : pathList.split(File.pathSeparator)) {
			File file = new File(folder, program);
			if (file.isFile() && file.canExecute()) {
				return new Path(file.getAbsolutePath());
			}
		}
		return null;
	}
}
