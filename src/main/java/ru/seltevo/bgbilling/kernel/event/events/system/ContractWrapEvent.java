package ru.seltevo.bgbilling.kernel.event.events.system;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.event.ErrorReturnableEvent;
import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Переоформление договора на новый договор: проверка (check) и перенос данных модулями.
 */
@XmlRootElement
public class ContractWrapEvent
    extends LocalEvent
    implements ErrorReturnableEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractWrapEvent.class );

    private int toContractId;

    private Date dateClose;

    private Date dateOpen;

    private boolean check;

    private Map<Integer, Integer> objectMap = new HashMap<Integer, Integer>();

    private String error;

    protected ContractWrapEvent()
    {
    }

    public ContractWrapEvent( int userId, int contractId, int toContractId, Date dateClose, Date dateOpen, boolean check )
    {
        super( 0, contractId, userId );
        this.toContractId = toContractId;
        this.dateClose = dateClose;
        this.dateOpen = dateOpen;
        this.check = check;
    }

    public int getToContractId()
    {
        return toContractId;
    }

    public Date getDateClose()
    {
        return dateClose;
    }

    public Date getDateOpen()
    {
        return dateOpen;
    }

    public boolean isCheck()
    {
        return check;
    }

    public Map<Integer, Integer> getObjectMap()
    {
        return objectMap;
    }

    public String getError()
    {
        return error;
    }

    public void setError( String error )
    {
        this.error = error;
    }

    /**
     * Нужно ли переносить запись с датой окончания date2: запись, открытая или закрывающаяся после даты
     * закрытия старого договора, переносится на новый договор.
     */
    public boolean checkNeedWrap( Date date2 )
    {
        return date2 == null || dateClose == null || date2.after( dateClose );
    }

    @Override
    protected void toString( final StringBuilder sb )
    {
        sb.append( "; toContractId: " ).append( toContractId );
        sb.append( "; dateClose: " ).append( dateClose );
        sb.append( "; dateOpen: " ).append( dateOpen );
        sb.append( "; check: " ).append( check );
        sb.append( "; error: " ).append( error );
    }
}
