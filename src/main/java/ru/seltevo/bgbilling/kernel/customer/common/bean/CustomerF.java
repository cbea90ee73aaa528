/*
 * Plain mutable holder for a person's details: first, last and middle name, inn, gender, birthday
 * and a CustomerContact. Setters store values as given, with no checks, and return this so calls
 * can be chained.
 */
package ru.seltevo.bgbilling.kernel.customer.common.bean;

public class CustomerF
{
	private String nameFirst;
	private String nameLast;
	private String nameMiddle;
	private String inn;
	private String gender;
	/**
	 * Birthday is kept as a String here, unlike the LocalDate fields of CustomerEmployee, so it is
	 * never parsed or format-checked.
	 */
	private String birthday;
	private CustomerContact contact;

	public String getNameFirst()
	{
		return nameFirst;
	}

	public String getNameLast()
	{
		return nameLast;
	}

	public String getNameMiddle()
	{
		return nameMiddle;
	}

	public String getInn()
	{
		return inn;
	}

	public String getGender()
	{
		return gender;
	}

	public String getBirthday()
	{
		return birthday;
	}

	public CustomerContact getContact()
	{
		return contact;
	}

	public CustomerF setNameFirst( String nameFirst )
	{
		this.nameFirst = nameFirst;
		return this;
	}

	public CustomerF setNameLast( String nameLast )
	{
		this.nameLast = nameLast;
		return this;
	}

	public CustomerF setNameMiddle( String nameMiddle )
	{
		this.nameMiddle = nameMiddle;
		return this;
	}

	public CustomerF setInn( String inn )
	{
		this.inn = inn;
		return this;
	}

	public CustomerF setGender( String gender )
	{
		this.gender = gender;
		return this;
	}

	public CustomerF setBirthday( String birthday )
	{
		this.birthday = birthday;
		return this;
	}

	public CustomerF setContact( CustomerContact contact )
	{
		this.contact = contact;
		return this;
	}
}
