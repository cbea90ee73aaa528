package ru.seltevo.bgbilling.server.util;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import ru.seltevo.bgbilling.kernel.contract.ContractCardTest;
import seltevo.billing.server.ServerTestBase;

/**
 * The Checker, run by hand from the server home, reads the contracts of the database of
 * data/database.properties and mails its report through the mail settings of data/data.properties.
 */
public class CheckerTest
	extends ServerTestBase
{
	@Test( timeout = 60_000 )
	public void reportOfTheDatabaseIsMailed()
		throws Exception
	{
		// a contract with no balance, which the balance check of "^H[FU]" lists
		String title = "HU" + System.nanoTime();
		ContractCardTest.newContract( title );
		StringBuilder letter = new StringBuilder();
		// an SMTP sink for one letter on this machine, in place of the mail server of data.properties
		try( ServerSocket smtp = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() ) )
		{
			System.setProperty( "mail.smtp.port", String.valueOf( smtp.getLocalPort() ) );
			Thread sink = new Thread( () -> {
				try( Socket s = smtp.accept(); BufferedReader in = new BufferedReader( new InputStreamReader( s.getInputStream(), StandardCharsets.US_ASCII ) );
					PrintWriter out = new PrintWriter( s.getOutputStream(), true ) )
				{
					out.print( "220 sink\r\n" );
					out.flush();
					boolean data = false;
					for( String line; ( line = in.readLine() ) != null && !line.startsWith( "QUIT" ); out.flush() )
					{
						if( data && !".".equals( line ) )
							letter.append( line ).append( '\n' );
						else
							out.print( ( data = !data && line.startsWith( "DATA" ) ) ? "354 go\r\n" : "250 ok\r\n" );
					}
				}
				catch( Exception e )
				{
				}
			} );
			sink.start();
			new Checker();
			sink.join( 20_000 );
		}
		finally
		{
			System.clearProperty( "mail.smtp.port" );
		}
		assertTrue( letter.toString(), letter.toString().contains( "Subject: BILLING CHECKER" ) );
		MimeMessage message = new MimeMessage( null, new ByteArrayInputStream( letter.toString().getBytes( StandardCharsets.US_ASCII ) ) );
		assertTrue( String.valueOf( ( (Multipart)message.getContent() ).getBodyPart( 0 ).getContent() ).contains( ") " + title ) );
	}
}
