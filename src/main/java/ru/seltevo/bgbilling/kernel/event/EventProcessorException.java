package ru.seltevo.bgbilling.kernel.event;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Ошибка обработки или доставки события.
 */
public class EventProcessorException
    extends BGException
{
    private static final long serialVersionUID = 1L;

    public EventProcessorException( String message )
    {
        super( message );
    }

    public EventProcessorException( Throwable cause )
    {
        super( cause );
    }
}
