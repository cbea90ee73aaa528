package ru.seltevo.bgbilling.kernel.tariff.common.bean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.common.model.IdTitle;

/**
 * Тарифная группа: набор тарифных планов (с периодами), между которыми договор может переходить,
 * режим перехода, число дней вперёд для смены тарифа, позиция и домен.
 */
@DirectoryItem(serviceClass = TariffService.class)
public class TariffGroup
    extends IdTitle
{
    private int transferMode;
    private int daysForward;
    private int pos;
    private int domainId;
    private List<TariffGroupTariff> planList = new ArrayList<>();

    public TariffGroup()
    {
    }

    @XmlAttribute
    public int getTransferMode()
    {
        return transferMode;
    }

    public void setTransferMode( int transferMode )
    {
        this.transferMode = transferMode;
    }

    @XmlAttribute
    public int getDaysForward()
    {
        return daysForward;
    }

    public void setDaysForward( int daysForward )
    {
        this.daysForward = daysForward;
    }

    @XmlAttribute
    public int getPos()
    {
        return pos;
    }

    public void setPos( int pos )
    {
        this.pos = pos;
    }

    @XmlAttribute
    public int getDomainId()
    {
        return domainId;
    }

    public void setDomainId( int domainId )
    {
        this.domainId = domainId;
    }

    @XmlElementWrapper(name = "planList")
    @XmlElement(name = "plan")
    public List<TariffGroupTariff> getPlanList()
    {
        return planList;
    }

    public void setPlanList( List<TariffGroupTariff> planList )
    {
        this.planList = planList;
    }

    /**
     * Добавляет тарифный план в список группы.
     */
    public void addPlanList( int tariffPlanId, String title, Date date1, Date date2, String comment )
    {
        if( planList == null )
        {
            planList = new ArrayList<>();
        }
        planList.add( new TariffGroupTariff( tariffPlanId, title, date1, date2, comment ) );
    }
}
