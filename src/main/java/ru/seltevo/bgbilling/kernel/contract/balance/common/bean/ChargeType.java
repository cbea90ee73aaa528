package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import ru.seltevo.bgbilling.kernel.contract.balance.common.service.ChargeService;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;

/**
 * Тип расхода.
 */
@DirectoryItem( serviceClass = ChargeService.class )
public class ChargeType
    extends BalanceBaseType
{
    /**
     * Тип возврата.
     */
    private boolean payback = false;

    public ChargeType()
    {
        super();
    }

    public ChargeType( int id, String title, int type, boolean editable, Integer parentId, boolean payback )
    {
        super( id, title, type, editable, parentId );
        this.payback = payback;
    }

    @XmlAttribute
    public boolean isPayback()
    {
        return payback;
    }

    public void setPayback( boolean payback )
    {
        this.payback = payback;
    }
}
