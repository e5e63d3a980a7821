package com.ralsalor.server.bundle.api;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * The SMS configuration of the running project, read once from SMSConfig.xml.
 */
public class SMSConfiguration {

	private static SMSConfiguration instance;

	/** Null when the project has no SMS configuration. */
	private final Document document;

	private SMSConfiguration(Document document) {
		this.document = document;
	}

	/**
	 * Parses the stream on the first call, and closes it; a null stream gives an empty
	 * configuration. Later calls return the same configuration until {@link #destroyInstance()}.
	 */
	public static synchronized SMSConfiguration getInstance(InputStream in) throws Exception {
		try {
			if (instance == null) {
				instance = new SMSConfiguration((in == null) ? null : DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in));
			}
			return instance;
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	public static synchronized void destroyInstance() {
		instance = null;
	}
}
