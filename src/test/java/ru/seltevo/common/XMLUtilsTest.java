package ru.seltevo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class XMLUtilsTest
{
	@Test
	public void defaultParseReturnsNullForMalformedDocument()
	{
		assertEquals( "data", XMLUtils.parseDocument( "<data a=\"1\"/>" ).getDocumentElement().getNodeName() );
		assertNull( XMLUtils.parseDocument( "<data><item></data>" ) );
		assertNull( XMLUtils.parseDocument( "<data><item></data>".getBytes( StandardCharsets.UTF_8 ) ) );
	}
}
