/*
 * Starts the RADIUS server and hands command-line control to RadiusManager. main with "start"
 * builds a Radius, whose constructor works in a set order. It creates setup and the manager,
 * reloads the dictionary and antispam, starts the event processors, and creates the processor
 * named by processor.class. It then starts the authentication and accounting listeners, the admin
 * port listener and a reload hook. Any other argument goes to RadiusManager, which prints help or
 * sends the command to a running server.
 */
package seltevo.billing.server.radius;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.event.processors.CommonKernelEventProcessor;
import ru.seltevo.bgbilling.kernel.event.processors.ScriptEventProcessor;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusDictionary;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusListener;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusProcessor;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.common.logging.BGNestedContext;
import ru.seltevo.common.logging.LoggingPrintStream;

public class Radius extends BGLogger
{
    private RadiusSetup setup = null;
    private RadiusProcessor<?, Nas<?, ?, ?>, ?> processor;
    private RadiusManager manager = null;

	public Radius()
	{
        BGNestedContext.push( "radius" );

        LoggingPrintStream.assignToOutput();

		initSetup();
		// The manager needs setup, so initSetup must run first.
		manager = new RadiusManager( setup, this );

        try
        {
            BGNestedContext.push( "processor" );

            RadiusDictionary.reload();
            Antispam.initAntispam( setup );
        }
        finally
        {
            // The "processor" context is popped in finally, so an exception from the dictionary or
            // antispam reload still leaves the context stack balanced.
            BGNestedContext.pop();
        }

        // A host of "*" is passed to the listener as null; the default ports are 1814 for auth,
        // 1815 for acct and 1899 for admin.
        String auth_host = setup.get( "auth.host", "*" );
        String acct_host = setup.get( "acct.host", "*" );
        int auth_port = setup.getInt( "auth.port", 1814 );
        int acct_port = setup.getInt( "acct.port", 1815 );
        int admin_port = setup.getInt( "admin.port", 1899 );

		getLogger().info( "Starting radius auth_port:" + auth_host + ":" + auth_port + "  acct_port:" + acct_host + ":" + acct_port + " admin_port:" + admin_port );

        try
        {
            new ScriptEventProcessor( setup ).start();
            new CommonKernelEventProcessor( setup );
        }
        catch( BGException ex )
        {
            // A BGException from either event processor is only logged, and startup goes on.
            logError( ex );
        }

        StringBuilder logMessage = new StringBuilder();
        logMessage.append("\tclass: " + setup.get( "processor.class", null ) + "\n");
        logMessage.append("\tmid: " + setup.getModuleId());

        getLogger().info("Init processor \n" + logMessage.toString());

        try
		{
            // A missing processor.class gives Class.forName(null), which throws. The outer catch
            // logs it and exits the process.
            Class<?> clazz = Class.forName( setup.get( "processor.class", null ) );

            BGNestedContext.push( "processor" );

            try
            {
                // asSubclass throws ClassCastException when the named class is not a
                // RadiusProcessor; the outer catch then exits with status 1.
                this.processor =  RadiusProcessor.newInstance( clazz.asSubclass( RadiusProcessor.class ), setup, setup.getModuleId() );
            }
            catch ( Exception ex )
            {
                logError( "Error of init processor: " + ex.getLocalizedMessage(), ex );

                System.exit( 1 );
                return;
            }
            finally
            {
                BGNestedContext.pop();
            }

			getLogger().info( "Starting authentication listener..." );
			// Both listeners share the single processor instance; they differ only in host, port
			// and Mode.
			RadiusListener<Nas<?, ?, ?>> authListener = new RadiusListener<Nas<?, ?, ?>>( "*".equals( auth_host ) ? null : auth_host, auth_port, 512 * 1024,  0,  this.processor, RadiusListener.Mode.authentication, setup, null, 0, 0, Boolean.FALSE );
            authListener.init();
            authListener.startListener();
		
			getLogger().info( "Starting accounting listener..." );
            RadiusListener<Nas<?, ?, ?>> acctListener = new RadiusListener<Nas<?, ?, ?>>( "*".equals( acct_host ) ? null : acct_host, acct_port, 512 * 1024,  0,  this.processor, RadiusListener.Mode.accounting, setup, null, 0, 0, Boolean.FALSE );
            acctListener.init();
            acctListener.startListener();

		}
		catch( Throwable e )
		{
			getLogger().error( e.getMessage(), e );
			System.exit( 1 );
		}

        // The admin listener starts only after processor setup and the listeners have succeeded.
        new AdminPortListener( setup, admin_port, manager );

        // Only a "reload" action is handled; it reloads the dictionary and rebuilds antispam,
        // while the processor and listeners keep running unchanged.
        setup.addActionListener( e -> {
            if( "reload".equals( e.getActionCommand() ) )
            {
                reloadConfig();
            }
        } );
    }

    private void reloadConfig()
    {
        BGNestedContext.push( "processor" );
        try
        {
            RadiusDictionary.reload();
            Antispam.initAntispam( setup );
        }
        finally
        {
            BGNestedContext.pop();
        }
    }

    private void initSetup()
    {
        // Registering setup statically with setSetup lets other code reach the same instance.
        setup = new RadiusSetup("", "radius");
        RadiusSetup.setSetup( setup );
    }

	public static void main(String[] args)
	{
		// With no arguments, main prints help; any first argument other than "start" goes to
		// parseParams.
		if (args!=null && args.length>0)
		{
			if (args[0].equals("start"))	
					new Radius();
			else
					RadiusManager.parseParams(args);
		}
		else
			RadiusManager.showHelp();
	}
	
	/**
	 * Sends "stop" through main, so it stops a server already listening on the admin port rather
	 * than this process directly.
	 */
	public static void exit()
	{
		String[] params = { "stop"};
		main(params);
	}

    /**
     * Stays null until processor creation succeeds in the constructor.
     */
    public RadiusProcessor<?, Nas<?, ?, ?>, ?> getProcessor()
    {
        return processor;
    }
}
