/*
 * Exposes customer operations as a web service endpoint, mostly by delegating each call to a
 * CustomerDao built on the connection from AbstractService. Updates of parameters, contacts and
 * bank data, and customer creation and deletion, publish a CustomerChangedEvent,
 * CustomerCreatedEvent or CustomerDeletedEvent through the shared EventProcessor. Links between
 * contracts and customers are time-bound, and parameter lookup, customer creation and email lookup
 * resolve them at LocalDateTime.now(). Several results are returned as JSON text rather than
 * beans.
 */
package ru.seltevo.bgbilling.kernel.customer.server.service;

import seltevo.billing.server.contract.bean.CommentPatternManager;

import jakarta.jws.WebService;

import java.sql.Connection;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerAccount;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerContract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerLink;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerPropertyParam;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.customer.CustomerDao;
import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerContactType;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerEmployee;
import ru.seltevo.bgbilling.kernel.customer.common.service.CustomerService;
import ru.seltevo.bgbilling.kernel.customer.server.event.CustomerChangedEvent;
import ru.seltevo.bgbilling.kernel.customer.server.event.CustomerCreatedEvent;
import ru.seltevo.bgbilling.kernel.customer.server.event.CustomerDeletedEvent;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.PeriodWithTime;
import ru.seltevo.common.model.SearchResult;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.customer.common.service.CustomerService")
public class CustomerServiceImpl
	extends AbstractService
	implements CustomerService
{
	@Override
	public List<CustomerEmployee> customerEmployeeList( int customerId )
		throws Exception
	{
		// Each method builds its own CustomerDao on getConnection(); no DAO is kept between calls.
		CustomerDao bean = new CustomerDao( getConnection() );
		return bean.customerEmployeeList( customerId );
	}

	@Override
	public String customerEmployeeUpdate( int customerId, CustomerEmployee customerEmployee )
		throws Exception
	{
		CustomerDao bean = new CustomerDao( getConnection() );
		return bean.customerEmployeeUpdate( customerId, customerEmployee, userId );
	}

	@Override
	public String customerEmployeeDelete( int customerId, String customerEmployeeUUID )
		throws Exception
	{
		CustomerDao bean = new CustomerDao( getConnection() );
		return bean.customerEmployeeDelete( customerId, customerEmployeeUUID, userId );
	}

	@Override
	public Customer customerByAccount( long customerAccountId )
		throws Exception
	{
		CustomerDao bean = new CustomerDao( getConnection() );
		return bean.customerByCustomerAccount( customerAccountId );
	}

	@Override
	public SearchResult<Customer> searchCustomerList( Customer.CustomerType type, List<KeyValue> filter, Page page, String[] sort )
		throws Exception
	{
		// The SearchResult carries the paging and sort request into the DAO, which fills it in
		// place; the same object is then returned.
		var result = new SearchResult<Customer>( page, sort );

		CustomerDao bean = new CustomerDao( getConnection() );
		bean.searchCustomer( result, type, filter );

		return result;
	}

	@Override
	public List<CustomerAccount> customerAccounts( int customerId )
		throws Exception
	{
		CustomerDao bean = new CustomerDao( getConnection() );
		return bean.customerAccounts( customerId );
	}

	@Override
	public CustomerAccount customerAccountAdd( int customerId, long customerAccountId )
		throws Exception
	{
		CustomerDao bean = new CustomerDao( getConnection() );
		return bean.customerAccountAdd( customerId, customerAccountId, userId );
	}

	@Override
	public void customerAccountSet( int customerId, int contractId, long customerAccountId )
		throws Exception
	{
		CustomerDao bean = new CustomerDao( getConnection() );
		bean.customerAccountSet( customerId, contractId, customerAccountId );
	}

	@Override
	public void customerAccountDelete( int customerId, long customerAccountId )
		throws Exception
	{
		CustomerDao bean = new CustomerDao( getConnection() );
		bean.customerAccountDelete( customerId, customerAccountId );
	}

	@Override
	public String customerParameterGet( int contractId )
		throws Exception
	{
		// Stays an empty object, serialised as {}, when the contract is not found.
		var result = new JSONObject();

		try( var contractDao = new ContractDao( getConnection(), contractId ) )
		{
			Contract contract = contractDao.get( contractId );
			if( contract != null )
			{
				// A person type of 0 is reported as "f", and any other value as "u".
				result.put( "personType", contract.getPersonType() == 0 ? "f" : "u" );
				result.put( "domainId", contract.getDomainId() );

				final CustomerDao bean = new CustomerDao( getConnection() );

				// Customer keys are added only when a link is active at this moment; otherwise the
				// result holds just personType and domainId.
				final Optional<CustomerLink> customerLinkOptional = bean.getCustomerLink( contractId, LocalDateTime.now() );
				if( customerLinkOptional.isPresent() )
				{
					final int customerId = customerLinkOptional.get().getCustomerId();
					result.put( "customerId", customerId );
					result.put( "customerAccount", customerLinkOptional.get().getCustomerAccount() );
					// Only the nested "customer" object of the DAO's JSON is copied; optJSONObject
					// gives null if it is missing, and put then leaves the key out.
					result.put( "customer", bean.getCustomerDataJson( customerId ).optJSONObject( "customer" ) );
				}
			}
		}

		return result.toString();
	}

	@Override
	public String customerParameterUpdate( int customerId, String paramPath, String value )
		throws Exception
	{
		final Connection con = getConnection();
		final CustomerDao bean = new CustomerDao( con );
		// The DAO update runs first; the event and the comment refresh below happen only if it
		// returns without throwing.
		String result = bean.updateCustomerFieldValue( customerId, paramPath, value, userId );

		EventProcessor.getInstance().publish( new CustomerChangedEvent( customerId, userId, paramPath, value ) );

		// Contracts linked to the customer at the current moment have their comments recomputed
		// through CommentPatternManager on the same connection.
		final List<CustomerContract> customerContracts = bean.getCustomerContracts( customerId, LocalDateTime.now() );

		if( !customerContracts.isEmpty() )
		{
			final CommentPatternManager commentPatternManager = new CommentPatternManager( con );

			// A failure on one contract is logged and skipped, so the remaining contracts are
			// still processed and the method still returns the DAO result.
			customerContracts.forEach( contract -> {
				try
				{
					commentPatternManager.updateContractComment( contract.getContractId() );
				}
				catch( Exception e )
				{
					logError( e );
				}
			} );
		}

		return result;
	}

	@Override
	public String customerContactUpdate( int customerId, CustomerContactType type, String value )
		throws Exception
	{
		final CustomerDao bean = new CustomerDao( getConnection() );
		final String result = bean.updateCustomerContact( customerId, type, value, userId );
		// The contact type's key serves as the changed-parameter path in the event.
		EventProcessor.getInstance().publish( new CustomerChangedEvent( customerId, userId, type.key, value ) );
		return result;
	}

	@Override
	public String customerBankUpdate( int customerId, String value )
		throws Exception
	{
		final CustomerDao bean = new CustomerDao( getConnection() );
		final String result = bean.updateCustomerBank( customerId, value, userId );
		// Bank changes are reported under the fixed path "/customer/bank".
		EventProcessor.getInstance().publish( new CustomerChangedEvent( customerId, userId, "/customer/bank", value ) );
		return result;
	}

	@Override
	public int customerNewSet( int contractId )
		throws Exception
	{
		final CustomerDao customerDao = new CustomerDao( getConnection() );
		{
			// If a customer is already linked to the contract now, that id is returned and nothing
			// is created, so repeated calls do not create duplicates while the link lasts.
			final Optional<CustomerLink> customerLinkOptional = customerDao.getCustomerLink( contractId, LocalDateTime.now() );
			if( customerLinkOptional.isPresent() )
			{
				return customerLinkOptional.get().getCustomerId();
			}
		}
		try( ContractDao contractDao = new ContractDao( getConnection(), userId ) )
		{
			Contract contract = contractDao.get( contractId );
			if( contract == null )
			{
				// An unknown contract yields 0 instead of an exception.
				return 0;
			}

			// Person type 0 creates a FIZ_CUSTOMER, and any other value a JUR_CUSTOMER.
			final int newCustomerId = customerDao.getNewCustomerId( contract.getPersonType() == 0 ? Customer.CustomerType.FIZ_CUSTOMER : Customer.CustomerType.JUR_CUSTOMER );

			EventProcessor.getInstance().publish( new CustomerCreatedEvent( newCustomerId, userId ) );

			// The link starts now and has a null end, so it stays open.
			final CustomerLink customerLink = CustomerLink.builder()
					.setContractId( contractId )
					.setCustomerId( newCustomerId )
					.setPeriod( new PeriodWithTime( LocalDateTime.now(), null ) )
					.build();
			customerDao.addCustomerLink( customerLink );

			return newCustomerId;
		}
	}

	@Override
	public void customerDelete( int customerId )
		throws Exception
	{
		final CustomerDao bean = new CustomerDao( getConnection() );
		final Customer customer = bean.getCustomer( customerId );
		// Deletion is refused with a BGMessageException while the customer has any contracts; the
		// delete event is published only after deleteCustomer returns.
		if( customer.getContractCount() > 0 )
		{
			throw new BGMessageException( "К клиенту привязанны договора" );
		}

		bean.deleteCustomer( customerId );

		EventProcessor.getInstance().publish( new CustomerDeletedEvent( customerId, userId ) );
	}

	@Override
	public String customerSearch( Customer.CustomerType customerType, String value )
		throws Exception
	{
		if( value == null || value.isBlank() )
		{
			// Null or blank input returns the JSON text of an empty array without touching the
			// database.
			return "[]";
		}
		JSONArray result = new JSONArray();

		final CustomerDao customerDao = new CustomerDao( getConnection() );

		// Patterns are tested in order on the trimmed value; input matching none of them, such as
		// a 12-digit value for JUR_CUSTOMER, returns "[]".
		value = value.trim();
		if( customerType == Customer.CustomerType.JUR_CUSTOMER && value.matches( "^([0-9]{10}|[0-9]{10})$" ) )
		{
			result = customerDao.searchByKey( Customer.CustomerType.JUR_CUSTOMER, Customer.Keys.INN.key(), value );
		}
		else if( customerType == Customer.CustomerType.FIZ_CUSTOMER && value.matches( "^[0-9]{12}$" ) )
		{
			// Twelve digits for FIZ_CUSTOMER are searched as INN; this test runs before the
			// six-digit passport test.
			result = customerDao.searchByKey( Customer.CustomerType.FIZ_CUSTOMER, Customer.Keys.INN.key(), value );
		}
		else if( customerType == Customer.CustomerType.FIZ_CUSTOMER && value.matches( "^[0-9]{6}$" ) )
		{
			// Six digits alone are taken as a passport number.
			result = customerDao.searchByKey( Customer.CustomerType.FIZ_CUSTOMER, Customer.CustomerFizDocument.PASSPORT_RF_NUMBER.key(), value );
		}
		else if( customerType == Customer.CustomerType.FIZ_CUSTOMER && value.matches( "^[0-9]{4}\\s*[0-9]{6}$" ) )
		{
			// Four digits, optional whitespace, then six digits: "4510 123456" and "4510123456"
			// both give series "4510" and number "123456", since the number is always the last six
			// characters. A ten-digit FIZ_CUSTOMER value therefore lands here.
			final String passportSerial = value.substring( 0, 4 );
			final String passportNumber = value.substring( value.length() - 6 );

			// Only the number goes to the DAO; the series is checked afterwards against each hit.
			result = customerDao.searchByKey( Customer.CustomerType.FIZ_CUSTOMER, Customer.CustomerFizDocument.PASSPORT_RF_NUMBER.key(), passportNumber );

			if( result.length() > 0 )
			{
				var resultFilter = new JSONArray();

				result.forEach( json -> {

					final var customer = (JSONObject) json;
					final String passport = customer.optString( "passport", "" );

					// A hit is kept when its "passport" string is longer than six characters and
					// starts with the series, so "4510123456" matches series "4510"; hits without
					// the field read as "" and are dropped.
					if( passport.length() > 6 && passport.startsWith( passportSerial ) )
					{
						resultFilter.put( customer );
					}
				} );

				result = resultFilter;
			}
		}
		return result.toString();
	}

	@Override
	public void customerLinkSet( int contractId, int customerId )
		throws Exception
	{
		new CustomerDao( getConnection() ).setCustomerLink( contractId, customerId, LocalDateTime.now() );
	}

	@Override
	public List<CustomerContract> customerContracts( int customerId, LocalDateTime finishDate )
		throws Exception
	{
		return new CustomerDao( getConnection() ).getCustomerContracts( customerId, finishDate );
	}

	@Override
	public boolean customerUnlinkContract( int contractId, LocalDateTime date )
		throws Exception
	{
		return new CustomerDao( getConnection() ).setCustomerUnlinkContract( contractId, date );
	}

	@Override
	public String customerParameterHistory( int customerId, String paramPath, int maxCount )
		throws Exception
	{
		return new CustomerDao( getConnection() ).getCustomerParameterHistory( customerId, paramPath, maxCount );
	}

	@Override
	public List<String> customerEmails( int customerId, int contractId )
		throws Exception
	{
		final List<String> result = new ArrayList<>();

		final CustomerDao customerDao = new CustomerDao( getConnection() );

		// A customerId below 1 means the customer is found through the contract's link at the
		// current moment; with no link, the list stays empty.
		if( customerId < 1 )
		{
			final Optional<CustomerLink> customerLinkOptional = customerDao.getCustomerLink( contractId, LocalDateTime.now() );
			if( !customerLinkOptional.isPresent() )
			{
				return result;
			}
			customerId = customerLinkOptional.get().getCustomerId();
		}

		final JSONObject json = customerDao.getCustomerDataJson( customerId );

		final JSONObject contact = (JSONObject) json.query( "/customer/contact" );

		// Emails are read only when a contact object with an email key exists; each array entry
		// adds its "value" string, or "" when that is absent.
		if( contact != null && contact.has( "email" ) )
		{
			contact.optJSONArray( "email" ).forEach( emailJson -> result.add( ( (JSONObject) emailJson ).optString( "value" ) ) );
		}

		return result;
	}

	@Override
	public List<CustomerPropertyParam> customerPropertyParams( int customerId )
		throws Exception
	{
		final Setup setup = Setup.getSetup();
		final JSONObject json = new CustomerDao( getConnection() ).getCustomerDataJson( customerId );

		// optQuery returns null instead of throwing for a missing path; an empty object then
		// stands in, so every configured key still yields a parameter.
		JSONObject jsonProperties = (JSONObject) json.optQuery( "/customer/properties" );

		if( jsonProperties == null )
		{
			jsonProperties = new JSONObject();
		}

		final List<CustomerPropertyParam> result = new ArrayList<>();

		// Builds one parameter per key listed in the setup entry customer.properties.keys; the
		// type defaults to "string", the title to the key and the value to "". For example, key
		// "vip" with no type or title settings and no stored value gives type "string", title
		// "vip" and value "".
		for( final String prop : Utils.toList( setup.get( "customer.properties.keys" ) ) )
		{
			final CustomerPropertyParam param = new CustomerPropertyParam();

			param.setKey( prop );
			param.setType( setup.get( "customer.properties." + prop + ".type", "string" ) );
			param.setTitle( setup.get( "customer.properties." + prop + ".title", prop ) );
			param.setValue( jsonProperties.optString( prop, "" ) );

			result.add( param );
		}
		return result;
	}
}
