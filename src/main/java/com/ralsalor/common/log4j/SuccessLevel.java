package com.ralsalor.common.log4j;

import org.apache.log4j.Level;

/**
 * A log4j level for successful results, between INFO and WARN.
 */
public class SuccessLevel extends Level {

	private static final long serialVersionUID = 1L;

	public static final Level SUCCESS = new SuccessLevel(25000, "SUCCESS", 5);

	protected SuccessLevel(int level, String levelStr, int syslogEquivalent) {
		super(level, levelStr, syslogEquivalent);
	}
}
