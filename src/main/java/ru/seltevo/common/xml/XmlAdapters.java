package ru.seltevo.common.xml;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.io.StringReader;
import java.io.StringWriter;
import java.time.LocalDate;
import java.time.LocalDateTime;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Адаптеры JAXB для типов, которые JAXB не умеет передавать сам: java.time, JSON, DOM.
 * Все значения передаются строками; null и пустая строка означают отсутствие значения.
 */
public class XmlAdapters
{
	/**
	 * LocalDate в формате ISO (yyyy-MM-dd).
	 */
	public static class LocalDateAdapter
		extends XmlAdapter<String, LocalDate>
	{
		@Override
		public LocalDate unmarshal( String v )
		{
			return v == null || v.isBlank() ? null : LocalDate.parse( v.trim() );
		}

		@Override
		public String marshal( LocalDate v )
		{
			return v == null ? null : v.toString();
		}
	}

	/**
	 * LocalDateTime в формате ISO (yyyy-MM-ddTHH:mm:ss).
	 */
	public static class LocalDateTimeAdapter
		extends XmlAdapter<String, LocalDateTime>
	{
		@Override
		public LocalDateTime unmarshal( String v )
		{
			return v == null || v.isBlank() ? null : LocalDateTime.parse( v.trim() );
		}

		@Override
		public String marshal( LocalDateTime v )
		{
			return v == null ? null : v.toString();
		}
	}

	/**
	 * JSONObject в виде текста JSON.
	 */
	public static class JSONAdapter
		extends XmlAdapter<String, JSONObject>
	{
		@Override
		public JSONObject unmarshal( String v )
		{
			return v == null || v.isBlank() ? null : new JSONObject( v );
		}

		@Override
		public String marshal( JSONObject v )
		{
			return v == null ? null : v.toString();
		}
	}

	/**
	 * JSONArray в виде текста JSON.
	 */
	public static class JSONArrayAdapter
		extends XmlAdapter<String, JSONArray>
	{
		@Override
		public JSONArray unmarshal( String v )
		{
			return v == null || v.isBlank() ? null : new JSONArray( v );
		}

		@Override
		public String marshal( JSONArray v )
		{
			return v == null ? null : v.toString();
		}
	}

	/**
	 * DOM-документ в виде текста XML (UTF-8).
	 */
	public static class DocumentAdapter
		extends XmlAdapter<String, Document>
	{
		@Override
		public Document unmarshal( String v )
			throws Exception
		{
			if( v == null || v.isBlank() )
			{
				return null;
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware( true );
			factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
			return factory.newDocumentBuilder().parse( new InputSource( new StringReader( v ) ) );
		}

		@Override
		public String marshal( Document v )
			throws Exception
		{
			if( v == null )
			{
				return null;
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty( OutputKeys.ENCODING, "UTF-8" );
			StringWriter writer = new StringWriter();
			transformer.transform( new DOMSource( v ), new StreamResult( writer ) );
			return writer.toString();
		}
	}
}
