/*
 * Wraps SLF4J loggers. Instances write to a logger named after a class or object. The static
 * helpers write to fixed loggers named "error" or "warn" and return that logger, so callers can
 * keep logging to it.
 */
package ru.seltevo.bgbilling.kernel.base.server.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BGLogger
{
    private Logger logger;
    
    public BGLogger()
    {
    }
    
    public BGLogger( Object o )
    {
        logger = LoggerFactory.getLogger( o.getClass() );
    }
    
    public BGLogger( Class<?> clazz )
    {
        logger = LoggerFactory.getLogger( clazz );
    }

    /**
     * With the no-argument constructor the field starts null, so the first call creates a logger
     * for this object's runtime class: BGLogger itself, or the subclass when one is used.
     */
    public Logger getLogger() {
        if( logger == null) {
            logger = LoggerFactory.getLogger( getClass() );
        }
        return logger;
    }
    
    public void logError( String message, Throwable ex )
    {
        getLogger().error( message, ex );
    }
    
    public void logError( Throwable ex )
    {
        // The exception's own message becomes the log text.
        logError( ex.getMessage(), ex );
    }

    public static Logger error( Throwable ex ) {
        final Logger logger = LoggerFactory.getLogger( "error" );
        logger.error( ex.getMessage(), ex );
        return logger;
    }

    public static Logger error( String message, Throwable ex ) {
        final Logger logger = LoggerFactory.getLogger( "error" );
        logger.error( message, ex );
        return logger;
    }
	public static Logger warn( String message, Throwable ex ) {
		final Logger logger = LoggerFactory.getLogger( "warn" );
		logger.warn( message, ex );
		return logger;
	}

    public static Logger error( String message ) {
        final Logger logger = LoggerFactory.getLogger( "error" );
        logger.error( message );
        return logger;
    }
}
