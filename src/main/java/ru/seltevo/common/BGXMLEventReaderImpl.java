package ru.seltevo.common;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Обёртка над {@link XMLEventReader}, считающая глубину вложенности прочитанных элементов и
 * позволяющая перебирать элементы по пути вида "a/b/c" ("*" - любое имя).
 */
class BGXMLEventReaderImpl
	implements XMLUtils.BGXMLEventReader
{
	protected final XMLInputFactory xmlif;
	protected final XMLEventReader reader;
	/** глубина: число открытых (прочитанных, но не закрытых) элементов */
	protected int depth = 0;

	public BGXMLEventReaderImpl( final XMLInputFactory xmlif, final XMLEventReader reader )
	{
		this.xmlif = xmlif;
		this.reader = reader;
	}

	private XMLEvent count( final XMLEvent event )
	{
		if( event != null )
		{
			if( event.isStartElement() )
				depth++;
			else if( event.isEndElement() )
				depth--;
		}
		return event;
	}

	@Override
	public int getCurrentDepth()
	{
		return depth;
	}

	@Override
	@Deprecated
	public Iterable<StartElement> newStartElementIterator( final String path )
	{
		return iterable( path );
	}

	@Override
	public Iterable<StartElement> iterable( final String path )
	{
		return new Iterable<StartElement>()
		{
			@Override
			public Iterator<StartElement> iterator()
			{
				final Iterator<XMLEvent> it = new XMLEventIterator( BGXMLEventReaderImpl.this, path ).iterator();
				return new Iterator<StartElement>()
				{
					@Override
					public boolean hasNext()
					{
						return it.hasNext();
					}

					@Override
					public StartElement next()
					{
						return it.next().asStartElement();
					}
				};
			}
		};
	}

	@Override
	public String getAttributeValue( final StartElement element, final String name )
	{
		Attribute attr = element.getAttributeByName( new QName( name ) );
		return attr != null ? attr.getValue() : null;
	}

	@Override
	public Map<String, String> getAttributes( final StartElement element )
	{
		Map<String, String> result = new HashMap<String, String>();
		Iterator<?> i = element.getAttributes();
		while( i.hasNext() )
		{
			Attribute attr = (Attribute)i.next();
			result.put( attr.getName().getLocalPart(), attr.getValue() );
		}
		return result;
	}

	@Override
	public XMLEvent nextEvent()
		throws XMLStreamException
	{
		return count( reader.nextEvent() );
	}

	@Override
	public boolean hasNext()
	{
		return reader.hasNext();
	}

	@Override
	public Object next()
	{
		return count( (XMLEvent)reader.next() );
	}

	@Override
	public XMLEvent peek()
		throws XMLStreamException
	{
		return reader.peek();
	}

	@Override
	public String getElementText()
		throws XMLStreamException
	{
		// читает до конца текущего элемента включительно
		String result = reader.getElementText();
		depth--;
		return result;
	}

	@Override
	public XMLEvent nextTag()
		throws XMLStreamException
	{
		return count( reader.nextTag() );
	}

	@Override
	public Object getProperty( final String name )
		throws IllegalArgumentException
	{
		return reader.getProperty( name );
	}

	@Override
	public void close()
		throws XMLStreamException
	{
		reader.close();
	}

	@Override
	public void remove()
	{
		throw new UnsupportedOperationException();
	}
}
