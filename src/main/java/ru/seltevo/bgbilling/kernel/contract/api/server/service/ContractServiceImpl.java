/*
 * Serves the contract web service, covering lookups, searches, creation, updates, deletion,
 * passwords, parameters, modules and a JSON summary card for the client tree. Many methods work
 * through one lazily created ContractDao kept for the life of the instance. Others open their own
 * short-lived DAOs on the same connection and close them with try-with-resources. Changes are
 * announced to other code in two ways: context.publishAfterCommit queues events until the
 * transaction commits, and EventProcessor.request sends events at once, so listeners can veto or
 * change data. userId drives the parameter permission checks, and in some methods users 0 and 1
 * bypass those checks.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.service;

import seltevo.billing.server.ApplicationModule;
import seltevo.billing.server.contract.ContractRemover;
import seltevo.billing.server.contract.bean.CommentPatternManager;
import seltevo.billing.server.contract.bean.ContractModuleManager;
import seltevo.billing.server.contract.bean.ContractParameterManager;
import seltevo.billing.server.util.db.ColumnValue;

import jakarta.annotation.PreDestroy;
import jakarta.jws.WebService;
import jakarta.xml.ws.Holder;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.common.BGIllegalAccessException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.model.ConfigParameter;
import ru.seltevo.bgbilling.kernel.admin.mail.server.MailMsg;
import ru.seltevo.bgbilling.kernel.admin.mail.server.mail.MailContractPasswordReset;
import ru.seltevo.bgbilling.kernel.admin.mail.server.mail.MailSendWebPassword;
import ru.seltevo.bgbilling.kernel.container.security.server.FindAction;
import ru.seltevo.bgbilling.kernel.container.security.server.ModuleAction;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionOfRoles;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCard;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractFilters;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPasswordLogItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractSearchParam;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.PersonalTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums.ContractFace;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums.ContractMode;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterHistoryData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.dto.ContractSearchDto;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractCommentUpdateEvent;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractDomainModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractModifiedModuleEvent;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractPasswordChangedEvent;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractPasswordLogDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.parameter.ContractParameterGroupAttrDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.PersonalTariffManager;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractBalance;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.BalanceDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeDao;
import ru.seltevo.bgbilling.kernel.contract.config.server.bean.ContractModuleConfigDao;
import ru.seltevo.bgbilling.kernel.contract.function.server.PasswordManager;
import ru.seltevo.bgbilling.kernel.contract.label.server.bean.ContractLabelManager;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.MultiListParamValues;
import ru.seltevo.bgbilling.kernel.contract.pattern.server.bean.ContractPatternDao;
import ru.seltevo.bgbilling.kernel.contract.pattern.server.bean.PatternContractMasterHandler;
import ru.seltevo.bgbilling.kernel.contract.plugin.PluginTreeNodeInterface;
import ru.seltevo.bgbilling.kernel.contract.search.common.ContractHistoryRecord;
import ru.seltevo.bgbilling.kernel.contract.search.server.ContractHistoryRecordDao;
import ru.seltevo.bgbilling.kernel.contract.status.server.StatusCache;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ContractAddingSubEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractCreatedEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractParamBeforeChangeEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractParamChangedEvent;
import ru.seltevo.bgbilling.kernel.event.events.GetContractCardsListEvent;
import ru.seltevo.bgbilling.kernel.event.events.ValidateTextParamEvent;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.server.util.PswdGen;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.IdTitleValue;
import ru.seltevo.common.model.MapHolder;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrContract;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrInt;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrMultiList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntityType;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrMultiList;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrPhone;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrText;

/**
 * Binds the class to the ContractService endpoint interface, so each public method below is a
 * remote operation, and the cached DAO lives as long as this service instance.
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService")
public class ContractServiceImpl
	extends AbstractService
	implements ContractService
{
	/**
	 * Shared DAO that getContractDao creates on first use; it stays open until destroy closes it.
	 */
	private ContractDao contractDao;

	private ContractDao getContractDao()
	{
		// Built only once, so the DAO keeps the connection and userId that were current at the
		// first call; later calls reuse it.
		if( contractDao == null )
		{
			contractDao = new ContractDao( getConnection(), userId );
		}
		return contractDao;
	}

	/**
	 * Called by the container when it disposes of the service; any error while closing is only
	 * logged, so disposal goes on.
	 */
	@PreDestroy
	private void destroy()
	{
		try
		{
			if( this.contractDao != null )
			{
				this.contractDao.close();
				// Clearing the field means a later getContractDao call builds a new DAO instead of
				// handing out the closed one.
				this.contractDao = null;
			}
		}
		catch (final Exception ex)
		{
			logError( ex );
		}
	}
	
	@Override
	public Contract contractGet( int contractId )
		throws Exception
	{
		// Returns whatever the DAO yields for an unknown id; callers such as contractPasswordReset
		// check the result for null.
		return getContractDao().get( contractId );
	}
	
	@Override
	public Contract contractByTitle( String contractTitle )
		throws Exception
	{
		return getContractDao().getByTitle( contractTitle );
	}
	
	@Override
	public List<Contract> contractSubList( int contractId, int subMode, boolean withSuperContractId, final Date date )
			throws Exception
	{
		// The parent contract is read only when needed: mode 0 takes its list of dependent subs,
		// and withSuperContractId puts the parent at the head of the result.
		Contract contract = null;
		List<Contract> list = new ArrayList<>();

		if( subMode == 0 || withSuperContractId )
		{
			contract = getContractDao().get( contractId );
		}

		if( subMode == 0 )
		{
			// Mode 0 loads the contracts named in the parent's dependent sub list; a null date
			// keeps all of them, otherwise only contracts whose date range contains date are kept.
			list.addAll(getContractDao().getContracts(contract.getDependSubList()).stream().filter(a -> date == null || TimeUtils.dateInPeriod(date, new Period(a.getDateFrom(), a.getDateTo()))).toList());
		}
		else
		{
			// Any other mode asks the DAO for the sub-contracts of that mode, with the same date
			// filter applied.
			list.addAll(getContractDao().getSubContracts(contractId, subMode).stream().filter(a -> date == null || TimeUtils.dateInPeriod(date, new Period(a.getDateFrom(), a.getDateTo()))).toList());
		}

		if( withSuperContractId )
		{
			// Inserting at index 0 keeps the parent first, e.g. parent 10 with subs 11 and 12
			// gives [10, 11, 12]; the parent is added even if the date filter would have dropped
			// it.
			list.add( 0, contract );
		}

		return list;
	}

	@Override
	public SearchResult<ContractSearchDto> searchContractByParameter(ContractSearchParam contractSearchParam) throws Exception {
		Objects.requireNonNull(contractSearchParam, "contractSearchParam must be not null");

		// The result carries the caller's page; when there are no entity filters it comes back
		// with no rows and no DAO call is made.
		final SearchResult<ContractSearchDto> searchResult = new SearchResult<>(contractSearchParam.getPage());
		if (contractSearchParam.getEntityFilter().isEmpty()) {
			return searchResult;
		}

		final ContractFilters contractFilters = new ContractFilters()
				.setContractId(contractSearchParam.getContractId())
				.setFaceType(contractSearchParam.getFaceType())
				.setSubContracts(contractSearchParam.isShowSubContracts())
				.setClosed(contractSearchParam.isShowClosed())
				.setHidden(contractSearchParam.isShowHidden());
		// Only the first entity filter is used; any later ones in the list are ignored.
		final FilterEntityAttr filterEntityAttr = contractSearchParam.getEntityFilter().get(0);
		// The type tests run in this order and the first match chooses the DAO search, which fills
		// searchResult in place; a filter of any other type leaves the result empty.
		if (filterEntityAttr instanceof FilterEntityAttrText attrText) {
			getContractDao().searchContractByParameterText(searchResult, contractFilters, attrText);
		} else if (filterEntityAttr instanceof FilterEntityAttrDate attrDate) {
			getContractDao().searchContractByParameterDate(searchResult, contractFilters, attrDate);
		} else if (filterEntityAttr instanceof FilterEntityAttrEmail attrEmail) {
			getContractDao().searchContractByParameterEmail(searchResult, contractFilters, attrEmail);
		} else if (filterEntityAttr instanceof FilterEntityAttrMultiList attrMultiList) {
			getContractDao().searchContractByParameterMultiList(searchResult, contractFilters, attrMultiList);
		} else if (filterEntityAttr instanceof FilterEntityAttrList attrList) {
			getContractDao().searchContractByParameterList(searchResult, contractFilters, attrList);
		} else if (filterEntityAttr instanceof FilterEntityAttrPhone attrPhone) {
			getContractDao().searchContractByParameterPhone(searchResult, contractFilters, attrPhone);
		} else if (filterEntityAttr instanceof FilterEntityAttrAddress attrAddress) {
			getContractDao().searchContractByParameterAddress(searchResult, contractFilters, attrAddress);
		}
		return searchResult;
	}

	@Override
	public SearchResult<ContractSearchDto> searchContractByObjectParameter(ContractSearchParam contractSearchParam)
			throws Exception {
		Objects.requireNonNull(contractSearchParam, "contractSearchParam must be not null");

		final SearchResult<ContractSearchDto> searchResult = new SearchResult<>(contractSearchParam.getPage());
		if (contractSearchParam.getEntityFilter().isEmpty()) {
			return searchResult;
		}

		final ContractFilters contractFilters = new ContractFilters()
				.setContractId(contractSearchParam.getContractId())
				.setFaceType(contractSearchParam.getFaceType())
				.setSubContracts(contractSearchParam.isShowSubContracts())
				.setClosed(contractSearchParam.isShowClosed())
				.setHidden(contractSearchParam.isShowHidden());
		final FilterEntityAttr filterEntityAttr = contractSearchParam.getEntityFilter().get(0);
		// Object-parameter search takes only a text filter; a filter of any other type returns the
		// empty result built above.
		if (filterEntityAttr instanceof FilterEntityAttrText attrText) {
			getContractDao().searchContractByobjectParameterText(searchResult, contractFilters, attrText);
		}
		return searchResult;
	}

	@Override
	public SearchResult<ContractSearchDto> searchContractList(ContractSearchParam contractSearchParam) throws Exception {
		final String title = contractSearchParam.getContractTitle();
		final String comment = contractSearchParam.getContractComment();
		final boolean inAllLabels = contractSearchParam.isInAllLabels();
		final List<FilterEntityAttr> entityFilter = contractSearchParam.getEntityFilter();
		final Set<Integer> labelsIds = contractSearchParam.getContractLabelsIds();
		final ContractFilters contractFilters = new ContractFilters()
				.setContractId(contractSearchParam.getContractId())
				.setFaceType(contractSearchParam.getFaceType())
				.setSubContracts(contractSearchParam.isShowSubContracts())
				.setClosed(contractSearchParam.isShowClosed())
				.setHidden(contractSearchParam.isShowHidden());
		// A missing page becomes page 1 with 25 rows, and the page in use is written back into the
		// parameter object further down.
		final Page page = Optional.ofNullable(contractSearchParam.getPage()).orElse(new Page(1,25));

		List<Contract> findedContracts;
		// With both title and comment given, the search must match both.
		if( title != null && comment != null )
		{
			contractFilters.setTitle( title ).setComment( comment );
			findedContracts = getContractDao().list( contractFilters, entityFilter, page, labelsIds, inAllLabels );
		}
		else if( comment != null )
		{
			contractFilters.setComment( comment );
			findedContracts = getContractDao().list( contractFilters, entityFilter, page, labelsIds, inAllLabels );
		}
		else if( title != null )
		{
			// With only a title, the search matches titles first.
			contractFilters.setTitle( title );
			findedContracts = getContractDao().list( contractFilters, entityFilter, page, labelsIds, inAllLabels );
			// If no title matches, the same text is tried again as a comment, so a search for
			// "abc" can still find a contract whose comment matches when no title does.
			if( Utils.isEmptyCollection( findedContracts ) )
			{
				contractFilters.setTitle( null ).setComment( title );
				findedContracts = getContractDao().list( contractFilters, entityFilter, page, labelsIds, inAllLabels );
			}
		}
		else
		{
			// With neither text, only the id, face type, show flags, entity filters and labels
			// narrow the search.
			findedContracts = getContractDao().list( contractFilters, entityFilter, page, labelsIds, inAllLabels );
		}

		contractSearchParam.setPage(page);

		final SearchResult<ContractSearchDto> searchResult = new SearchResult<>(page);
		// Each contract becomes a DTO holding only its id, title, comment and date range.
		searchResult.setList(findedContracts.stream().map(a -> new ContractSearchDto()
						.setContractId(a.getId())
						.setContractTitle(a.getTitle())
						.setContractComment(a.getComment())
						.setPeriod(new Period(a.getDateFrom(), a.getDateTo()))
				).toList());
		return searchResult;
	}
	
	@Override
	public SearchResult<ContractSearchDto> contractList(int contractId, String title, String comment, int fc, long groupMask,
													   List<FilterEntityAttr> entityFilter, boolean subContracts, boolean closed, boolean hidden, Page page)
        throws Exception
	{
		// Older flat signature mapped onto the parameter object: the group bit mask turns into a
		// set of label ids via Utils.maskToEnum, and inAllLabels is fixed to false.
		final ContractSearchParam contractSearchParam = new ContractSearchParam()
				.setContractId(contractId)
				.setContractTitle(title)
				.setContractComment(comment)
				.setFaceType(fc)
				.setContractLabelsIds(new HashSet<>(Utils.toIntegerList(Utils.maskToEnum(groupMask))))
				.setEntityFilter(entityFilter)
				.setShowSubContracts(subContracts)
				.setShowClosed(closed)
				.setShowHidden(hidden)
				.setInAllLabels(false)
				.setPage(page);
		// Paging defaults and the title-to-comment retry come from searchContractList.
		return searchContractList(contractSearchParam);
	}
	
	@Override
	public void contractPasswordUpdate( int contractId, String password, boolean generate )
		throws Exception
	{
		// Negative ids are rejected; zero passes this check.
		if( contractId < 0 )
			throw new BGIllegalArgumentException();
		if( generate )
		{
			// A generated password comes from the Setup rules and skips the length and character
			// checks below.
			password = PswdGen.generatePassword( getSetup() );
		}
		else
		{
			// Length bounds come from setup, and the same message is shown for an empty password
			// and for one out of range.
			int min = PswdGen.getPasswordLengthMin( getSetup() );
			int max = PswdGen.getPasswordLengthMax( getSetup() );
			final String passwordChars = PswdGen.getPasswordChars(getSetup());
			if( Utils.isEmptyString( password ) )
				throw new BGMessageException( "Длина пароля должна быть от " + min + " до " + max
						+ " символов!" );
			// Trimming happens before the length test, so surrounding spaces don't count: "  abc
			// " counts as 3 characters.
			password = password.trim();
			if( password.length() < min || password.length() > max )
				throw new BGMessageException( "Длина пароля должна быть от " + min + " до " + max
						+ " символов!" );
			// Each character must belong to the allowed set from setup, and the message lists that
			// set.
			if (!PswdGen.checkChars(password, passwordChars))
				throw new BGMessageException("Пароль должен состоять из следующих символов: " + passwordChars);
		}

		getContractDao().updatePassword( contractId, password );
		// Published only after commit, so listeners never get a password that was rolled back.
		context.publishAfterCommit(new ContractPasswordChangedEvent( userId, contractId, password ) );

		// The log row records the time, the contract and the acting user, but not the password
		// itself.
		new ContractPasswordLogDao(getConnection()).addContractPasswordLogItem(
				ContractPasswordLogItem.builder()
						.setDatetime( new Date() )
						.setContractId( contractId )
						.setUserId( userId )
						.build()
		);
	}
	
	@Override
	public void sendWebPasswordOfContractToEmail( String email, int contractId )
		throws Exception
	{
		// Uses its own DAO, closed once the mail is sent, not the cached one.
		try( ContractDao contractDao = new ContractDao( getConnection(), userId ) )
		{
			Setup setup = Setup.getSetup();
			Contract contract = contractDao.get( contractId );
			// The server URL setting is null when unset; the contract title serves as login and
			// the stored password is sent as it is.
			final String messageBody = "URL сервера (личного кабинета): " + setup.get( "web.mail.server.url", null )
					+ "\n" + "Логин:  \t" + contract.getTitle() + "\n" + "Пароль: \t" + contract.getPassword();

			// Newlines in the address become ", ", so a multi-line list of addresses turns into
			// one comma-separated recipient string.
			new MailMsg( setup ).sendMessage(
					new MailSendWebPassword()
							.setRecipients( email.replaceAll( "\n", ", " ) )
							.setSubject( "Данные по договору № " + contract.getTitle() )
							.addTextPart( "text", messageBody )
			);
		}
	}

	
	@Override
	public boolean hasModuleInstance( int contractId, int moduleId )
		throws Exception
	{
		// True only when the module id is in the set of modules attached to the contract.
		return (new ContractModuleManager( getConnection() )).getContractModuleSet( contractId ).contains( moduleId );
	}

	
	@Override
	public void contractPasswordReset( int contractId, String email )
		throws Exception
	{
		final Setup setup = Setup.getSetup();
		final Connection con = getConnection();

		// A missing contract stops the reset before any password is stored or any mail is sent.
		final Contract contract = contractGet( contractId );
		if( contract == null )
		{
			throw new BGMessageException( "Договор не найден" , "passwordReset.contract.notFound");
		}

		// Id of the contract parameter that holds the reset address; -1 when the setting is
		// absent.
		int paramId = setup.getInt( "contract.password.forgot.email.param.id", -1 );
		try( ContractDao contractDao = new ContractDao(con, userId);
			 ContractParameterManager contractParameterManager = new ContractParameterManager(con))
		{
			// No stored address means the reset cannot proceed, and the error carries a message
			// key for the client.
			String contractEmail = contractDao.getEmailFromContractParameter(contractId, paramId);
			if( contractEmail == null )
			{
				throw new BGMessageException("Email для сброса пароля не указан", "passwordReset.email.notFound");
			}
			// A null email skips the comparison, and the reset goes straight to the stored
			// address.
			if( email != null && !checkEmail( email, contractEmail) )
			{
				throw new BGMessageException("Email не совпадает с указанным в договоре", "passwordReset.email.notValid");
			}

			final PasswordManager passwordManager = new PasswordManager(con);

			// Expiry in minutes: the minute setting wins, else the hour setting times 60, else the
			// default of 1 hour gives 60 minutes.
			long passwordExpireMinute = setup.getLong( "contract.password.forgot.expire.minute", setup.getLong( "contract.password.forgot.expire.hour", 1 ) * 60 );
			String emailLink = setup.get( "contract.password.forgot.link", "http://localhost:8080/bgbilling/webexecuter?action=ChangePassword&mid=contract&passwordOnce=${password}" );
			String emailSubject = setup.get( "contract.password.forgot.email.subject", "Восстановление пароля" );
			String emailText = setup.get( "contract.password.forgot.email.body", "Для восстановления пароля к серверу статистики по договору {contract} - перейдите по ссылке ниже (в течении {hour} часов) и смените пароль." );
			String charArray = setup.get( "contract.password.forgot.char.array", "1234567890QWERTYUIOPLKJHGFDSAZXCVBNMqwertyuioplkjhgfdsazxcvbnm" );
			// One-time password of 32 characters drawn from the configured character set.
			String password = passwordManager.getOncePassword( 32, charArray );

			final Map<Integer, Integer> authModes = new HashMap<>();
			// The setting lists module:mode pairs separated by ";", so "0:1;5:2" parses to {0→1,
			// 5→2}; a piece without exactly one ":" is skipped, and an unparsable number becomes
			// 0.
			final String modes = setup.get( "web.auth.modes", null );
			if( modes != null )
			{
				final String[] parts = modes.split( ";" );
				for( int i = 0; i < parts.length; i++ )
				{
					final String[] mid_mode = parts[i].split( ":" );
					if( mid_mode.length == 2 )
					{
						authModes.put( Utils.parseInt( mid_mode[0].trim(), 0 ), Utils.parseInt( mid_mode[1].trim(), 0 ) );
					}
				}
			}

			// Only the entry for module 0 counts, and its mode must be 1 or 2; any other value, or
			// no entry, ends in the configuration error below.
			final Integer authMode = authModes.get( Integer.valueOf( 0 ) );
			if( authMode != null && authMode.intValue() > 0 && authMode.intValue() < 3 )
			{
				if( authMode.intValue() == 1 )
				{
					// Mode 1 keys the one-time password to the contract title, after removing any
					// earlier one for that title.
					passwordManager.deleteByContract( contract.getTitle() );
					passwordManager.addPassword( contract.getTitle(), passwordExpireMinute, password );
				}
				else if( authMode.intValue() == 2 )
				{
					// Mode 2 keys it to the value of a text parameter named by another setting;
					// paramId is reused here. Without that setting nothing is stored, an error is
					// logged, and the mail is still sent.
					paramId = setup.getInt( "web.auth.contract.text.parameter", 0 );
					if( paramId > 0 )
					{
						final String value = contractParameterManager.getTextlikeParam( contract.getId(), paramId );

						passwordManager.deleteByContract( value );
						passwordManager.addPassword( value, passwordExpireMinute, password );
					}
					else
					{
						getLogger().error( "Not set parameter 'web.auth.contract.text.parameter' in config!" );
					}
				}

				// {contract} takes the title, and {hour} takes whole hours by integer division,
				// e.g. 90 minutes shows as 1.
				emailText = emailText.replaceAll( "\\{contract\\}", contract.getTitle() );
				emailText = emailText.replaceAll( "\\{hour\\}", String.valueOf( passwordExpireMinute / 60 ) );
				// A link template with a ${password} placeholder gets the password in place;
				// otherwise it is appended as a passwordOnce query parameter.
				if( emailLink.contains( "${password}" ) )
				{
					emailLink = emailLink.replaceAll( "\\$\\{password\\}", password );
				}
				else
				{
					emailLink += "&passwordOnce=" + password;
				}
				// Mail goes to the address stored on the contract, not the one passed in, with the
				// text and the link on separate lines.
				new MailMsg( setup ).sendMessage(
						new MailContractPasswordReset()
								.setPassword( password )
								.setPasswordExpireMinute( passwordExpireMinute )
								.setEmailLink( emailLink )
								.setEmailText( emailText )
								.setContractId( contractId )

								.setRecipients( contractEmail )
								.setSubject( emailSubject )
								.addTextPart( "text", emailText + "\n" + emailLink )
				);
			}
			else
			{
				throw new BGMessageException( "Ошибка конфигурации", "passwordReset.webAuthModes.notValid" );
			}
		}
	}

	/**
	 * Matches case-insensitively against a newline-separated address list: a line matches if it
	 * equals the email or contains it inside angle brackets, as in a "Name <addr>" line. The
	 * result is false if either argument is null or no line matches.
	 */
	private boolean checkEmail( String email, String emailList )
	{
		boolean result = false;
		if( email != null && emailList != null )
		{
			final StringTokenizer st = new StringTokenizer( emailList, "\n" );
			String token;

			email = email.toLowerCase();
			do
			{
				if( !st.hasMoreTokens() )
					return result;
				token = st.nextToken().toLowerCase();
				// For a line "Name <addr>" and an email equal to addr in any case, the equality
				// test fails but the "<addr>" lookup succeeds, so the method returns true at once.
				result = token.equals( email ) || token.indexOf( "<" + email + ">" ) > -1;
				if( result )
					return result;
			}
			while( true );
		}
		return result;
	}

	@Override
	public int contractPasswordOnceCheck( String passwordOnce )
		throws Exception
	{
		// Finds the contract title bound to the one-time password and then deletes the binding, so
		// each such password works only once.
		PasswordManager passwordManager = new PasswordManager(getConnection());
		String contractTitle = passwordManager.findContractTitle( passwordOnce );
		passwordManager.deleteContractTitle( passwordOnce );

		// Returns 0 when no contract has the title found.
		var contract = getContractDao().getByTitle( contractTitle );
		if( contract != null )
		{
			return contract.getId();
		}
		return 0;
	}

	@Override
	public MapHolder<Integer, EntityAttr> contractParameterMap( final int contractId, final int paramGroupId )
		throws Exception
	{
		// Parameters of the given group, keyed by parameter id.
		var result = getContractDao().getContractParameters( contractId, paramGroupId );

		// Users 0 and 1 see every parameter; for anyone else each parameter they may not read is
		// removed through the iterator, which keeps the iteration valid while the map shrinks.
		if( userId != 0 && userId != 1 && result != null && result.size() > 0 )
		{
			final Iterator<Integer> iter = result.keySet().iterator();
			while( iter.hasNext() )
			{
				if( !PermissionOfRoles.checkReadContractParameter( iter.next(), userId ) )
				{
					iter.remove();
				}
			}
		}

		return new MapHolder<>( result );
	}
	
	@Override
	@Deprecated
	public ContractParameterGroup contractParameterGroupGet( int id )
		throws Exception
	{
		// Parameter groups come from the context directory with key 0.
		return context.getDirectory( ContractParameterGroup.class, 0 ).get( id );
	}
	
	@Override
	@Deprecated
	public List<ContractParameterGroup> contractParameterGroupList()
		throws Exception
	{
		return context.getDirectory( ContractParameterGroup.class, 0 ).list();
	}
	
	@Override
	public SearchResult<ContractHistoryRecord> searchContractHistoryRecord( Page page )
		throws Exception
	{
		// The DAO fills the page with the history of the current user.
		final SearchResult<ContractHistoryRecord> searchResult = new SearchResult<>(page);
		new ContractHistoryRecordDao(getConnection()).searchContractHistoryRecord( searchResult, userId );
		return searchResult;
	}
	
	@Override
	public void updateContractHistoryRecord( int contractId )
		throws Exception
	{
		// Stamps the current user opening this contract at the present time, so the history search
		// above lists it.
		final ContractHistoryRecord contractHistoryRecord = new ContractHistoryRecord()
									.setContractId( contractId )
									.setUserId( userId )
									.setLastOpen( new Date() );

		new ContractHistoryRecordDao(getConnection()).update( contractHistoryRecord );
	}

	
	@Override
	public String contractModuleConfigGet( int contractId, int moduleId, String key )
		throws Exception
	{
		// The config DAO is bound to the module id, so keys are looked up per contract and module.
		try( ContractModuleConfigDao contractModuleConfigDao = new ContractModuleConfigDao( getConnection(), moduleId ) )
		{
			return contractModuleConfigDao.get( contractId, key );
		}
	}

	
	@Override
	public void contractModuleConfigSet( int contractId, int moduleId, String key, String value )
		throws Exception
	{
		try( ContractModuleConfigDao contractModuleConfigDao = new ContractModuleConfigDao( getConnection(), moduleId ) )
		{
			// A blank value removes the key instead of storing it, e.g. "  " deletes the entry.
			if( Utils.isBlankString( value ) )
			{
				contractModuleConfigDao.delete( contractId, key );
			}
			else
			{
				contractModuleConfigDao.update( contractId, key, value );
			}
		}
	}
	
	@Override
	public void contractDomainUpdate( int contractId, int domainId )
		throws Exception
	{
		// The old domain is read before the update so the domain event can carry both the old and
		// the new value.
		var contract = getContractDao().get( contractId );
		final int oldDomainId = contract.getDomainId();

		getContractDao().updateDomain( contractId, domainId );
		// Both events are queued until commit, one general and one specific to the domain change.
		context.publishAfterCommit(new ContractModifiedEvent( userId, contractId ) );
		context.publishAfterCommit(new ContractDomainModifiedEvent(contractId, oldDomainId, domainId, userId));
	}

	@Override
	public void contractsDomainUpdate( List<Integer> contractIds, int domainId)
	{
		if(contractIds != null)
		{
			// Each contract is updated on its own; a failure is only logged and the loop goes on,
			// so some contracts may change while others don't, and the caller gets no exception.
			contractIds.forEach(contractId -> {
				try
				{
					contractDomainUpdate( contractId, domainId );
				}
				catch (Exception ex)
				{
					logError( ex );
				}
			});
		}
	}

	@Override
	public EntityAttr contractParameterGet(int contractId, int parameterId) throws Exception {

		// Users 0 and 1 skip the read check; anyone else without read permission gets an access
		// exception instead of the value.
		if( userId != 0 && userId != 1 )
		{
			if( !PermissionOfRoles.checkReadContractParameter( parameterId, userId ) )
			{
				throw new BGIllegalAccessException( "Вы не можете просматривать данный параметр" );
			}
		}

		return getContractDao().getContractParameter( contractId, parameterId );
	}
	
	@Override
	public void contractUpdate( int contractId, Contract contract )
		throws Exception
	{
		// The path id must be positive; a body id of zero or less takes the path id, and any other
		// mismatch is rejected, e.g. path 5 with body id 0 becomes 5, but body id 7 fails.
		if( contractId <= 0 )
		{
			throw new BGIllegalArgumentException("contractId");
		}
		if( contract == null )
		{
			throw new BGIllegalArgumentException("contract");
		}
		if( contract.getId() <= 0 )
		{
			contract.setId(contractId);
		}
		else if( contract.getId() != contractId)
		{
			throw new BGIllegalArgumentException("contractId");
		}
		getContractDao().update( contract );
		
		context.publishAfterCommit(new ContractModifiedEvent( userId, contract.getId() ) );
	}
	
	@Override
	public MapHolder<Integer, EntityAttr> contractParameterMapByType(int contractId, int parameterType) throws Exception
	{
		final MapHolder<Integer, EntityAttr> map = new MapHolder<>();

		// Collects the ids of all parameter definitions of the requested type from the parameter
		// service for this moduleId.
		List<Integer> parametersIds = context.getService(ContractParameterService.class, moduleId)
				.contractParameterGroupAttrList()
				.stream()
				.filter( a -> a.getType() == parameterType)
				.map(Id::getId)
				.collect( Collectors.toList());

		for( int parameterId : parametersIds )
		{
			// Unlike contractParameterMap, users 0 and 1 get no bypass here; any parameter the
			// user cannot read is left out of the map.
			if( !PermissionOfRoles.checkReadContractParameter( parameterId, userId ) )
				continue;
			// One DAO read per readable parameter.
			map.getMap().put( parameterId, getContractDao().getContractParameter( contractId, parameterId ) );
		}
		
		return map;
	}
	
	@Override
	public void contractDelete( int contractId, boolean save, String folder )
		throws Exception
	{
		// An unknown contract is silently ignored.
		final var contract = getContractDao().get( contractId );
		if( contract != null )
		{
			// Any non-zero superCid, whether -1 or an actual parent id, blocks deletion, so only
			// independent contracts can be removed.
			if( contract.getSuperCid() != 0 )
			{
				throw new BGMessageException( "Возможно удаление только независимого договора!" );
			}
		
			// A blank folder falls back to "/", which is handed to ContractRemover together with
			// the save flag.
			if( Utils.isBlankString( folder ) )
			{
				folder = "/";
			}
			if( contractId < 0 )
				throw new BGIllegalArgumentException();
			try( ContractRemover contractRemover = new ContractRemover( getConnection(), folder ) )
			{
				// The remover reports problems as text rather than by throwing, and non-blank text
				// is turned into a message exception.
				final String error = contractRemover.removeContracts( Collections.singletonList( contractId ), save );
				if( Utils.notBlankString( error ) )
				{
					throw new BGMessageException( error );
				}
			}
		}
	}
	@Override
	public String contractListByFilter(ContractFilters contractFilters, List<FilterEntityAttr> entityFilter, Holder<Page> pageHolder) throws Exception
	{
		Page page;
		// A missing holder or holder value gives page 1 with 25 rows; the page is written back
		// only when a holder was passed.
		if (pageHolder == null || (page = pageHolder.value) == null)
		{
			page = new Page(1, 25);
		}

		String list = getContractDao().contractListByFilter(contractFilters, entityFilter, page);
		if (pageHolder != null)
		{
			pageHolder.value = page;
		}
		return list;
	}

	@Override
	public JSONObject contractInfoGet( int contractId )
		throws Exception
	{
		// Builds {"contract": main fields, objects and comment count, "info": groups, tariff,
		// balance, modules, script, plugins}; the tariff, balance and script parts appear only
		// when permitted.
		final JSONObject contractInfo = new JSONObject();
		final JSONObject contractJson = new JSONObject();
		contractInfo.put( "contract", contractJson );
		addMainContractInfo( contractJson, contractId );
		addContractObjectsInfo( contractJson, contractId );
		addContractComment( contractJson, contractId );

		// информация об основном договоре в дереве
		final JSONObject infoJson = new JSONObject();
		contractInfo.put( "info", infoJson );
		addContractLabelsInfoTree( infoJson, contractId );
		
		
		// информация о тарифных планах по договору
		JSONArray tariffJson = new JSONArray();
		infoJson.put( "tariff", tariffJson );

		final Map<String, String> mapRequest = new HashMap<String, String>();
		mapRequest.put( "action", "PersonalTariffTable" );
		mapRequest.put( "module", "contract.tariff" );
		String[] path = new String[] { "0" };
		
		ModuleAction action = FindAction.find( path, mapRequest );
		// Checks are on unless bgsecure.check is set to 0 or less; the default 1 keeps them on.
		final boolean checkPermission = Setup.getSetup().getInt( "bgsecure.check", 1 ) > 0;
		
		// A section is added when checks are off, when no action is registered for the request, or
		// when checkActionAllow returns null, which the code treats as allowed.
		if( !checkPermission || action == null || PermissionOfRoles.getInstance().checkActionAllow( mapRequest, path[0], action, userId, contractId ) == null )
		{
			addPersonalContractTariffPlansInfo( tariffJson, contractId );
		}
		
		// The request map and path are rebuilt before each lookup so each section is checked
		// against its own action.
		mapRequest.clear();
		mapRequest.put( "action", "ContractTariffPlans" );
		mapRequest.put( "module", "contract" );
		path = new String[] { "0" };
		
		action = FindAction.find( path, mapRequest );
		if( !checkPermission || action == null || PermissionOfRoles.getInstance().checkActionAllow( mapRequest, path[0], action, userId, contractId ) == null )
		{
			// Global tariff plans are appended to the same array, after the personal ones.
			addGlobalContractTariffPlansInfo( tariffJson, contractId );
		}
		
		// информация о балансе и услугах по нему
		
		mapRequest.clear();
		mapRequest.put( "action", "ContractBalanceGeneral" );
		mapRequest.put( "module", "contract" );
		path = new String[] { "0" };
		
		action = FindAction.find( path, mapRequest );
		if( !checkPermission || action == null
				|| PermissionOfRoles.getInstance().checkActionAllow( mapRequest, path[0], action, userId, contractId ) == null )
		{
			addBalanceInfo( infoJson, contractId );
		}
		// Module info is added without any permission check, and so is plugin info at the end.
		addModulesInfo( infoJson, contractId );		
		
		// информация об скриптах
		
		mapRequest.clear();
		mapRequest.put( "action", "ContractScriptTable" );
		mapRequest.put( "module", "contract" );
		path = new String[] { "0" };
		
		action = FindAction.find( path, mapRequest );
		if( !checkPermission || action == null
				|| PermissionOfRoles.getInstance().checkActionAllow( mapRequest, path[0], action, userId, contractId ) == null )
		{
			addScriptsInfo( infoJson, contractId );
		}

		addPluginsInfo( infoJson, contractId );		
		
		return contractInfo;
	}
	
	private void addMainContractInfo(JSONObject contractJson, int contractId) throws Exception
	{
		// Main fields come from a separate DAO that is closed after use; a missing contract leaves
		// the object empty.
		Connection con = getConnection();
		try( ContractDao contractDao = new ContractDao( con, userId ) )
		{
			Contract contract = contractDao.get( contractId );
			if( contract != null )
			{
				// Dates are formatted through TimeUtils, the status id becomes its cached title,
				// and "del" is 1 for a hidden contract.
				contractJson.put("domainId",contract.getDomainId());
				contractJson.put("title",contract.getTitle());
				contractJson.put("comment",contract.getComment());
				contractJson.put("limit",Utils.formatBigDecimalSumm( contract.getBalanceLimit() ));
				contractJson.put("mode",contract.getBalanceMode());
				contractJson.put("date1",TimeUtils.formatDate( contract.getDateFrom() ));
				contractJson.put("date2",TimeUtils.formatDate( contract.getDateTo() ));
				contractJson.put("fc",contract.getPersonType());
				contractJson.put("del",(contract.isHidden() ? 1 : 0));
				contractJson.put("status",StatusCache.getInstance().getStatusTitle( contract.getStatus() ));
	
				// superCid 0 marks an independent contract and -1 a super contract; any other
				// value is a sub, classified by balanceSubMode 0 or 1, and other sub modes write
				// no hierarchy key.
				if (contract.getSuperCid() == 0)
				{
					contractJson.put("hierarchy","independent");
				}
				else if (contract.getSuperCid() == -1)
				{
					contractJson.put("hierarchy","super");
					// Counts the subs of this super contract by sub_mode: 0 counts as dependent,
					// anything else as independent, e.g. modes 0, 0, 1 give 2 and 1.
					try (PreparedStatement ps = con.prepareStatement("SELECT sub_mode FROM contract WHERE scid=?"))
					{
						ps.setInt(1, contractId);
						int dep = 0;
						int indep = 0;
						try (ResultSet rs = ps.executeQuery())
						{
							while (rs.next())
							{
								if (rs.getInt(1) == 0)
								{
									dep++;
								}
								else
								{
									indep++;
								}
							}
						}
						contractJson.put("hierarchyDep",dep);
						contractJson.put("hierarchyIndep",indep);
					}
				}
				else
				{
					if (contract.getBalanceSubMode() == 0)
					{
						contractJson.put("hierarchy","depend_sub");
					}
					else if (contract.getBalanceSubMode() == 1)
					{
						contractJson.put("hierarchy","independ_sub");
					}
				}
			}
		}
	}
	private void addContractObjectsInfo( JSONObject contractJson, int contractId ) throws Exception
	{
		// One boolean per object: active when the start is null or not in the future and the end
		// is null or not in the past.
		String query = "SELECT ( isNUll(date1) OR not date1>now() ) AND ( isNull(date2) OR not date2<now() ) FROM object WHERE cid=?";
		try( PreparedStatement ps = getConnection().prepareStatement( query ) )
		{
			ps.setInt( 1, contractId );
			int objectCountAll = 0;
			int objectCountActive = 0;
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					if( rs.getBoolean(1) )
					{
						objectCountActive++;
					}
					objectCountAll++;
				}
			}
			// contract-objects-count
			contractJson.put("objects",objectCountActive + "/" + objectCountAll);
		}
	}
	private void addContractComment( JSONObject contractJson, int contractId ) throws Exception
	{
		// count(*) returns a single row, so "comments" is always set, as text, "0" when there are
		// none.
		String query = "SELECT count(*) FROM contract_comment WHERE cid=?";
		try( PreparedStatement ps = getConnection().prepareStatement( query ) )
		{
			ps.setInt( 1, contractId );
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					contractJson.put("comments",rs.getString(1));
				}
			}
		}
	}
	private void addContractLabelsInfoTree(JSONObject infoJson, int contractId) throws Exception
	{
		JSONArray groupsJson = new JSONArray();
		infoJson.put("groups",groupsJson);

		ContractLabelManager contractLabelManager = new ContractLabelManager(getConnection());
		// Takes all label items and keeps those attached to the contract, sorted by the items'
		// natural order, each written as id and title.
		List<Integer> contractLabelIds =  contractLabelManager.getContractLabelIds(contractId);
		List<ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelItem> allItems = contractLabelManager.getContractLabelItemList(false);
		List<ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelItem> contractItems = allItems.stream().
				filter(i -> contractLabelIds.contains(i.getId())).collect(Collectors.toList());
		Collections.sort(contractItems);
		for (ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelItem item : contractItems)
		{
			JSONObject jsonItem = new JSONObject();
			jsonItem.put("id",item.getId());
			jsonItem.put("title",item.getTitle());
			groupsJson.put( jsonItem );
		}
	}
	
	private void addPersonalContractTariffPlansInfo( JSONArray tariffPlansInfo, int contractId )
		throws Exception
	{
		// Personal tariffs in effect now, with titles prefixed by "ПТ: " to set them apart from
		// global plans.
		List<PersonalTariff> personalTariffList = new PersonalTariffManager( getConnection() ).getPersonalTariffList( contractId, new Date() );
		for( PersonalTariff personalTariff : personalTariffList )
		{
			JSONObject jsonItem = new JSONObject()
					.put("id", personalTariff.getId())
					.put("title","ПТ: " + personalTariff.getTitle());
			tariffPlansInfo.put( jsonItem );
		}
	}
	
	private void addGlobalContractTariffPlansInfo( JSONArray tariffPlansInfo, int contractId )
		throws Exception
	{
		// Plan ids and titles linked to the contract with emid=0 and eid=0, whose date range
		// covers today; a null bound is open-ended.
		String query = "SELECT t2.id, title"
				+ " FROM contract_tariff AS t1, tariff_plan AS t2"
				+ " WHERE cid=? AND tpid=t2.id AND emid=0 AND eid=0"
				+ " AND ( isNull( date1 ) OR date1<=CURDATE() )"
				+ " AND ( isNull( date2 ) OR date2>=CURDATE() )";

		try( PreparedStatement ps = getConnection().prepareStatement( query ) )
		{
			ps.setInt( 1, contractId );
			
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					JSONObject jsonItem = new JSONObject();
					jsonItem.put( "id", rs.getInt( 1 ) );
					jsonItem.put( "title", rs.getString( 2 ) );
					tariffPlansInfo.put( jsonItem );
				}
			}
		}

	}
	private void addBalanceInfo( JSONObject infoJson, int contractId )
		throws Exception
	{
		JSONObject balanceJson = new JSONObject();
		infoJson.put("balance",balanceJson);

		final LocalDate now = LocalDate.now();
		final int yy = now.getYear();
		final int mm = now.getMonthValue();
		final Connection con = getConnection();

		try (BalanceDao balanceDao = new BalanceDao( con ))
		{

			// Balance is requested for the current year and month, but the payback window below
			// uses the year and month of the balance actually returned.
			final ContractBalance contractBalance = balanceDao.getContractBalance( contractId, yy, mm );
			final Calendar paybackFrom = new GregorianCalendar();
			// Calendar months are zero-based, hence the -1, e.g. month 3 becomes index 2 at day 1,
			// 00:00:00; the window ends one month later.
			paybackFrom.set( contractBalance.getYear(), contractBalance.getMonth() - 1, 1, 0, 0, 0 );
			final Calendar paybackTo = ((Calendar) paybackFrom.clone());
			paybackTo.add( Calendar.MONTH, 1 );

			// Payback is a ChargeDao sum over that month. summa4 is charges minus payback, e.g.
			// charges 100 and payback 15 give 85, while summa7 shows the 15 itself and summa1 to
			// summa8 are formatted sums.
			final BigDecimal payback = new ChargeDao( con ).getSum( contractId,
					paybackFrom.getTime(),
					paybackTo.getTime(), 0, 1 , true);

			// summa1
			balanceJson.put( "summa1", Utils.formatBigDecimalSumm( contractBalance.getIncomingSaldo() ) );
			// summa2
			balanceJson.put( "summa2", Utils.formatBigDecimalSumm( contractBalance.getPayments() ) );
			// summa3
			balanceJson.put( "summa3", Utils.formatBigDecimalSumm( contractBalance.getAccounts() ) );
			// summa4
			balanceJson.put( "summa4", Utils.formatBigDecimalSumm( contractBalance.getCharges().subtract( payback ) ) );
			// summa5
			balanceJson.put( "summa5", Utils.formatBigDecimalSumm( contractBalance.toBalanceWithoutReserves() ) );
			// summa6
			balanceJson.put( "summa6", Utils.formatBigDecimalSumm( contractBalance.toBalance() ) );
			// summa7
			balanceJson.put( "summa7", Utils.formatBigDecimalSumm( payback ) );
			// summa8
			balanceJson.put( "summa8", Utils.formatBigDecimalSumm( contractBalance.getReserve() ) );
			// yy
			balanceJson.put( "yy", contractBalance.getYear() );
			// mm
			balanceJson.put( "mm", contractBalance.getMonth() );
		}
	}
	

	private void addScriptsInfo( JSONObject infoJson, int contractId )
		throws Exception
	{
		final JSONArray scriptJson = new JSONArray();
		infoJson.put("script",scriptJson);

		// Scripts bound to the contract and in effect today; the left join still yields a row,
		// with null values, when the script record is missing.
		String query = "SELECT s.id, s.title FROM contract_script cs "
				+ "LEFT JOIN script s ON cs.script_id=s.id "
				+ "WHERE cid=? AND ( isNull( date1 ) OR date1<=CURDATE() ) AND ( isNull( date2 ) OR date2>=CURDATE() )";
		
		try( PreparedStatement ps = getConnection().prepareStatement( query ) )
		{
			ps.setInt( 1, contractId );
			
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					final JSONObject jsonItem = new JSONObject();
					jsonItem.put( "id", rs.getInt( 1 ) );
					jsonItem.put( "title", rs.getString( 2 ) );
					scriptJson.put( jsonItem );
				}
			}
		}
	}
	
	private void addModulesInfo( JSONObject infoJson, int contractId )
		throws Exception
	{
		final JSONArray modulesJson = new JSONArray();
		infoJson.put( "modules", modulesJson );

		final Connection connection = getConnection();

		ContractModuleManager manager = new ContractModuleManager( connection );
		// The raw list is cast to BGModule so it can be iterated with typed access.
		for( BGModule module : (List<BGModule>) (List) manager.getContractModules( contractId ) )
		{
			JSONObject itemJson = new JSONObject();
			itemJson.put( "id", module.getId() );
			itemJson.put( "title", module.getTitle() );
			BGInstalledModule bgInstalledModule = module.getInstalledModule();
			if( bgInstalledModule != null )
			{
				// Client package and status are reported only for modules with installed-module
				// data.
				itemJson.put( "package", module.getInstalledModule().getPackageClient() );
				
				// The server class name is the module's server package plus ".Module"; status is
				// added only when Utils.newInstance returns an instance.
				String className = module.getInstalledModule().getPackageServer() + ".Module";
				ApplicationModule moduleClass = Utils.newInstance( className, ApplicationModule.class );
				if( moduleClass != null )
				{
					itemJson.put( "status", moduleClass.getStatus( connection, module.getId(), contractId ) );
				}
			}
			modulesJson.put( itemJson );
		}
	}
	
	private void addPluginsInfo( JSONObject infoJson, int contractId )
		throws Exception
	{
		final JSONArray pluginsJson = new JSONArray();
		infoJson.put( "plugins", pluginsJson );

		// Walks every extension registered for this contract-info point; each treeNode element
		// under an extension adds one item.
		for( var extension : BGPluginManagerServer.getManager().getExtensions( "seltevo.billing.server.contract.action.ActionContractInfo", true ) )
		{
			var extensionElement = extension.getElement();
			BGPluginServer plugin = (BGPluginServer)extension.getPlugin();
			NodeList list = extensionElement.getElementsByTagName( "treeNode" );
			for( int index = 0; index < list.getLength(); index++ )
			{
				Element treeNode = (Element)list.item( index );
				// The key is resolved through the plugin's resources, and the named class is built
				// through its public no-argument constructor, then asked for a title and a value
				// for this contract.
				var key = plugin.getResourceString( treeNode.getAttribute( "key" ) );
				var className = treeNode.getAttribute( "class" );
				var node = (PluginTreeNodeInterface)Class.forName( className ).getConstructor().newInstance();
				JSONObject itemJson = new JSONObject();
				itemJson.put( "key", key );
				itemJson.put( "title", node.getTitle( context, contractId ) );
				itemJson.put( "value", node.getValue( context, contractId ) );
				pluginsJson.put( itemJson );
			}
		}
	}
	
	@Override
	public JSONObject contractTitleAndCommentGet( int contractId )
		throws Exception
	{
		JSONObject json = new JSONObject();

		// An id of zero or less, or an unknown contract, gives an empty JSON object.
		if (contractId > 0)
		{
			ContractDao contractDao = new ContractDao(getConnection(), userId);

			Contract contract = contractDao.get(contractId);

			// Closed explicitly here, since this DAO is not in a try-with-resources block.
			contractDao.close();

			if (contract != null)
			{
				json.put("title", contract.getTitle());
				json.put("comment", contract.getComment());
			}
		}

		return json;
	}

	@Override
	public void contractTitleAndCommentUpdate(int contractId, String title, String comment, int patternId)
			throws Exception
	{
		if (contractId > 0)
		{
			Connection con = getConnection();

			try (ContractDao contractDao = new ContractDao(con, userId))
			{
				// The duplicate check uses the trimmed title and leaves this contract out; a blank
				// title skips the check.
				if (Utils.notBlankString( title )
						&& new ContractPatternDao(con).isContractTitleDuplicated( title.trim(), false, contractId ))
				{
					throw new BGMessageException( "Договор уже существует!" );
				}

				Contract contract = contractDao.get( contractId );
				// The old title is passed before any change is made to the contract.
				ContractPatternDao.removeContractTitleFromLastTitles( contract.getTitle() );

				// A null title or comment leaves the field as it is; non-null values are trimmed,
				// so an empty string is stored as empty.
				if (title != null)
				{
					contract.setTitle(title.trim());
				}

				if (comment != null)
				{
					contract.setComment( comment.trim() );
				}

				// -1 keeps the current comment pattern; 0 and up are stored, 0 being the "without
				// pattern" choice offered by contractCommentPatternList.
				if (patternId > -1)
				{
					contract.setCommentPatternId(patternId);
				}

				contractDao.update(contract);
			}

			// Published after the DAO is closed, and only for a positive id.
			context.publishAfterCommit(new ContractModifiedEvent(userId, contractId));
		}
	}

	@Override
	public JSONObject contractCommentPatternList(int contractId)
			throws Exception
	{
		JSONObject json = new JSONObject();
		if (contractId > 0)
		{
			Connection con = getConnection();

			try (ContractDao contractDao = new ContractDao(con, userId))
			{
				Contract contract = contractDao.get(contractId);
				if (contract != null)
				{
					// contractPatternId is present only when the contract exists.
					json.put("contractPatternId", contract.getCommentPatternId());
				}
			}
		}

		JSONArray patterns = new JSONArray();

		// Первый вариант значения для выбора
		JSONObject withoutPattern = new JSONObject();
		// id 0 is listed first so the client can pick no pattern.
		withoutPattern.put("id", 0);
		withoutPattern.put("title", "Без шаблона");
		patterns.put(withoutPattern);

		for (IdTitle idTitle : (List<IdTitle>) (List) new CommentPatternManager(getConnection()).getContractCommentPatternList())
		{
			JSONObject item = new JSONObject();
			item.put("id", idTitle.getId());
			item.put("title", idTitle.getTitle());
			patterns.put(item);
		}
		json.put("patterns", patterns);

		return json;
	}

	@Override
	public String contractCommentPatternValue(int contractId, int patternId)
			throws Exception
	{
		// Both ids must be positive; otherwise an empty comment text is returned.
		if (patternId > 0 && contractId > 0)
		{
			return new CommentPatternManager(getConnection()).transformValueToComment(patternId, contractId);
		}
		else
		{
			return "";
		}
	}


	// ======================= Функции для конфигурации модуля "Договор" =====================================
	@Override
	public List<ContractCard> contractCardList( int contractId )
			throws Exception
	{
		List<ContractCard> cards = new ArrayList<>();

		String card = "";
		Contract contract = null;
		// With no contract id, or none found, no group filtering is done below.
		if( contractId > 0 )
		{
			try( ContractDao contractDao = new ContractDao( getConnection(), userId ) )
			{
				contract = contractDao.get( contractId );
			}
		}

		final Setup setup = Setup.getSetup();
		// Reads contractcard.1, contractcard.2 and so on, and stops at the first missing key, so a
		// gap hides every later card.
		for( int i = 1; card != null; i++ )
		{
			card = setup.get( "contractcard." + i, null );
			if( card != null )
			{
				// The value is split into at most three parts: the second is the title and the
				// optional third is a group list; a value with no ":" is skipped, and the card id
				// is the index i.
				String[] arr = card.split( ":", 3 );
				if( arr.length > 1 )
				{
					// With no contract or no group part the card always shows; otherwise the
					// contract's group bits must overlap Utils.enumToMask of that part.
					if( contract == null || arr.length <= 2 || (contract.getGroups() & Utils.enumToMask( arr[2] )) != 0 )
					{
						cards.add( new ContractCard().setId( String.valueOf( i ) ).setTitle( arr[1] ) );
					}
				}
			}
		}

		// Listeners receive the list and may change it before it is returned.
		EventProcessor.getInstance().request(new GetContractCardsListEvent(userId, contractId, cards));
		return cards;
	}

	@Override
	public void contractParameterUpdate(final int contractId, final EntityAttr entityAttr)
			throws Exception
	{
		if( contractId <= 0 )
		{
			throw new BGIllegalArgumentException("contractId=" + contractId);
		}
		if(entityAttr == null)
		{
			throw new BGIllegalArgumentException("entityAttr==null");
		}

		// An entityId of 0 is accepted and replaced; any other value must equal contractId.
		if( entityAttr.getEntityId() != 0 && contractId != entityAttr.getEntityId() )
		{
			throw new BGIllegalArgumentException("entityAttr.entityId");
		}
		entityAttr.setEntityId( contractId );

		// The DAO check runs before any lookup or event, so invalid values stop here.
		getContractDao().checkContractParameter(entityAttr);

		if( entityAttr instanceof EntityAttrList a && a.getValue() > 0 )
		{
			// For a chosen list item, the title is taken from the item directory keyed by
			// parameter id; it is set only if the item exists and its id matches.
			final ContractParameterListItem item = context.getDirectory(ContractParameterListItem.class, a.getEntitySpecAttrId()).get( a.getValue() );
			if( item != null && item.getId() == a.getValue() )
			{
				a.setTitle( item.getTitle() );
			}
		}

		if( entityAttr instanceof EntityAttrText )
		{
			// Text values go through a validation event first; any non-blank error aborts the
			// update.
			var event = new ValidateTextParamEvent(contractId, ((EntityAttrText) entityAttr).getValue());
			event = EventProcessor.getInstance().request(event);
			if( Utils.notBlankString( event.getError() ))
			{
				throw new BGMessageException( "Ошибка валидации: " + event.getError() );
			}
		}

		// Listeners get the pending change and can veto it by setting an error text, which is
		// thrown as it is.
		var checkEvent = new ContractParamBeforeChangeEvent(userId, contractId, entityAttr.getEntitySpecAttrId(), entityAttr);
		checkEvent = EventProcessor.getInstance().request(checkEvent);
		if(Utils.notBlankString(checkEvent.getError()))
		{
			throw new BGMessageException(checkEvent.getError());
		}

		// The value is written only after every check passes; the comment, parameter and contract
		// events are then queued until commit.
		getContractDao().updateContractParameter( contractId, entityAttr );
		context.publishAfterCommit(new ContractCommentUpdateEvent( userId, contractId ) );
		context.publishAfterCommit(new ContractParamChangedEvent( userId, contractId, entityAttr.getEntitySpecAttrId(), entityAttr  ) );
		context.publishAfterCommit(new ContractModifiedEvent( userId, contractId ) );
	}

	@Override
	public void contractParameterTextUpdate(int contractId, EntityAttrText parameter) throws Exception {
		// Each typed variant delegates to the generic update; only the address variant does extra
		// work first.
		contractParameterUpdate(contractId, parameter);
	}

	@Override
	public void contractParameterDateUpdate(int contractId, EntityAttrDate parameter) throws Exception {
		contractParameterUpdate(contractId, parameter);
	}

	@Override
	public void contractParameterBooleanUpdate(int contractId, EntityAttrBoolean parameter) throws Exception {
		contractParameterUpdate(contractId, parameter);
	}

	@Override
	public void contractParameterPhoneUpdate(int contractId, EntityAttrPhone parameter) throws Exception {
		contractParameterUpdate(contractId, parameter);
	}

	@Override
	public void contractParameterListUpdate(int contractId, EntityAttrList parameter) throws Exception {
		contractParameterUpdate(contractId, parameter);
	}

	@Override
	public void contractParameterIntUpdate(int contractId, EntityAttrInt parameter) throws Exception {
		contractParameterUpdate(contractId, parameter);
	}

	@Override
	public void contractParameterAddressUpdate(int contractId, EntityAttrAddress parameter) throws Exception {
		// An address with a house but no title gets its title from AddressService formats: a blank
		// or null format key becomes "0", and the entry with that key supplies the title and key.
		if (parameter != null && parameter.getHouseId() > 0 && parameter.getTitle() == null)
		{
			final String key = Optional.ofNullable( parameter.getFormatKey() ).filter(a -> !a.isBlank()).orElse( "0" );
			context.getService(AddressService.class, 0)
					.addressFormat( parameter, EntityType.CONTRACT_PARAMETER )
					.stream().filter(a -> a.getKey().equals(key)).forEach(a -> {
						parameter.setTitle(a.getValue());
						parameter.setFormatKey(a.getKey());
					});
		}
		contractParameterUpdate(contractId, parameter);
	}

	@Override
	public void contractParameterEmailUpdate(int contractId, EntityAttrEmail parameter) throws Exception {
		contractParameterUpdate(contractId, parameter);
	}

	@Override
	public void contractParameterContractUpdate(int contractId, EntityAttrContract parameter) throws Exception {
		contractParameterUpdate(contractId, parameter);
	}

	@Override
	public void contractParameterMultiListUpdate(int contractId, EntityAttrMultiList parameter) throws Exception {
		contractParameterUpdate(contractId, parameter);
	}

	@Override
	public List<ConfigParameter> configParameterList(String className) throws Exception {
		// An empty class name gives an empty list.
		if( Utils.isEmptyString( className ) )
		{
			return Collections.emptyList();
		}

		final List<ConfigParameter> configParameters = new ArrayList<>();
		try {
			// The class is loaded dynamically and must have a public no-argument constructor and a
			// public configParameterList method; any failure is caught and the list comes back
			// empty.
			final Class<?> clazz = DynamicClassManager.getInstance().loadClass(className);
			final Method method = clazz.getMethod("configParameterList");
			final Object object = clazz.getConstructor().newInstance();

			//noinspection unchecked
			configParameters.addAll((List<ConfigParameter>) method.invoke(object));
		}
		catch (Exception e) {
		}

		return configParameters;
	}

	@Override
	public ContractPattern contractPatternGet(int patternId) throws Exception {
		return new ContractPatternDao(getConnection()).getPattern( patternId );
	}

	@Override
	public void contractPatternDelete(int patternId) throws Exception {
		new ContractPatternDao(getConnection()).delete( patternId );
	}

	@Override
	public List<ContractParameterHistoryData> contractParameterHistoryList(int contractId, int parameterId, int parameterType) throws Exception {
		// History rows are mapped per entry: without read permission the value shows as
		// "<СКРЫТО>", and a null value shows as "УДАЛЕНО".
		return new ContractParameterManager(getConnection()).getParameterHistory(contractId, parameterId).stream().map(a -> ContractParameterHistoryData.builder()
				.setWho(a.getUser())
				.setWhen( TimeUtils.convertDateToLocalDateTime( a.getDate()) )
				.setValue( !PermissionOfRoles.checkReadContractParameter( parameterId, userId ) ? "<СКРЫТО>" : a.getValue() == null ? "УДАЛЕНО" : a.getValue())
				.build()).toList();
	}

	@Override
	public int contractCreate(ContractCreateData contractCreateData) throws Exception {
		// A negative pattern id is rejected before anything is read.
		if( contractCreateData.getPatternId() < 0 )
			throw new BGIllegalArgumentException();

		try( ContractDao contractDao = new ContractDao( getConnection(), userId ) )
		{
			final ContractPatternDao contractPatternDao = new ContractPatternDao(getConnection());

			// контроль добавления договора (is_sub)
			if( contractCreateData.getContractSuperId() > 0 )
			{
				// A super contract must not itself be a sub, and event listeners may veto adding
				// the sub by setting an error.
				final Contract superContract = contractDao.get( contractCreateData.getContractSuperId() );
				if( superContract.isSub() )
				{
					throw new BGMessageException( "В качестве супердоговора не может выступать субдоговор!" );
				}

				final var event = new ContractAddingSubEvent(userId, superContract, null);
				EventProcessor.getInstance().request(event);
				if( Utils.notBlankString(event.getError()))
				{
					throw new BGMessageException( "Ошибка добавления субдоговора: " + event.getError());
				}
			}

			// генерация пароля
			contractCreateData.setPassword( PswdGen.generatePassword( Setup.getSetup() ) );

			// проверка по названию на дубляж
			if( Utils.notBlankString( contractCreateData.getTitle() ) )
			{
				// A password has already been generated above, before this check; the title check
				// runs only for a non-blank title, and false from the DAO means the title is
				// taken.
				if( !contractDao.checkContractTitleOnDublication( contractCreateData.getTitle(), -1 ) )
				{
					throw new BGMessageException( "Договор уже существует!" );
				}
			}

			// проверка параметров и тарифных планов в PatternContractMasterHandler
			final ContractPattern contractPattern = contractPatternDao.getPattern( contractCreateData.getPatternId() );
			// When the pattern names a master handler, it validates parameters and tariffs, and
			// any exception it throws is rethrown as a message exception with the same text.
			if( contractPattern != null && Utils.notBlankString( contractPattern.getMasterHandlerClass() ))
			{
				try
				{
					final PatternContractMasterHandler handler = DynamicClassManager.getInstance()
							.newInstance( PatternContractMasterHandler.class, contractPattern.getMasterHandlerClass() );
					handler.validateContractParameters( contractCreateData );
					handler.validateTariffs( contractCreateData );
				}
				catch( Exception ex )
				{
					throw new BGMessageException( ex.getMessage() );
				}
			}

			// создание договора в бд
			final Contract cont = contractDao.createFromPattern( contractCreateData, true );

			// скопировать указанные параметры из супердоговора
			if( contractCreateData.getCopyParameterIds() != null && !contractCreateData.getCopyParameterIds().isEmpty() )
			{
				// Builds the row filter from the super contract id and the listed parameter ids,
				// and sets the copies' cid column to the new contract's id.
				final String where = "cid=" + contractCreateData.getContractSuperId()
						+ " AND pid IN (" + Utils.toString( contractCreateData.getCopyParameterIds() ) + ")";
				final Map<String, ColumnValue> valuesPairs = new HashMap<>();
				valuesPairs.put( "cid", new ColumnValue( true, cont.getId() ) );
				try( ContractParameterManager contractParameterManager = new ContractParameterManager( getConnection() ) )
				{
					contractParameterManager.copyContractParams( where, valuesPairs );
				}
			}

			// установить параметры договора переданные из уи
			if( contractCreateData.getContractParameters() != null )
			{
				// Each supplied parameter goes through contractParameterUpdate with all its checks
				// and events; a failing one is only logged, and creation still goes on.
				contractCreateData.getContractParameters().forEach( a -> {
					try
					{
						contractParameterUpdate( cont.getId(), a );
					}
					catch (Exception ex)
					{
						logError( ex );
					}
				});
			}

			// формирование комментария
			final CommentPatternManager commentPatternManager = new CommentPatternManager(getConnection());
			// The comment is rebuilt from its pattern after the parameters are set, so it reflects
			// them.
			commentPatternManager.updateContractComment( cont.getId() );

			// Commits explicitly when auto-commit is off, so the creation event, which is sent at
			// once and not after commit, reaches listeners with the contract already committed.
			if( !getConnection().getAutoCommit() )
			{
				getConnection().commit();
			}

			EventProcessor.getInstance().request(new ContractCreatedEvent( cont, userId, contractCreateData.getPatternId() ));
			return cont.getId();
		}
	}

	@Override
	public void contractCreateValidateParameters( ContractCreateData contractCreateData ) throws Exception {
		try( ContractDao contractDao = new ContractDao( getConnection(), userId ) )
		{
			final ContractPatternDao contractPatternDao = new ContractPatternDao(getConnection());

			final ContractPattern contractPattern = contractPatternDao.getPattern( contractCreateData.getPatternId() );
			if( contractPattern != null && Utils.notBlankString( contractPattern.getMasterHandlerClass() ))
			{
				try
				{
					final PatternContractMasterHandler handler = DynamicClassManager.getInstance()
							.newInstance( PatternContractMasterHandler.class, contractPattern.getMasterHandlerClass() );
					// Checks parameters only; handler errors are wrapped as in contractCreate.
					handler.validateContractParameters( contractCreateData );
				}
				catch( Exception ex )
				{
					throw new BGMessageException( ex.getMessage() );
				}
			}
		}
	}

	@Override
	public void contractCreateValidateTariffs( ContractCreateData contractCreateData ) throws Exception {
		try( ContractDao contractDao = new ContractDao( getConnection(), userId ) )
		{
			final ContractPatternDao contractPatternDao = new ContractPatternDao(getConnection());

			final ContractPattern contractPattern = contractPatternDao.getPattern( contractCreateData.getPatternId() );
			if( contractPattern != null && Utils.notBlankString( contractPattern.getMasterHandlerClass() ))
			{
				final PatternContractMasterHandler handler = DynamicClassManager.getInstance()
						.newInstance( PatternContractMasterHandler.class, contractPattern.getMasterHandlerClass() );
				// Unlike the parameter check, exceptions from the tariff check pass through
				// unwrapped.
				handler.validateTariffs( contractCreateData );
			}
		}
	}

	@Override
	public void contractModuleAdd(int contractId, List<Integer> moduleIds) throws Exception {
		final var manager = new ContractModuleManager( getConnection() );
		for(int moduleId : moduleIds)
		{
			// Ids of zero or less are skipped. For each module added, a contract event is queued
			// until commit and a module event is sent at once.
			if( moduleId > 0 )
			{
				manager.addContractModule( contractId, moduleId );
				context.publishAfterCommit( new ContractModifiedEvent( userId, contractId ) );
				EventProcessor.getInstance().request( new ContractModifiedModuleEvent( moduleId, contractId, userId, ContractModifiedModuleEvent.ModifiedModuleType.ADDED ) );
			}
		}
	}

	@Override
	public void contractModuleDelete(int contractId, List<Integer> moduleIds) throws Exception {
		final var manager = new ContractModuleManager( getConnection() );
		for(int moduleId : moduleIds)
		{
			// Deletion has no id filter; each module removed gets the same pair of events as an
			// addition.
			manager.deleteContractModule( contractId, moduleId );
			context.publishAfterCommit( new ContractModifiedEvent( userId, contractId ) );
			EventProcessor.getInstance().request( new ContractModifiedModuleEvent( moduleId, contractId, userId, ContractModifiedModuleEvent.ModifiedModuleType.REMOVED ) );
		}
	}

	@Override
	public void contractDateToUpdate(int contractId, Date dateTo) throws Exception {
		try( ContractDao contractDao = new ContractDao( getConnection(), userId ) )
		{
			// The end date is applied through the DAO with the service's moduleId and the acting
			// user.
			contractDao.closeContract(contractId, moduleId, userId, dateTo);
		}
	}

	@Override
	public void contractParameterGroupSet(int contractId, int paramGroupId) throws Exception {
		try( ContractDao contractDao = new ContractDao( getConnection(), userId ) )
		{
			var contract = contractDao.get( contractId );
			// The whole contract record is rewritten with the new parameter group.
			contract.setParamGroupId( paramGroupId );
			contractDao.update( contract );
		}
	}

	@Override
	public List<IdTitleValue> contractParameterList(int contractId) throws Exception {
		final ContractParameterManager parameterManager = new ContractParameterManager(getConnection());
		try(ContractDao contractDao = new ContractDao( getConnection(), userId );
			ContractParameterGroupAttrDao groupAttrDao = new ContractParameterGroupAttrDao(getConnection())) {
			var contract = contractDao.get( contractId );
			if( contract != null )
			{
				// Lists the attributes of the contract's parameter group with their current
				// values, leaves out the servicing-person type, and gives null where a parameter
				// has no value.
				final List<ContractParameterGroupAttr> attrs = groupAttrDao.list( contract.getParamGroupId() );
				final List<Integer> parameterIds = attrs.stream().map(Id::getId).toList();
				final Map<Integer, String> parameterValueMap = parameterManager.getValuesForPids(parameterIds, contractId);
				return attrs.stream().filter(a -> a.getType() != EntitySpecAttrType.SERVICING_PERSON.getCode()).map(a -> new IdTitleValue(a.getId(), a.getTitle(), parameterValueMap.get(a.getId()))).toList();
			}
		}
		// An unknown contract gives an empty list.
		return Collections.emptyList();
	}

	@Override
	public SearchResult<ContractPasswordLogItem> contractPasswordLogs(int contractId, String[] sort, Page page) throws Exception {
		// The DAO fills the page of password log rows for the contract, sorted as requested.
		final SearchResult<ContractPasswordLogItem> searchResult = new SearchResult<>( page, sort );
		new ContractPasswordLogDao(getConnection()).searchContractPasswordLogItemByContractId(searchResult, contractId);
		return searchResult;
	}

	@Override
	public void contractModeUpdate(int contractId, ContractMode contractMode) throws Exception {
		try(ContractDao dao = new ContractDao(getConnection(), userId)) {
			dao.updateMode(contractId, contractMode);
		}
	}

	@Override
	public void contractFaceUpdate(int contractId, ContractFace contractFace) throws Exception {
		try(ContractDao dao = new ContractDao(getConnection(), userId)) {
			dao.updateFace(contractId, contractFace);
		}
	}

	@Override
    public void contractParametersCopy( int fromContractId, int toContractId, Set<Integer> parameterIds, String mode ) throws Exception
    {
		// "replace" overwrites the target's values; any other mode copies only parameters that the
		// target does not yet have.
		final String MODE_REPLACE = "replace";
		try( ContractDao contractDao = new ContractDao( getConnection(), 0 );
			 ContractParameterManager parameterManager = new ContractParameterManager( getConnection() ) )
		{
			Map<Integer, EntityAttr> toParamMap = null;
			Map<Integer, MultiListParamValues> multiListParamMap = null;
			// Outside replace mode, the target's current values are loaded first so existing ones
			// can be kept.
			if( !MODE_REPLACE.equals( mode) )
			{
				toParamMap = contractDao.getContractParameters( toContractId, parameterIds );
				multiListParamMap = parameterManager.getMultiListParamValueMap( toContractId, parameterIds );
			}

			final Map<Integer, EntityAttr> fromParamMap = contractDao.getContractParameters( fromContractId, parameterIds );

			for( Map.Entry<Integer, EntityAttr> entry : fromParamMap.entrySet() )
			{
				// For example, in merge mode a parameter already set on the target is skipped,
				// while one missing there is copied; each copy is built fresh with the target
				// contract's id.
				final boolean update = MODE_REPLACE.equals( mode) || !toParamMap.containsKey(entry.getKey());
				if( update && entry.getValue() instanceof EntityAttrText attrText )
				{
					// Write permission is checked per parameter for the acting user, even though
					// the DAO was opened with user 0.
					if( PermissionOfRoles.checkWriteContractParameter( entry.getKey(), userId ) )
					{
						contractDao.updateContractParameter( toContractId, new EntityAttrText( toContractId, entry.getKey(), attrText.getValue() ) );
					}
				}
				else if( update && entry.getValue() instanceof EntityAttrPhone attrPhone )
				{
					if( PermissionOfRoles.checkWriteContractParameter( entry.getKey(), userId ) )
					{
						final EntityAttrPhone entityAttrPhone = new EntityAttrPhone( toContractId, entry.getKey() );
						entityAttrPhone.setContactList( attrPhone.getContactList() );
						contractDao.updateContractParameter( toContractId, entityAttrPhone );
					}
				}
				else if( update && entry.getValue() instanceof EntityAttrEmail attrEmail )
				{
					if( PermissionOfRoles.checkWriteContractParameter( entry.getKey(), userId ) )
					{
						final EntityAttrEmail entityAttrEmail = new EntityAttrEmail( toContractId, entry.getKey() );
						entityAttrEmail.setContactList( attrEmail.getContactList() );
						contractDao.updateContractParameter( toContractId, entityAttrEmail );
					}
				}
				else if( update && entry.getValue() instanceof EntityAttrDate attrDate )
				{
					if( PermissionOfRoles.checkWriteContractParameter( entry.getKey(), userId ) )
					{
						contractDao.updateContractParameter( toContractId, new EntityAttrDate( toContractId, entry.getKey(), attrDate.getValue() ) );
					}
				}
				else if( update && entry.getValue() instanceof EntityAttrBoolean attrBoolean )
				{
					if( PermissionOfRoles.checkWriteContractParameter( entry.getKey(), userId ) )
					{
						contractDao.updateContractParameter( toContractId, new EntityAttrBoolean( toContractId, entry.getKey(), attrBoolean.getValue() ) );
					}
				}
				else if( update && entry.getValue() instanceof EntityAttrList attrList )
				{
					if( PermissionOfRoles.checkWriteContractParameter( entry.getKey(), userId ) )
					{
						contractDao.updateContractParameter( toContractId, new EntityAttrList( toContractId, entry.getKey(), attrList.getValue(), attrList.getTitle() ));
					}
				}
				else if( update && entry.getValue() instanceof EntityAttrAddress attrAddress )
				{
					if( PermissionOfRoles.checkWriteContractParameter( entry.getKey(), userId ) )
					{
						contractDao.updateContractParameter( toContractId, EntityAttrAddress.builder( toContractId, entry.getKey() )
								.setHouseId( attrAddress.getHouseId() )
								.setPod( attrAddress.getPod() )
								.setFloor( attrAddress.getFloor() )
								.setFlat( attrAddress.getFlat() )
								.setRoom( attrAddress.getRoom() )
								.setComment( attrAddress.getComment() )
								.setFormatKey( attrAddress.getFormatKey() )
								.setTitle( attrAddress.getTitle() )
								.build() );
					}
				}
				else if( update && entry.getValue() instanceof EntityAttrContract attrContract )
				{
					if( PermissionOfRoles.checkWriteContractParameter( entry.getKey(), userId ) )
					{
						contractDao.updateContractParameter( toContractId, new EntityAttrContract( toContractId, entry.getKey(), attrContract.getValue(), attrContract.getTitle() ) );
					}
				}
			}

			// Multi-list values are copied in a second pass with the same mode and permission
			// rules.
			final Map<Integer, MultiListParamValues> copyMultiListParamMap = parameterManager.getMultiListParamValueMap( fromContractId, parameterIds );
			for( Map.Entry<Integer, MultiListParamValues> entry : copyMultiListParamMap.entrySet() )
			{
				if( MODE_REPLACE.equals( mode) || !multiListParamMap.containsKey( entry.getKey() ) )
				{
					if( PermissionOfRoles.checkWriteContractParameter( entry.getKey(), userId ) )
					{
						parameterManager.updateMultiListParameterAndItems( toContractId, entry.getKey(), entry.getValue(), userId );
					}
				}
			}
		}

		// Runs after the DAOs are closed and rebuilds the target's comment from its pattern so it
		// reflects the copied values.
		new CommentPatternManager( getConnection() ).updateContractComment( toContractId );
	}
}
