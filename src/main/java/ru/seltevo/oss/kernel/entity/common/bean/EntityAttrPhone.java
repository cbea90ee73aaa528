package ru.seltevo.oss.kernel.entity.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Значение атрибута "Телефон": список номеров с комментариями и отформатированная строка (data).
 */
public class EntityAttrPhone
	extends EntityAttr
{
	private String data;
	private List<PhoneContact> contactList = new ArrayList<>();

	public EntityAttrPhone()
	{
	}

	public EntityAttrPhone( int entityId, int entitySpecAttrId )
	{
		super( entityId, entitySpecAttrId );
	}

	@XmlAttribute
	public String getData()
	{
		return data;
	}

	public void setData( String data )
	{
		this.data = data;
	}

	@XmlElement( name = "item" )
	public List<PhoneContact> getContactList()
	{
		return contactList;
	}

	public void setContactList( List<PhoneContact> contactList )
	{
		this.contactList = contactList;
	}

	public EntityAttrPhone addContact( String phone, String comment )
	{
		if( contactList == null )
		{
			contactList = new ArrayList<>();
		}
		contactList.add( new PhoneContact( phone, comment ) );
		return this;
	}

	/**
	 * Номера без форматирования (только цифры), пустые номера пропускаются.
	 */
	public List<String> toUnformattedPhoneList()
	{
		List<String> result = new ArrayList<>();
		if( contactList != null )
		{
			for( PhoneContact contact : contactList )
			{
				String phone = contact != null ? phoneUnformatted( contact.getPhone() ) : null;
				if( phone != null && phone.length() > 0 )
				{
					result.add( phone );
				}
			}
		}
		return result;
	}

	/**
	 * Номер без форматирования: остаются только цифры.
	 */
	public static String phoneUnformatted( String phone )
	{
		if( phone == null )
		{
			return null;
		}
		StringBuilder result = new StringBuilder( phone.length() );
		for( int i = 0; i < phone.length(); i++ )
		{
			char ch = phone.charAt( i );
			if( Character.isDigit( ch ) )
			{
				result.append( ch );
			}
		}
		return result.toString();
	}

	@Override
	public String toString()
	{
		if( data != null )
		{
			return data;
		}
		StringBuilder result = new StringBuilder();
		if( contactList != null )
		{
			for( PhoneContact contact : contactList )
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

	public static class PhoneContact
		implements Serializable
	{
		private String phone;
		private String comment;

		public PhoneContact()
		{
		}

		public PhoneContact( String phone, String comment )
		{
			this.phone = phone;
			this.comment = comment;
		}

		@XmlAttribute
		public String getPhone()
		{
			return phone;
		}

		public void setPhone( String phone )
		{
			this.phone = phone;
		}

		@XmlAttribute
		public String getComment()
		{
			return comment;
		}

		public void setComment( String comment )
		{
			this.comment = comment;
		}

		/**
		 * Номер без форматирования (только цифры).
		 */
		public String toPhoneUnformatted()
		{
			return phoneUnformatted( phone );
		}

		@Override
		public String toString()
		{
			return phone + ( comment != null && comment.length() > 0 ? " (" + comment + ")" : "" );
		}
	}
}
