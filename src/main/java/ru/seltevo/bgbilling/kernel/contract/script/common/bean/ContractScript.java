/*
 * Mutable record linking a contract to a script for a period, with a free-text comment; each
 * setter returns this so calls can be chained. The contract panel treats an id below 1 as a record
 * not yet saved and fills contractId, scriptId, period and comment before sending it to
 * ContractScriptService.
 */
package ru.seltevo.bgbilling.kernel.contract.script.common.bean;

import ru.seltevo.common.model.Period;

public class ContractScript {

	private int id;
	private int contractId;
	private int scriptId;
	private String script;
	private Period period;
	private String comment;

	public int getId() {
		return id;
	}

	public ContractScript setId(final int id) {
		this.id = id;

		return this;
	}

	public int getContractId() {
		return contractId;
	}

	public ContractScript setContractId(final int contractId) {
		this.contractId = contractId;

		return this;
	}

	public int getScriptId() {
		return scriptId;
	}

	public ContractScript setScriptId(final int scriptId) {
		this.scriptId = scriptId;

		return this;
	}

	public String getScript() {
		return script;
	}

	public ContractScript setScript(final String script) {
		this.script = script;

		return this;
	}

	public Period getPeriod() {
		return period;
	}

	public ContractScript setPeriod(final Period period) {
		this.period = period;

		return this;
	}

	public String getComment() {
		return comment;
	}

	public ContractScript setComment(final String comment) {
		this.comment = comment;

		return this;
	}
}
