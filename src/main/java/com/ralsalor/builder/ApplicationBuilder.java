/*
 * build walks the environments and has buildEnvironment assemble each chosen one in its own
 * subfolder of a temporary build folder. When at least one environment was built, it writes the
 * descriptor there and zips the folder into the deployable. The temporary folder is deleted
 * whatever happens. writeDescriptor edits the configuration's descriptor document in place.
 */
package com.ralsalor.builder;

import com.ralsalor.builder.config.UserBuildConfiguration;
import com.ralsalor.builder.config.integration.IntegrationProperties;
import com.ralsalor.builder.exception.RalsalorBuildException;
import com.ralsalor.builder.util.BuilderUtils;
import com.ralsalor.common.type.Environment;
import com.ralsalor.common.util.FileUtilities;
import com.ralsalor.widget.descriptor.schema.AppDescriptor;
import com.yahoo.platform.yui.compressor.CssCompressor;
import com.yahoo.platform.yui.compressor.JavaScriptCompressor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.taskdefs.Zip;
import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Builds an application folder for its environments into one deployable, a .wlapp zip holding
 * each built environment under its own folder and the application descriptor.
 */
public class ApplicationBuilder {

	public static final String CLIENT_PROPERTIES_FILE = "ralsalor-client.properties";

	/** The Ant property that gives a skin build extension the environment's build folder. */
	public static final String ENVIRONMENT_FOLDER_PROPERTY = "environmentFolder";

	private static final Logger logger = Logger.getLogger(ApplicationBuilder.class);

	private final UserBuildConfiguration config;

	public ApplicationBuilder(UserBuildConfiguration config) {
		this.config = config;
	}

	/**
	 * Builds the configured environments, else every environment whose folder exists. A requested
	 * environment without its folder fails the build when failOnError is set, else it is skipped.
	 */
	public BuildResults build() throws RalsalorBuildException {
		File applicationFolder = config.getApplicationFolder();
		Set<Environment> environments = config.getBuildEnvironments();
		// The set is handed to the results before the loop, and the results keep that reference,
		// so they report each environment as it is added.
		Set<Environment> built = EnumSet.noneOf(Environment.class);
		BuildResults results = new BuildResults(built, config);
		File buildFolder = null;
		try {
			buildFolder = FileUtilities.createTemporaryDirectory("ApplicationBuilder");
			// Iterating Environment.values() rather than the configured set fixes the build order
			// to the enum's order.
			for (Environment environment : Environment.values()) {
				File environmentFolder = new File(applicationFolder, environment.getId());
				if (environments == null) {
					if (!environmentFolder.isDirectory()) {
						continue;
					}
				} else if (!environments.contains(environment)) {
					continue;
				} else if (!environmentFolder.isDirectory()) {
					String message = "Folder of environment " + environment.getId() + " not found in " + applicationFolder;
					if (config.isFailOnError()) {
						throw new RalsalorBuildException(message);
					}
					logger.warn(message + ", the environment is skipped.");
					continue;
				}
				buildEnvironment(environment, environmentFolder, new File(buildFolder, environment.getId()));
				built.add(environment);
			}
			// When nothing was built, no descriptor or deployable is written and an existing
			// deployable is left as it was.
			if (!built.isEmpty()) {
				writeDescriptor(new File(buildFolder, UserBuildConfiguration.DESCRIPTOR_FILE));
				packageDeployable(buildFolder, BuilderUtils.getDeployable(results, config.getOutputFolder()));
			}
		} catch (IOException e) {
			throw new RalsalorBuildException("Failed building " + applicationFolder + ": " + e.getMessage(), e);
		} finally {
			FileUtils.deleteQuietly(buildFolder);
		}
		return results;
	}

	/**
	 * The common folder overlaid by the environment's own folder, then concatenation, minification,
	 * the skin build extensions and the client properties.
	 */
	private void buildEnvironment(Environment environment, File environmentFolder, File target) throws IOException {
		// common is copied first so that the environment's files overwrite it. If common/js/a.js
		// and the environment's js/a.js both exist, the built js/a.js is the environment's file.
		File common = new File(config.getApplicationFolder(), "common");
		if (common.isDirectory()) {
			FileUtils.copyDirectory(common, target);
		}
		FileUtils.copyDirectory(environmentFolder, target);

		// Concatenation runs before minification, so the joined script is minified as one file.
		if (config.isConcatenate()) {
			concatenateScripts(new File(target, "js"));
		}
		if (config.isMinifyResources()) {
			for (File file : FileUtils.listFiles(target, new String[] { "js", "css" }, true)) {
				minify(file);
			}
		}
		// Each entry is an Ant build file path relative to the application folder, run at its
		// default target in a fresh Project. It runs after minification, so files it writes are
		// not minified.
		if (config.getSkinBuildExtensions() != null) {
			for (String buildFile : config.getSkinBuildExtensions()) {
				Project project = new Project();
				project.init();
				project.setUserProperty(ENVIRONMENT_FOLDER_PROPERTY, target.getAbsolutePath());
				ProjectHelper.configureProject(project, new File(config.getApplicationFolder(), buildFile));
				project.executeTarget(project.getDefaultTarget());
			}
		}

		Properties clientProperties = new Properties();
		// Properties rejects null values, so an unset host is written as an empty string.
		clientProperties.setProperty("serverHost", StringUtils.defaultString(config.getRalsalorServerHost()));
		clientProperties.setProperty("appVersion", getVersion());
		// This is false unless includeRalsalorSettings was set to true for this environment.
		clientProperties.setProperty("enableSettings", String.valueOf(config.isIncludeRalsalorSettings(environment)));
		clientProperties.setProperty("dev", String.valueOf(config.isRalsalorDev()));
		try (OutputStream out = new FileOutputStream(new File(target, CLIENT_PROPERTIES_FILE))) {
			clientProperties.store(out, null);
		}
	}

	/**
	 * Joins the folder's .js files, by name, into one file named after the application.
	 */
	private void concatenateScripts(File jsFolder) throws IOException {
		// Only .js files directly inside the folder are joined. A missing folder makes listFiles
		// return null, and the step is skipped.
		File[] scripts = jsFolder.listFiles((dir, name) -> name.endsWith(".js"));
		if (scripts == null) {
			return;
		}
		// Files sort by path, so a.js comes before b.js and 10.js comes before 2.js.
		Arrays.sort(scripts);
		StringBuilder joined = new StringBuilder();
		for (File script : scripts) {
			// The newline keeps the last line of one script from running into the first line of
			// the next.
			joined.append(FileUtils.readFileToString(script, "UTF-8")).append('\n');
			script.delete();
		}
		// The output is named after the application folder. For a folder named shop, an existing
		// js/shop.js is joined in with the rest and then overwritten by the result.
		FileUtils.writeStringToFile(new File(jsFolder, config.getApplicationFolder().getName() + ".js"), joined.toString(), "UTF-8");
	}

	private void minify(File file) throws IOException {
		Reader in = new StringReader(FileUtils.readFileToString(file, "UTF-8"));
		Writer out = new StringWriter();
		if (file.getName().endsWith(".css")) {
			// -1 asks for no inserted line breaks.
			new CssCompressor(in).compress(out, -1);
		} else {
			new JavaScriptCompressor(in, new ScriptErrorReporter(file)).compress(out, -1, true, false, false, false);
		}
		FileUtils.writeStringToFile(file, out.toString(), "UTF-8");
	}

	/**
	 * A forced version wins. Otherwise the root's version attribute is used, which DOM returns as
	 * an empty string when it is absent.
	 */
	private String getVersion() {
		return (config.getForcedVersion() != null) ? config.getForcedVersion().toString()
				: config.getDescriptor().getDocumentElement().getAttribute("version");
	}

	/**
	 * Writes the descriptor with the forced version and the integration properties.
	 */
	private void writeDescriptor(File file) throws IOException {
		Document document = config.getDescriptor();
		Element root = document.getDocumentElement();
		root.setAttribute("version", getVersion());
		IntegrationProperties properties = config.getIntegrationProperties();
		setText(root, "displayName", properties.getDisplayName());
		setText(root, "description", properties.getDescription());
		setText(root, "thumbnailImage", properties.getThumbnailImage());
		setText(root, "ralsalorRootURL", properties.getRalsalorRootURL());
		setAttributes(root, "author", properties.getAuthor());
		setAttributes(root, "mobileDeviceSSO", properties.getMobileDeviceSSO());
		setAttributes(root, "iphone", properties.getIphone());
		setAttributes(root, "ipad", properties.getIpad());
		setAttributes(root, "android", properties.getAndroid());
		setAttributes(root, "common", properties.getCommon());
		try {
			// A default Transformer copies the DOM to the file unchanged. Its checked exceptions
			// become IOException, so build reports them like other I/O failures.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(file));
		} catch (Exception e) {
			throw new IOException("Failed writing " + file, e);
		}
	}

	private Element getOrCreate(Element root, String name) {
		// getElementsByTagName searches all descendants, so the first element of that name
		// anywhere under the root, in document order, is reused.
		NodeList children = root.getElementsByTagName(name);
		if (children.getLength() > 0) {
			return (Element) children.item(0);
		}
		Element child = root.getOwnerDocument().createElement(name);
		root.appendChild(child);
		return child;
	}

	private void setText(Element root, String name, String value) {
		if (value != null) {
			getOrCreate(root, name).setTextContent(value);
		}
	}

	/**
	 * Attributes are merged: those named in value replace same-named ones, and others already on
	 * the element stay.
	 */
	private void setAttributes(Element root, String name, AppDescriptor.Element value) {
		if (value != null) {
			Element element = getOrCreate(root, name);
			for (Map.Entry<String, String> attribute : value.getAttributes().entrySet()) {
				element.setAttribute(attribute.getKey(), attribute.getValue());
			}
		}
	}

	/**
	 * Moves an existing deployable into the backups folder, when one is set, then zips the build.
	 */
	private void packageDeployable(File buildFolder, File deployable) throws IOException {
		File backups = config.getAppsBackupsFolder();
		// Moving replaces an earlier backup of the same name. Without a backups folder, the old
		// deployable is simply deleted on the next line.
		if (backups != null && deployable.exists()) {
			backups.mkdirs();
			Files.move(deployable.toPath(), new File(backups, deployable.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// This makes the archive be written fresh from this build's folder.
		Files.deleteIfExists(deployable.toPath());
		Zip zip = new Zip();
		// A bare Project gives the Zip task the project it needs outside an Ant build.
		zip.setProject(new Project());
		zip.setTaskName("wlapp");
		zip.setDestFile(deployable);
		zip.setBasedir(buildFolder);
		zip.execute();
	}

	/**
	 * Reports compressor messages against the file being minified. runtimeError returns an
	 * unchecked exception for the compressor to throw, which build's I/O handler does not catch.
	 */
	private static class ScriptErrorReporter implements ErrorReporter {

		private final File file;

		ScriptErrorReporter(File file) {
			this.file = file;
		}

		public void warning(String message, String sourceName, int line, String lineSource, int lineOffset) {
			logger.warn(file + ":" + line + ": " + message);
		}

		public void error(String message, String sourceName, int line, String lineSource, int lineOffset) {
			logger.error(file + ":" + line + ": " + message);
		}

		public EvaluatorException runtimeError(String message, String sourceName, int line, String lineSource, int lineOffset) {
			return new EvaluatorException(file + ":" + line + ": " + message);
		}
	}
}
