package ru.seltevo.bgbilling.kernel.customer.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.time.LocalDateTime;
import java.util.List;

import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerAccount;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerContract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerPropertyParam;
import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerContactType;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerEmployee;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.common.xml.XmlAdapters;

/**
 * Сервис контрагентов: данные и параметры контрагента, контакты, сотрудники, лицевые счета и
 * привязка договоров.
 */
@WebService
public interface CustomerService
{
	List<CustomerEmployee> customerEmployeeList( @WebParam( name = "customerId" ) int customerId )
		throws Exception;

	String customerEmployeeUpdate( @WebParam( name = "customerId" ) int customerId, @WebParam( name = "customerEmployee" ) CustomerEmployee customerEmployee )
		throws Exception;

	String customerEmployeeDelete( @WebParam( name = "customerId" ) int customerId, @WebParam( name = "customerEmployeeUUID" ) String customerEmployeeUUID )
		throws Exception;

	Customer customerByAccount( @WebParam( name = "customerAccountId" ) long customerAccountId )
		throws Exception;

	SearchResult<Customer> searchCustomerList( @WebParam( name = "type" ) Customer.CustomerType type, @WebParam( name = "filter" ) List<KeyValue> filter, @WebParam( name = "page" ) Page page, @WebParam( name = "sort" ) String[] sort )
		throws Exception;

	List<CustomerAccount> customerAccounts( @WebParam( name = "customerId" ) int customerId )
		throws Exception;

	CustomerAccount customerAccountAdd( @WebParam( name = "customerId" ) int customerId, @WebParam( name = "customerAccountId" ) long customerAccountId )
		throws Exception;

	void customerAccountSet( @WebParam( name = "customerId" ) int customerId, @WebParam( name = "contractId" ) int contractId, @WebParam( name = "customerAccountId" ) long customerAccountId )
		throws Exception;

	void customerAccountDelete( @WebParam( name = "customerId" ) int customerId, @WebParam( name = "customerAccountId" ) long customerAccountId )
		throws Exception;

	String customerParameterGet( @WebParam( name = "contractId" ) int contractId )
		throws Exception;

	String customerParameterUpdate( @WebParam( name = "customerId" ) int customerId, @WebParam( name = "paramPath" ) String paramPath, @WebParam( name = "value" ) String value )
		throws Exception;

	String customerContactUpdate( @WebParam( name = "customerId" ) int customerId, @WebParam( name = "type" ) CustomerContactType type, @WebParam( name = "value" ) String value )
		throws Exception;

	String customerBankUpdate( @WebParam( name = "customerId" ) int customerId, @WebParam( name = "value" ) String value )
		throws Exception;

	int customerNewSet( @WebParam( name = "contractId" ) int contractId )
		throws Exception;

	void customerDelete( @WebParam( name = "customerId" ) int customerId )
		throws Exception;

	String customerSearch( @WebParam( name = "customerType" ) Customer.CustomerType customerType, @WebParam( name = "value" ) String value )
		throws Exception;

	void customerLinkSet( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "customerId" ) int customerId )
		throws Exception;

	List<CustomerContract> customerContracts( @WebParam( name = "customerId" ) int customerId, @WebParam( name = "finishDate" ) @XmlJavaTypeAdapter( type = LocalDateTime.class, value = XmlAdapters.LocalDateTimeAdapter.class ) LocalDateTime finishDate )
		throws Exception;

	boolean customerUnlinkContract( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "date" ) @XmlJavaTypeAdapter( type = LocalDateTime.class, value = XmlAdapters.LocalDateTimeAdapter.class ) LocalDateTime date )
		throws Exception;

	String customerParameterHistory( @WebParam( name = "customerId" ) int customerId, @WebParam( name = "paramPath" ) String paramPath, @WebParam( name = "maxCount" ) int maxCount )
		throws Exception;

	List<String> customerEmails( @WebParam( name = "customerId" ) int customerId, @WebParam( name = "contractId" ) int contractId )
		throws Exception;

	List<CustomerPropertyParam> customerPropertyParams( @WebParam( name = "customerId" ) int customerId )
		throws Exception;
}
