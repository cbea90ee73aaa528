/*
 * Serves the customer web pages that show and edit contract parameters. list() takes the
 * attributes of the contract's parameter group that the customer may read or write, keeps
 * separators for layout, and loads their values. showEditor() loads one parameter into the editor
 * page for its type and masks the value when reading is not allowed. update() branches on the
 * attribute type to store text, flag, list, email, phone or date values and publishes change
 * events after commit. It then recomputes the contract comment and answers with a popup message.
 */
package ru.seltevo.bgbilling.kernel.contract.basic.server.action.web;

import seltevo.billing.server.admin.bean.ContractParameterGroupManager;
import seltevo.billing.server.contract.bean.CommentPatternManager;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.PhoneUtils;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.bgbilling.kernel.container.web.action.ActionMessage;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractCommentUpdateEvent;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType;
import ru.seltevo.bgbilling.kernel.contract.param.server.bean.ContractParameterPrefDao;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ContractParamBeforeChangeEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractParamChangedEvent;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

public class ActionParameters extends AbstractAction
{
	/**
	 * Shown in place of an email name or phone comment when the parameter's preference does not
	 * allow reading; the address or number itself is masked instead.
	 */
	private static final String PARAM_HIDDEN_VALUE = "< СКРЫТО >";

	public ActionParameters()
	{
		super( "contract" );
	}

	@Override
	public void execute()
		throws Exception
	{
		// Only the page and its title are set here; no parameter data is loaded.
		setResultParam( "jspPage", "contract/parameters.jsp" );
		setResultParam( "pageTitle", getPageTitle( 12, moduleName ) );
	}

	/** Отображает список параметров договора, доступных клиенту */
	public void list()
		throws Exception
	{
		// The setup's default read and write rules for groups and users are passed through
		// unchanged so the page can show them next to the list.
		setResultParam( "groupDefaultRead", setup.get( "contract.parameter.rule.read.group" ) );
		setResultParam( "userDefaultRead", setup.get( "contract.parameter.rule.read.user" ) );
		setResultParam( "groupDefaultWrite", setup.get( "contract.parameter.rule.write.group" ) );
		setResultParam( "userDefaultWrite", setup.get( "contract.parameter.rule.write.user" ) );

		// Stays empty when the contract has no parameter group (group id 0 or below), so the
		// filter below lets nothing through and the page gets an empty list.
		Set<Integer> idsSet = new HashSet<Integer>();
		Contract contract = (Contract)context.getRequest().getSession().getAttribute( "contract_current" );
		if( contract.getParamGroup() > 0 )
		{
			idsSet = new ContractParameterGroupManager( con ).getParameterSetInGroup( contract.getParamGroup() );
		}
		// Copied into a final variable because the filter lambda needs an effectively final
		// reference.
		final Set<Integer> groupParamIds = idsSet;

		Set<Integer> paramIds = new HashSet<>();
		List<ContractParameterGroupAttr> paramList = new ArrayList<>();

		List<ContractParameterGroupAttr> groupList = getAttrDirectory().list().stream()
				.filter( a -> groupParamIds.contains( a.getId() ) ).toList();

		// An attribute the customer can read or write goes into both paramIds and paramList. A
		// separator goes only into paramList, for layout, and every other attribute is skipped.
		// For example, a hidden text attribute is dropped, while a hidden separator is listed but
		// gets no value lookup.
		for( ContractParameterGroupAttr attr : groupList )
		{
			boolean add = attr.isCustomerRead() || attr.isCustomerWrite();
			if( add )
				paramIds.add( attr.getId() );

			if( !add && attr.getType() != EntitySpecAttrType.SEPARATOR.getCode() )
				continue;

			paramList.add( attr );
		}

		setResultParam( "paramList", paramList );
		// Values are fetched in one call, only for the readable or writable ids.
		setResultParam( "paramValue", new ContractParameterManager( con ).getValuesForPids( paramIds, contractId ) );

		requestDispatcher( moduleName, "parameters_list" );
	}

	/** Информация о параметре */
	public void showEditor()
		throws Exception
	{
		// Stays TYPE_UNKNOWN when paramId is missing or has no preference, so the dispatch at the
		// end picks the editor page for the unknown type's id.
		ContractParameterPrefType parameterPrefType = ContractParameterPrefType.TYPE_UNKNOWN;
		// Both resources are opened with try-with-resources, so they are closed before the final
		// dispatch.
		try( ContractDao contractDao = new ContractDao( con, userId) )
		{
			try( ContractParameterManager contractParameterManager = new ContractParameterManager( con ) )
			{
				ContractParameterPrefDao contractParameterPrefDao = new ContractParameterPrefDao( con );
				int parameterId = req.getInt( "paramId", -1 );
				ContractParameterPref contractParameterPref = contractParameterPrefDao.get( parameterId );
				if( contractParameterPref != null )
				{
					parameterPrefType = contractParameterPref.getType();
					setResultParam( "pref", contractParameterPref );

					// Position of the email or phone contact being edited; -1, or any out-of-range
					// value, means no entry is prefilled.
					int index = req.getInt( "index", -1 );
					switch( parameterPrefType )
					{
						case TYPE_TEXT:
							EntityAttrText entityAttrText = (EntityAttrText)contractDao.
									getContractParameter( contractId, parameterId );
							// An empty string is sent both when reading is not allowed and when no
							// value is stored.
							setResultParam( "paramValue",
											contractParameterPref.isRead() ? ( entityAttrText != null ? entityAttrText.getValue() : "" ) : "" );
							break;
						case TYPE_DATE:
							// The current time is also the fallback value when the date cannot be
							// read or none is stored.
							Calendar now = new GregorianCalendar();
							// Проверка прав на чтение параметра(даты)
							setResultParam( "paramValue", contractParameterPref.isRead() ?
													 contractDao.optContractParameterDate( contractId, parameterId ).map( EntityAttrDate::getValue ).
															 orElse( now.getTime() )
													 : now.getTime() );
							// The current year is rounded down to a multiple of 25, e.g. 1990
							// gives 1990 - 15 = 1975.
							setResultParam( "dateParamYear", now.get( Calendar.YEAR ) - now.get( Calendar.YEAR ) % 25 );
							break;
						case TYPE_FLAG:
							// The flag reaches the page as "on" or "off". A missing value counts
							// as false and gives "off", and an unreadable flag gives an empty
							// string.
							setResultParam( "paramValue",
											contractParameterPref.isRead() ?
													 ( contractDao.getContractParameterBoolean( contractId, parameterId, false ) ? "on" : "off" )
													 : "" );
							break;
						case TYPE_LIST:
							EntityAttrList attrList = (EntityAttrList)context.getService( ContractService.class, 0 ).contractParameterGet( contractId, parameterId );
							// Becomes -1 ("not set") when reading is not allowed or nothing is
							// stored. The lambda below also reads id, so it must stay effectively
							// final.
							int id = contractParameterPref.isRead() ? attrList != null ? attrList.getValue() : -1 : -1;
							setResultParam( "paramValue", id );
							// The custom text is sent separately; update() stores it only when the
							// chosen id is 0.
							setResultParam( "paramCustomValue", contractParameterPref.isRead() ? attrList != null ? attrList.getCustomValue() : "" : "" );

							List<ContractParameterListItem> items = context.getDirectory( ContractParameterListItem.class, parameterId ).list();
							// Items are sorted in place by their GUI title, while the entries
							// built below use the plain title.
							items.sort( (a, b) -> a.getGuiTitle().compareTo( b.getGuiTitle() ) );

							List<IdTitle> paramListValues = new ArrayList<>();
							// The choices are framed by -1 for "not set" at the start and 0 for a
							// custom value at the end.
							paramListValues.add( new IdTitle( -1, "не установлено" ) );
							items.forEach( listItem -> {
								// Items no longer in use are left out, unless one is the stored
								// value, so a current selection stays visible.
								if( listItem.isInUse() || listItem.getId() == id )
									paramListValues.add( new IdTitle( listItem.getId(), listItem.getTitle() ) );
							} );
							paramListValues.add( new IdTitle( 0, "&lt;свое значение&gt;" ) );
							setResultParam( "paramListValues", paramListValues );
							break;

						case TYPE_EMAIL:
							List<String[]> emails = new ArrayList<>();
							contractDao.getContractParameterEmail( contractId, parameterId ).ifPresent( attrEmail ->
							{
								String[] emailData;
								for( EntityAttrEmail.EmailContact email : attrEmail.getContactList() )
								{
									// Contacts with a blank address are left out of the list
									// passed to the page.
									if( email.getAddress().trim().isEmpty() )
										continue;

									emailData = new String[] { email.getAddress(), email.getName() };
									// Without read permission the address is masked and the name
									// is replaced by PARAM_HIDDEN_VALUE.
									if( !contractParameterPref.isRead() )
									{
										emailData[0] = Utils.maskEmail( emailData[0] );
										emailData[1] = PARAM_HIDDEN_VALUE;
									}
									emails.add( emailData );
								}
							} );
							// When index points at an existing entry, its address and name prefill
							// the editor; otherwise only the full list is sent.
							if( index > -1 && index < emails.size() )
							{
								setResultParam( "paramIndex", index );
								setResultParam( "paramValue", emails.get( index )[0] );
								setResultParam( "paramName", emails.get( index )[1] );
							}
							setResultParam( "emails", emails );
							break;

						case TYPE_PHONE:
							List<String[]> phones = new ArrayList<>();
							contractDao.getContractParameterPhone( contractId, parameterId ).ifPresent( attrPhone ->
							{
								// Each unformatted number is rendered with the formats from the
								// setup key phones.formats.
								String formats = setup.get( "phones.formats" );
								attrPhone.getContactList().forEach( phone ->
								{
									String[] phoneData = { phone.toPhoneUnformatted(), phone.getComment() };
									phoneData[0] = PhoneUtils.phoneToFormat( formats, phoneData[0] );
									// Masking is applied to the already formatted number.
									if( !contractParameterPref.isRead() )
									{
										phoneData[0] = Utils.maskPhoneNumber( phoneData[0], 4, 3 );
										phoneData[1] = PARAM_HIDDEN_VALUE;
									}
									phones.add( phoneData );
								} );
							} );
							if( index > -1 && index < phones.size() )
							{
								setResultParam( "paramIndex", index );
								setResultParam( "paramValue", phones.get( index )[0] );
								setResultParam( "paramName", phones.get( index )[1] );
							}
							setResultParam( "phones", phones );
							break;
					}
				}
			}
		}
		// The JSP name is built from the type id, so each type has its own editor page, including
		// the unknown type.
		requestDispatcher( moduleName, "paramEditor_" + parameterPrefType.getId() );
	}

	/** Обновление информации о параметре */
	public void update()
		throws Exception
	{
		// Default success reply that points back to the list view; the error branches below
		// replace its text and set the close action.
		ActionMessage message = new ActionMessage( "parametersRoot", "list", "parametersQuery", "Параметр сохранен" );

		try( ContractDao contractDao = new ContractDao( con, userId ) )
		{
			int parameterId = req.getInt( "paramId", -1 );
			// paramId is added to the reply query so that the returned view refers to the same
			// parameter.
			message.getQueryParamList().add( new KeyValue( "paramId", String.valueOf( parameterId ) ) );

			// Write permission is read from the group attribute directory, not from the preference
			// used by showEditor().
			ContractParameterGroupAttr attr = getAttrDirectory().get( parameterId );
			if( attr != null )
			{
				// Without customer write permission nothing is stored, yet the default success
				// message is still sent and the comment is still recomputed.
				if( attr.isCustomerWrite() )
				{
					String paramValue = req.get( "paramValue" );

					// The stored type code is mapped to the enum. A type with no case here, such
					// as a separator, changes nothing.
					switch( EntitySpecAttrType.optEntitySpecAttrType( attr.getType() ).get() )
					{
						case TEXT:
							// A missing value is treated as empty, and an empty value deletes the
							// stored parameter instead of saving an empty string.
							if( paramValue == null )
								paramValue = "";

							if( Utils.isEmptyString( paramValue ) )
								contractDao.deleteContractParameter( contractId, parameterId );
							else
							{
								// Listeners can veto the new text through the before-change event.
								// A non-blank error stops the save with a BGMessageException that
								// carries that text.
								ContractParamBeforeChangeEvent checkEvent = new ContractParamBeforeChangeEvent( userId, contractId, parameterId,
																												paramValue );
								checkEvent = EventProcessor.getInstance().request( checkEvent );
								if( Utils.notBlankString( checkEvent.getError() ) )
									throw new BGMessageException( checkEvent.getError() );

								contractDao.updateContractParameter( contractId, new EntityAttrText( contractId, parameterId, paramValue ) );
							}
							// Published after commit for both the delete and the save, with user
							// id -1.
							context.publishAfterCommit( new ContractParamChangedEvent( -1, contractId, parameterId, paramValue ) );
							break;

						case BOOLEAN:
							// An unchecked checkbox sends no value, so null means off; only the
							// exact value "on" stores true.
							if( paramValue == null )
								paramValue = "off";

							contractDao.updateContractParameter( contractId, new EntityAttrBoolean( contractId, parameterId,
																									paramValue.equals( "on" ) ) );
							context.publishAfterCommit( new ContractParamChangedEvent( -1, contractId, parameterId, paramValue ) );
							break;

						case LIST:
							// -1 clears the value, 0 takes the text from paramCustomValue, and
							// other ids select a list item. The change event carries null when the
							// id is below 0.
							int idValue = req.getInt( "paramValue", -1 );
							EntityAttrList attrList = new EntityAttrList( contractId, parameterId, idValue, "" );
							attrList.setCustomValue( idValue == 0 ? req.get( "paramCustomValue" ) : "" );

							context.getService( ContractService.class, 0 ).contractParameterListUpdate( contractId, attrList );
							context.publishAfterCommit( new ContractParamChangedEvent( -1, contractId, parameterId, idValue > -1 ? attrList : null ) );
							break;

						case EMAIL:
							// Email, phone and date use a command parameter; values other than
							// "update" and "delete" change nothing.
							switch( req.get( "command" ) )
							{
								case "update":
									updateParamEmail( parameterId, message, contractDao );
									break;
								case "delete":
									deleteParamEmail( parameterId, message, contractDao );
									break;
							}
							break;

						case PHONE:
							switch( req.get( "command" ) )
							{
								case "update":
									updateParamPhone( parameterId, message, contractDao );
									break;
								case "delete":
									deleteParamPhone( parameterId, message, contractDao );
									break;
							}
							break;

						case DATE:
							switch( req.get( "command" ) )
							{
								case "update":
									updateParamDate( parameterId, message, contractDao );
									break;
								case "delete":
									deleteParamDate( parameterId, message, contractDao );
									break;
							}
							break;
					}
				}
			}
			else
			{
				message.setOnClose( "close" );
				message.setError( "Параметр не найден [#" + parameterId + "]" );
			}
		}

		//обновление комментария договора
		new CommentPatternManager( con ).updateContractComment( contractId );

		// Every outcome, success or error, is shown through the shared popup page.
		setResultParam( "message", message );
		requestDispatcher( "include", "popup_message" );
	}

	/** Обновление информации о параметре типа "email" */
	private void updateParamEmail( int parameterId, ActionMessage message, ContractDao contractDao )
		throws BGException
	{
		// Starts from an empty attribute when none is stored, so the first address creates the
		// parameter.
		EntityAttrEmail attrEmail = contractDao.getContractParameterEmail( contractId, parameterId )
				.orElse( new EntityAttrEmail( contractId, parameterId ) );
		List<EntityAttrEmail.EmailContact> contacts = attrEmail.getContactList();

		int index = req.getInt( "index", -1 );

		try
		{
			// The default "" + 1 is "1", which fails the pattern below, so a missing value gives
			// the format error.
			String value = req.get( "value", "" + 1 );
			String name = req.get( "name", "" ).replace( "\n", "" );

			if( !value.matches( "^[^@]{2,}@[^@]{5,}$" ) )
				throw new BGException( "Неправильный формат адреса" );

			// A valid index replaces that contact in the stored order; any other index appends a
			// new one.
			if( index > -1 && index < contacts.size() )
				contacts.set( index, new EntityAttrEmail.EmailContact( name, value ) );
			else
				contacts.add( new EntityAttrEmail.EmailContact( name, value ) );

			contractDao.updateContractParameter( contractId, attrEmail );
			context.publishAfterCommit( new ContractParamChangedEvent( -1, contractId, parameterId, attrEmail ) );
		}
		catch( Exception ex )
		{
			// Validation and save errors are turned into the popup error instead of propagating,
			// so update() still recomputes the comment.
			message.setOnClose( "close" );
			message.setError( ex.getLocalizedMessage() );
		}
	}

	/** Удаление информации о параметре типа "email" */
	private void deleteParamEmail( int parameterId, ActionMessage message, ContractDao contractDao )
		throws BGException
	{
		Optional<EntityAttrEmail> attrEmail = contractDao.getContractParameterEmail( contractId, parameterId );
		if( attrEmail.isPresent() )
		{
			List<EntityAttrEmail.EmailContact> contacts = attrEmail.get().getContactList();

			int index = req.getInt( "index", -1 );
			if( index > -1 && index < contacts.size() )
			{
				// Removing the last contact deletes the whole parameter rather than storing an
				// empty list.
				contacts.remove( index );
				if( contacts.size() == 0 )
					contractDao.deleteContractParameter( contractId, parameterId );
				else
					contractDao.updateContractParameter( contractId, attrEmail.get() );

				// The event carries the shortened attribute, even when the parameter itself was
				// deleted.
				context.publishAfterCommit( new ContractParamChangedEvent( -1, contractId, parameterId, attrEmail.get() ) );
				message.setText( "Адрес удален" );
			}
			else
			{
				message.setOnClose( "close" );
				message.setError( "Адрес не найден [#" + index + "]" );
			}
		}
		else
		{
			message.setOnClose( "close" );
			message.setError( "Параметр не найден [#" + parameterId + "]" );
		}
	}

	/** Обновление информации о параметре типа "phone" */
	private void updateParamPhone( int parameterId, ActionMessage message, ContractDao contractDao )
		throws BGException
	{
		EntityAttrPhone attrPhone = contractDao.getContractParameterPhone( contractId, parameterId )
				.orElse( new EntityAttrPhone( contractId, parameterId ) );

		int index = req.getInt( "index", -1 );

		try
		{
			// All non-digits are stripped. The default "1" then fails the length check, so a
			// missing value is rejected.
			String value = req.get( "value", String.valueOf( 1 ) ).replaceAll( "[^0-9]", "" );
			String name = req.get( "name", "" ).trim().replace( "\n", "" );

			// The required digit count comes from the setup key phones.customLengthNumber, with 11
			// as the default.
			int len = setup.getInt( "phones.customLengthNumber", 11 );
			if( value.length() != len )
				throw new BGException( "Введите " + len + "-ти значный телефоный номер" );

			// A leading 8 becomes 7, e.g. "81112223344" becomes "71112223344"; the length is
			// unchanged.
			value = value.startsWith( "8" ) ? "7" + value.substring( 1 ) : value;

			// A valid index edits that contact in place. Otherwise the existing contacts are
			// copied into a new list, with a missing list treated as empty, and the new contact is
			// appended.
			if( index > -1 && index < attrPhone.getContactList().size() )
			{
				EntityAttrPhone.PhoneContact item = attrPhone.getContactList().get( index );
				item.setPhone( value );
				item.setComment( name );
			}
			else
			{
				List<EntityAttrPhone.PhoneContact> phoneContacts = new ArrayList<>();
				Optional.ofNullable( attrPhone.getContactList() ).ifPresent( a -> phoneContacts.addAll( a ) );
				phoneContacts.add( new EntityAttrPhone.PhoneContact( value, name ) );

				attrPhone.setContactList( phoneContacts );
			}

			contractDao.updateContractParameter( contractId, attrPhone );
			context.publishAfterCommit( new ContractParamChangedEvent( -1, contractId, parameterId, attrPhone ) );
		}
		catch( Exception ex )
		{
			message.setOnClose( "close" );
			message.setError( ex.getLocalizedMessage() );
		}
	}

	/** Удаление информации о параметре типа "phone" */
	private void deleteParamPhone( int parameterId, ActionMessage message, ContractDao contractDao )
		throws BGException
	{
		Optional<EntityAttrPhone> attrPhone = contractDao.getContractParameterPhone( contractId, parameterId );
		if( attrPhone.isPresent() )
		{
			int index = req.getInt( "index", -1 );

			List<EntityAttrPhone.PhoneContact> contacts = attrPhone.get().getContactList();
			if( index > -1 && index < contacts.size() )
			{
				// As with email, emptying the list deletes the parameter. Here the event then
				// carries null instead of the attribute.
				contacts.remove( index );
				if( contacts.size() == 0 )
					contractDao.deleteContractParameter( contractId, parameterId );
				else
					contractDao.updateContractParameter( contractId, attrPhone.get() );

				context.publishAfterCommit( new ContractParamChangedEvent( -1, contractId, parameterId, contacts.size() == 0 ? null : attrPhone.get() ) );

				message.setText( "Номер удален" );
			}
			else
			{
				message.setOnClose( "close" );
				// These outcomes are set as message text, not as errors.
				message.setText( "Номер не найден [#" + index + "]" );
			}
		}
		else
		{
			message.setOnClose( "close" );
			message.setText( "Параметр не найден [#" + parameterId + "]" );
		}
	}

	/** Обновление информации о параметре типа "date" */
	private void updateParamDate( int parameterId, ActionMessage message, ContractDao contractDao )
		throws BGException
	{
		// The date comes from paramValue, defaulting to null when absent.
		Date value = req.getDate( "paramValue", null );
		// The veto check runs before the null check, so listeners are also asked about a null
		// date.
		ContractParamBeforeChangeEvent checkEvent = new ContractParamBeforeChangeEvent( userId, contractId, parameterId, value );
		checkEvent = EventProcessor.getInstance().request( checkEvent );
		if( Utils.notBlankString( checkEvent.getError() ) )
			throw new BGMessageException( checkEvent.getError() );

		if( value != null )
		{
			contractDao.updateContractParameter( contractId, new EntityAttrDate( contractId, parameterId, value ) );
			// Dates also publish a comment-update event, and their change event carries the real
			// userId rather than -1.
			context.publishAfterCommit( new ContractCommentUpdateEvent( userId, contractId ) );
			context.publishAfterCommit( new ContractParamChangedEvent( userId, contractId, parameterId, value ) );
		}
		else
		{
			// A missing date throws instead of setting the popup error, so the exception leaves
			// update().
			throw new BGMessageException( "date = null" );
		}
	}

	/** Удаление информации о параметре типа "date" */
	private void deleteParamDate( int parameterId, ActionMessage message, ContractDao contractDao )
		throws BGException
	{
		// Deletion goes through the same veto with a null value before the row is removed.
		ContractParamBeforeChangeEvent checkEvent = new ContractParamBeforeChangeEvent( userId, contractId, parameterId, null );
		checkEvent = EventProcessor.getInstance().request( checkEvent );
		if( Utils.notBlankString( checkEvent.getError() ) )
			throw new BGMessageException( checkEvent.getError() );

		contractDao.deleteContractParameter( contractId, parameterId );
		context.publishAfterCommit( new ContractCommentUpdateEvent( userId, contractId ) );
		context.publishAfterCommit( new ContractParamChangedEvent( userId, contractId, parameterId, null ) );
	}

	/**
	 * Directory 0 of group attributes is shared by list() and update().
	 */
	private Directory<ContractParameterGroupAttr> getAttrDirectory()
			throws BGException
	{
		return context.getDirectory( ContractParameterGroupAttr.class, 0 );
	}
}
