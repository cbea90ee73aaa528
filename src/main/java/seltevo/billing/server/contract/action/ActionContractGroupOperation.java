/*
 * Runs one bulk change, chosen by the request parameter "type", over the contract ids parsed from
 * "cids"; doAction dispatches to a private handler, and a blank "cids" or an unrecognised type
 * does nothing. Each handler reads its own request parameters and then loops over the contracts.
 * It writes through the shared connection con, either with its own SQL or through the module,
 * service, status, tariff, script and limit managers. Most handlers skip null or non-positive
 * contract ids one by one rather than failing. Module, tariff and group changes also queue events
 * on context with publishAfterCommit, tagged with userId.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.admin.bean.CommentUpdater;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.contract.bean.ContractModuleManager;
import seltevo.billing.server.contract.bean.ContractScriptManager;
import seltevo.billing.server.contract.bean.ContractServiceManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractStatusDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffDao;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;
import ru.seltevo.bgbilling.kernel.contract.limit.server.bean.LimitManager;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.ContractScript;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.event.events.ContractTariffUpdateEvent;
import ru.seltevo.bgbilling.kernel.tariff.server.event.ContractTariffChangedEvent;
import ru.seltevo.bgbilling.kernel.task.server.bean.RunTaskDataManager;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

public class ActionContractGroupOperation extends ActionBase {

	@Override
	public void doAction() throws Exception {
		String type = getParameter("type");
		String cids = getParameter("cids");
		if (Utils.notBlankString(cids)) {
			List<Integer> contracts = Utils.toIntegerList(cids);

			if ("changeStatus".equals(type)) {
				changeStatus(contracts);
			} else if ("openTariff".equals(type)) {
				openTariff(contracts);
			} else if ("closeTariff".equals(type)) {
				closeTariff(contracts);
			} else if ("changeTariff".equals(type)) {
				changeTariff(contracts);
			} else if ("addScript".equals(type)) {
				addScript(contracts);
			} else if ("deleteScript".equals(type)) {
				deleteScript(contracts);
			} else if ("addModules".equals(type)) {
				addModules(contracts);
			} else if ("deleteModules".equals(type)) {
				deleteModules(contracts);
			} else if ("addResolvedService".equals(type)) {
				addResolvedService(contracts);
			} else if ("deleteResolvedService".equals(type)) {
				deleteResolvedService(contracts);
			} else if ("breakResolvedService".equals(type)) {
				breakResolvedService(contracts);
			} else if ("addContractTemplateComment".equals(type)) {
				addContractTemplateComment(contracts);
			} else if ("addToGroup".equals(type)) {
				addToGroup(contracts);
			} else if ("deleteFromGroup".equals(type)) {
				deleteFromGroup(contracts);
			} else if ("unblockLimit".equals(type)) {
				unblockLimit(contracts);
			}
		}
	}

	/**
	 * Adds every module in "mids" to every valid contract, so 3 contracts and 2 modules make 6
	 * calls and 6 ContractModifiedEvents, one per pair rather than one per contract; module ids
	 * that are null or not positive are skipped.
	 */
	private void addModules(List<Integer> contracts) throws Exception {
		String mids = getParameter("mids");
		List<Integer> modules = Utils.toIntegerList(mids);
		ContractModuleManager msm = new ContractModuleManager(con);
		for (Integer contractId : contracts) {
			if (contractId == null || contractId <= 0) {
				continue;
			}
			for (Integer moduleId : modules) {
				if (moduleId != null && moduleId > 0) {
					msm.addContractModule(contractId, moduleId);
					context.publishAfterCommit(new ContractModifiedEvent(userId, contractId));
				}
			}
		}
	}

	/**
	 * Mirror of addModules: removes each valid module in "mids" from each valid contract, queuing
	 * one ContractModifiedEvent per pair.
	 */
	private void deleteModules(List<Integer> contracts) throws Exception {
		String moduleIds = getParameter("mids");
		List<Integer> modules = Utils.toIntegerList(moduleIds);
		ContractModuleManager contractModuleManager = new ContractModuleManager(con);
		for (Integer contractId : contracts) {
			if (contractId == null || contractId <= 0) {
				continue;
			}
			for (Integer moduleId : modules) {
				if (moduleId != null && moduleId > 0) {
					contractModuleManager.deleteContractModule(contractId, moduleId);
					context.publishAfterCommit(new ContractModifiedEvent(userId, contractId));
				}
			}
		}
	}

	/**
	 * Gives each valid contract the services in "sids" for date1..date2 with the given comment,
	 * but only if the contract already has the module whose id is "mids". Here "mids" goes through
	 * Integer.valueOf, so it must hold one integer, not a list. A cid and sid pair that already
	 * has any contract_service row, whatever its dates, is left alone, so repeating the call adds
	 * no duplicates.
	 */
	private void addResolvedService(List<Integer> contracts) throws Exception {
		String sids = getParameter("sids");
		String mids = getParameter("mids");
		Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
		Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2"));
		String comment = getParameter("comment", "");
		List<Integer> services = Utils.toIntegerList(sids);
		PreparedStatement psInsert = con.prepareStatement("INSERT INTO contract_service (cid, sid, date1, date2, comment) VALUES (?, ?, ?, ?, ?)");
		PreparedStatement psSelectS = con.prepareStatement("SELECT * from contract_service where cid=? AND sid=?");
		PreparedStatement psSelectM = con.prepareStatement("SELECT * from contract_module where cid=? AND mid=?");

		// Dates and comment are the same for every inserted row, so they are bound once; the loop
		// only rebinds cid and sid.
		psInsert.setDate(3, TimeUtils.convertCalendarToSqlDate(date1));
		psInsert.setDate(4, TimeUtils.convertCalendarToSqlDate(date2));
		psInsert.setString(5, comment);

		for (Integer cid : contracts) {
			if (cid == null || cid <= 0) {
				continue;
			}
			psSelectM.setInt(1, cid);
			psInsert.setInt(1, cid);
			psSelectS.setInt(1, cid);
			psSelectM.setInt(2, Integer.valueOf(mids));
			ResultSet rs = psSelectM.executeQuery();
			// A contract without the module gets no services at all.
			if (rs.next()) {
				for (Integer sid : services) {
					if (sid == null || sid <= 0) {
						continue;
					}
					psSelectS.setInt(2, sid);
					ResultSet rsService = psSelectS.executeQuery();
					if (!rsService.next()) {
						psInsert.setInt(2, sid);
						psInsert.executeUpdate();
					}
					rsService.close();
				}
			}
			rs.close();
		}
		psInsert.close();
		psSelectS.close();
		psSelectM.close();
	}

	private void deleteResolvedService(List<Integer> contracts) throws Exception {
		String sids = getParameter("sids");
		List<Integer> services = Utils.toIntegerList(sids);
		PreparedStatement psDelete = con.prepareStatement("DELETE FROM contract_service WHERE cid=? AND sid=?");
		for (Integer cid : contracts) {
			if (cid == null || cid <= 0) {
				continue;
			}
			psDelete.setInt(1, cid);
			for (Integer sid : services) {
				if (sid == null || sid <= 0) {
					continue;
				}
				psDelete.setInt(2, sid);
				psDelete.executeUpdate();
			}
		}
		psDelete.close();
	}

	/**
	 * Cuts the gap date1..date2 out of the listed services of each valid contract. Each service
	 * that getContractServiceList returns for that period is deleted and replaced by up to two
	 * copies, one ending the day before date1 and one starting the day after date2. For a service
	 * from 1 Jan to 31 Mar and a gap from 10 Feb to 20 Feb, the copies run from 1 Jan to 9 Feb and
	 * from 21 Feb to 31 Mar.
	 */
	private void breakResolvedService(List<Integer> contracts) throws Exception {
		Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
		Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2"));
		String sids = getParameter("sids");
		List<Integer> services = Utils.toIntegerList(sids);

		// Both dates are required and date1 may not be after date2; an empty service list raises a
		// message asking the user to pick services.
		if (date1 == null || date2 == null || date1.after(date2)) {
			throw new BGIllegalArgumentException();
		} else if (services.size() == 0) {
			throw new BGMessageException("Выберите услуги!");
		}

		ContractServiceManager man = new ContractServiceManager(con);
		List<ContractService> contractServiceList = new ArrayList<>(1000);
		// All matching services are gathered first, with the unshifted dates, because date1 and
		// date2 are shifted in place right after this loop.
		for (Integer cid : contracts) {
			if (cid == null || cid <= 0) {
				continue;
			}
			List<ContractService> list = man.getContractServiceList(cid, services, date1, date2);
			contractServiceList.addAll(list);
		}
		// From here date1 is the last day kept before the gap and date2 the first day after it.
		date1.add(Calendar.DAY_OF_MONTH, -1);
		date2.add(Calendar.DAY_OF_MONTH, 1);
		for (ContractService s : contractServiceList) {
			// Both copies keep the original's fields, get id 0 and are saved with mode "new" after
			// the original is deleted; serv1 is the part after the gap and serv2 the part before
			// it.
			ContractService serv1 = (ContractService) s.clone();
			ContractService serv2 = (ContractService) s.clone();
			serv1.setId(0);
			serv2.setId(0);
			serv1.setDateFrom(date2.getTime());
			serv2.setDateTo(date1.getTime());
			man.deleteContractService(s.getId());

			// The after part is kept only if it is open-ended or non-empty: a service ending 15
			// Feb with the gap above would give 21 Feb to 15 Feb and is dropped.
			if (serv1.getDateTo() == null || !serv1.getDateFrom().after(serv1.getDateTo())) {
				man.updateContractService("new", serv1);
			}
			// The before part is kept only if it is open at the start or starts no later than the
			// shifted date1; one starting 12 Feb would give 12 Feb to 9 Feb and is dropped.
			if (serv2.getDateFrom() == null || !serv2.getDateFrom().after(serv2.getDateTo())) {
				man.updateContractService("new", serv2);
			}
		}
	}

	/**
	 * Sets status "status" from date1 to date2 on each valid contract through ContractStatusDao,
	 * recorded for userId. A missing or negative status or a missing date1 is rejected before any
	 * contract is touched, while date2 may be null.
	 */
	private void changeStatus(List<Integer> contracts) throws Exception {
		int newStatus = getIntParameter("status", -1);
		Date date1 = getDateParameter("date1");
		Date date2 = getDateParameter("date2");
		String comment = getParameter("comment", "");
		if (newStatus < 0 || date1 == null) {
			throw new BGIllegalArgumentException();
		}
		ContractStatusDao contractStatusDao = new ContractStatusDao(con);
		for (Integer contractId : contracts) {
			if (contractId == null || contractId <= 0) {
				continue;
			}
			contractStatusDao.changeStatus(ContractStatus.builder().setContractId(contractId).setStatus(newStatus).setDateFrom(date1).setDateTo(date2).setComment(comment).build(), userId);
		}
	}

	/**
	 * Adds each tariff plan in "tids" to each valid contract for date1..date2 at position "pos"
	 * with the given comment; date2 may be null. When the setup option check.double.tariff is "1",
	 * a plan is skipped for a contract when checkDoubleTariffForContract returns true for that
	 * period. Each added entry is built with id -1 and queues a ContractTariffChangedEvent plus a
	 * ContractTariffUpdateEvent flagged true.
	 */
	private void openTariff(List<Integer> contracts) throws Exception {
		String tids = getParameter("tids");
		LocalDate date1 = TimeUtils.convertDateToLocalDate(getDateParameter("date1"));
		LocalDate date2 = TimeUtils.convertDateToLocalDate(getDateParameter("date2"));
		String comment = getParameter("comment", "");
		int position = getIntParameter("pos", 0);
		TimeUtils.checkPeriod(getDateParameter("date1"), getDateParameter("date2"));
		if (date1 == null) {
			throw new BGIllegalArgumentException();
		}

		List<Integer> tariffs = Utils.toIntegerList(tids);
		boolean checkDouble = setup.get("check.double.tariff", "0").equals("1");
		ContractTariffDao contractTariffDao = new ContractTariffDao(con);
		for (Integer contractId : contracts) {
			if (contractId != null && contractId > 0) {
				for (Integer tpid : tariffs) {
					if (tpid == null || tpid <= 0) {
						continue;
					}
					if (checkDouble && contractTariffDao.checkDoubleTariffForContract(contractId, tpid, date1, date2)) {
						continue;
					}
					ContractTariff contractTariff = ContractTariff.builder().setId(-1).setContractId(contractId).setTariffPlanId(tpid).setPosition(position).setPeriod(new Period(date1, date2)).setComment(comment).setEntityModuleId(0).setEntityId(0).build();
					contractTariffDao.update(contractTariff);
					context.publishAfterCommit(new ContractTariffChangedEvent(contractId));
					context.publishAfterCommit(new ContractTariffUpdateEvent(userId, contractId, contractTariff, true));
				}
			}

		}
	}

	/**
	 * Ends on "date" every entry of each plan in "tids" that ContractTariffDao.list returns for
	 * the contract and that date. A "pos" of 0 or less, including the default -1, keeps each
	 * entry's position; only a positive value replaces it. Each closed entry queues a
	 * ContractTariffChangedEvent and a ContractTariffUpdateEvent flagged false.
	 */
	private void closeTariff(List<Integer> contracts) throws Exception {
		String tids = getParameter("tids");
		LocalDate dateClose = TimeUtils.convertDateToLocalDate(getDateParameter("date"));
		List<Integer> tariffs = Utils.toIntegerList(tids);
		int position = getIntParameter("pos", -1);
		if (dateClose == null) {
			throw new BGIllegalArgumentException();
		}

		for (Integer contractId : contracts) {
			if (contractId == null || contractId <= 0) {
				continue;
			}
			ContractTariffDao contractTariffDao = new ContractTariffDao(con);
			List<ContractTariff> contractTarifs = contractTariffDao.list(contractId, dateClose);
			for (Integer tpid : tariffs) {
				if (tpid == null || tpid <= 0) {
					continue;
				}
				for (ContractTariff contractTariff : contractTarifs) {
					// A plan in "tids" that is absent from the contract's entries for that date
					// changes nothing.
					if (tpid == contractTariff.getTariffPlanId()) {
						contractTariff.getPeriod().setLocalDateTo(dateClose);
						if (position > 0) {
							contractTariff.setPosition(position);
						}
						contractTariffDao.update(contractTariff);
						context.publishAfterCommit(new ContractTariffChangedEvent(contractId));
						context.publishAfterCommit(new ContractTariffUpdateEvent(userId, contractId, contractTariff, false));
					}
				}
			}
		}
	}

	/**
	 * Switches contracts from plan "tid1" to plan "tid2": each tid1 entry that list returns for
	 * date1 is ended on date1, and an open-ended tid2 entry starting on date2 is added at position
	 * "pos". For tid1 = 5, tid2 = 7, date1 = 31 Mar and date2 = 1 Apr, plan 5 ends on 31 Mar and
	 * plan 7 starts on 1 Apr. A contract with no tid1 entry for date1 gets no new plan, and one
	 * with two such entries gets two.
	 */
	private void changeTariff(List<Integer> contracts) throws Exception {
		int tidClose = getIntParameter("tid1", -1);
		int tidOpen = getIntParameter("tid2", -1);
		LocalDate dateClose = TimeUtils.convertDateToLocalDate(getDateParameter("date1"));
		LocalDate dateOpen = TimeUtils.convertDateToLocalDate(getDateParameter("date2"));
		String comment = getParameter("comment", "");
		int position = getIntParameter("pos", 0);
		TimeUtils.checkPeriod(getDateParameter("date1"), getDateParameter("date2"));
		if (dateClose == null || dateOpen == null || tidClose <= 0 || tidOpen <= 0) {
			throw new BGIllegalArgumentException();
		}

		for (Integer contractId : contracts) {
			if (contractId == null || contractId <= 0) {
				continue;
			}
			ContractTariffDao contractTariffDao = new ContractTariffDao(con);
			List<ContractTariff> contractTarifs = contractTariffDao.list(contractId, dateClose);
			for (ContractTariff contractTariff : contractTarifs) {
				if (tidClose == contractTariff.getTariffPlanId()) {
					contractTariff.getPeriod().setLocalDateTo(dateClose);
					contractTariffDao.update(contractTariff);

					ContractTariff contractTariffOpen = ContractTariff.builder().setId(-1).setContractId(contractId).setTariffPlanId(tidOpen).setPosition(position).setPeriod(new Period(dateOpen, null)).setComment(comment).setEntityModuleId(0).setEntityId(0).build();
					contractTariffDao.update(contractTariffOpen);
					context.publishAfterCommit(new ContractTariffChangedEvent(contractId));
					// One update event for the closed entry (false) and one for the opened entry
					// (true).
					context.publishAfterCommit(new ContractTariffUpdateEvent(userId, contractId, contractTariff, false));
					context.publishAfterCommit(new ContractTariffUpdateEvent(userId, contractId, contractTariffOpen, true));
				}
			}
		}
	}

	/**
	 * Points every listed contract at title pattern "templateId", then queues one CommentUpdater
	 * task for that template through RunTaskDataManager; a missing or non-positive templateId does
	 * nothing. Unlike the other handlers, this one does not filter contract ids and queues no
	 * events.
	 */
	private void addContractTemplateComment(List<Integer> contracts) throws Exception {
		int templateId = getIntParameter("templateId", -1);
		if (templateId > 0) {
			String query = "UPDATE contract SET title_pattern_id=? WHERE id=?";
			PreparedStatement ps = con.prepareStatement(query);
			for (Integer cid : contracts) {
				ps.setInt(1, templateId);
				ps.setInt(2, cid);
				ps.executeUpdate();
			}
			ps.close();
			new RunTaskDataManager(con).addTask(new CommentUpdater(templateId));
		}
	}

	/**
	 * Attaches script "script" to each valid contract for date1..date2 with the given comment.
	 * date1 and the script id are required, and a null date2 leaves the period open-ended. With
	 * addOnlyMissing set, a contract is skipped when getContractScriptByScriptId finds this script
	 * on it.
	 */
	private void addScript(List<Integer> contracts) throws BGException {
		Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
		Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2"));
		String comment = getParameter("comment", "");
		Boolean addOnlyMissing = getBooleanParameter("addOnlyMissing");
		int scriptId = getIntParameter("script", -1);
		TimeUtils.checkPeriod(getDateParameter("date1"), getDateParameter("date2"));
		if (date1 == null || scriptId == -1) {
			throw new BGIllegalArgumentException();
		}
		ContractScriptManager manager = new ContractScriptManager(con);
		for (Integer cid : contracts) {
			if (cid == null || cid <= 0) {
				continue;
			}
			boolean mustAdd = true;
			if (addOnlyMissing && manager.getContractScriptByScriptId(cid, scriptId) != null) {
				mustAdd = false;
			}
			if (mustAdd) {
				ContractScript contractScript = new ContractScript();
				contractScript.setContractId(cid);
				contractScript.setScriptId(scriptId);
				contractScript.setPeriod(new Period(date1 != null ? date1.getTime() : null, date2 != null ? date2.getTime() : null));
				contractScript.setComment(comment);
				manager.updateContractScript(contractScript);
			}
		}
	}

	/**
	 * Passes the whole id list to ContractScriptManager.deleteScript, without the per-id filtering
	 * of the other handlers.
	 */
	private void deleteScript(List<Integer> contracts) throws BGException {
		int scriptId = getIntParameter("script", -1);
		if (scriptId == -1) {
			throw new BGIllegalArgumentException();
		}

		ContractScriptManager manager = new ContractScriptManager(con);
		manager.deleteScript(scriptId, contracts);
	}

	/**
	 * Calls setLimitManageMode with mode 0 for each valid contract, except contracts in any group
	 * listed in "mids". With "mids" = "1,3" the mask is 10 (bits 1 and 3): a contract whose groups
	 * value is 2 shares bit 1 and is skipped, while one with 4 is processed. An empty mask
	 * excludes nobody. A BGException is rethrown wrapped in RuntimeException, since this method
	 * declares no checked exceptions.
	 */
	private void unblockLimit(List<Integer> contracts) {
		int BLOCKED = 0;
		long gr = calcGroupMask(Utils.toIntegerList(getParameter("mids")));

		try (ContractDao contractDao = new ContractDao(con, userId)) {
			LimitManager lm = new LimitManager(con);

			for (Integer cid : contracts) {
				if (cid == null || cid <= 0) {
					continue;
				}
				Contract contract = contractDao.get(cid);
				long contractGroups = contract.getGroups();
				if (gr != 0 && (contractGroups & gr) != 0) {
					continue;
				}
				lm.setLimitManageMode(userId, cid, BLOCKED);
			}
		} catch (BGException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Adds each valid contract to the groups in "mids" by OR-ing their mask into contract.gr, then
	 * syncs the contract's labels with its groups and queues a ContractModifiedEvent. With mask 5,
	 * a contract at gr 2 ends at gr 7; a mask that is not positive changes nothing.
	 */
	private void addToGroup(List<Integer> contracts) throws Exception {
		ServerContext serverContext = (ServerContext) ServerContext.get();
		ContractLabelService contractLabelService = serverContext.getService(ContractLabelService.class, 0);
		try (PreparedStatement ps = con.prepareStatement("UPDATE contract SET gr=gr|? WHERE id=?")) {
			long gr = calcGroupMask(Utils.toIntegerList(getParameter("mids")));
			if (gr > 0) {
				for (Integer cid : contracts) {
					if (cid == null || cid <= 0) {
						continue;
					}
					ps.setLong(1, gr);
					ps.setInt(2, cid);
					ps.executeUpdate();

					contractLabelService.syncLabelAndGroupContract(cid);

					context.publishAfterCommit(new ContractModifiedEvent(userId, cid));
				}
			}
		}
	}

	/**
	 * Removes the groups in "mids" from each valid contract by clearing their bits with gr &
	 * ~mask, so gr 13 with mask 4 becomes 9; labels are then synced and an event queued as in
	 * addToGroup.
	 */
	private void deleteFromGroup(List<Integer> contracts) throws Exception {
		ServerContext serverContext = (ServerContext) ServerContext.get();
		ContractLabelService contractLabelService = serverContext.getService(ContractLabelService.class, 0);
		try (PreparedStatement ps = con.prepareStatement("UPDATE contract SET gr=gr&~? WHERE id=?")) {
			long gr = calcGroupMask(Utils.toIntegerList(getParameter("mids")));
			if (gr > 0) {
				for (Integer cid : contracts) {
					if (cid == null || cid <= 0) {
						continue;
					}
					ps.setLong(1, gr);
					ps.setInt(2, cid);
					ps.executeUpdate();

					contractLabelService.syncLabelAndGroupContract(cid);

					context.publishAfterCommit(new ContractModifiedEvent(userId, cid));
				}
			}
		}
	}

	/**
	 * Turns group numbers into a bit mask in which group n sets bit n, so [0, 2] gives 5; null and
	 * negative entries are ignored, and a repeated number changes nothing.
	 */
	private long calcGroupMask(List<Integer> groups) {
		long gr = 0;
		for (Integer groupId : groups) {
			if (groupId != null && groupId > -1) {
				gr |= (1L << groupId);
			}
		}
		return gr;
	}
}
