/*
 * A plain holder that ApplicationBuilder.writeDescriptor reads. Each set string replaces the text
 * of the descriptor element of the same name, and each set element object adds its attributes to
 * that element. Getters return null until their setter is called.
 */
package com.ralsalor.builder.config.integration;

import com.ralsalor.widget.descriptor.schema.AppDescriptor;
import com.ralsalor.widget.descriptor.schema.IOSEnvironmentDescriptor;

/**
 * Values written into the packaged application descriptor. Unset values leave the descriptor as
 * it is.
 */
public class IntegrationProperties {

	/**
	 * Text values, one for each descriptor element of the same name.
	 */
	private String displayName;
	private String description;
	private String thumbnailImage;
	private String ralsalorRootURL;
	/**
	 * Attribute carriers: only their attribute maps reach the descriptor.
	 */
	private AppDescriptor.Author author;
	private AppDescriptor.MobileDeviceSSO mobileDeviceSSO;
	private AppDescriptor.Iphone iphone;
	private AppDescriptor.Android android;
	/**
	 * Typed as IOSEnvironmentDescriptor, unlike the other element fields, but merged into the ipad
	 * element in the same way.
	 */
	private IOSEnvironmentDescriptor ipad;
	private AppDescriptor.Common common;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getThumbnailImage() {
		return thumbnailImage;
	}

	public void setThumbnailImage(String thumbnailImage) {
		this.thumbnailImage = thumbnailImage;
	}

	public String getRalsalorRootURL() {
		return ralsalorRootURL;
	}

	public void setRalsalorRootURL(String ralsalorRootURL) {
		this.ralsalorRootURL = ralsalorRootURL;
	}

	public AppDescriptor.Author getAuthor() {
		return author;
	}

	public void setAuthor(AppDescriptor.Author author) {
		this.author = author;
	}

	public AppDescriptor.MobileDeviceSSO getMobileDeviceSSO() {
		return mobileDeviceSSO;
	}

	/**
	 * Written as the enabled attribute of the mobileDeviceSSO element.
	 */
	public void setMobileDeviceSSO(boolean enabled) {
		// Each call replaces the object with a new one that holds only enabled="true" or "false",
		// so earlier attributes are dropped.
		mobileDeviceSSO = new AppDescriptor.MobileDeviceSSO();
		mobileDeviceSSO.setAttribute("enabled", String.valueOf(enabled));
	}

	public AppDescriptor.Iphone getIphone() {
		return iphone;
	}

	public void setIphone(AppDescriptor.Iphone iphone) {
		this.iphone = iphone;
	}

	public AppDescriptor.Android getAndroid() {
		return android;
	}

	public void setAndroid(AppDescriptor.Android android) {
		this.android = android;
	}

	public IOSEnvironmentDescriptor getIpad() {
		return ipad;
	}

	public void setIpad(IOSEnvironmentDescriptor ipad) {
		this.ipad = ipad;
	}

	public AppDescriptor.Common getCommon() {
		return common;
	}

	public void setCommon(AppDescriptor.Common common) {
		this.common = common;
	}
}
