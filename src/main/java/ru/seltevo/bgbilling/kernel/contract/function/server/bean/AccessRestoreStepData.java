/*
 * Mutable result of one access-restore step with fluent setters that return this so they can be
 * chained. ActionAccessRestore publishes it as "restoreModeData" and copies a non-null
 * errorMessage into "error".
 */
package ru.seltevo.bgbilling.kernel.contract.function.server.bean;

import java.util.HashMap;
import java.util.Map;

public class AccessRestoreStepData {
	private String nextStep = null;
	private String jspFileName = null;
	private String errorMessage = null;
	/**
	 * Starts as an empty map; setStepData replaces it with whatever map is passed, null included.
	 */
	private Map<String, Object> stepData = new HashMap<String, Object>(); 

	public String getNextStep() {
		return nextStep;
	}

	public String getJspFileName() {
		return jspFileName;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public Map<String, Object> getStepData() {
		return stepData;
	}

	public AccessRestoreStepData setNextStep(String nextStep) {
		this.nextStep = nextStep;
		return this;
	}

	public AccessRestoreStepData setJspFileName(String jspFileName) {
		this.jspFileName = jspFileName;
		return this;
	}

	public AccessRestoreStepData setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
		return this;
	}

	public AccessRestoreStepData setStepData(Map<String, Object> stepData) {
		this.stepData = stepData;
		return this;
	}
}
