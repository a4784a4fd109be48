/*
 * Carries one processing outcome: system, user, processor name, message, result and result data,
 * set once in the constructor and read through getters only.
 */
package com.renbetix.util.host.process;

public class UAMResult {
	
	private String message;
	private String processorName;
	private String result;
	private String resultData;
	private String user;
	private String system;


	/**
	 * Parameter order differs from field order: system, user, processorName, message, result,
	 * resultData.
	 */
	public UAMResult (String system, String user, String processorName, String message,	String result, String resultData) {
		this.system = system;
		this.message = message;
		this.processorName = processorName;
		this.result = result;
		this.resultData = resultData;
		this.user = user;
	}

	public String getMessage() {
		return message;
	}

	public String getProcessorName() {
		return processorName;
	}

	public String getResult() {
		return result;
	}

	public String getUser() {		
		return user;
	}

	public String getSystem() {
		return system;
	}

	public String getResultData() {
		return resultData;
	}
	
}
