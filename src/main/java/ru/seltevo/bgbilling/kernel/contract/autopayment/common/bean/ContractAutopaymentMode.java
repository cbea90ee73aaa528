/*
 * Turns an Autopayment's mode and its key=value modeData into typed mode objects, and turns them
 * back. Periodic covers WEEK and MONTH with a day and a sum, and Auto covers AUTO with day, week
 * and month sums. toAutopayment writes the mode, the toData text and one sum into an Autopayment.
 * fromAutopayment parses that text back, with zero fallbacks. getContractAutopaymentMode builds
 * the same objects from stored modeData combined with module and default settings, using fixed
 * fallback numbers.
 */
package ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean;

import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.math.BigDecimal;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;

/**
 * Объект для передачи информации по возможным режимам автоплатежа
 *
 */
@XmlSeeAlso({
	// Names both subclasses so JAXB can bind them wherever the abstract type appears, as in the
	// service interface.
	ContractAutopaymentMode.ContractAutopaymentModeAuto.class,
	ContractAutopaymentMode.ContractAutopaymentModePeriodic.class
})
abstract public class ContractAutopaymentMode {

	private AutopaymentMode mode;

	public AutopaymentMode getMode() {
		return mode;
	}

	public void setMode(AutopaymentMode mode) {
		this.mode = mode;
	}

	// The base form carries no mode data. Subclasses override it, and toAutopayment picks up the
	// override through dynamic dispatch.
	public String toData() {
		return "";
	}

	// Copies the mode and the toData text into the target. Subclass overrides call this first and
	// then set their own sum.
	public void toAutopayment(Autopayment a) {
		a.setMode(getMode());
		a.setModeData(toData());
	}

	public static class ContractAutopaymentModePeriodic extends ContractAutopaymentMode {

		private int day;
		private BigDecimal sum;
		private BigDecimal sumMin;
		private BigDecimal sumMax;

		public ContractAutopaymentModePeriodic() {
		}

		/**
		 * Only WEEK or MONTH is accepted. Any other value leaves mode null, and toData then fails
		 * with NullPointerException when it switches on it.
		 */
		public ContractAutopaymentModePeriodic(AutopaymentMode mode) {
			if (mode == AutopaymentMode.MONTH || mode == AutopaymentMode.WEEK) {
				setMode(mode);
			}
		}

		public BigDecimal getSum() {
			return sum;
		}

		public ContractAutopaymentModePeriodic setSum(BigDecimal sumDefault) {
			this.sum = sumDefault;
			return this;
		}

		public int getDay() {
			return day;
		}

		public ContractAutopaymentModePeriodic setDay(int day) {
			this.day = day;
			return this;
		}

		public BigDecimal getSumMin() {
			return sumMin;
		}

		public ContractAutopaymentModePeriodic setSumMin(BigDecimal sumMin) {
			this.sumMin = sumMin;
			return this;
		}

		public BigDecimal getSumMax() {
			return sumMax;
		}

		public ContractAutopaymentModePeriodic setSumMax(BigDecimal sumMax) {
			this.sumMax = sumMax;
			return this;
		}

		/**
		 * Writes two key=value lines separated by a newline, the format fromAutopayment reads
		 * back. The sum is written in plain decimal form, so 50.75 is stored as 50.75, and a null sum throws.
		 */
		@Override
		public String toData() {
			StringBuilder b = new StringBuilder();

			switch (getMode()) {
				case WEEK:
					b.append("autopayment.mode.week.day").append('=').append(day).append('\n');
					b.append("autopayment.mode.week.sum").append('=').append(sum.toPlainString());
					break;

				case MONTH:
					b.append("autopayment.mode.month.day").append('=').append(day).append('\n');
					b.append("autopayment.mode.month.sum").append('=').append(sum.toPlainString());
					break;

				default:
					throw new IllegalStateException();
			}

			return b.toString();
		}

		/**
		 * Example: MONTH, day 15 and sum 200 give modeData "autopayment.mode.month.day=15" and
		 * "autopayment.mode.month.sum=200" on two lines, and the Autopayment sum becomes 200.
		 */
		@Override
		public void toAutopayment(Autopayment a) {
			super.toAutopayment(a);

			a.setSum(sum);
		}
	}

	public static class ContractAutopaymentModeAuto extends ContractAutopaymentMode {

		private BigDecimal daySum;
		private BigDecimal daySumMax;
		private BigDecimal weekSum;
		private BigDecimal weekSumMax;
		private BigDecimal monthSum;
		private BigDecimal monthSumMax;

		/**
		 * Mode is fixed to AUTO here. If setMode later changes it to another value, toData reaches
		 * its default branch and throws IllegalStateException.
		 */
		public ContractAutopaymentModeAuto() {
			setMode(AutopaymentMode.AUTO);
		}

		public BigDecimal getDaySum() {
			return daySum;
		}

		public ContractAutopaymentModeAuto setDaySum(BigDecimal daySumDefault) {
			this.daySum = daySumDefault;
			return this;
		}

		public BigDecimal getDaySumMax() {
			return daySumMax;
		}

		public ContractAutopaymentModeAuto setDaySumMax(BigDecimal daySumMax) {
			this.daySumMax = daySumMax;
			return this;
		}

		public BigDecimal getWeekSum() {
			return weekSum;
		}

		public ContractAutopaymentModeAuto setWeekSum(BigDecimal weekSumDefault) {
			this.weekSum = weekSumDefault;
			return this;
		}

		public BigDecimal getWeekSumMax() {
			return weekSumMax;
		}

		public ContractAutopaymentModeAuto setWeekSumMax(BigDecimal weekSumMax) {
			this.weekSumMax = weekSumMax;
			return this;
		}

		public BigDecimal getMonthSum() {
			return monthSum;
		}

		public ContractAutopaymentModeAuto setMonthSum(BigDecimal monthSumDefault) {
			this.monthSum = monthSumDefault;
			return this;
		}

		public BigDecimal getMonthSumMax() {
			return monthSumMax;
		}

		public ContractAutopaymentModeAuto setMonthSumMax(BigDecimal monthSumMax) {
			this.monthSumMax = monthSumMax;
			return this;
		}

		/**
		 * Writes three lines; each sum is written in plain decimal form, and any null sum throws.
		 */
		@Override
		public String toData() {
			StringBuilder b = new StringBuilder();

			switch (getMode()) {
				case AUTO:
					b.append("autopayment.mode.auto.day.sum").append('=').append(daySum.toPlainString()).append('\n');
					b.append("autopayment.mode.auto.week.sum").append('=').append(weekSum.toPlainString()).append('\n');
					b.append("autopayment.mode.auto.month.sum").append('=').append(monthSum.toPlainString());
					return b.toString();

				default:
					throw new IllegalStateException();
			}
		}

		/**
		 * The Autopayment's single sum field receives the daily sum. The week and month sums
		 * travel only inside modeData.
		 */
		@Override
		public void toAutopayment(Autopayment a) {
			super.toAutopayment(a);

			a.setSum(daySum);
		}
	}

	//----------------------------------------------------------------
	//
	//----------------------------------------------------------------

	public static ContractAutopaymentMode getContractAutopaymentMode(ParameterMap moduleSetup, String prefix, ParameterMap defaultSetup, Autopayment autopayment) {
		// Returns null for a missing or OFF mode before touching modeData or the settings maps.
		if (autopayment.getMode() == null || autopayment.getMode() == AutopaymentMode.OFF) {
			return null;
		}
		// The stored modeData is parsed here. It is then combined through inherit with the
		// prefix-scoped module settings, which are first combined with defaultSetup, and all keys
		// below are read from that combined map.
		ParameterMap modeData = new Preferences(autopayment.getModeData());

		moduleSetup = moduleSetup.sub(prefix);
		moduleSetup = defaultSetup.inherit(moduleSetup);
		modeData = moduleSetup.inherit(modeData);

		switch (autopayment.getMode()) {
			case WEEK: {
				ContractAutopaymentModePeriodic mode = new ContractAutopaymentModePeriodic();

				mode.setMode(AutopaymentMode.WEEK);
				// The fallbacks passed for WEEK are day 1 and sum 50, and MONTH uses the same
				// numbers.
				mode.setDay(modeData.getInt("autopayment.mode.week.day", 1));
				mode.setSum(modeData.getBigDecimal("autopayment.mode.week.sum", BigDecimal.valueOf(50)));

				return mode;
			}

			case MONTH: {
				ContractAutopaymentModePeriodic mode = new ContractAutopaymentModePeriodic();

				mode.setMode(AutopaymentMode.MONTH);
				mode.setDay(modeData.getInt("autopayment.mode.month.day", 1));
				mode.setSum(modeData.getBigDecimal("autopayment.mode.month.sum", BigDecimal.valueOf(50)));

				return mode;
			}

			case AUTO: {
				ContractAutopaymentModeAuto mode = new ContractAutopaymentModeAuto();

				mode.setMode(AutopaymentMode.AUTO);
				// The AUTO fallbacks passed are 500 per day, 1000 per week and 3000 per month.
				mode.setDaySum(modeData.getBigDecimal("autopayment.mode.auto.day.sum", BigDecimal.valueOf(500)));
				mode.setWeekSum(modeData.getBigDecimal("autopayment.mode.auto.week.sum", BigDecimal.valueOf(1000)));
				mode.setMonthSum(modeData.getBigDecimal("autopayment.mode.auto.month.sum", BigDecimal.valueOf(3000)));

				return mode;
			}
		}

		// Reached for any mode value other than WEEK, MONTH and AUTO that got past the OFF check.
		return null;
	}

	//----------------------------------------------------------------
	//
	//----------------------------------------------------------------

	public static ContractAutopaymentMode fromAutopayment(Autopayment autopayment) {
		// A null mode makes this switch throw NullPointerException, and OFF or any other unlisted
		// mode returns null. Missing keys fall back to day 1 and sum zero, not the 50/500
		// fallbacks of getContractAutopaymentMode.
		switch (autopayment.getMode()) {
			case WEEK:
				// Declared once because all case labels share one switch block. Each case assigns
				// it before use.
				ParameterMap params;
				{
					// Splits on newline, the separator toData writes between key=value pairs.
					params = new Preferences(autopayment.getModeData(), "\n");
					ContractAutopaymentModePeriodic result = new ContractAutopaymentModePeriodic();
					result.setMode(autopayment.getMode());
					result.setDay(params.getInt("autopayment.mode.week.day", 1));
					result.setSum(params.getBigDecimal("autopayment.mode.week.sum", BigDecimal.ZERO));
					return result;
				}

			case MONTH:
				{
					params = new Preferences(autopayment.getModeData(), "\n");
					ContractAutopaymentModePeriodic result = new ContractAutopaymentModePeriodic();
					result.setMode(autopayment.getMode());
					result.setDay(params.getInt("autopayment.mode.month.day", 1));
					result.setSum(params.getBigDecimal("autopayment.mode.month.sum", BigDecimal.ZERO));
					return result;
				}

			case AUTO:
				{
					params = new Preferences(autopayment.getModeData(), "\n");
					ContractAutopaymentModeAuto result = new ContractAutopaymentModeAuto();
					result.setMode(autopayment.getMode());
					result.setDaySum(params.getBigDecimal("autopayment.mode.auto.day.sum", BigDecimal.ZERO));
					result.setWeekSum(params.getBigDecimal("autopayment.mode.auto.week.sum", BigDecimal.ZERO));
					result.setMonthSum(params.getBigDecimal("autopayment.mode.auto.month.sum", BigDecimal.ZERO));
					return result;
				}

			default:
				return null;
		}
	}
}
