/*
 * Shows and edits the parameters of the contract stored in the session as "contract_current".
 * execute lists every parameter the user may read or write, with its display value. The get/update
 * pairs serve email lists (Type3, EntityAttrEmail), phone lists (Type9, EntityAttrPhone) and
 * multi-lists (Type11, MultiListParamValues). Every entry point calls init first, which refreshes
 * parameterId and the contract for the current request. When a preference lacks the read right,
 * outgoing values are masked or replaced by PARAM_HIDDEN_VALUE, and the update methods turn such
 * placeholders back into the stored values.
 */
package seltevo.billing.server.contract.action.web;

import seltevo.billing.server.ActionResultContentType;
import seltevo.billing.server.admin.bean.ContractParameterGroupManager;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.PhoneUtils;
import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.MultiListParamValues;
import ru.seltevo.bgbilling.kernel.contract.param.server.bean.ContractParameterPrefDao;
import ru.seltevo.bgbilling.kernel.event.events.ContractParamChangedEvent;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;

public class ActionContractParameter extends AbstractAction
{
	/**
	 * Sent in place of a contact name or phone comment when read access is missing. The update
	 * methods compare incoming text to this exact string to keep the stored value, so changing it
	 * also changes what counts as "left untouched".
	 */
	private static final String PARAM_HIDDEN_VALUE = "< СКРЫТО >";
	/**
	 * Taken from the request parameter "parameterId", 0 when absent; each init call overwrites it.
	 */
	private int parameterId;
	/**
	 * Session attribute "contract_current"; execute does nothing when it is null.
	 */
	private Contract contract;
	/**
	 * Both DAOs below are created lazily by init on the action's connection and then reused for
	 * the action's lifetime.
	 */
	private ContractParameterPrefDao prefDao;
	private ContractParameterManager contractParameterManager;

	public ActionContractParameter()
	{
		super( "contract" );
		parameterId = 0;
		contract = null;
		prefDao = null;
		contractParameterManager = null;
	}

	public void execute() throws Exception
	{
		// init must run first: prefDao, contractParameterManager and contract are all read below.
		init();
		if( contract != null )
		{
			Set<Integer> ids = null;
			// Only a positive parameter group narrows the list; otherwise ids stays null and that
			// null is passed to the DAO as is.
			if( contract.getParamGroup() > 0 )
			{
				ContractParameterGroupManager pgm = new ContractParameterGroupManager( con );
				ids = pgm.getParameterSetInGroup( contract.getParamGroup() );
			}
			List<ContractParameterPref> groupList = prefDao.getContractParameterPrefList( ids );

			List<ContractParameterPref> showList = new ArrayList<ContractParameterPref>();
			Set<Integer> paramIds = new HashSet<Integer>();
			// Parameters with neither the read nor the write right are dropped, and paramIds
			// collects the ids of the kept ones so values are fetched only for shown parameters.
			for( ContractParameterPref contractParameterPref : groupList )
			{
				if( contractParameterPref.isRead() || contractParameterPref.isWrite() )
				{
					showList.add( contractParameterPref );
					paramIds.add( contractParameterPref.getId() );
				}
			}

			// try-with-resources closes the ContractDao once both maps are built.
			try( ContractDao contractDao = new ContractDao( con, userId ) )
			{
				// Plain text values per parameter id; the two loops below overwrite the entries
				// for email and flag attributes with display forms.
				Map<Integer, String> paramValue = contractParameterManager.getValuesForPids( paramIds, contractId );
				Map<Integer, EntityAttr> entityAttrMap = contractDao.getContractParameters( contractId, paramIds );

				for( Map.Entry<Integer, EntityAttr> entry : entityAttrMap.entrySet() )
				{
					if( entry.getValue() instanceof EntityAttrEmail )
					{
						String emails = ((EntityAttrEmail)entry.getValue()).toString().trim();
						emails = emails.replaceAll( "\n", "; " );
						emails = emails.replaceAll( "<", "&lt;" );
						emails = emails.replaceAll( ">", "&gt;" );
						paramValue.put( entry.getKey(), emails );
					}
				}

				for( Map.Entry<Integer, EntityAttr> entry : entityAttrMap.entrySet() )
				{
					if( entry.getValue() instanceof EntityAttrBoolean )
					{
						Boolean flagParamValue = ((EntityAttrBoolean)entry.getValue()).getValue();
						// A null flag keeps whatever text the manager returned; otherwise the
						// localized on/off label replaces it.
						if( flagParamValue != null )
							paramValue.put( entry.getKey(), flagParamValue ? "включено" : "выключено" );
					}
				}

				setResultParam( "paramList", showList );
				setResultParam( "paramValue", paramValue );
			}
		}
	}

	/**
	 * Returns the email contacts as [address, name] pairs plus title and rights; nothing is set
	 * when the preference does not exist.
	 */
	public void getParameterType3() throws Exception
	{
		init();

		ContractParameterPref contractParameterPref = prefDao.get( parameterId );

		if( contractParameterPref != null )
		{
			List<String[]> emails = new ArrayList<>();

			try( ContractDao contractDao = new ContractDao( con, -1 ) )
			{
				Optional<EntityAttrEmail> attrEmail = contractDao.getContractParameterEmail( contract.getId(), parameterId );
				if( attrEmail.isPresent() )
					for( EntityAttrEmail.EmailContact emailContact : attrEmail.get().getContactList() )
					{
						// Contacts whose address is blank after trimming are not sent at all.
						if( emailContact.getAddress().trim().isEmpty() )
						{
							continue;
						}
						String[] emailData = new String[2];
						emailData[0] = emailContact.getAddress();
						emailData[1] = emailContact.getName().trim();

						// Without the read right the address goes through Utils.maskEmail and the
						// name becomes the placeholder, which updateParameterType3 recognizes on
						// the way back.
						if( !contractParameterPref.isRead() )
						{
							emailData[0] = Utils.maskEmail( emailData[0] );
							emailData[1] = PARAM_HIDDEN_VALUE;
						}
						emails.add( emailData );
					}
			}

			setResultParam( "paramValue", emails );
			setResultParam( "paramTitle", contractParameterPref.getTitle() );
			setResultParam( "paramRead", contractParameterPref.isRead() );
			setResultParam( "paramWrite", contractParameterPref.isWrite() );
		}
	}

	/**
	 * Runs only for an existing writable preference. The request text has one contact per line and
	 * tab-separated fields: index, address, name. The result list replaces the stored one, so
	 * contacts that are not sent are removed.
	 */
	public void updateParameterType3() throws BGException, SQLException
	{
		init();

		ContractParameterPref contractParameterPref = prefDao.get( parameterId );
		if( contractParameterPref != null && contractParameterPref.isWrite() )
		{
			List<String[]> updateEmails = new ArrayList<>();
			String parameterValue = req.get( "parameterValue" );

			if( parameterValue != null )
			{
				for( String splits : parameterValue.split( "\n" ) )
				{
					// String.split drops trailing empty strings, so a line with an empty name
					// yields two fields and is then ignored by the length check below.
					updateEmails.add( splits.split( "\t" ) );
				}
			}

			try( ContractDao contractDao = new ContractDao( con, 0 ) )
			{
				// With nothing stored, an empty attribute is used, so only "-1" rows can produce
				// contacts.
				EntityAttrEmail attrEmail = contractDao.getContractParameterEmail( contract.getId(), parameterId )
						.orElse( new EntityAttrEmail( contract.getId(), parameterId ) );

				List<EntityAttrEmail.EmailContact> resultContacts = new ArrayList<>();

				for( String[] emailData : updateEmails )
				{
					if( emailData.length == 3 )
					{
						if( "-1".equals( emailData[0] ) )
						{
							resultContacts.add( new EntityAttrEmail.EmailContact( emailData[1], emailData[2] ) );
						}
						else
						{
							int index = Utils.parseInt( emailData[0], -1 );
							if( index >= 0 && index < attrEmail.getContactList().size() )
							{
								EntityAttrEmail.EmailContact contact = attrEmail.getContactList().get( index );
								// Without the read right the client only saw masked data: an
								// address containing '*' is replaced by the stored address and the
								// placeholder name by the stored name.
								if( !contractParameterPref.isRead() )
								{
									if( emailData[1].indexOf( '*' ) > -1 )
									{
										emailData[1] = contact.getAddress();
									}
									if( PARAM_HIDDEN_VALUE.equals( emailData[2] ) )
									{
										emailData[2] = contact.getName();
									}
								}
								resultContacts.add( new EntityAttrEmail.EmailContact( emailData[1], emailData[2] ) );
							}
						}
					}
				}

				attrEmail.setContactList( resultContacts );

				// An empty result deletes the parameter and publishes a change event with a null
				// value; otherwise the list is saved and the event carries the new attribute.
				// publishAfterCommit defers both events until the transaction commits.
				if( resultContacts.isEmpty() )
				{
					contractDao.deleteContractParameter( contract.getId(), parameterId );
					context.publishAfterCommit( new ContractParamChangedEvent( -1, this.contractId, this.parameterId, null ) );
				}
				else
				{
					contractDao.updateContractParameter( contract.getId(), attrEmail );
					context.publishAfterCommit( new ContractParamChangedEvent( -1, this.contractId, this.parameterId, attrEmail ) );
				}

				setResultParam( "paramId", this.parameterId );
				setResultParam( "paramType", contractParameterPref.getType().getId() );
				// The saved list is returned HTML-escaped only with the read right, otherwise as
				// an empty string.
				setResultParam( "paramValue", contractParameterPref.isRead() ? attrEmail.toString().replace( "<", "&lt;" ).replace( ">", "&gt;" ) : "" );
			}
		}
	}

	/**
	 * Returns the phones as [formatted number, comment] pairs together with title, rights and the
	 * "phones.formats" setting (empty when unset) as prefixs.
	 */
	public void getParameterType9() throws Exception
	{
		init();

		ContractParameterPref contractParameterPref = prefDao.get( parameterId );

		if( contractParameterPref != null )
		{
			setResultParam( "paramTitle", contractParameterPref.getTitle() );
			setResultParam( "paramRead", contractParameterPref.isRead() );
			setResultParam( "paramWrite", contractParameterPref.isWrite() );
			setResultParam( "prefixs", setup.get( "phones.formats", "" ) );

			List<String[]> phones = new ArrayList<>();

			try( ContractDao contractDao = new ContractDao( con, 0 ) )
			{
				Optional<EntityAttrPhone> attrPhone = contractDao.getContractParameterPhone( contract.getId(), parameterId );
				if( attrPhone.isPresent() )
				{
					String formats = setup.get( "phones.formats" );

					attrPhone.get().getContactList().forEach( contact -> {
						String[] phoneData = new String[2];
						// Each stored number is rebuilt through PhoneUtils.phoneToFormat with the
						// configured formats.
						phoneData[0] = PhoneUtils.phoneToFormat( formats, contact.toPhoneUnformatted() );

						if( contractParameterPref.isRead() )
						{
							phoneData[1] = contact.getComment();
						}
						else
						{
							// Without the read right the formatted number goes through
							// Utils.maskPhoneNumber and the comment becomes the placeholder.
							phoneData[0] = Utils.maskPhoneNumber( phoneData[0], 4, 2 );
							phoneData[1] = PARAM_HIDDEN_VALUE;
						}
						phones.add( phoneData );
					} );
				}
			}

			setResultParam( "paramValue", phones );
		}
	}

	/**
	 * Same line format as updateParameterType9's email counterpart: index, number, comment
	 * separated by tabs, one phone per line, and the result replaces all stored phones.
	 */
	public void updateParameterType9() throws BGException, SQLException
	{
		init();
		ContractParameterPref contractParameterPref = prefDao.get( parameterId );
		if( contractParameterPref != null && contractParameterPref.isWrite() )
		{
			try( ContractDao contractDao = new ContractDao( con, 0 ) )
			{
				List<String[]> updatePhones = new ArrayList<>();
				String parameterValue = req.get( "parameterValue" );
				if( parameterValue != null )
				{
					for( String splits : parameterValue.split( "\n" ) )
					{
						updatePhones.add( splits.split( "\t" ) );
					}
				}
				Optional<EntityAttrPhone> attrPhone = contractDao.getContractParameterPhone( contract.getId(), parameterId );

				List<EntityAttrPhone.PhoneContact> currentPhones = attrPhone.map( EntityAttrPhone::getContactList ).orElse( new ArrayList<>() );
				// Required digit count for a number, 11 unless "phones.customLengthNumber" sets
				// another.
				int phoneNumberLength = setup.getInt( "phones.customLengthNumber", 11 );
				List<EntityAttrPhone.PhoneContact> resultPhones = new ArrayList<>();

				for( String[] phoneData: updatePhones ) {
					if( phoneData.length == 3 )
					{
						if( "-1".equals( phoneData[0] ) )
						{
							// Non-digits are stripped before the length check, e.g. "+7 (912)
							// 345-67-89" gives "79123456789", which is accepted at length 11; a
							// new phone of any other length is dropped.
							String phoneNumber = phoneData[1].replaceAll("[^\\d]", "");

							if( phoneNumber.length() == phoneNumberLength)
							{
								resultPhones.add( new EntityAttrPhone.PhoneContact( phoneNumber, phoneData[2] ) );
							}
						}
						else
						{
							// The sent index is compared with each stored position. An unparsable
							// index becomes -1 and matches none, so the row is dropped.
							for( int index = 0; index < currentPhones.size(); index++ )
							{
								if( Utils.parseInt( phoneData[0], -1 ) == index )
								{
									String phoneNumber = phoneData[1].replaceAll("[^\\d]", "");
									EntityAttrPhone.PhoneContact phoneContact = currentPhones.get( index );

									// The stored number changes only when the new digits have the
									// required length, and without the read right only when the
									// text has no '*'. Otherwise the contact keeps its old number
									// but stays in the list.
									if( (!contractParameterPref.isRead() && phoneData[1].indexOf( '*' ) == -1) || contractParameterPref.isRead() )
									{
										if( phoneNumber.length() == phoneNumberLength )
										{
											phoneContact.setPhone( phoneNumber );
										}
									}

									// The comment is taken unless the user lacks the read right
									// and sent back the placeholder.
									if( (!contractParameterPref.isRead() && !PARAM_HIDDEN_VALUE.equals( phoneData[2] )) || contractParameterPref.isRead() )
									{
										phoneContact.setComment( phoneData[2] );
									}
									// The stored PhoneContact object itself is edited and reused
									// here.
									resultPhones.add( phoneContact );
									break;
								}
							}
						}
					}
				}

				EntityAttrPhone phone = new EntityAttrPhone( contractId, parameterId );
				phone.setContactList( resultPhones );
				// No phones left deletes the parameter; otherwise the new list is saved. Either
				// way a change event is published after commit.
				if( resultPhones.size() == 0)
				{
					contractDao.deleteContractParameter( contract.getId(), parameterId );
					context.publishAfterCommit( new ContractParamChangedEvent( -1, this.contractId, this.parameterId, null ) );
				}
				else
				{
					contractDao.updateContractParameter( contract.getId(), phone );
					context.publishAfterCommit( new ContractParamChangedEvent( -1, this.contractId, this.parameterId, phone ) );
				}

				setResultParam( "paramId", parameterId );
				setResultParam( "paramType", contractParameterPref.getType().getId() );
				// Without the read right the placeholder is returned instead of the saved phones.
				setResultParam( "paramValue", contractParameterPref.isRead() ? phone.toString() : PARAM_HIDDEN_VALUE );
			}
		}
	}

	/**
	 * Returns the selected ids, custom value and all selectable values of a multi-list parameter,
	 * plus title and rights.
	 */
	public void getParameterType11() throws BGException, SQLException
	{
		init();
		ContractParameterPref contractParameterPref = prefDao.get( parameterId );
		if( contractParameterPref != null )
		{
			setResultParam( "paramTitle", contractParameterPref.getTitle() );
			setResultParam( "paramRead", contractParameterPref.isRead() );
			setResultParam( "paramWrite", contractParameterPref.isWrite() );

			MultiListParamValues multiListParamValue = contractParameterManager.getMultiListParamValues( contract.getId(), parameterId );
			// Убираем из списка Не задано
			String paramValue = multiListParamValue != null ? multiListParamValue.getIdValue() : null;
			if( !Utils.isEmptyString( paramValue ) )
			{
				// For example "-1;3;5" becomes "3;5".
				paramValue = paramValue.replaceAll( "-1;", "" );
			}

			// "-1" and an empty custom value are sent when read access is missing or nothing is
			// stored.
			setResultParam( "paramValue", (contractParameterPref.isRead() && multiListParamValue != null) ? paramValue : "-1" );
			setResultParam( "paramCustomValue", (contractParameterPref.isRead() && multiListParamValue != null) ? multiListParamValue.getCustomValue() : "" );
			setResultParam( "paramValues", contractParameterManager.getMultiListValues( parameterId ) );
		}
	}

	public void updateParameterType11() throws BGException, SQLException
	{
		init();
		ContractParameterPref contractParameterPref = prefDao.get( parameterId );
		if( contractParameterPref != null && contractParameterPref.isWrite() )
		{
			String idValue = req.get( "parameterValue" );
			if( !Utils.isEmptyString( idValue ) )
			{
				// Commas become semicolons before parsing, e.g. "3,5" becomes "3;5".
				idValue = idValue.replaceAll( "\\,", ";" );
			}
			String customValue = req.get( "parameterCustomValue" );

			// Empty input leaves the corresponding part of this object unset, and it is still
			// written below.
			MultiListParamValues multiListParamValues = new MultiListParamValues();
			if( !Utils.isEmptyString( idValue ) )
			{
				multiListParamValues.parseValue( idValue );
			}

			if( !Utils.isEmptyString( customValue ) )
			{
				multiListParamValues.parseCustomValue( customValue );
			}

			contractParameterManager.updateMultiListParameterAndItems( contract.getId(), parameterId, multiListParamValues, -1 );
			context.publishAfterCommit( new ContractParamChangedEvent( -1, this.contractId, this.parameterId, multiListParamValues ) );

			// The stored state is read back so the response shows what was actually saved.
			multiListParamValues = contractParameterManager.getMultiListParamValues( contract.getId(), parameterId );

			setResultParam( "paramId", parameterId );
			// An empty string result is normalized to "", and the value is sent only with the read
			// right.
			String multiListValue = Utils.isEmptyString( multiListParamValues.toStringValue() ) ? "" : multiListParamValues.toStringValue();
			setResultParam( "paramValue", contractParameterPref.isRead() ? multiListValue : "" );
			setResultParam( "paramType", contractParameterPref.getType().getId() );
		}
	}

	/**
	 * Shared setup for every entry point.
	 */
	private void init()
	{
		// Without a "ct" request parameter the result content type defaults to jsp.
		if( context.getRequest().getParameter( "ct" ) == null )
		{
			setResultParam( "contentType", ActionResultContentType.jsp );
		}
		if( contractParameterManager == null )
		{
			contractParameterManager = new ContractParameterManager( con );
		}
		if( prefDao == null )
		{
			prefDao = new ContractParameterPrefDao( con );
		}
		// parameterId and contract are re-read on each call so they always match the current
		// request and session.
		parameterId = req.getInt( "parameterId", 0 );
		contract = (Contract)context.getRequest().getSession().getAttribute( "contract_current" );
	}
}
