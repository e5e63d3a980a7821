/*
 * Deploys a virtual application pattern from an Ant build and waits until its console URL is
 * reported. After the attributes are checked, execute() uploads the zip through BuilderUtils and
 * fetches the environment profiles once. The profile ID, cloud group ID and IP group ID are then
 * resolved from those profiles by name. The pattern is deployed with those IDs, and the task polls
 * once a minute for the console URL. Checked exceptions from the helper calls are rethrown wrapped
 * in BuildException, so the build fails on any of them.
 */
package com.ralsalor.ant.deployers;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ralsalor.builder.util.BuilderUtils;
import com.ralsalor.builder.util.IPASException;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Ant task that creates or updates a virtual application pattern from a zip, resolves the profile,
 * cloud group and IP group IDs by name, deploys the pattern, then polls until the Ralsalor
 * console URL is reported.
 */
public class IPASDeployerTask extends Task {

  /**
   * Host and credentials are passed unchanged to every BuilderUtils call in execute().
   */
  private String        ipasHost;
  private String        username;
  private String        password;
  private String        profileName;
  private String        cloudGroupName;
  /**
   * Filled by setIpGroupName, so the field name does not match the setter's.
   */
  private String        IPGroupName;
  /**
   * Defaults to "high". The setter lowercases the value, so "HIGH" also passes the check against
   * priorities.
   */
  private String        priority = "high";
  private String        sshKeys;

  /**
   * Static list of allowed priority values, filled once by the initializer below and read only by
   * verifyRequiredAttribute.
   */
  private static List<String> priorities = new ArrayList<String>();
  static {
    priorities.add("high");
    priorities.add("medium");
    priorities.add("low");
  }

  private File vapZipFile;

  /**
   * Optional; when it is null, execute() derives it from the zip file name.
   */
  private String vapName;

  /**
   * Only null and "" count as empty; a value of only spaces passes.
   */
  private boolean isEmpty(String str) {
    if (str == null || str.length() == 0) {
      return true;
    }
    return false;
  }

  /**
   * The checks run in order and the first one that fails throws, so only one problem is reported
   * per run. vapName and sshKeys are optional and are not checked here.
   */
  private void verifyRequiredAttribute() {
    if (vapZipFile == null) {
      throw new BuildException("vapZipFile attribute is required.");
    }

    // The match is case-sensitive, so "app.ZIP" is rejected.
    if (!vapZipFile.getName().endsWith(".zip")) {
      throw new BuildException("vapZipFile must end with .zip");
    }
    
    if (isEmpty(ipasHost)) {
      throw new BuildException("ipasHost attribute is required.");
    }

    if (isEmpty(username)) {
      throw new BuildException("username attribute is required.");
    }

    if (isEmpty(password)) {
      throw new BuildException("password attribute is required.");
    }
    
    if (isEmpty(profileName)) {
      throw new BuildException("profileName attribute is required.");
    }
    
    if (isEmpty(cloudGroupName)) {
      throw new BuildException("cloudGroupName attribute is required.");
    }
    
    if (isEmpty(IPGroupName)) {
      throw new BuildException("IPGroupName attribute is required.");
    }
    
    if(!priorities.contains(priority)) {
      throw new BuildException("priority value is wrong, you should set it as one of 'high', 'low', 'medium' ");
    }
  }

  /**
   * Used only to log a deployment error message returned by the server.
   */
  private static final RalsalorServerLogger logger = new RalsalorServerLogger(IPASDeployerTask.class, RalsalorLogger.MessagesBundles.BUILD_TOOLS_ANT);

  @Override
  public void execute() throws BuildException {
    // Validation runs before any network call, so a bad attribute fails the build without touching
    // the server.
    verifyRequiredAttribute();
    try {
      
      // if vapName is not set, it is the vapZipFile name
      // without its VAP.zip or .zip ending
      // eg. TestWL_VAP.zip  -->  TestWL_
      // eg. TestWL.zip      -->  TestWL
      if(vapName == null) {
        String vapZipFileName = vapZipFile.getName();
        int index = vapZipFileName.lastIndexOf("VAP.zip");
        if(index > -1) {
          vapName = vapZipFileName.substring(0, index);
        } else {
          // verifyRequiredAttribute has already ensured the name ends in ".zip", so lastIndexOf
          // never returns -1 here.
          vapName = vapZipFileName.substring(0, vapZipFileName.lastIndexOf(".zip"));
        }
      }

      // The returned pattern JSON is passed unchanged to deployVAP below.
      JSONObject applicationPattern = BuilderUtils.createOrUpdateVAP(vapName, vapZipFile, ipasHost,
          username, password);
      System.out.println("Generate virtual application pattern -" + vapName + " successfully.");

      // Empty strings mark "not found". They stay empty when no name matches, and the check before
      // deployment relies on that.
      String cloudGroupID = "";
      String ipGroupID = "";
      // The same profile array feeds the name map, the profile object and the IP group lookup, so
      // profiles are fetched only once.
      JSONArray profileNVs = BuilderUtils.fetchProfiles(ipasHost, username, password);
      Map<String, String> profileMap = getEnvProfileNameValues(profileNVs);
      if(profileMap.containsKey(profileName)) {
        String profileID = profileMap.get(profileName);
        
        JSONObject profileObj = BuilderUtils.getEnvProfileObject(profileNVs, profileName);
        if(profileObj != null) {
          // Each entry in "clouds" is expected to carry "name" and "id". The first entry whose
          // name matches wins.
          JSONArray cloudGroups = (JSONArray) profileObj.get("clouds");
          if(cloudGroups != null) {
            for(int i = 0 ; i < cloudGroups.size(); i ++) {
              JSONObject cloudGroup = (JSONObject) cloudGroups.get(i);
              String groupName = (String) cloudGroup.get("name");
              if(cloudGroupName.equals(groupName)) {
                // Concatenating with "" turns a numeric id into its string form, for example 12
                // becomes "12".
                cloudGroupID = cloudGroup.get("id") + "";
                break;
              }
            }
            
            // IP groups are looked up by profile name and cloud group name, not by the cloud group
            // ID found above.
            JSONArray ipGroupArray = BuilderUtils.getIpGroups(profileNVs, profileName, cloudGroupName);
            if(ipGroupArray != null) {
              for(int i = 0 ; i < ipGroupArray.size(); i ++) {
                JSONObject ipGroup = (JSONObject) ipGroupArray.get(i);
                String ipGroupName = (String) ipGroup.get("name");
                if(IPGroupName.equals(ipGroupName)) {
                  ipGroupID = ipGroup.get("id") + "";
                  break;
                }
              }
              
              // An unknown cloud group name or an unknown IP group name both end here, because
              // either ID is still empty.
              if(cloudGroupID.length() == 0 || ipGroupID.length() == 0) {
                throw new BuildException("cloud group ID or ip group ID not exist");
              } else {

              	System.out.println("Start deploy VAP : " + vapName);
              	JSONObject vapObj = BuilderUtils.deployVAP(applicationPattern, ipasHost,
      					username, password, profileID, cloudGroupID,
      					ipGroupID, priority, sshKeys);
                System.out.println("Deploy VAP : " + vapName + " successfully.");
                
              	if (vapObj == null){
              		throw new BuildException("Deploy VAP: "+vapName + " failed");
              	}
              	// A non-empty "errorMessage" in the response means the server rejected the
              	// deployment even though a response object came back.
              	String errorMessage = (String)vapObj.get("errorMessage");
              	// A deployment error message is logged, and fails the build.
              	if (errorMessage != null && errorMessage.length()>0){
	                logger.error("execute", "logger.deployVAPError", vapName, errorMessage);
              		throw new BuildException("Deploy VAP: " + vapName + " failed: " + errorMessage);
              	}
              	
              	// Without a "deployment_id" there is nothing to poll, and the task ends without
              	// failing.
              	String deployedAppID = (String)vapObj.get("deployment_id");
                if (deployedAppID != null && deployedAppID.length() > 0){
                  // Polls once a minute with no upper bound. The loop ends only when a console URL
                  // is reported, the instance is missing, its status is something other than
                  // LAUNCHING, or the thread is interrupted.
                  long ONE_MINUTE = 60 * 1000;
                  // Counts polls so that the status is printed on every fifth one, roughly every
                  // five minutes: polls 5, 10, 15 and so on.
                  int counter = 0; 

                  System.out.println("Deployed VAP's ID is: " + deployedAppID);
                  System.out.println("Start fetching ralsalor console url...");
                  while(true){
                      String consoleURL = BuilderUtils.getRalsalorConsoleURL(deployedAppID,
        					ipasHost, username, password);
                      // getRalsalorConsoleURL returns null, a string with the console URL prefix,
                      // or a status string. Only a status starting with LAUNCHING leads to another
                      // poll.
                      if (consoleURL == null) {
                        throw new BuildException("Cannot get console URL, because the virtual instance " + deployedAppID + " is not exist.");
                      } else if (consoleURL.startsWith("Ralsalor Console URL is:")) {
                        System.out.println("Ralsalor console URL from IPAS is " + consoleURL );
                        break;
                      } else if (consoleURL.startsWith(BuilderUtils.VirtuaAppStatus.LAUNCHING.name()) == false) {
                        throw new BuildException("Cannot get console URL, because the virtual instance " + deployedAppID + " is " + consoleURL);
                      }

                      // The counter is reset to 0 after printing, so it never grows past 5.
                      if(++counter == 5) {
                        System.out.println("The status of virtual instance " + deployedAppID + " is : " + consoleURL);
                        counter = 0 ;
                      }

                      // An interrupt stops the polling and fails the task, keeping the thread's
                      // interrupt flag set.
                      try {
                        Thread.sleep(ONE_MINUTE);
                      } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new BuildException("Fetching ralsalor console url of " + deployedAppID + " was interrupted", e);
                      }
                  }
                  System.out.println("Fetching ralsalor console url ended");
                } else {
                  System.out.println("Cannot get deploy app ID.");
                }
              }
            } else {
              throw new BuildException("ip group not exist");
            }
          } else {
            throw new BuildException("cloud group not exist");
          }
        } else {
          throw new BuildException("your profile not exist");
        }
      } else {
        throw new BuildException(profileName + " does not exit");
      }
      
    } catch (IPASException ex) {
      // ClientProtocolException extends IOException, so it must be caught before the IOException
      // clause; all three are wrapped without a new message.
      throw new BuildException(ex);
    } catch (ClientProtocolException e) {
      throw new BuildException(e);
    } catch (IOException ioe) {
      throw new BuildException(ioe);
    }
  }
  
  /**
   * Maps profile name to profile id as a string. When two profiles share a name, the later one
   * wins, and a missing id becomes "null".
   */
  private Map<String, String> getEnvProfileNameValues(JSONArray profileArray) {
    if (profileArray == null) {
      return null;
    }

    Map<String, String> envProfilesMap = new HashMap<String, String>();
    int size = profileArray.size();
    for (int i = 0; i < size; i++) {
      JSONObject profile = (JSONObject) profileArray.get(i);
      String profileName = (String) profile.get("name");
      Object profileId = profile.get("id");
      envProfilesMap.put(profileName, profileId + "");
    }
    return envProfilesMap;
  }

  public void setVapZipFile(File vapZipFile) {
    this.vapZipFile = vapZipFile;
  }

  public void setIpasHost(String host) {
    this.ipasHost = host;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public void setProfileName(String profileName) {
    this.profileName = profileName;
  }
  
  public void setCloudGroupName(String cloudGroupName) {
    this.cloudGroupName = cloudGroupName;
  }

  public void setIpGroupName(String ipGroupName) {
    this.IPGroupName = ipGroupName;
  }

  public void setPriority(String priority) {
    // Lowercased on set, so the later membership check against the lowercase priorities list is
    // case-insensitive.
    this.priority = priority.toLowerCase();
  }
  
  public void setSshKeys(String sshKeys) {
    this.sshKeys = sshKeys;
  }

}
