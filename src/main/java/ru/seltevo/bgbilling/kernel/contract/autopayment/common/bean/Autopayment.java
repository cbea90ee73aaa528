/*
 * Holds one contract's autopayment settings as a JAXB root element: the mode and its text data, a
 * sum, a period, an access token and free-form data. Objects are filled either through the plain
 * setters or through the nested Builder, which writes the same fields directly and hands the
 * instance over once. Mode starts as OFF, so an object whose mode is never set reads as switched
 * off.
 */
package ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.math.BigDecimal;

import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.PeriodWithTime;

/**
 * Автоплатеж
 *
 */
@XmlRootElement
public class Autopayment extends Id {

	/** Токен доступа */
	private String accessToken = null;
	/** Идентификатор договора */
	private int contractId = 0;
	/** Дополнительные данные */
	private String data = null;
	/** Режим автоплатежа */
	private AutopaymentMode mode = AutopaymentMode.OFF;
	/** Дополнительные данные к режиму автоплатежа */
	private String modeData = null;
	/** Период автоплатежа */
	private PeriodWithTime period = null;
	/** Сумма */
	private BigDecimal sum = null;

	public Autopayment() {
	}

	@XmlAttribute
	public String getAccessToken() {
		return accessToken;
	}

	@XmlAttribute
	public int getContractId() {
		return contractId;
	}

	@XmlAttribute
	public String getData() {
		return data;
	}

	@XmlAttribute
	public AutopaymentMode getMode() {
		return mode;
	}

	@XmlAttribute
	public String getModeData() {
		return modeData;
	}

	public PeriodWithTime getPeriod() {
		return period;
	}

	@XmlAttribute
	public BigDecimal getSum() {
		return sum;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public void setContractId(int contractId) {
		this.contractId = contractId;
	}

	public void setData(String data) {
		this.data = data;
	}

	public void setMode(AutopaymentMode mode) {
		this.mode = mode;
	}

	public void setModeData(String modeData) {
		this.modeData = modeData;
	}

	public void setPeriod(PeriodWithTime period) {
		this.period = period;
	}

	public void setSum(BigDecimal sum) {
		this.sum = sum;
	}

	//----------------------------------------------------------------
	// builder
	//----------------------------------------------------------------

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		/**
		 * Each Builder owns one fresh Autopayment. Its setters write the fields directly,
		 * including the id inherited from Id.
		 */
		private Autopayment autopayment = new Autopayment();

		private Builder() {}

		public Builder setId(int id) {
			autopayment.id = id;
			return this;
		}

		public Builder setAccessToken(String accessToken) {
			autopayment.accessToken = accessToken;
			return this;
		}

		public Builder setContractId(int contractId) {
			autopayment.contractId = contractId;
			return this;
		}

		public Builder setData(String data) {
			autopayment.data = data;
			return this;
		}

		public Builder setMode(AutopaymentMode mode) {
			autopayment.mode = mode;
			return this;
		}

		public Builder setModeData(String modeData) {
			autopayment.modeData = modeData;
			return this;
		}

		public Builder setPeriod(PeriodWithTime period) {
			autopayment.period = period;
			return this;
		}

		public Builder setSum(BigDecimal sum) {
			autopayment.sum = sum;
			return this;
		}

		/**
		 * Returns the object and clears the reference in finally, so a Builder is single-use. A
		 * second build() returns null, and any setter called after build() throws
		 * NullPointerException.
		 */
		public Autopayment build() {
			try {
				return autopayment;
			} finally {
				autopayment = null;
			}
		}
	}
}
