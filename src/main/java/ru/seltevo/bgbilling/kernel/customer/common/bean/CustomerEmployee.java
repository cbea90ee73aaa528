/*
 * Holds one customer employee record and converts it to and from JSON and XML. Fields are filled
 * either through the fluent setters on the object or through the nested Builder, whose setters
 * write the same fields directly. fromJSON reads JSON keys into a Builder and turns blank date
 * strings into null; toJSON writes null dates as empty strings, so dates survive a round trip.
 * customerId sits outside the JSON mapping: fromJSON leaves it 0 and toJSON omits it, so callers
 * must set it separately. XML output comes from the JAXB annotations on the getters.
 */
package ru.seltevo.bgbilling.kernel.customer.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.time.LocalDate;

import org.json.JSONObject;

import ru.seltevo.common.Utils;
import ru.seltevo.common.xml.XmlAdapters;

public class CustomerEmployee
{
	private int customerId;
	private String uuid;
	/**
	 * Stored under the JSON key "post" rather than "position", in both fromJSON and toJSON.
	 */
	private String position;
	private String fio;
	private String phone;
	private String mobile;
	private String email;
	private String comment;
	/**
	 * Dates are LocalDate here but ISO strings such as "1990-03-05" in JSON, where "" stands for
	 * null.
	 */
	private LocalDate birthday;
	private String address;
	private String documentSerial;
	private String documentNumber;
	private String documentWhoGive;
	private LocalDate documentWhenGive;
	private LocalDate dateFrom;
	private LocalDate dateTo;

	@XmlAttribute
	public int getCustomerId()
	{
		return customerId;
	}

	@XmlAttribute
	public String getUuid()
	{
		return uuid;
	}

	@XmlAttribute
	public String getPosition()
	{
		return position;
	}

	@XmlAttribute
	public String getFio()
	{
		return fio;
	}

	@XmlAttribute
	public String getPhone()
	{
		return phone;
	}

	@XmlAttribute
	public String getMobile()
	{
		return mobile;
	}

	@XmlAttribute
	public String getEmail()
	{
		return email;
	}

	@XmlAttribute
	public String getComment()
	{
		return comment;
	}

	public CustomerEmployee setCustomerId( int customerId )
	{
		this.customerId = customerId;
		return this;
	}

	public CustomerEmployee setUuid( String uuid )
	{
		this.uuid = uuid;
		return this;
	}

	public CustomerEmployee setPosition( String position )
	{
		this.position = position;
		return this;
	}

	public CustomerEmployee setFio( String fio )
	{
		this.fio = fio;
		return this;
	}

	public CustomerEmployee setPhone( String phone )
	{
		this.phone = phone;
		return this;
	}

	public CustomerEmployee setMobile( String mobile )
	{
		this.mobile = mobile;
		return this;
	}

	public CustomerEmployee setEmail( String email )
	{
		this.email = email;
		return this;
	}

	public CustomerEmployee setComment( String comment )
	{
		this.comment = comment;
		return this;
	}

	public CustomerEmployee setBirthday( LocalDate birthday )
	{
		this.birthday = birthday;
		return this;
	}

	@XmlJavaTypeAdapter(XmlAdapters.LocalDateAdapter.class)
	public LocalDate getBirthday()
	{
		return birthday;
	}

	@XmlAttribute
	public String getAddress()
	{
		return address;
	}

	public CustomerEmployee setAddress( String address )
	{
		this.address = address;
		return this;
	}

	@XmlAttribute
	public String getDocumentSerial()
	{
		return documentSerial;
	}

	public CustomerEmployee setDocumentSerial( String documentSerial )
	{
		this.documentSerial = documentSerial;
		return this;
	}

	@XmlAttribute
	public String getDocumentNumber()
	{
		return documentNumber;
	}

	public CustomerEmployee setDocumentNumber( String documentNumber )
	{
		this.documentNumber = documentNumber;
		return this;
	}

	@XmlAttribute
	public String getDocumentWhoGive()
	{
		return documentWhoGive;
	}

	public CustomerEmployee setDocumentWhoGive( String documentWhoGive )
	{
		this.documentWhoGive = documentWhoGive;
		return this;
	}

	@XmlJavaTypeAdapter(XmlAdapters.LocalDateAdapter.class)
	public LocalDate getDocumentWhenGive()
	{
		return documentWhenGive;
	}

	public CustomerEmployee setDocumentWhenGive( LocalDate documentWhenGive )
	{
		this.documentWhenGive = documentWhenGive;
		return this;
	}

	@XmlJavaTypeAdapter(XmlAdapters.LocalDateAdapter.class)
	public LocalDate getDateFrom()
	{
		return dateFrom;
	}

	public CustomerEmployee setDateFrom( LocalDate dateFrom )
	{
		this.dateFrom = dateFrom;
		return this;
	}

	@XmlJavaTypeAdapter(XmlAdapters.LocalDateAdapter.class)
	public LocalDate getDateTo()
	{
		return dateTo;
	}

	public CustomerEmployee setDateTo( LocalDate dateTo )
	{
		this.dateTo = dateTo;
		return this;
	}

	/**
	 * Builds a new employee from JSON. optString yields "" for an absent key, so missing text
	 * fields become empty strings, not null. Each date key is read twice: a value accepted by
	 * Utils.notBlankString goes to LocalDate.parse, so "2021-07-01" becomes that date and a
	 * malformed value throws DateTimeParseException; any other value leaves the date null.
	 * customerId is never read.
	 */
	public static CustomerEmployee fromJSON( JSONObject json )
	{
		return CustomerEmployee.builder()
				.setUuid( json.optString( "uuid" ) )
				.setPosition( json.optString( "post" ) )
				.setFio( json.optString( "fio" ) )
				.setPhone( json.optString( "phone" ) )
				.setMobile( json.optString( "mobile" ) )
				.setEmail( json.optString( "email" ) )
				.setComment( json.optString( "comment" ) )
				.setBirthday( Utils.notBlankString( json.optString( "birthday" ) ) ? LocalDate.parse( json.optString( "birthday" ) ) : null )
				.setAddress( json.optString( "address" ) )
				.setDocumentSerial( json.optString( "documentSerial" ) )
				.setDocumentNumber( json.optString( "documentNumber" ) )
				.setDocumentWhoGive( json.optString( "documentWhoGive" ) )
				.setDocumentWhenGive( Utils.notBlankString( json.optString( "documentWhenGive" ) ) ? LocalDate.parse( json.optString( "documentWhenGive" ) ) : null )
				.setDateFrom( Utils.notBlankString( json.optString( "dateFrom" ) ) ? LocalDate.parse( json.optString( "dateFrom" ) ) : null )
				.setDateTo( Utils.notBlankString( json.optString( "dateTo" ) ) ? LocalDate.parse( json.optString( "dateTo" ) ) : null )
				.build();
	}

	/**
	 * Writes every field except customerId. org.json's put removes the key when the value is null,
	 * so a null text field is absent from the output and reads back through fromJSON as "". Null
	 * dates are written as "", and set dates in ISO form, such as 2021-07-01, which fromJSON
	 * parses back.
	 */
	public JSONObject toJSON()
	{
		var json = new JSONObject();

		json.put( "uuid", uuid );
		json.put( "post", position );
		json.put( "fio", fio );
		json.put( "phone", phone );
		json.put( "mobile", mobile );
		json.put( "email", email );
		json.put( "comment", comment );
		json.put( "birthday", birthday == null ? "" : birthday.toString() );
		json.put( "address", address );
		json.put( "documentSerial", documentSerial );
		json.put( "documentNumber", documentNumber );
		json.put( "documentWhoGive", documentWhoGive );
		json.put( "documentWhenGive", documentWhenGive == null ? "" : documentWhenGive.toString() );
		json.put( "dateFrom", dateFrom == null ? "" : dateFrom.toString() );
		json.put( "dateTo", dateTo == null ? "" : dateTo.toString() );

		return json;
	}

	/**
	 * Each call starts a fresh Builder around a new, empty CustomerEmployee.
	 */
	public static Builder builder()
	{
		return new Builder();
	}

	/**
	 * Fluent builder that writes the fields of one wrapped CustomerEmployee directly, without
	 * going through its setters.
	 */
	public static class Builder
	{
		/**
		 * Created once per Builder; every setter mutates this same instance.
		 */
		private final CustomerEmployee employee;

		private Builder()
		{
			employee = new CustomerEmployee();
		}

		public Builder setCustomerId( int customerId )
		{
			employee.customerId = customerId;
			return this;
		}

		public Builder setUuid( String uuid )
		{
			employee.uuid = uuid;
			return this;
		}

		public Builder setPosition( String post )
		{
			employee.position = post;
			return this;
		}

		public Builder setFio( String fio )
		{
			employee.fio = fio;
			return this;
		}

		public Builder setPhone( String phone )
		{
			employee.phone = phone;
			return this;
		}

		public Builder setMobile( String mobile )
		{
			employee.mobile = mobile;
			return this;
		}

		public Builder setEmail( String email )
		{
			employee.email = email;
			return this;
		}

		public Builder setComment( String comment )
		{
			employee.comment = comment;
			return this;
		}

		public Builder setBirthday( LocalDate birthday )
		{
			employee.birthday = birthday;
			return this;
		}

		public Builder setAddress( String address )
		{
			employee.address = address;
			return this;
		}

		public Builder setDocumentSerial( String documentSerial )
		{
			employee.documentSerial = documentSerial;
			return this;
		}

		public Builder setDocumentNumber( String documentNumber )
		{
			employee.documentNumber = documentNumber;
			return this;
		}

		public Builder setDocumentWhoGive( String whoGive )
		{
			employee.documentWhoGive = whoGive;
			return this;
		}

		public Builder setDocumentWhenGive( LocalDate whenGive )
		{
			employee.documentWhenGive = whenGive;
			return this;
		}

		public Builder setDateFrom( LocalDate dateFrom )
		{
			employee.dateFrom = dateFrom;
			return this;
		}

		public Builder setDateTo( LocalDate dateTo )
		{
			employee.dateTo = dateTo;
			return this;
		}

		/**
		 * Returns the wrapped instance itself, not a copy: Builder setters called afterwards still
		 * change the returned object, and repeated build calls return the same object.
		 */
		public CustomerEmployee build()
		{
			return employee;
		}
	}
}
