/*
 * Keeps a module's NAS servers indexed by internal id, NAS identifier and IP address, loading them
 * from database records or direct setNas calls. Replacing a NAS found by id or identifier gives
 * the new one the old connection map and the old inspector's queues, forwards later kill and
 * modify failures of the old inspector to the new one, and then destroys the old inspector and
 * NAS. Subclasses build the concrete NAS objects in newNas, and connections() walks all
 * connections of all NASes.
 */
package ru.seltevo.bgbilling.kernel.network.radius.nas;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusProcessor;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

public abstract class NasList<C extends NasConnection<?>, N extends Nas<C, ?, ?>> extends BGLogger
{
	/**
	 * Package-visible so NasConnectionIterator can walk it.
	 */
	final ConcurrentMap<Integer, N> nasID = new ConcurrentHashMap<Integer, N>();
	private final ConcurrentMap<InetAddress, N> nasIP = new ConcurrentHashMap<InetAddress, N>();

	private final ConcurrentMap<String, N> nasIdentifier = new ConcurrentHashMap<String, N>();

	/**
	 * Receives the NAS being replaced and the connection map to reuse, which is fresh when there
	 * is no predecessor.
	 */
	protected abstract N newNas( DefaultServerSetup setup, int moduleId, final RadiusProcessor<C, N, ?> processor, int id, N oldNas, InetAddress nasIPAddress, String nasIdentifier, int vendor,
			ParameterMap config, byte[] secret, ConcurrentMap<Object, C> connections, String script, NasConnectionInspector inspector, Object... params );

	/**
	 * Загрузка настроек NAS-серверов.
	 */
	public synchronized void load( final DefaultServerSetup setup, final RadiusProcessor<C, N, ?> processor, Connection con, int moduleId )
	{
		getLogger().info( "Loading NAS list..." );
		long start = System.currentTimeMillis();
		try
		{
			// A failure reading the NAS list ends the whole load, while a failure for one NAS is
			// logged and the next one is loaded.
			NasManager nasManager = new NasManager( con, moduleId );
			for( NasDialup nas : nasManager.getNasList( new GregorianCalendar() ) )
			{
				try
				{
					getLogger().info( "Load NAS: " + nas.toString() );

					nasManager.setNasConfig( nas );

					int id = nas.getId();

					// The lowest 32 bits of the stored number become the four address bytes, most
					// significant first; higher bits are dropped.
					long nasIPLong = nas.getIpAddress();
					byte[] nasIP = new byte[4];

					nasIP[0] = (byte)( ( nasIPLong >> 24 ) & 0xFF );
					nasIP[1] = (byte)( ( nasIPLong >> 16 ) & 0xFF );
					nasIP[2] = (byte)( ( nasIPLong >> 8 ) & 0xFF );
					nasIP[3] = (byte)( ( nasIPLong >> 0 ) & 0xFF );

					String nasIdentifier = nas.getIdentifier();
					// Encoded with the platform default charset.
					byte[] secret = nas.getSecret().getBytes();
					int vendor = nas.getVendor();

					String script = nas.getScript();

					InetAddress nasIPAddress = InetAddress.getByAddress( nasIP );

					setNas( setup, moduleId, processor, id, nasIPAddress, nasIdentifier, secret, vendor, nas.getConfigString(), script );
				}
				catch( Exception ex )
				{
					logError( ex );
				}
			}
		}
		catch( Exception ex )
		{
			logError( ex );
		}
		getLogger().info( "NAS list loading completed for " + ( System.currentTimeMillis() - start ) + " ms" );
	}

	public synchronized void setNas( final DefaultServerSetup setup, int moduleId, final RadiusProcessor<C, N, ?> processor, int id, InetAddress nasIPAddress, String nasIdentifier, byte[] secret,
			int vendor, String configString, String script, Object... params )
	{
		// The configuration text is split into lines on CRLF.
		setNas( setup, moduleId, processor, id, nasIPAddress, nasIdentifier, secret, vendor, new Preferences( configString, "\r\n" ), script, params );
	}

	public synchronized void setNas( final DefaultServerSetup setup, int moduleId, final RadiusProcessor<C, N, ?> processor, int id, InetAddress nasIPAddress, String nasIdentifier, byte[] secret,
			int vendor, ParameterMap _config, String script, Object... params )
	{
		ParameterMap config = setup.inherit( _config );

		// Searching by id and then by identifier means a NAS whose id changed but whose identifier
		// did not still replaces its predecessor.
		N oldNas = nasID.get( id );
		if( oldNas == null )
		{
			oldNas = this.nasIdentifier.get( nasIdentifier );
		}

		NasConnectionInspector oldInspector = oldNas != null ? oldNas.inspector : null;
		// Reusing the map keeps live connections across a reload; a new NAS starts with an initial
		// capacity of 256.
		ConcurrentMap<Object, C> connections = oldNas != null ? oldNas.connections : new ConcurrentHashMap<Object, C>( 256 );

		String inspectorClassName = config.get( "nas.inspector.class", null );

		NasConnectionInspector inspector = null;
		// With no class configured there is no inspector, and a failed construction is logged
		// while the NAS still loads without one.
		if( Utils.notBlankString( inspectorClassName ) )
		{
			try
			{
				// The inspector only gets a read-only view of the connections.
				inspector = NasConnectionInspector.newInstance( inspectorClassName, setup, nasIPAddress, secret, Collections.unmodifiableMap( connections ), config, oldInspector );
			}
			catch( Throwable e )
			{
				getLogger().error( e.getMessage(), e );
			}
		}

		N nas = newNas( setup, moduleId, processor, id, oldNas, nasIPAddress, nasIdentifier, vendor, config, secret, connections, script, inspector, params );

		// New entries go in before old ones come out, and the two-argument removes below only drop
		// keys still mapped to the old NAS, so keys shared with the new NAS keep pointing at it.
		nasID.put( nas.getId(), nas );
		this.nasIdentifier.put( nas.getNasIdentifier(), nas );

		if( nas.getNasIPAddress() != null )
		{
			nasIP.put( nas.getNasIPAddress(), nas );
		}
		if( oldNas != null )
		{
			nasID.remove( oldNas.getId(), oldNas );
			this.nasIdentifier.remove( oldNas.getNasIdentifier(), oldNas );
			if( oldNas.getNasIPAddress() != null )
			{
				nasIP.remove( oldNas.getNasIPAddress(), oldNas );
			}
		}
		// The old inspector keeps retrying its tracked kills after destroy, so its later give-ups
		// are passed on to the new inspector.
		if( oldInspector != null )
		{
			final NasConnectionInspector inspector_final = inspector; 
			if( inspector_final != null )
			{
				oldInspector.addListener( new NasConnectionListener()
				{
					
					@Override
					public void notKilled( NasConnection<?> con )
					{
						inspector_final.kill( con );
					}
					
					@Override
					public void notModified( NasConnection<?> con )
					{
						inspector_final.modify( con );
					}
				} );
			}
			oldInspector.destroy();
		}
		
		if( inspector != null )
		{
			// The new thread starts only after the NAS is registered in the maps.
			inspector.init( nas );
		}
		if( oldNas != null )
		{
			oldNas.destroy();
		}
		getLogger().info( "LOADED NAS: " + nas.toString() + "\nCONFIG:\n" + _config );
	}

	/**
	 * Получение NAS-сервера по идентификатору.
	 * 
	 * @param nasIdentifier идентификатор NAS-сервера
	 * @return NAS-сервер
	 */
	public N get( String nasIdentifier )
	{
		return this.nasIdentifier.get( nasIdentifier );
	}

	public N get( InetAddress ip )
	{
		return nasIP.get( ip );
	}

	/**
	 * Получение NAS-сервера по его внутреннему идентификатору.
	 * 
	 * @param id внутренний идентификатор NAS-сервера
	 * @return NAS-сервер
	 */
	public N get( int id )
	{
		return nasID.get( id );
	}

	/**
	 * A live view of the id map.
	 */
	public Iterable<N> nases()
	{
		return nasID.values();
	}

	/**
	 * Each iterator() call starts a fresh walk over the NASes registered at that point.
	 */
	public Iterable<C> connections()
	{
		return new Iterable<C>()
		{
			@Override
			public Iterator<C> iterator()
			{
				return new NasConnectionIterator( NasList.this );
			}
		};
	}
}
