/*
 * Stand-in for the Eclipse installation and its eclipse launcher, which no registry serves: starts Equinox with
 * the bundles of its class path (the platform bundles that Maven resolved and the stand-ins), the few plain jars
 * of that class path wrapped as bundles, and the bundles given on its command line (the plug-in), and runs the
 * IDE application on the workspace folder given first on its command line.
 *
 * Usage: Launcher [workspace [bundle...]]
 */
package stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

public class Launcher {

	// Plain jars of Maven Central that Eclipse's own builds have as bundles: jar name, symbolic name, version or null for the jar's
	private static final String[][] WRAPPED = {
		{"batik-css-", "org.apache.batik.css", null},
		{"batik-util-", "org.apache.batik.util", null},
		{"batik-constants-", "org.apache.batik.constants", null},
		{"batik-i18n-", "org.apache.batik.i18n", null},
		{"xml-apis-ext-", "org.w3c.css.sac", "1.3.0"},
		{"xmlgraphics-commons-", "org.apache.xmlgraphics", null},
		{"jdom-", "org.jdom", null},
	};

	// Bundles started at once: symbolic name, start level
	private static final Map<String, String> STARTED = Map.of(
		"org.apache.felix.scr", "@2:start",
		"org.eclipse.equinox.common", "@2:start",
		"org.eclipse.equinox.event", "@2:start",
		"org.eclipse.core.runtime", "@start");

	public static void main(String[] args) throws Exception {
		File workspace = new File((args.length > 0) ? args[0] : "target/workspace").getAbsoluteFile();
		EclipseStarter.setInitialProperties(configure(workspace, Arrays.asList(args).subList(Math.min(1, args.length), args.length)));
		EclipseStarter.run(new String[] {"-consoleLog", "-data", workspace.getPath()}, null);
		// As Eclipse's own launcher: threads the platform leaves behind don't keep the process alive
		System.exit(0);
	}

	/**
	 * @return the framework's properties to run the IDE application on the workspace,
	 *         with the bundles of the class path and the given ones
	 */
	public static Map<String, String> configure(File workspace, List<String> bundles) throws IOException {
		File configuration = new File(workspace, ".metadata/.configuration");
		List<String> locations = new ArrayList<>();
		List<String> entries = new ArrayList<>(Arrays.asList(System.getProperty("java.class.path").split(File.pathSeparator)));
		entries.addAll(bundles);
		for (String entry : entries) {
			File file = new File(entry).getAbsoluteFile();
			String name = symbolicName(file);
			if (name == null) {
				file = wrap(file, new File(configuration, "wrapped"));
				name = (file != null) ? symbolicName(file) : null;
			}
			if (name != null && !name.equals("org.eclipse.osgi")) {
				locations.add("reference:" + file.toURI() + STARTED.getOrDefault(name, ""));
			}
		}
		Map<String, String> properties = new HashMap<>();
		properties.put("osgi.bundles", String.join(",", locations));
		properties.put("osgi.configuration.area", configuration.toURI().toString());
		properties.put("osgi.install.area", configuration.toURI().toString());
		properties.put("osgi.instance.area", workspace.toURI().toString());
		properties.put("eclipse.application", "org.eclipse.ui.ide.workbench");
		return properties;
	}

	private static String symbolicName(File file) throws IOException {
		Manifest manifest = null;
		if (file.isDirectory()) {
			File manifestFile = new File(file, JarFile.MANIFEST_NAME);
			if (manifestFile.isFile()) {
				try (InputStream in = Files.newInputStream(manifestFile.toPath())) {
					manifest = new Manifest(in);
				}
			}
		} else if (file.getName().endsWith(".jar")) {
			try (JarFile jar = new JarFile(file)) {
				manifest = jar.getManifest();
			}
		}
		String name = (manifest != null) ? manifest.getMainAttributes().getValue("Bundle-SymbolicName") : null;
		return (name != null) ? name.split(";")[0].trim() : null;
	}

	/**
	 * @return a copy of the plain jar as a bundle that exports its packages, or null for a jar that is not one of WRAPPED
	 */
	private static File wrap(File jar, File folder) throws IOException {
		for (String[] wrapped : WRAPPED) {
			String jarName = jar.getName();
			if (!jarName.startsWith(wrapped[0]) || !Character.isDigit(jarName.charAt(wrapped[0].length()))) {
				continue;
			}
			Set<String> packages = new TreeSet<>();
			try (JarFile in = new JarFile(jar)) {
				in.stream().map(JarEntry::getName).filter(entry -> entry.endsWith(".class") && entry.contains("/"))
					.forEach(entry -> packages.add(entry.substring(0, entry.lastIndexOf('/')).replace('/', '.')));
				Manifest manifest = new Manifest();
				Attributes attributes = manifest.getMainAttributes();
				attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
				attributes.putValue("Bundle-ManifestVersion", "2");
				attributes.putValue("Bundle-SymbolicName", wrapped[1]);
				String version = (wrapped[2] != null) ? wrapped[2] : jarName.substring(wrapped[0].length(), jarName.length() - 4);
				attributes.putValue("Bundle-Version", version);
				attributes.putValue("Export-Package", String.join(";version=" + version + ",", packages) + ";version=" + version);
				attributes.putValue("DynamicImport-Package", "*");
				folder.mkdirs();
				File bundle = new File(folder, jarName);
				try (JarOutputStream out = new JarOutputStream(new FileOutputStream(bundle), manifest)) {
					for (Enumeration<JarEntry> e = in.entries(); e.hasMoreElements();) {
						JarEntry entry = e.nextElement();
						if (!entry.getName().equalsIgnoreCase(JarFile.MANIFEST_NAME) && !entry.isDirectory()) {
							out.putNextEntry(new JarEntry(entry.getName()));
							in.getInputStream(entry).transferTo(out);
						}
					}
				}
				return bundle;
			}
		}
		return null;
	}
}
