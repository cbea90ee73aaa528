/*
 * Plain holder for a one-time code bound to a contract title, with its creation time, last update
 * time and a verification counter. Setters return this so a record can be filled in one chained
 * expression.
 */
package ru.seltevo.bgbilling.kernel.contract.function.server.bean;

import java.time.LocalDateTime;

public class ContractPasswordOnce {
	private LocalDateTime lastUpdate;
	private LocalDateTime createTime;
	private String contractTitle;
	private String code;
	/**
	 * Starts at 0; nothing here increments or limits it, so callers set each new value through
	 * setVerificationCounter.
	 */
	private int verificationCounter = 0;

	public LocalDateTime getLastUpdate() {
		return lastUpdate;
	}

	public LocalDateTime getCreateTime() {
		return createTime;
	}

	public String getContractTitle() {
		return contractTitle;
	}

	public String getCode() {
		return code;
	}

	public int getVerificationCounter() {
		return verificationCounter;
	}

	public ContractPasswordOnce setLastUpdate(LocalDateTime lastUpdate) {
		this.lastUpdate = lastUpdate;
		return this;
	}

	public ContractPasswordOnce setCreateTime(LocalDateTime createTime) {
		this.createTime = createTime;
		return this;
	}

	public ContractPasswordOnce setContractTitle(String contractTitle) {
		this.contractTitle = contractTitle;
		return this;
	}

	public ContractPasswordOnce setCode(String code) {
		this.code = code;
		return this;
	}

	public ContractPasswordOnce setVerificationCounter(int verificationCounter) {
		this.verificationCounter = verificationCounter;
		return this;
	}
	
	
}
