package com.example.project;

/** A class of the example project, packaged into its jar and war. */
public class GreetingService {

	public String greet(String name) {
		return "Hello, " + name;
	}
}
