package ru.seltevo.oss.kernel.entity.common.bean;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.Utils;

/**
 * Значение атрибута E-mail: список адресов с именами.
 */
public class EntityAttrEmail
	extends EntityAttr
{
	private List<EmailContact> contactList = new ArrayList<>();

	public EntityAttrEmail()
	{
	}

	public EntityAttrEmail( int entityId, int entitySpecAttrId )
	{
		super( entityId, entitySpecAttrId );
	}

	@XmlElement( name = "contact" )
	public List<EmailContact> getContactList()
	{
		return contactList;
	}

	public void setContactList( List<EmailContact> contactList )
	{
		this.contactList = contactList;
	}

	/**
	 * Адреса E-mail без имён.
	 */
	@XmlTransient
	public List<String> getAddressList()
	{
		List<String> result = new ArrayList<>();
		if( contactList != null )
		{
			for( EmailContact contact : contactList )
			{
				if( contact != null && !Utils.isBlankString( contact.getAddress() ) )
				{
					result.add( contact.getAddress() );
				}
			}
		}
		return result;
	}

	public EntityAttrEmail addContact( String name, String email )
	{
		if( contactList == null )
		{
			contactList = new ArrayList<>();
		}
		contactList.add( new EmailContact( name, email ) );
		return this;
	}

	/**
	 * Разбор строки адресов (RFC 822, через запятую) в значение атрибута.
	 */
	public static EntityAttrEmail parse( int entityId, int entitySpecAttrId, String value )
		throws BGMessageException
	{
		EntityAttrEmail result = new EntityAttrEmail( entityId, entitySpecAttrId );
		if( Utils.isBlankString( value ) )
		{
			return result;
		}
		try
		{
			for( InternetAddress address : InternetAddress.parse( value.replace( ';', ',' ) ) )
			{
				result.addContact( address.getPersonal(), address.getAddress() );
			}
		}
		catch( AddressException ex )
		{
			throw new BGMessageException( "Некорректный адрес E-mail: " + value );
		}
		return result;
	}

	/**
	 * Проверка адресов; пустые записи удаляются, неверный адрес - исключение.
	 */
	public static void check( EntityAttrEmail attr )
		throws BGMessageException
	{
		if( attr == null || attr.getContactList() == null )
		{
			return;
		}
		attr.getContactList().removeIf( c -> c == null || Utils.isBlankString( c.getAddress() ) );
		for( EmailContact contact : attr.getContactList() )
		{
			try
			{
				new InternetAddress( contact.getAddress().trim(), true );
				contact.setAddress( contact.getAddress().trim() );
			}
			catch( AddressException ex )
			{
				throw new BGMessageException( "Некорректный адрес E-mail: " + contact.getAddress() );
			}
		}
	}

	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		if( contactList != null )
		{
			for( EmailContact contact : contactList )
			{
				if( result.length() > 0 )
				{
					result.append( ", " );
				}
				result.append( contact.toString() );
			}
		}
		return result.toString();
	}

	public static class EmailContact
		implements Serializable
	{
		private String name;
		private String address;

		public EmailContact()
		{
		}

		public EmailContact( String name, String address )
		{
			this.name = name;
			this.address = address;
		}

		@XmlAttribute
		public String getName()
		{
			return name;
		}

		public void setName( String name )
		{
			this.name = name;
		}

		@XmlAttribute
		public String getAddress()
		{
			return address;
		}

		public void setAddress( String address )
		{
			this.address = address;
		}

		@Override
		public String toString()
		{
			if( Utils.isBlankString( name ) )
			{
				return address != null ? address : "";
			}
			return name + " <" + address + ">";
		}
	}
}
