/*
 * Plain mutable holder for customer details: name, inn, kpp, ogrn, address, post address, a
 * CustomerDirector, a list of CustomerBankInfo and a CustomerContact. Setters store values as
 * given and return this for chaining.
 */
package ru.seltevo.bgbilling.kernel.customer.common.bean;

import java.util.ArrayList;
import java.util.List;

public class CustomerU
{
	private String name;
	private String inn;
	private String kpp;
	private String ogrn;
	private String address;
	private String postAddress;

	private CustomerDirector director;
	/**
	 * Starts as an empty ArrayList so a fresh object's getBanks gives a list callers can add to
	 * without a null check; getBanks hands out this live list, not a copy.
	 */
	private List<CustomerBankInfo> banks = new ArrayList<>();
	private CustomerContact contact;

	public String getName()
	{
		return name;
	}

	public String getInn()
	{
		return inn;
	}

	public String getKpp()
	{
		return kpp;
	}

	public String getOgrn()
	{
		return ogrn;
	}

	public String getAddress()
	{
		return address;
	}

	public String getPostAddress()
	{
		return postAddress;
	}

	public CustomerContact getContact()
	{
		return contact;
	}

	public CustomerDirector getDirector()
	{
		return director;
	}

	public List<CustomerBankInfo> getBanks()
	{
		return banks;
	}

	public CustomerU setName( String name )
	{
		this.name = name;
		return this;
	}

	public CustomerU setInn( String inn )
	{
		this.inn = inn;
		return this;
	}

	public CustomerU setKpp( String kpp )
	{
		this.kpp = kpp;
		return this;
	}

	public CustomerU setOgrn( String ogrn )
	{
		this.ogrn = ogrn;
		return this;
	}

	public CustomerU setAddress( String address )
	{
		this.address = address;
		return this;
	}

	public CustomerU setPostAddress( String postAddress )
	{
		this.postAddress = postAddress;
		return this;
	}

	public CustomerU setDirector( CustomerDirector director )
	{
		this.director = director;
		return this;
	}

	/**
	 * Replaces the list reference outright: passing null makes getBanks return null, and later
	 * changes to the passed list show through.
	 */
	public CustomerU setBanks( List<CustomerBankInfo> banks )
	{
		this.banks = banks;
		return this;
	}

	public CustomerU setContact( CustomerContact contact )
	{
		this.contact = contact;
		return this;
	}
}
