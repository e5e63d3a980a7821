package com.ralsalor.server.integration.api;

/**
 * The server core's data access. The server core provides the implementation.
 */
public interface DataAccessService {
}
