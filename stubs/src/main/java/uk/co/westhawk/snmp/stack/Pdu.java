/*
 * Small stand-in for the outside SNMP library (uk.co.westhawk.snmp), which is not on Maven Central.
 * Written from its callers in this tree: only the classes and members they use, with real BER
 * encoding of SNMP v1/v2c messages sent over UDP.
 */
package uk.co.westhawk.snmp.stack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SNMP request. send() runs the exchange in the background and then notifies the observers
 * (with null, or with the exception when no answer came).
 */
@SuppressWarnings("deprecation")
public abstract class Pdu
	extends Observable
{
	public static final int GET = 0;
	public static final int GETNEXT = 1;
	public static final int SET = 3;
	public static final int GETBULK = 5;

	/** Error status when the agent did not answer. */
	public static final int NO_ANSWER = -1;

	private static final ExecutorService executor = Executors.newCachedThreadPool( r -> {
		Thread t = new Thread( r, "snmp-pdu" );
		t.setDaemon( true );
		return t;
	} );

	protected final SnmpContext context;
	private final List<varbind> request = new ArrayList<>();
	private int[] retryIntervals = { 1000, 2000, 3000 };
	private int pduType;
	private int maxRepetitions = 10;

	private volatile boolean answered;
	private volatile int errorStatus;
	private volatile int errorIndex;
	private volatile varbind[] response;

	protected Pdu( SnmpContext context, int pduType )
	{
		this.context = context;
		this.pduType = pduType;
	}

	public int getPduType()
	{
		return pduType;
	}

	protected void setType( int pduType )
	{
		this.pduType = pduType;
	}

	int getMaxRepetitions()
	{
		return maxRepetitions;
	}

	public void addOid( AsnObjectId oid )
	{
		request.add( new varbind( oid ) );
	}

	public void addOid( AsnObjectId oid, AsnObject value )
	{
		request.add( new varbind( oid, value ) );
	}

	public void addOid( varbind vb )
	{
		request.add( vb );
	}

	List<varbind> getRequestVarbinds()
	{
		return request;
	}

	public void setRetryIntervals( int[] retryIntervals )
	{
		if( retryIntervals != null && retryIntervals.length > 0 )
		{
			this.retryIntervals = retryIntervals.clone();
		}
	}

	int[] getRetryIntervals()
	{
		return retryIntervals;
	}

	void setResponse( int errorStatus, int errorIndex, varbind[] response )
	{
		this.errorStatus = errorStatus;
		this.errorIndex = errorIndex;
		this.response = response;
		this.answered = true;
	}

	/**
	 * Blocking exchange; the pdu holds the answer afterwards.
	 */
	protected void exchange()
		throws IOException, PduException
	{
		answered = false;
		response = null;
		if( !context.exchange( this ) )
		{
			errorStatus = NO_ANSWER;
			throw new PduException( "No answer from " + context );
		}
	}

	/**
	 * Sends the request in the background and notifies the observers when done.
	 */
	public void send()
		throws IOException, PduException
	{
		if( context.isDestroyed() )
		{
			throw new PduException( "Context destroyed" );
		}
		executor.execute( () -> {
			Object arg = null;
			try
			{
				exchange();
			}
			catch( Exception ex )
			{
				arg = ex;
			}
			setChanged();
			notifyObservers( arg );
		} );
	}

	public int getErrorStatus()
	{
		return errorStatus;
	}

	public int getErrorIndex()
	{
		return errorIndex;
	}

	public String getErrorStatusString()
	{
		switch( errorStatus )
		{
			case NO_ANSWER:
				return "No answer";
			case 0:
				return "noError";
			case 1:
				return "tooBig";
			case 2:
				return "noSuchName";
			case 3:
				return "badValue";
			case 4:
				return "readOnly";
			case 5:
				return "genErr";
			case 6:
				return "noAccess";
			case 7:
				return "wrongType";
			case 8:
				return "wrongLength";
			case 9:
				return "wrongEncoding";
			case 10:
				return "wrongValue";
			case 11:
				return "noCreation";
			case 12:
				return "inconsistentValue";
			case 13:
				return "resourceUnavailable";
			case 14:
				return "commitFailed";
			case 15:
				return "undoFailed";
			case 16:
				return "authorizationError";
			case 17:
				return "notWritable";
			case 18:
				return "inconsistentName";
			default:
				return "error " + errorStatus;
		}
	}

	/**
	 * Answer bindings.
	 *
	 * @throws PduException when there was no answer
	 */
	public varbind[] getResponseVarbinds()
		throws PduException
	{
		if( !answered )
		{
			throw new PduException( "No answer" );
		}
		return response;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append( getClass().getSimpleName() ).append( " type=" ).append( pduType ).append( ' ' ).append( context );
		sb.append( " request=" ).append( request );
		if( answered )
		{
			sb.append( " errorStatus=" ).append( getErrorStatusString() ).append( " errorIndex=" ).append( errorIndex );
			sb.append( " response=" ).append( response != null ? java.util.Arrays.toString( response ) : "null" );
		}
		return sb.toString();
	}
}
