/*
 * Walks a pull event reader and yields each start element whose chain of ancestors matches a
 * slash-separated name path, where "*" matches any name. hasNext tracks element nesting in
 * currentDepth and matched segments in pathDepth, consumes the start element that completes the
 * path and keeps it for next(). iterator() resets both counters so that matching starts at the
 * reader's current position.
 */
package ru.seltevo.common;

import java.util.Iterator;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;

class XMLEventIterator
		implements Iterator<XMLEvent>, Iterable<XMLEvent>
{
	protected final String[] path;
	protected final XMLUtils.BGXMLEventReader reader;
	// Текущая глубина обрабатываемого path-а
	protected int pathDepth = 1;
	protected int currentDepth = -1;
	protected int currentGlobalDepth = -1;
	protected XMLEvent event = null;

	public XMLEventIterator(XMLUtils.BGXMLEventReader reader, String path)
	{
		this.reader = reader;
		this.path = XMLUtils.slashPattern.split(path);
	}

	@Override
	public Iterator<XMLEvent> iterator()
	{
		pathDepth = 0;
		currentDepth = -1;
		currentGlobalDepth = reader.getCurrentDepth();

		return this;
	}

	private final boolean isInPath(final int currentDepth)
	{
		return
						// элемент совпадает
						path[currentDepth].equals(event.asStartElement().getName().getLocalPart())
										// элемент этот ЛЮБОЙ
										|| "*".equals(path[currentDepth]);
	}

	private final boolean isInPathEndElement(final int currentDepth)
	{
		return
						// элемент совпадает
						path[currentDepth].equals(event.asEndElement().getName().getLocalPart())
										// элемент этот ЛЮБОЙ
										|| "*".equals(path[currentDepth]);
	}

	@Override
	public boolean hasNext()
	{
		try
		{
			event = reader.peek();
			// идём по событиям и сверяем имена элементов
			// с последовательностью в path-е, пока не дойдём до искомой глубины
			while (!event.isEndDocument())
			{
				switch (event.getEventType())
				{
					case XMLStreamConstants.START_ELEMENT:
						currentDepth++;
						// For the path "/a/b": the document start sets pathDepth to 1, <a> at
						// depth 1 raises it to 2, and <b> at depth 2 raises it to 3, the segment
						// count, so <b> is returned. Inside a full match, nested starts only raise
						// pathDepth.
						if (pathDepth >= path.length || currentDepth == pathDepth && isInPath(currentDepth))
							pathDepth++;
						if (pathDepth == path.length)
						{
							currentGlobalDepth = reader.getCurrentDepth();
							reader.next();
							return true;
						}
						else
						{
							break;
						}
					case XMLStreamConstants.END_ELEMENT:
						// Closing an element inside a full match, or the element of the last
						// matched segment, steps pathDepth back so that a sibling can match.
						// Closing the element iteration began in returns false and leaves that end
						// tag unread.
						if (pathDepth >= path.length || pathDepth > 0 && currentDepth == pathDepth - 1 && isInPathEndElement(currentDepth))
							pathDepth--;
						// выходим из дерева
						if (currentDepth-- == -1)
							return false;
						break;
					case XMLStreamConstants.START_DOCUMENT:
						if ("".equals(path[0]))
							pathDepth++;
						currentDepth++;
						break;
					default:
						break;
				}
				reader.next();
				event = reader.peek();
			}
		}
		catch (XMLStreamException ex)
		{
			BGLogger.error(ex);
		}

		return false;
	}

	@Override
	public XMLEvent next()
	{
		// Each hasNext call advances the reader, so call it exactly once before each next().
		return event.asStartElement();
	}

	@Override
	public void remove()
	{
		throw new UnsupportedOperationException();
	}

}
