/*
 * Stand-in for the server core's data access service: it holds the database URL that the server's
 * Spring file gives it from the project's merged properties, and reports it.
 */
package com.ralsalor.stubs;

import com.ralsalor.server.integration.api.DataAccessService;

public class DataAccessServiceStub implements DataAccessService {

	private String databaseUrl;

	public String getDatabaseUrl() {
		return databaseUrl;
	}

	public void setDatabaseUrl(String databaseUrl) {
		this.databaseUrl = databaseUrl;
		System.out.println("DataAccessService stand-in uses database " + databaseUrl);
	}
}
