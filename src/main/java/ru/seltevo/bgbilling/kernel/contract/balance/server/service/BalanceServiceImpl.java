/*
 * Serves contract balance data as a web-service endpoint. It returns monthly balances, account
 * lists and a chronological balance detail with a running sum. It also builds payment, charge,
 * account, balance and detail reports as an XML document, turns them through an XSL stylesheet
 * into HTML or CSV, and returns or mails the file. It moves funds from a super-contract to its
 * independent sub-contracts as paired payment and charge records. reserveDao and balanceDao are
 * created on first use and kept for the instance, while other DAOs are built per call on the same
 * connection. getData drives balanceDetailList for the detail report and is shared by
 * getDataSource and sendEmail.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.service;

import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractUtils;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlMimeType;
import jakarta.xml.ws.Holder;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.admin.mail.server.MailMsg;
import ru.seltevo.bgbilling.kernel.admin.mail.server.mail.MailBalanceSender;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.container.web.action.XSLManager;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.AbstractBalanceBean;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.BalanceDetailItem;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.BalanceDistributeData;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractAccount;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractAccountDetail;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractBalance;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Reserve;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ReserveType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.BalanceService;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.BalanceDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ReserveDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ChargeEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.balance.common.service.BalanceService")
public class BalanceServiceImpl
	extends AbstractService
	implements BalanceService
{
	/**
	 * Null until getReserveDao first runs, so it is read only through that getter.
	 */
	private ReserveDao reserveDao;
	private BalanceDao balanceDao;
	
	/**
	 * Builds the DAO on the first call with getConnection(). Later calls return that same
	 * instance, which keeps the connection it was given then.
	 */
	private ReserveDao getReserveDao()
	{
		if (reserveDao == null)
		{
			reserveDao = new ReserveDao(getConnection());
		}
		
		return reserveDao;
	}
	
	/**
	 * Same lazy pattern as getReserveDao: one BalanceDao per service instance, bound to the
	 * connection taken on first use.
	 */
	private BalanceDao getBalanceDao()
	{
		if (balanceDao == null)
		{
			balanceDao = new BalanceDao(getConnection());
		}
		
		return balanceDao;
	}
	
	/**
	 * Builds a month-by-month balance detail: one incoming row, then every reserve, charge,
	 * payback, payment and account item in sorted order, each carrying the sum after it, then one
	 * outgoing row. It returns an empty list for a null period, a contract id below 1, or bounds
	 * that are not in order after widening. With available set, reserves are listed and subtracted
	 * from the incoming and outgoing sums.
	 */
	@Override
	public List<BalanceDetailItem> balanceDetailList(int contractId, Period period, boolean available) throws Exception
	{
		ArrayList<BalanceDetailItem> resultList = new ArrayList<>();
		if (period == null || contractId < 1) return resultList;
		
		Calendar date1 = period.getDateFromCalendar();
		Calendar date2 = period.getDateToCalendar();
		Calendar now = Calendar.getInstance();
		
		ContractUtils utils = new ContractUtils(getConnection());
		Directory<ChargeType> chargeTypeDirectory = context.getDirectory(ChargeType.class, 0);
		Directory<PaymentType> paymentTypeDirectory = context.getDirectory(PaymentType.class, 0);
		Directory<Service> seriviceDirectory = context.getDirectory(Service.class, 0);
		
		List<BalanceDetailItem> balanceItemList = new ArrayList<>();
		
		// A missing bound falls back to the current moment, so an open-ended period stops at the
		// current month.
		if (date1 == null) date1 = (Calendar) now.clone();
		if (date2 == null) date2 = (Calendar) now.clone();
		
		// Widens the period to whole months. For example, a period from the 15th of one month to
		// the 10th of the next becomes the 1st at 00:00:00 through the last day of the next month
		// at 23:59:59.
		date1.set(Calendar.DAY_OF_MONTH, 1);
		date1 = TimeUtils.clear_HOUR_MIN_MIL_SEC(date1);
		date2.set(date2.get(Calendar.YEAR), date2.get(Calendar.MONTH), date2.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 59);
		
		if (date1.before(date2))
		{
			if (available)
			{
				// One reserve can give two rows: a set row when its start lies in the widened
				// range, and a close row when its close date does. A reserve with no close date
				// gives no close row.
				List<Reserve> reserveList = getReserveDao().getReserveList(contractId, new Period(date1.getTime(), date2.getTime()), 2);
				Directory<ReserveType> reserveTypeDirectory = context.getDirectory(ReserveType.class, 0);
				
				for (Reserve res : reserveList)
				{
					String cTitle = utils.getContractTitle(res.getContractId());
					String rTitle = reserveTypeDirectory.get(res.getTypeId()) != null ? reserveTypeDirectory.get(res.getTypeId()).getTitle() : "<Тип неизвестен>";
					
					Calendar from = TimeUtils.convertDateToCalendar(res.getPeriod().getDateFrom());
					Calendar to = TimeUtils.convertDateToCalendar(res.getDateClose());
					
					if (from.compareTo(date1) >= 0 && from.compareTo(date2) <= 0)
					{
						balanceItemList.add(new BalanceDetailItem(res, BalanceDetailItem.TYPE_RESERVE_SET, cTitle, rTitle));
					}
					if (to != null && to.compareTo(date2) <= 0 && to.compareTo(date1) >= 0)
					{
						balanceItemList.add(new BalanceDetailItem(res, BalanceDetailItem.TYPE_RESERVE_CLOSE, cTitle, rTitle));
					}
				}
			}
			
			// Every item query below uses this widened range, so items from the first and last
			// months are included in full.
			Period widenedPeriod = new Period(date1.getTime(), date2.getTime());
			
			ChargeDao chargeDao = new ChargeDao(getConnection());
			for (Charge charge : chargeDao.getChargeList(contractId, -1, widenedPeriod, 2).getList())
			{
				String title = chargeTypeDirectory.get(charge.getTypeId()) != null ? chargeTypeDirectory.get(charge.getTypeId()).getTitle() : "<Тип неизвестен>";
				balanceItemList.add(new BalanceDetailItem(charge, utils.getContractTitle(charge.getContractId()), title));
			}
			
			// Paybacks come from the charge DAO and are wrapped as charge items, so they take
			// their titles from the charge type directory.
			for (Charge charge : chargeDao.getPaybackList(contractId, -1, widenedPeriod, 2).getList())
			{
				String title = chargeTypeDirectory.get(charge.getTypeId()) != null ? chargeTypeDirectory.get(charge.getTypeId()).getTitle() : "<Тип неизвестен>";
				balanceItemList.add(new BalanceDetailItem(charge, utils.getContractTitle(charge.getContractId()), title));
			}
			
			for (Payment payment : new PaymentDao(getConnection()).getPaymentList(contractId, widenedPeriod, 2).getList())
			{
				String title = paymentTypeDirectory.get(payment.getTypeId()) != null ? paymentTypeDirectory.get(payment.getTypeId()).getTitle() : "<Тип неизвестен>";
				balanceItemList.add(new BalanceDetailItem(payment, utils.getContractTitle(payment.getContractId()), title));
			}
			
			for (ContractAccount account : getBalanceDao().getContractAccountList(contractId, widenedPeriod, 2).getList())
			{
				String title = seriviceDirectory.get(account.getServiceId()) != null ? seriviceDirectory.get(account.getServiceId()).getTitle() : "<Тип неизвестен>";
				balanceItemList.add(new BalanceDetailItem(account, utils.getContractTitle(account.getContractId()), title));
			}
			
			// Ordering comes from BalanceDetailItem's compareTo. The month walk below takes items
			// only while their month and year equal the current month's, so an item from any other
			// month stops consumption until the loop reaches its month.
			Collections.sort(balanceItemList);
			Iterator<BalanceDetailItem> itemIterator = balanceItemList.iterator();
			
			BalanceDetailItem currentBalanceItem = null;
			if (itemIterator.hasNext()) currentBalanceItem = itemIterator.next();
			
			BigDecimal currentSum = null;
			Calendar cal = Calendar.getInstance();
			ContractBalance contractBalance = null;
			boolean emptyFlag = true;
			
			// Walks month by month over the widened range. A month is used only if the bean from
			// getContractBalance has the requested month. Otherwise that month adds neither an
			// incoming row nor items.
			while (date1.before(date2))
			{
				contractBalance = getBalanceDao().getContractBalance(contractId, date1.get(Calendar.YEAR), date1.get(Calendar.MONTH) + 1);
				if (contractBalance.getMonth() == (date1.get(Calendar.MONTH) + 1))
				{
					int mm = date1.get(Calendar.MONTH); //текущий месяц
					int yy = date1.get(Calendar.YEAR); //текущий год
					
					// The incoming sum uses reserves as of the first day of the month. Only the
					// first used month writes it as the incoming row.
					BigDecimal reserveSum = available ? getReserveDao().getReserveSumByDate(contractId, date1.getTime()) : BigDecimal.ZERO;
					BigDecimal sum = available ? contractBalance.getIncomingSaldo().subtract(reserveSum) : contractBalance.getIncomingSaldo();
					
					if (emptyFlag)
					{ //если результирующий список пустой, добавляем входящее сальдо
						emptyFlag = false;
						resultList.add(new BalanceDetailItem(BalanceDetailItem.TYPE_INCOMING, date1.getTime(), sum));
					}
					
					while (currentBalanceItem != null)
					{
						int month = TimeUtils.convertDateToCalendar(currentBalanceItem.getDate()).get(Calendar.MONTH);
						int year = TimeUtils.convertDateToCalendar(currentBalanceItem.getDate()).get(Calendar.YEAR);
						
						if (month == mm && yy == year)
						{
							// The first item starts from that month's incoming sum. Every later
							// item, even in later months, chains from the value the previous item
							// returned. For example, an incoming sum of 100 followed by a payment
							// of 30 and a charge of 10 would give 130 and then 120, if those calls
							// add and subtract.
							currentSum = currentSum == null ? currentBalanceItem.toSetSumAfterChange(sum) : currentBalanceItem.toSetSumAfterChange(currentSum);
							resultList.add(currentBalanceItem);
							currentBalanceItem = null;
							
							if (itemIterator.hasNext()) currentBalanceItem = itemIterator.next();
						}
						else
						{
							break;
						}
					}
				}
				// After the loop date1 sits one month past the last month processed, so the step
				// back on the next line points it at the last month.
				date1.add(Calendar.MONTH, 1);
			}
			date1.add(Calendar.MONTH, -1);
			
			// The outgoing sum comes from the bean fetched for the last month. With reserves, they
			// are taken at the end of that month's last day, or at the current moment when its
			// month index equals the current one. Only the month field is compared, not the year.
			BigDecimal sum;
			if (available)
			{
				// последний день последнего месяца периода
				cal.set(date1.get(Calendar.YEAR), date1.get(Calendar.MONTH), 1, 23, 59, 59);
				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
				BigDecimal reserveSum = getReserveDao().getReserveSumByDate(contractId, cal.get(Calendar.MONTH) == now.get(Calendar.MONTH) ? now.getTime() : cal.getTime());
				sum = contractBalance.toBalanceWithoutReserves().subtract(reserveSum);
			}
			else
			{
				sum = contractBalance.toBalanceWithoutReserves();
			}
			
			// The outgoing row is dated at the widened end, the last day at 23:59:59.
			resultList.add(new BalanceDetailItem(BalanceDetailItem.TYPE_OUTGOING, date2.getTime(), sum));
		}
		
		return resultList;
	}
	
	@Override
	public List<ContractBalance> contractBalanceList(int contractId, Period period)
	{
		return getBalanceDao().getContractBalanceList(contractId, period);
	}
	
	@Override
	public SearchResult<ContractAccount> contractAccountList(int contractId, Period period, int members)
			throws Exception
	{
		return getBalanceDao().getContractAccountList(contractId, period, members);
	}
	
	/**
	 * The result carries the period and a null second argument. The DAO fills it in place from
	 * that period.
	 */
	@Override
	public SearchResult<ContractAccountDetail> contractAccountDetailList(int contractId, int serviceId, Period period)
			throws Exception
	{
		SearchResult<ContractAccountDetail> searchResult = new SearchResult<>(period, null);
		
		getBalanceDao().getContractAccountDetailList(searchResult, contractId, serviceId);
		
		return searchResult;
	}
	
	@Override
	public ContractBalance contractBalanceGet(int contractId, int year, int month) throws Exception
	{
		return getBalanceDao().getContractBalance(contractId, year, month);
	}
	
	/**
	 * Loads the contract through a user-scoped ContractDao. It renders the report without zipping
	 * and returns it through the holder's value.
	 */
	@Override
	public void getDataSource(String type, int mode, int contractId, Period period,
			@XmlMimeType("application/octet-stream") Holder<DataHandler> data) throws Exception
	{
		Contract contract = new ContractDao(getConnection(), userId).get(contractId);
		data.value = new DataHandler(getData(contract, type, mode, period, false));
	}
	
	/**
	 * Renders the same report as getDataSource and attaches its full content, read into memory, to
	 * a message with a fixed subject and body. It returns whatever MailMsg.sendMessage reports.
	 */
	@Override
	public String sendEmail(String email, String type, int mode, int contractId, Period period) throws Exception
	{
		Contract contract = new ContractDao(getConnection(), userId).get(contractId);
		
		DataSource file = getData(contract, type, mode, period, false);
		
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		outputStream.write(file.getInputStream().readAllBytes());
		
		MailBalanceSender mailData = new MailBalanceSender().setContractTitle(contract.getTitle());
		mailData.setRecipients(email).setSubject("Баланс договора " + contract.getTitle())
				.setContractId(contractId)
				.addTextPart("text",
						"Данное письмо отправлено оператором биллинга. В прикрепленном файле содержится информация о балансе договора.")
				.addPart("file1", "attachment", file.getContentType(), file.getName(),
						outputStream.toByteArray());
		
		return new MailMsg(Setup.getSetup()).sendMessage(mailData);
	}
	
	/**
	 * Fills a root "data" element with contract and period attributes and one set of rows chosen
	 * by mode. It also picks the stylesheet, extension, content type and base file name, then
	 * hands all of them to XSLManager. The zip flag is passed straight through, and both callers
	 * pass false.
	 */
	private DataSource getData(Contract contract, String type, int mode, Period period, boolean zip) throws Exception
	{
		String xsl = null;
		String ext = ".html";
		String fileName = null;
		String contentType = null;
		
		Document doc = XMLUtils.newDocument();
		
		Element root = XMLUtils.createElement(doc, "data");
		root.setAttribute("contractTitle", contract.getTitle());
		root.setAttribute("cid", "" + contract.getId());
		root.setAttribute("comment", contract.getComment());
		
		String dateFrom = TimeUtils.format(period.getDateFrom(), "dd.MM.yyyy");
		String dateTo = TimeUtils.format(period.getDateTo(), "dd.MM.yyyy");
		
		root.setAttribute("date1", dateFrom);
		root.setAttribute("date2", dateTo);
		
		// 0 - платежи, 1 - расходы, 2 - наработка, 3 - баланс, иначе - детализация баланса
		if (mode == 2 || mode == 1 || mode == 0)
		{
			if (type.equals("csv"))
			{
				xsl = "contract_balance_account_print_csv.xsl";
				ext = ".csv";
				contentType = "application/csv";
			}
			else
			{
				xsl = "contract_balance_account_print.xsl";
				contentType = "text/html";
			}
		}
		
		switch (mode)
		{
			case 1:
			case 0:
			{
				// The charge report's name includes the period, as "charges( <from> - <to> )" plus
				// the extension. The payment report's name does not.
				fileName = mode == 0 ? "payments"
						: "charges( " + dateFrom + " - " + dateTo + " )";
				
				BigDecimal totalSum = BigDecimal.ZERO;
				
				// Payments and charges are both held as AbstractBalanceBean, so one row loop
				// serves both. The directory is cast back to the right type per mode inside the
				// loop.
				List<AbstractBalanceBean> list;
				Directory<?> directory = null;
				
				if (mode == 0)
				{
					PaymentDao paymentDao = new PaymentDao(getConnection());
					SearchResult<Payment> paymentList =
							paymentDao.getPaymentList(contract.getId(), period, 1);
					list = new ArrayList<>(paymentList.getList());
					
					directory = context.getDirectory(PaymentType.class, moduleId);
					// The total comes from the SearchResult's own sum, not from adding the row
					// sums here. These queries pass 1 as the last argument, where
					// balanceDetailList passes 2.
					totalSum = paymentList.getSum();
				}
				else
				{
					ChargeDao chargeDao = new ChargeDao(getConnection());
					SearchResult<Charge> chargeList =
							chargeDao.getChargeList(contract.getId(), -1, period, 1);
					list = new ArrayList<>(chargeList.getList());
					
					directory = context.getDirectory(ChargeType.class, moduleId);
					totalSum = chargeList.getSum();
				}
				
				for (AbstractBalanceBean bb : list)
				{
					Element row = XMLUtils.createElement(root, "row");
					
					Calendar calendar = TimeUtils.convertDateToCalendar(bb.getDate());
					// Rows are labelled by month name and year only, so several rows in one month
					// share a label.
					row.setAttribute("date", TimeUtils.monthNames[calendar.get(Calendar.MONTH)] + " " + calendar.get(Calendar.YEAR));
					
					if (mode == 0)
					{
						PaymentType pt = (PaymentType) directory.get(bb.getTypeId());
						row.setAttribute("serviceTitle", pt != null ? pt.getTitle() : "<Тип неизвестен>");
					}
					else
					{
						ChargeType ct = (ChargeType) directory.get(bb.getTypeId());
						row.setAttribute("serviceTitle", ct != null ? ct.getTitle() : "<Тип неизвестен>");
					}
					row.setAttribute("sum", Utils.formatBigDecimalSumm(bb.getSum()));
				}
				
				// The closing row carries only the total, with no date or title attribute.
				Element row = XMLUtils.createElement(root, "row");
				row.setAttribute("sum", "Итого: " + Utils.formatBigDecimalSumm(totalSum));
				
				root.setAttribute("reportTitle",
						mode == 0 ? "Отчет по платежам" : "Отчет по расходам");
				root.setAttribute("serviceName",
						mode == 0 ? "Тип платежа" : "Тип расхода");
				break;
			}
			case 2:
			{
				fileName = "account( " + dateFrom + " - " + dateTo + " )";
				
				// The account report reuses contractAccountList, looking up service titles in the
				// directory for the current moduleId.
				SearchResult<ContractAccount> accountList = contractAccountList(contract.getId(), period, 1);
				Directory<Service> serviceDirectory = context.getDirectory(Service.class, moduleId);
				
				for (ContractAccount account : accountList.getList())
				{
					Element row = XMLUtils.createElement(root, "row");
					
					Calendar calendar = TimeUtils.convertDateToCalendar(account.getDate());
					row.setAttribute("date", TimeUtils.monthNames[calendar.get(Calendar.MONTH)] + " " + calendar.get(Calendar.YEAR));
					
					Service ser = serviceDirectory.get(account.getServiceId());
					row.setAttribute("serviceTitle", ser != null ? ser.getTitle() : "<Тип неизвестен>");
					row.setAttribute("sum", Utils.formatBigDecimalSumm(account.getSum()));
				}
				
				Element row = XMLUtils.createElement(root, "row");
				row.setAttribute("sum", "Итого: " + Utils.formatBigDecimalSumm(accountList.getSum()));
				
				root.setAttribute("reportTitle", "Отчет по наработке");
				root.setAttribute("serviceName", "Услуга");
				break;
			}
			// The monthly balance report uses its own stylesheet and sets the extension explicitly
			// for both formats.
			case 3:
			{
				if (type.equals("csv"))
				{
					xsl = "contract_balance_print_csv.xsl";
					ext = ".csv";
					contentType = "application/csv";
				}
				else
				{
					xsl = "contract_balance_print.xsl";
					ext = ".html";
					contentType = "text/html";
				}
				
				fileName = "balance";
				
				List<ContractBalance> list = contractBalanceList(contract.getId(), period);
				
				for (ContractBalance contractBalance : list)
				{
					Element row = XMLUtils.createElement(root, "row");
					row.setAttribute("month",
							TimeUtils.monthNames[contractBalance.getMonth() - 1] + " " + contractBalance.getYear());
					row.setAttribute("input_balance",
							Utils.formatBigDecimalSumm(contractBalance.getIncomingSaldo()));
					row.setAttribute("charge", Utils.formatBigDecimalSumm(contractBalance.getCharges()));
					row.setAttribute("account", Utils.formatBigDecimalSumm(contractBalance.getAccounts()));
					row.setAttribute("payment", Utils.formatBigDecimalSumm(contractBalance.getPayments()));
					
					// The outgoing balance is incoming plus payments minus accounts minus charges.
					// For example, 100 + 50 − 30 − 20 gives 100.
					BigDecimal outBalance = contractBalance.getIncomingSaldo().add(contractBalance.getPayments());
					outBalance = outBalance.subtract(contractBalance.getAccounts()).subtract(contractBalance.getCharges());
					
					row.setAttribute("output_balance", Utils.formatBigDecimalSumm(outBalance));
				}
				break;
			}
			// Any other mode gives the detail report: one "month" element per month of the period,
			// each holding the rows that balanceDetailList returns for that month alone.
			default:
			{
				if (type.equals("csv"))
				{
					xsl = "contract_balance_detail_print_csv.xsl";
					ext = ".csv";
					contentType = "application/csv";
				}
				else
				{
					xsl = "contract_balance_detail_print.xsl";
					ext = ".html";
					contentType = "text/html";
				}
				
				fileName = "balance";
				
				Calendar d1 = period.getDateFromCalendar();
				Calendar d2 = period.getDateToCalendar();
				
				// d1 moves to the 1st and then forward one month each pass, and the loop runs
				// while it is not after d2. A period from the 15th of one month to the 10th of two
				// months later therefore gives three month sections.
				for (; d1.before(d2) || d1.equals(d2);)
				{
					Element month = XMLUtils.createElement(root, "month");
					month.setAttribute("title", TimeUtils.monthNames[d1.get(Calendar.MONTH)] + "  " + d1.get(Calendar.YEAR));
					
					// date1 is built before d1 is changed and runs from the first day at midnight.
					// date2 becomes the last day by going to the 1st of the next month and
					// stepping back one day.
					Calendar date1 = new GregorianCalendar(d1.get(Calendar.YEAR), d1.get(Calendar.MONTH), 1);
					d1.set(Calendar.DAY_OF_MONTH, 1);
					Calendar date2 = (Calendar) d1.clone();
					date2.add(Calendar.MONTH, 1);
					date2.set(Calendar.DAY_OF_MONTH, 1);
					date2.add(Calendar.DAY_OF_YEAR, -1);
					
					d1.add(Calendar.MONTH, 1);
					Period tmpPeriod = new Period();
					tmpPeriod.setDateFrom(date1.getTime());
					tmpPeriod.setDateTo(date2.getTime());
					// Each month is queried on its own without reserves, so every section has its
					// own incoming and outgoing rows.
					List<BalanceDetailItem> list = balanceDetailList(contract.getId(), tmpPeriod, false);
					
					for (BalanceDetailItem balanceDetailItem : list)
					{
						Element row = XMLUtils.createElement(month, "row");
						row.setAttribute("contractTitle", balanceDetailItem.getContractTitle());
						row.setAttribute("date", TimeUtils.format(balanceDetailItem.getDate(), "dd.MM.yyyy"));
						row.setAttribute("type", balanceDetailItem.getTypeTitle());
						row.setAttribute("comment", balanceDetailItem.getComment());
						row.setAttribute("summa", Utils.formatBigDecimalSumm(balanceDetailItem.getSum()));
						row.setAttribute("summAfterCharge",
								Utils.formatBigDecimalSumm(balanceDetailItem.getSumAfterChange()));
					}
				}
				break;
			}
		}
		
		// The XML root is never attached to the document here. It goes to the stylesheet only
		// through whatever XMLUtils.createElement does with the document.
		return XSLManager
				.getInstance().transform(xsl, new DOMSource(doc), null, contentType, fileName + ext, zip);
	}
	
	/**
	 * Checks the request, then for each entry records a payment on the sub-contract and an equal
	 * charge on the super-contract cid. Both balances are recalculated from the transfer date and
	 * events are queued after each pair. It returns the sub-contract id of each entry in input
	 * order, one per entry.
	 */
	@Override
	public List<Integer> contractBalanceTransfer(int cid, Date date,
			List<BalanceDistributeData> balanceDistributeDataList, boolean customer) throws Exception
	{
		Setup setup = getSetup();
		Connection con = getConnection();
		
		if (cid <= 0 || date == null) throw new BGIllegalArgumentException();
		if (balanceDistributeDataList == null || balanceDistributeDataList.size() == 0)
			throw new BGIllegalArgumentException();
		// Rounds each amount to two decimals half-even in place, which changes the caller's beans:
		// 10.005 becomes 10.00 and 10.015 becomes 10.02. It then drops null and negative amounts
		// and keeps zeros.
		balanceDistributeDataList.stream().filter(a -> a.getAmout() != null)
				.forEach(a -> a.setAmout(a.getAmout().setScale(2, RoundingMode.HALF_EVEN)));
		balanceDistributeDataList = balanceDistributeDataList.stream()
				.filter(a -> a.getAmout() != null && a.getAmout().compareTo(BigDecimal.ZERO) >= 0)
				.collect(Collectors.toList());
		if (balanceDistributeDataList.size() == 0)
		{
			throw new BGIllegalArgumentException();
		}
		
		// Unless allow.future.payment is non-zero, a date that TimeUtils.dateBefore places after
		// the current moment is rejected.
		if (setup.getInt("allow.future.payment", 0) == 0 && TimeUtils.dateBefore(new Date(), date))
		{
			throw new BGMessageException(
					"Запрещены приходы с датой позднее текущей",
					"contractBalanceTransfer.pastPaymentsForbidden");
		}
		
		int paymentTransferType = setup.getInt("transfer.payment.type", 0);
		int chargeTransferType = setup.getInt("transfer.charge.type", 0);
		
		// Both transfer types must be set to non-zero values. Each entry needs a payment of one
		// type and a charge of the other.
		if (paymentTransferType == 0 || chargeTransferType == 0) throw new BGMessageException(
				"В настройках не задан тип расхода и прихода для переноса (transfer.payment.type и transfer.charge.type)!",
				"contractBalanceTransfer.notConfigured");
		
		ContractManager contractManager = new ContractManager(con);
		
		seltevo.billing.server.contract.bean.Contract contract = contractManager.getContractById(cid);
		if (contract == null)
			throw new BGMessageException("Договор не найден", "contractBalanceTransfer.contractNotFound");
		
		PaymentDao pm = new PaymentDao(con);
		ChargeDao cm = new ChargeDao(con);
		BalanceUtils bu = new BalanceUtils(con);
		
		// The super-contract must be active on the transfer date, checked between its own start
		// and end dates.
		if (!TimeUtils.dateInRange(TimeUtils.convertDateToCalendar(date),
				TimeUtils.convertDateToCalendar(contract.getDateFrom()),
				TimeUtils.convertDateToCalendar(contract.getDateTo())))
			throw new BGMessageException(
					"Договор " + contract.getTitle() + " неактивен в момент платежа!",
					"contractBalanceTransfer.contractPeriodNotActive");
		
		Map<Integer, seltevo.billing.server.contract.bean.Contract> subContractMap = new HashMap<>();
		BigDecimal sum = BigDecimal.ZERO;
		
		// Each target must exist, have cid as its super-contract, be an independent sub-contract
		// and be active on the date. Any failure aborts before anything is written. A repeated
		// contract id passes, adds to the sum twice and is transferred twice.
		for (BalanceDistributeData data : balanceDistributeDataList)
		{
			seltevo.billing.server.contract.bean.Contract subContract = contractManager
					.getContractById((data.getContractId()));
			if (subContract == null)
				throw new BGMessageException("Не найден договор с кодом " + data.getContractId(),
						"contractBalanceTransfer.subContractNotFound");
			
			if (subContract.getSuperId() == contract.getId())
			{
				if (subContract.isIndependSub())
				{
					subContractMap.put(data.getContractId(), subContract);
				}
				else
				{
					throw new BGMessageException("Некорректный ID договора ",
							"contractBalanceTransfer.wrongSubContractId");
				}
			}
			else
			{
				throw new BGMessageException("Некорректный ID договора ",
						"contractBalanceTransfer.wrongSubContractId");
			}
			
			if (!TimeUtils.dateInRange(TimeUtils.convertDateToCalendar(date),
					TimeUtils.convertDateToCalendar(subContract.getDateFrom()),
					TimeUtils.convertDateToCalendar(subContract.getDateTo())))
				throw new BGMessageException(
						"Договор " + subContract.getTitle() + " неактивен в момент платежа!",
						"contractBalanceTransfer.subContractPeriodNotActive");
			
			sum = sum.add(data.getAmout());
		}
		// Only customer-initiated transfers check free funds. Balance mode 0 uses the saldo at the
		// current moment, and other modes use the balance for today. A total equal to the balance
		// is allowed.
		if (customer)
		{
			BigDecimal balance;
			if (contract.getBalanceMode() == 0)
			{
				balance = bu.getSaldo(new Date(), contract.getId());
			}
			else
			{
				balance = bu.getBalance(LocalDate.now(), contract.getId());
			}
			if (balance.compareTo(sum) < 0)
			{
				throw new BGMessageException(
						"Введенные суммы превышают свободные средства супердоговора!",
						"contractBalanceTransfer.amountSumBalanceError");
			}
		}
		
		List<Integer> ids = new ArrayList<>();
		
		for (BalanceDistributeData data : balanceDistributeDataList)
		{
			Payment payment = Payment.builder().setTypeId(paymentTransferType).setContractId(data.getContractId()).setDate(date)
					.setSum(data.getAmout()).setComment("Перенос средств с супердоговора").setUserId(userId).build();
			// The payment is written before the sub-contract's balance is recalculated from the
			// payment date, so the recalculation includes it.
			pm.update(payment);
			
			ids.add(payment.getContractId());
			
			// The entry was validated above, so the map holds its contract, and its title names
			// the charge comment.
			seltevo.billing.server.contract.bean.Contract subContract = subContractMap.get(data.getContractId());
			
			bu.updateBalance(payment.getDate(), subContract);
			
			context.publishAfterCommit(new PaymentEvent(0, payment));
			context.publishAfterCommit(
					new ContractBalanceChangedEvent(data.getContractId(), 3, payment.getSum()));
			Charge charge =
					Charge.builder().setTypeId(chargeTransferType).setContractId(cid).setDate(date)
					.setSum(data.getAmout()).setComment("Средства перенесены на субдоговор " + subContract.getTitle())
							.setUserId(userId).build();
			cm.update(charge);
			
			// The super-contract's balance is recalculated after each charge, once per entry.
			bu.updateBalance(date, cid);
			context.publishAfterCommit(new ChargeEvent(0, charge));
			// This event is raised with the super-contract id cid, to which the charge belongs.
			context.publishAfterCommit(
					new ContractBalanceChangedEvent(cid, 4, charge.getSum()));
		}
		
		// BalanceUtils is closed only after every entry has been written.
		bu.close();
		
		return ids;
	}
}
