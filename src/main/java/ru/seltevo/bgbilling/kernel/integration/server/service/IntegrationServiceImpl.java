/*
 * Web service for loading, listing, processing, rolling back and deleting registers of balance
 * operations. A load decodes a base64 file and can pass it through a handler class named by the
 * chosen load pattern. The pattern then writes the register. Later calls find a register by id
 * through RegisterManager and its rows through RegisterItemManager, all on the connection from
 * getConnection. Register type 1 works with charge types and charges, and other types work with
 * payment types and payments. Only a processed register can be rolled back, and only an
 * unprocessed one can be deleted or processed.
 */
package ru.seltevo.bgbilling.kernel.integration.server.service;

import jakarta.jws.WebService;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentDeletedEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.integration.common.bean.Register;
import ru.seltevo.bgbilling.kernel.integration.common.bean.RegisterItem;
import ru.seltevo.bgbilling.kernel.integration.common.service.IntegrationService;
import ru.seltevo.bgbilling.kernel.integration.server.bean.RegisterHandler;
import ru.seltevo.bgbilling.kernel.integration.server.bean.RegisterItemManager;
import ru.seltevo.bgbilling.kernel.integration.server.bean.RegisterLoadData;
import ru.seltevo.bgbilling.kernel.integration.server.bean.RegisterLoadPattern;
import ru.seltevo.bgbilling.kernel.integration.server.bean.RegisterLoadPatternManager;
import ru.seltevo.bgbilling.kernel.integration.server.bean.RegisterManager;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.io.Base64;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.Result;
import ru.seltevo.common.model.SearchResult;

/**
 * Exposed through the IntegrationService endpoint interface; userId and context are not declared
 * here and so are inherited.
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.integration.common.service.IntegrationService")
public class IntegrationServiceImpl extends AbstractService implements IntegrationService
{
	/**
	 * Получить список доступных для заданного типа реестра шаблонов загрузки реестра.
	 * 
	 * @param registerType тип реестра
	 * @return список ключ-значение
	 */
	@Override
	public List<KeyValue> getLoadPatternList(int registerType) throws Exception
	{
		// Each pattern gives one entry: the key is the pattern key with ":enc" appended, and the
		// value is the pattern title.
		List<KeyValue> list = new ArrayList<KeyValue>();

		for (RegisterLoadPattern loadPattern : getLoadPatterns(registerType))
		{
			// TODO Проинтерпретировать флаг шифрования
			list.add(new KeyValue(loadPattern.getKey() + ":enc", loadPattern.getTitle()));
		}

		return list;
	}

	/**
	 * Возвращает настроенные шаблоны заданного типа.
	 * 
	 * @param regtype тип реестра
	 * @return список шаблонов
	 * @throws BGMessageException
	 */
	protected List<RegisterLoadPattern> getLoadPatterns(int regtype) throws BGMessageException {
		// A fresh manager reads the patterns from the global Setup on every call; subclasses can
		// override this method to supply patterns another way.
		return new RegisterLoadPatternManager(Setup.getSetup()).getLoadPatterns(regtype);
	}

	/**
	 * Возвращает лист записанных в реестр строк по заданному периоду.
	 * 
	 * @param registerType тип реестра
	 * @param period период
	 */
	@Override
	public SearchResult<Register> searchRegistersRowList(int registerType, Period period) throws Exception
	{
		// The result carries the period that was searched; rows are added to the list it exposes
		// instead of setting a new list.
		SearchResult<Register> result = new SearchResult<>(period, null);
		List<Register> list = result.getList();

		// Passes the period, a fixed count of 1000000 and the register type to the manager, and
		// adds every register it returns.
		RegisterManager manager = new RegisterManager(getConnection());
		//TODO: Убрать ограничение и создать пейдж
		list.addAll(manager.getRegisterList(period, 1000000, registerType));

		return result;
	}

	/**
	 * Загрузка реестра.
	 * 
	 * @param patternId Код шаблона.
	 * @param registerType Id типа загружаемого реестра.
	 * @param file Файл реестра в base64.
	 * @param date дата загрузки реестра.
	 * @param title примечание загрузки реестра.
	 * @return Id загруженного реестра.
	 */
	@Override
	public int loadRegister(String patternId, int registerType, String file, Date date, String title) throws Exception {
		// A null pattern is not rejected here: the decode still runs, and the null check comes
		// after the optional preload.
		RegisterLoadPattern pattern = new RegisterLoadPatternManager(Setup.getSetup()).getLoadPatternByKey(patternId, registerType);
		// Decodes the whole base64 text into the raw file bytes before any handler sees them.
		byte[] data = Base64.decode(file.getBytes());
		// A preload step runs only for a pattern that names a handler class; the handler is
		// created by class name, and the bytes it returns replace the decoded file.
		if (pattern != null && pattern.getHandlerClassName() != null) {
			RegisterHandler handler = DynamicClassManager.getInstance().newInstance(RegisterHandler.class, pattern.getHandlerClassName());
			data = handler.preload(new ByteArrayInputStream(data));
		}
		RegisterLoadData loadData = new RegisterLoadData();
        loadData.date = date;
        loadData.title = title;
        loadData.file = data;
        // Rejects a missing pattern, a null date or a null file; a null file also covers a handler
        // whose preload returned null.
        if (pattern == null || loadData.file == null  || loadData.date == null) {
            throw new BGIllegalArgumentException();
        }
        // The pattern parses and stores the register on the current connection; only the new
        // register's id is returned.
        Register register = pattern.loadRegister(getConnection(), loadData);
        return register.getId();
	}

	/**
	 * Список записей по заданному реестру.
	 * 
	 * @param registerId id реестра.
	 * @return список записей реестра.
	 */
	@Override
	public Result<RegisterItem> registerItems(int registerId) throws Exception {
		Result<RegisterItem> result = new Result<>();
		List<RegisterItem> list = new ArrayList<>();
		
		// Both managers and every per-row ContractDao share the one connection from getConnection.
		RegisterManager registerManager = new RegisterManager(getConnection());
		RegisterItemManager regItemManager = new RegisterItemManager(getConnection());
				
		// Both directories are fetched once, before the loop, and reused for every row.
		Directory<PaymentType> paymentTypeDirectory = context.getDirectory(PaymentType.class, 0);
		Directory<ChargeType> chargeTypeDirectory = context.getDirectory(ChargeType.class , 0);
		
		// An unknown id fails with a message instead of returning an empty list.
		Register register = registerManager.getRegisterById(registerId);
		if (register == null) {		    
		    throw new BGMessageException("Реестр с данным кодом не найден");
		}
		
		List<RegisterItem> itemList = regItemManager.getRegisterItems(register);
	    
	    Contract contract = null;
	    // Each row opens and closes a ContractDao just for its contract lookup. A found contract
	    // shows as its title followed by its comment in parentheses, for example "A-12 (office)".
	    // A missing contract leaves the row's contract text unset.
	    for (RegisterItem item : itemList) {
	    	ContractDao contractDao = new ContractDao(getConnection(), userId);
            contract = contractDao.get(item.getContractId());
            contractDao.close();
            if (contract != null)
            	item.setContract(contract.getTitle() + " (" + contract.getComment() + ")");
            // Type 1 titles rows by charge type and any other type by payment type; an id not in
            // the directory shows as "???id=" plus the id, for example "???id=7".
            if (register.getRegisterType() == 1) {
                ChargeType chargeType = chargeTypeDirectory.get(item.getBalanceItemTypeId());
                
                item.setOperationTypeTitle(chargeType != null ? String.valueOf(chargeType) : "???id=" + item.getBalanceItemTypeId());
            } else {
                PaymentType paymentType = paymentTypeDirectory.get(item.getBalanceItemTypeId());
                
                item.setOperationTypeTitle(paymentType != null ? String.valueOf(paymentType) : "???id=" + item.getBalanceItemTypeId());
            }
            list.add(item);
        }
	    
        result.setList(list);	    
	    
        // The log goes into the "load_log" attribute after each control character other than tab,
        // CR and LF is replaced with "?", so a bell between "a" and "b" gives "a?b"; a null log
        // adds no attribute.
        if (register.getLoadLog() != null) {
			String regex = "[^\\P{Cc}\\t\\r\\n]";
			String replacCharacter = "?";	
			final String filteredLog = register.getLoadLog().replaceAll(regex, replacCharacter);
			result.setAttribute("load_log", filteredLog);
        }	
				
		return result;
	}

	/**
	 * Удаление реестра.
	 * 
	 * @param registerType id типа реестра.
	 * @param registerId id реестра.
	 */
	@Override
	public void deleteRegister(int registerType, int registerId) throws Exception {
		// A missing register is ignored without error and a processed one is refused; otherwise
		// its rows are removed first, then the register itself.
		RegisterManager registerManager = new RegisterManager(getConnection());
		Register register = registerManager.getRegisterById(registerId);

        if (register != null) {
            if (register.isProcessed()) {
            	throw new BGMessageException("Нельзя удалять проведенный реестр!");
            }
            RegisterItemManager regItemMng = new RegisterItemManager(getConnection());
            regItemMng.deleteRegisterItems(register);
            registerManager.deleteRegister(registerId);
        }		
	}

	/**
	 * Откат проведённого регистра.
	 * 
	 * @param registerType тип реестра.
	 * @param registerId id реестра.
	 */
	@Override
	public void rollbackRegister(int registerType, int registerId) throws Exception {
		// Order is: validate, detach and undo each row's balance item, delete the gathered
		// payments for type 0, then clear the processed flag.
		Connection con = getConnection();

		RegisterManager rm = new RegisterManager(con);
		Register register = rm.getRegisterById(registerId);

		if (register == null) {
			throw new BGMessageException("Не найден реестр!");
		}
		if (!register.isProcessed()) {
			throw new BGMessageException("Невозможно откатить непроведенный реестр!");
		}

		// Payment ids are gathered during the row loop and deleted together afterwards, while
		// charges are deleted one row at a time.
		List<Integer> paymentIds = new ArrayList<Integer>();

        try(BalanceUtils balanceUtils = new BalanceUtils(con)) {
    		ChargeDao chargeDao = new ChargeDao(con);
            
            RegisterItemManager regItemMng = new RegisterItemManager(con);

            List<RegisterItem> regItems = regItemMng.getRegisterItems(register);
            // Each row's balance item id is set to 0 and saved, so the row no longer points at the
            // deleted charge or payment.
            for (RegisterItem regItem : regItems) {
                if (register.getRegisterType() == 1)
                	chargeDao.delete(regItem.getBalanceItemId());
                else
                	paymentIds.add(regItem.getBalanceItemId());
            	
                regItem.setBalanceItemId(0);
                regItemMng.updateRegisterItem(register, regItem);

                // For charges, the deletion and row update are committed first. The contract
                // balance is then recalculated from the row's date, or the register's date when
                // the row has none. The event carries the negated row sum, so 150.00 becomes
                // -150.00.
                if (register.getRegisterType() == 1) {
                	con.commit();
                	
                	Date d = regItem.getDate();
					balanceUtils.updateBalance(d != null ? d : register.getDate(), regItem.getContractId());
					EventProcessor.getInstance().publish(new ContractBalanceChangedEvent(regItem.getContractId(),
					 	4, regItem.getSumma().negate()));
                }
            }
        }
	
        // The payments are read before deletion so their contract, date and sum are still at hand
        // for the balance updates and events.
        if (register.getRegisterType() == 0) {
        	try(BalanceUtils balanceUtils = new BalanceUtils(con)) {
        		try(ContractDao contractManager = new ContractDao(con, userId)) {

        			PaymentDao paymentDao = new PaymentDao(con);
        			List<Payment> deletePayments = paymentDao.getPaymentsById(paymentIds);
        			paymentDao.deletePaymentsById(paymentIds);

        			// Deletion is committed before balances change; each payment's contract
        			// balance is recalculated from the payment date and committed, and only then
        			// are its deleted and balance-changed events published, the latter with the
        			// negated sum.
        			con.commit();

        			for (Payment p : deletePayments) {

        				Contract c = contractManager.get(p.getContractId());

        				balanceUtils.updateBalance(p.getDate(), c);
        				con.commit();

        				EventProcessor.getInstance().publish(new PaymentDeletedEvent(0, p));
        				EventProcessor.getInstance().publish(new ContractBalanceChangedEvent(c.getId(), 3, p.getSum().negate()));
        			}
        		}
        	}
        }	
		// This line is reached only after every row and balance has been undone.
		register.setProcessed(false);
		rm.updateRegister(register);		
	}

	/**
	 * Перевод регистра в состояние Проведен. 
	 *  
	 * @param registerType тип реестра.
	 * @param registerId id реестра.
	 */
	@Override
	public void processRegister(int registerType, int registerId) throws Exception {
		 // A missing register is ignored and an already processed one is refused; the manager does
		 // the processing itself, given the calling user's id.
		 RegisterManager registerManager = new RegisterManager(getConnection());       
		 Register register = registerManager.getRegisterById(registerId);
	     
		 if (register != null) {
			 if (register.isProcessed()) {
				 throw new BGMessageException("Реестр уже проведен!");
			 }				
			 registerManager.processRegister(userId, register);	    	    					
		 }
	}
}
