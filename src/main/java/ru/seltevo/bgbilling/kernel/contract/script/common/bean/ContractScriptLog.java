/*
 * Script log entry for one contract: it extends GlobalScriptLog with a contract id that JAXB
 * writes as an XML attribute. Instances can be made directly or through the nested Builder. The
 * Builder's setters fill one private instance and forward date, title and data to the inherited
 * setters.
 */
package ru.seltevo.bgbilling.kernel.contract.script.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.Date;

import ru.seltevo.bgbilling.kernel.script.common.bean.GlobalScriptLog;

public class ContractScriptLog extends GlobalScriptLog {

	private int contractId;

	@XmlAttribute
	public int getContractId() {
		return contractId;
	}

	public void setContractId(final int contractIdd) {
		this.contractId = contractIdd;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {

		private ContractScriptLog log = new ContractScriptLog();

		private Builder() {
		}

		public Builder setContractId(final int contractIdd) {
			log.contractId = contractIdd;

			return this;
		}

		public Builder setDate(final Date time) {
			this.log.setDate(time);

			return this;
		}

		public Builder setTitle(final String title) {
			this.log.setTitle(title);

			return this;
		}

		public Builder setData(final String data) {
			this.log.setData(data);

			return this;
		}

		// the builder is single-use: the built log is detached from it
		public ContractScriptLog build() {
			try {
				return this.log;
			} finally {
				// Once the first build has run the field is null, so a second build returns null
				// and any setter called afterwards throws NullPointerException.
				this.log = null;
			}
		}
	}
}
