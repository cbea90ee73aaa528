package ru.seltevo.common.xml.strategy;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

/**
 * Настройка маршаллера JAXB для ответов действий: UTF-8, без форматирования,
 * без XML-заголовка (результат вставляется в документ ответа).
 */
public class ActionMarshallerStrategy
{
	public Marshaller newMarshaller( JAXBContext context )
		throws JAXBException
	{
		Marshaller marshaller = context.createMarshaller();
		marshaller.setProperty( Marshaller.JAXB_ENCODING, "UTF-8" );
		marshaller.setProperty( Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.FALSE );
		marshaller.setProperty( Marshaller.JAXB_FRAGMENT, Boolean.TRUE );
		return marshaller;
	}
}
