package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.Serializable;

import ru.seltevo.bgbilling.kernel.contract.balance.common.service.ReserveService;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.common.model.IdTitle;

/**
 * Тип резерва.
 */
@DirectoryItem( serviceClass = ReserveService.class )
public class ReserveType
    extends IdTitle
    implements Serializable
{
    /**
     * Тип доступен для новых резервов.
     */
    private boolean used = true;

    public ReserveType()
    {
    }

    public ReserveType( int id, String title, boolean used )
    {
        super( id, title );
        this.used = used;
    }

    @XmlAttribute
    public boolean isUsed()
    {
        return used;
    }

    public void setUsed( boolean used )
    {
        this.used = used;
    }
}
