/*
 * Ant task that turns its attributes and nested elements into a UserBuildConfiguration, runs an
 * ApplicationBuilder with it and, when deploy is set, hands the resulting deployable to an
 * ApplicationDeployerTask. Ant calls the setters and addConfigured methods first, which fill
 * fields and a shared IntegrationProperties. execute then reads them back through the getters
 * inside createBuildConfiguration. The application and output folders are looked up lazily from
 * the project base directory when no attribute sets them. Failures inside execute, including an
 * empty set of built environments, are rethrown as Ant BuildExceptions that carry the task
 * location.
 */
package com.ralsalor.ant.builders;

import com.ralsalor.ant.deployers.ApplicationDeployerTask;
import com.ralsalor.builder.ApplicationBuilder;
import com.ralsalor.builder.BuildResults;
import com.ralsalor.builder.config.UserBuildConfiguration;
import com.ralsalor.builder.config.integration.AndroidElement;
import com.ralsalor.builder.config.integration.AuthorElement;
import com.ralsalor.builder.config.integration.CommonElement;
import com.ralsalor.builder.config.integration.IntegrationProperties;
import com.ralsalor.builder.config.integration.IpadElement;
import com.ralsalor.builder.config.integration.IphoneElement;
import com.ralsalor.builder.exception.BuildConfigurationInitializationException;
import com.ralsalor.builder.exception.BuildValidationException;
import com.ralsalor.builder.exception.RalsalorBuildException;
import com.ralsalor.builder.util.BuilderUtils;
import com.ralsalor.common.lang.Version;
import com.ralsalor.common.log4j.SuccessLevel;
import com.ralsalor.common.type.Environment;
import com.ralsalor.widget.descriptor.schema.AppDescriptor;
import com.ralsalor.widget.descriptor.schema.IOSEnvironmentDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.resources.StringResource;

public class ApplicationBuilderTask extends Task {
    
    private static final Logger logger = Logger.getLogger(ApplicationBuilderTask.class);
    
    private File applicationFolder;
    
    /**
     * -1 means unset: createBuildConfiguration passes the level on only when it differs from -1,
     * so the builder keeps its own default otherwise.
     */
    private int androidAPILevel = -1;

    /**
     * For this field and for nativeProjectPrefix, outputFolder and ralsalorServerHost, null leaves
     * the option unset, because createBuildConfiguration forwards only non-null values.
     */
    private File appsBackupsFolder = null;

    /**
     * Passed to the builder on every run, together with minifyResources; both are false unless the
     * attribute is given.
     */
    private boolean concatenate;

    private boolean minifyResources;

    private String nativeProjectPrefix = null;

    /**
     * Resolved lazily by getOutputFolder when the attribute is not given.
     */
    private File outputFolder = null;

    private String ralsalorServerHost = null;
    
    /**
     * When present, it is forced onto the builder as the source version.
     */
    private Version version = null;
    
    private boolean failOnError = true;

    private boolean deploy = false;
    
    /**
     * One entry per nested RalsalorSettings element, kept in the order Ant adds them.
     */
    private final List<RalsalorSettingsElement> ralsalorSettingsElements = new LinkedList<RalsalorSettingsElement>();

    /**
     * Stays null until setEnvironments accepts a name; a null set is passed to the builder
     * unchanged.
     */
    private Set<Environment> buildEnvironments = null;

    private List<String> skinBuildExtensions = null;

    /**
     * Collects display name, description, author, device sections and root URL from attributes and
     * nested elements, and is handed whole to the builder.
     */
    private IntegrationProperties integrationProperties = new IntegrationProperties();
    
    /*
     * (non-Javadoc)
     * 
     * @see org.apache.tools.ant.Task#execute()
     */
    @Override
    public void execute() throws BuildException {
        try {
            // The configuration is built first, so a bad environment name or settings element
            // stops the task before any build work.
            UserBuildConfiguration bc = createBuildConfiguration();
            ApplicationBuilder builder = new ApplicationBuilder(bc);
            BuildResults build = builder.build();
                       
            Set<Environment> environmentsBuilt = build.getEnvironmentsBuilt();
            // An empty set of built environments counts as failure even though build returned
            // normally; the exception thrown here is caught by the last clause below and wrapped
            // again.
            if (environmentsBuilt.size() <= 0) {
            	logger.warn("No environments were successfully built.");
            	throw new BuildException("No environments were successfully built.");
            } else {
            	logger.log(SuccessLevel.SUCCESS, "Succesfully built environments: " + Arrays.toString(environmentsBuilt.toArray(new Environment[environmentsBuilt.size()])));
            }
            
            if (deploy) {
                ApplicationDeployerTask deployerTask = new ApplicationDeployerTask();
                // Get build output dir from the build result object
                File outputFolder = build.getBuildConfiguration().getOutputFolder();
                // BuilderUtils picks the deployable artifact from the results and that folder; the
                // deployer gets it together with the server host this task was given.
                File deployable = BuilderUtils.getDeployable(build, outputFolder );
                deployerTask.setDeployable(deployable);
                deployerTask.setRalsalorServerHost(getRalsalorServerHost());
                deployerTask.execute();
            }
            
        } catch (BuildConfigurationInitializationException e) {
			// Configuration failures get their own message; the other clauses prefix the message
			// of the cause.
			throw new BuildException("Failed initializing BuildConfiguration", e,
					getLocation());

		} catch (RalsalorBuildException e) {
        	throw new BuildException("Failed building application: " + e.getMessage(), e, getLocation());
        } catch (Exception e) {
        	// Catches everything else, including the BuildExceptions thrown above, and rewraps it
        	// so the rethrown exception carries this task's location.
        	throw new BuildException("Failed building application: " + e.getMessage(), e, getLocation());
        }
    }

	/**
	 * Finds the application folder by its application-descriptor.xml: the base directory itself if
	 * it holds one, otherwise the parent of the one such file found anywhere beneath it. No match,
	 * or several matches, gives null.
	 */
	private File findSourceDir() {
        File baseDir = getProject().getBaseDir();
        if (new File(baseDir, "application-descriptor.xml").exists()) {
            return baseDir;
        } else {
            // The directory filter accepts everything, so the search covers all subdirectories
            // recursively.
            Collection<File> listFiles = FileUtils.listFiles(baseDir, FileFilterUtils.nameFileFilter("application-descriptor.xml"), FileFilterUtils.trueFileFilter());
            if (listFiles.size() == 1) {
                return listFiles.iterator().next().getParentFile();
            } else {
                return null;
            }
        }
	}

    /**
     * Uses AntTaskUtils' destination for the base directory if it gives one. Otherwise it uses bin
     * two levels above the base directory when the descriptor sits there, or else bin inside the
     * application folder. Example: base /w/proj/apps/myapp holding the descriptor gives
     * /w/proj/bin.
     */
    private File findOutputFolder() {
        File baseDir = getProject().getBaseDir();
        File destDir = AntTaskUtils.findDestDir(baseDir);
         
        if (destDir == null) {
            if (new File(baseDir, "application-descriptor.xml").exists()) {
                destDir = new File(baseDir.getParentFile().getParentFile(), "bin");
            } else {
                // Reads the field, not getApplicationFolder, so if it is still null the result is
                // the relative path bin.
                destDir = new File(applicationFolder,"bin");
            }
        }
        return destDir;
    }

    private UserBuildConfiguration createBuildConfiguration() throws BuildConfigurationInitializationException, BuildValidationException {
        // getApplicationFolder may search for the folder on this first call and returns null when
        // no single descriptor is found.
        UserBuildConfiguration.Builder ubc = new UserBuildConfiguration.Builder(getApplicationFolder());

        // Optional values are forwarded only when set, leaving the builder's defaults in place
        // otherwise.
        if ( getAndroidAPILevel() != -1 )
            ubc.androidAPILevel(getAndroidAPILevel());
        if ( getAppsBackupsFolder() != null )
            ubc.appsBackupsFolder(getAppsBackupsFolder());
        if( getNativeProjectPrefix() != null )
            ubc.nativeProjectPrefix(getNativeProjectPrefix());
        if ( getOutputFolder() != null )
            ubc.outputFolder(getOutputFolder());
        if( getRalsalorServerHost()!=null )
            ubc.ralsalorServerHost(getRalsalorServerHost());
        if (getVersion()!=null) 
            ubc.forceSourceVersion(getVersion());
        // Integration properties are passed even when no related attribute or nested element was
        // given.
        ubc.integrationProperties(getIntegrationProperties());
        
        // Boolean.parseBoolean treats a missing property as false, so only a wldev value of true
        // (any case) turns on developer mode and raises root logging to DEBUG.
        boolean wldev = Boolean.parseBoolean(getProject().getProperty("wldev"));
        if (wldev) {
        	LogManager.getRootLogger().setLevel(Level.DEBUG);
        }
        ubc.ralsalorDev(wldev);
        
        // Null when the project property is not defined; passed on as is.
        String ralsalorIosProjectLocation = getProject().getProperty("ralsalor-ios-project");
        ubc.ralsalorIosProjectLocation(ralsalorIosProjectLocation);
        
        ubc.concatenate(isConcatenate());
        ubc.minifyResources(isMinifyResources());
        
        ubc.failOnError(isFailOnError());
        
        // Null environment sets and extension lists reach the builder unchanged.
        ubc.buildEnvironments(getBuildEnvironments());
        
        ubc.skinBuildExtensions(getSkinBuildExtensions());
        
        // Each nested RalsalorSettings element must name a known environment. A missing or
        // unknown name stops the task before anything is built.
        for (RalsalorSettingsElement settingsElement : getRalsalorSettingsElements()) {
        	String environment = settingsElement.getEnvironment();
        	if (environment == null) {
        		throw new BuildException("For every RalsalorSettings element, the environment attribute must be set", getLocation());
        	}
        	Environment env = Environment.get(environment);
        	if (env == null) {
        		throw new BuildException(environment + " is not a valid environment name.", getLocation());
        	}
        	ubc.includeRalsalorSettings(env, settingsElement.isIncludeSettings());
        }
        
        return ubc.build();
    }
    
    /**
     * Calls findSourceDir once and caches the result, but a null result is not cached, so the
     * search runs again on the next call.
     */
    public File getApplicationFolder() {
        if (applicationFolder == null) {
            applicationFolder = findSourceDir();
        }
		return applicationFolder;
	}

	/**
	 * Anything that is not an existing directory is rejected as soon as Ant sets the attribute.
	 */
	public void setApplicationFolder(File applicationFolder) {
	    if (! applicationFolder.isDirectory()) {
	        throw new BuildException("The applicationFolder attribute must be a folder", getLocation());
	    }
		this.applicationFolder = applicationFolder;
	}

	/**
	 * Each comma-separated part is trimmed and looked up, and one unknown name aborts at once.
	 * Duplicates collapse in the set, and repeated calls add to the same set.
	 */
	public void setEnvironments(String environments) {
		String[] envNames = environments.split(",");
		for (String envId : envNames) {
			envId = envId.trim();
			Environment environment = Environment.get(envId);
			if (environment == null) {
				throw new BuildException(envId + " is not a valid environment name.", getLocation());
			}
			// The set is created only for the first valid name, so it stays null if the attribute
			// is never given.
			if (buildEnvironments == null) {
				buildEnvironments = new HashSet<Environment>();
			}
			
			buildEnvironments.add(environment);
		}
	}
	
	public Set<Environment> getBuildEnvironments() {
		return buildEnvironments;
	}
	
	/**
	 * Splits on commas without trimming, so "a.xml, b.xml" yields "a.xml" and " b.xml". Entries
	 * are appended to any list left by earlier calls.
	 */
	public void setSkinBuildExtensions(String extensions) {
		String[] buildFiles = extensions.split(",");
		
		for (String buildFile : buildFiles) {
			if (skinBuildExtensions == null) {
				skinBuildExtensions = new ArrayList<String>();
			}
			
			skinBuildExtensions.add(buildFile);
		}
	}
	
	public List<String> getSkinBuildExtensions() {
		return skinBuildExtensions;
	}
		
	/**
	 * Ant calls this once per nested RalsalorSettings element, after that element is configured.
	 */
	public void addConfiguredRalsalorSettings(RalsalorSettingsElement ralsalorSettingsElement) {
		ralsalorSettingsElements.add(ralsalorSettingsElement);
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public List<RalsalorSettingsElement> getRalsalorSettingsElements() {
		return ralsalorSettingsElements;
	}

	public int getAndroidAPILevel() {
		return androidAPILevel;
	}

	public void setAndroidAPILevel(int androidAPILevel) {
		this.androidAPILevel = androidAPILevel;
	}

	public File getAppsBackupsFolder() {
		return appsBackupsFolder;
	}

	public void setAppsBackupsFolder(File appsBackupsFolder) {
		this.appsBackupsFolder = appsBackupsFolder;
	}
	
	public boolean isConcatenate() {
		return concatenate;
	}

	public void setConcatenate(boolean concatenate) {
		this.concatenate = concatenate;
	}

	public boolean isMinifyResources() {
		return minifyResources;
	}

	public void setMinifyResources(boolean minifyResources) {
		this.minifyResources = minifyResources;
	}

	public String getNativeProjectPrefix() {
		return nativeProjectPrefix;
	}

	public void setNativeProjectPrefix(String nativeProjectPrefix) {
		this.nativeProjectPrefix = nativeProjectPrefix;
	}

	/**
	 * Calls findOutputFolder on first use and caches the result. findOutputFolder always builds a
	 * File, so this does not return null.
	 */
	public File getOutputFolder() {
        if (outputFolder == null) {
            outputFolder = findOutputFolder();
        }
		return outputFolder;
	}

	public void setOutputFolder(File outputFolder) {
		this.outputFolder = outputFolder;
	}

	public String getRalsalorServerHost() {
		return ralsalorServerHost;
	}

	public void setRalsalorServerHost(String ralsalorServerHost) {
		this.ralsalorServerHost = ralsalorServerHost;
	}
	
	public Version getVersion() {
		return version;
	}

	/**
	 * The string is parsed into a Version when Ant sets the attribute, not at execute time.
	 */
	public void setVersion(String version) {
        this.version = new Version(version);
    } 
	
	public void setFailOnError(boolean failOnError) {
		this.failOnError = failOnError;
	}

	public boolean isFailOnError() {
		return failOnError;
	}

    public void setDeploy(boolean deploy) {
        this.deploy = deploy;
    }
    
    /**
     * This accessor and those below delegate to the shared IntegrationProperties that
     * createBuildConfiguration hands to the builder.
     */
    public String getDisplayName() {
		return integrationProperties.getDisplayName();
	}

	public void setDisplayName(String displayName) {
		integrationProperties.setDisplayName(displayName);
	}

	public String getDescription() {
		return integrationProperties.getDescription();
	}

	public void setDescription(String description) {
		integrationProperties.setDescription(description);
	}

	public String getThumbnailImage() {
		return integrationProperties.getThumbnailImage();
	}

	public void setThumbnailImage(String thumbnailImage) {
		integrationProperties.setThumbnailImage(thumbnailImage);
	}

	public AppDescriptor.Author getAuthor() {
		return integrationProperties.getAuthor();
	}

	/**
	 * Ant calls each addConfigured method once the nested element is fully configured, and each
	 * stores that element in the integration properties.
	 */
	public void addConfiguredAuthor(AuthorElement author) {
		integrationProperties.setAuthor(author);
	}

	public AppDescriptor.MobileDeviceSSO getMobileDeviceSSO() {
		return integrationProperties.getMobileDeviceSSO();
	}

	public void setMobileDeviceSSO(boolean mobileDeviceSSO) {
		integrationProperties.setMobileDeviceSSO(mobileDeviceSSO);
	}

	public AppDescriptor.Iphone getIphone() {
		return integrationProperties.getIphone();
	}

	public void addConfiguredIphone(IphoneElement iphone) {
		integrationProperties.setIphone(iphone);
	}

	public AppDescriptor.Android getAndroid() {
		return integrationProperties.getAndroid();
	}

	public void addConfiguredAndroid(AndroidElement android) {
		integrationProperties.setAndroid(android);
	}

	public IOSEnvironmentDescriptor getIpad() {
		return integrationProperties.getIpad();
	}

	public void addConfiguredIpad(IpadElement ipad) {
		integrationProperties.setIpad(ipad);
	}

	public AppDescriptor.Common getCommon() {
		return integrationProperties.getCommon();
	}

	public void addConfiguredCommon(CommonElement common) {
		integrationProperties.setCommon(common);
	}

	public String getRalsalorRooURL() {
		return integrationProperties.getRalsalorRootURL();
	}

	/**
	 * Only the text value of the nested element is kept, as the root URL.
	 */
	public void addConfiguredRalsalorRooURL(StringResource ralsalorRooURL) {
		integrationProperties.setRalsalorRootURL(ralsalorRooURL.getValue());
	}

	/**
	 * Only raises the root log level; false does nothing, so it cannot lower a level set
	 * elsewhere.
	 */
	public void setDebug(boolean debug) {
		if (debug) {
			LogManager.getRootLogger().setLevel(Level.DEBUG);
		}
	}

	/**
	 * The shared instance, not a copy; changes made through it reach the next build configuration.
	 */
	public IntegrationProperties getIntegrationProperties() {
		return integrationProperties;
	}
}
