/*
 * Packs an adapter folder into a "<folder name>.adapter" zip archive as an Ant task, after
 * appending a build stamp (hostname and time) to the folder's main xml file. execute first
 * validates the attributes, then copies the folder into a temporary directory and stamps the xml
 * copy there. It then points the wrapped Zip task at that copy and deletes the temporary directory
 * whether or not zipping succeeded. If no destination is given, it is looked up from the project's
 * base directory.
 */
package com.ralsalor.ant.builders;

import com.ralsalor.common.util.FileUtilities;
import com.ralsalor.common.util.GeneralUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Zip;
import org.apache.tools.ant.types.FileSet;

/**
 * This ant-task wraps a Zip ant-task, and builds .adapter files from specified folders.
 */
public class AdapterBuilderTask extends Task {

	/**
	 * A single Zip instance that execute configures and runs, so it shares this task's project and
	 * task name.
	 */
	protected Zip zipTask = new Zip();
	protected File folder;
	protected File destinationFolder;

	@Override
	public void execute() throws BuildException {
		validate();
		zipTask.setProject(getProject());
		zipTask.setTaskName(getTaskName());
		getProject().setName("AdapterBuilder");
		// For example, folder "foo" gives "<destination>/foo.adapter".
		zipTask.setDestFile(new File(getDestinationFolder(), getFolder().getName() + ".adapter"));
		// The archive is rebuilt from scratch rather than merged into an existing one.
		zipTask.setUpdate(false);
		FileSet fileSet = new FileSet();
		File tempDir = null;
		try {
			tempDir = FileUtilities.createTemporaryDirectory("AdapterBuilderTask");
			// Stamping works on the copy, so the source folder is never modified.
			FileUtils.copyDirectory(getFolder(), tempDir);
			stampAdapterXml(tempDir);
			fileSet.setDir(tempDir);
			fileSet.setIncludes("**");
			zipTask.addFileset(fileSet);
			zipTask.execute();
		} catch (IOException e) {
			throw new BuildException("Failed creating temporary directory to build adapter", e, getLocation());
		}
		finally {
			// deleteQuietly accepts null, which covers a failure before the temporary directory
			// exists.
			FileUtils.deleteQuietly(tempDir);
		}
	}

	private void stampAdapterXml(File tempDir) {
		// The xml must sit at the top of the folder and share its name, e.g. folder "foo" needs
		// "foo.xml".
		File adapterXML = new File(tempDir, getFolder().getName() + ".xml");
		try {
			String fileStr = FileUtils.readFileToString(adapterXML, "UTF-8");
			// Any earlier stamp is cut out, from its leading newline through its closing " -->",
			// so repeated builds leave exactly one stamp at the end.
			int stampStartIndex = fileStr.indexOf("\n<!-- Built by Ralsalor on machine ");
			if (stampStartIndex > -1) {
				int stampEndIndex = fileStr.indexOf(" -->", stampStartIndex);
				fileStr = fileStr.substring(0, stampStartIndex) + fileStr.substring(stampEndIndex + " -->".length());
			}
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd 'at' HH:mm:ss");
			String timestamp = formatter.format(new Date());
			String hostname = GeneralUtil.getCanonicalHostname().replace("--", "__"); //Can't have '--' in xml comments
			String stamp = hostname + " on " + timestamp;
			fileStr += "\n<!-- Built by Ralsalor on machine " + stamp + " -->";
			FileUtils.writeStringToFile(adapterXML, fileStr, "UTF-8");
		} catch (IOException e) {
			throw new BuildException("Failed reading/writing adapter xml file to stamp it.", e, getLocation());
		}
	}

	private void validate() throws BuildException {
		// A path that does not exist is neither null nor a file, so it passes this check.
		if ((getFolder() == null) || getFolder().isFile()) {
			throw new BuildException("The folder attribute must be a relative/absolute path to an adapter folder.", getLocation());
		}

		if (getDestinationFolder() == null) {
			throw new BuildException("The destDir attribute must be a relative/absolute path to a destination directory.", getLocation());
		}
	}

	public File getFolder() {
		return folder;
	}

	public void setFolder(File folder) {
		this.folder = folder;
	}

	public File getDestinationFolder() {
		// The lookup runs at most once per successful result; a null result is retried on the next
		// call.
		if (destinationFolder == null) {
			destinationFolder = findDestDir();
		}
		return destinationFolder;
	}

	private File findDestDir() {
		File baseDir = getProject().getBaseDir();
		File destDir = AntTaskUtils.findDestDir(baseDir);

		if (destDir == null) {
			//Fall back: if an xml named after the base dir exists there, the output folder is "bin" two levels up.
			String baseDirName = baseDir.getName();
			if ( (new File(baseDir, baseDirName + ".xml")).exists() ||
				 (new File(baseDir, baseDirName + "-impl.xml")).exists() ) {
				// For example, base dir "/work/adapters/foo" containing "foo.xml" resolves to
				// "/work/bin".
				destDir = new File(baseDir.getParentFile().getParentFile(), "bin");
			}
		}
		// This may still be null, which validate reports as a missing destDir.
		return destDir;
	}

	public void setDestinationFolder(File destinationFolder) {
		this.destinationFolder = destinationFolder;
	}

}
