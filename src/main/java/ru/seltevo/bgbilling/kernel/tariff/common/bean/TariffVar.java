package ru.seltevo.bgbilling.kernel.tariff.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import javax.persistence.Column;

import ru.seltevo.common.model.IdTitle;

/**
 *  Параметр тарифа
 */
public class TariffVar
    extends IdTitle
{
    /**
     * All ids default to 0, and defaultValue to "", until set.
     */
    private int upId = 0;
    private int topId = 0;
    private int tariffPlanId = 0;
    private TariffVarType type = null;
    private int moduleId = 0;
    private String defaultValue = "";

    public TariffVar()
    {
    }

    public TariffVar(int id, String title)
    {
        super(id, title);
    }

    @XmlAttribute
    @Column(name = "up_id")
    public int getUpId()
    {
        return upId;
    }

    @XmlAttribute
    @Column(name = "top_id")
    public int getTopId()
    {
        return topId;
    }

    @XmlAttribute
    @Column(name = "tariff_id")
    public int getTariffPlanId()
    {
        return tariffPlanId;
    }

    @XmlAttribute
    @Column(name = "type")
    public TariffVarType getType()
    {
        return type;
    }

    @XmlAttribute
    @Column(name = "module_id")
    public int getModuleId()
    {
        return moduleId;
    }

    /**
     * возвращает значение заданное по умолчанию
     * @return Значение заданное по умолчанию
     */
    @XmlAttribute
    @Column(name = "default_value")
    public String getDefaultValue()
    {
        return defaultValue;
    }

    /**
     * устанавливает значение определяющее вышестоящий параметр
     * @param upId значение определяющее вышестоящий параметр
     */
    @Column(name = "up_id")
    public TariffVar setUpId(int upId)
    {
        this.upId = upId;
        return this;
    }

    /**
     * Устанавливает id параметра верхнего уровня
     * @param topId id параметра верхнего уровня
     */
    @Column(name = "top_id")
    public TariffVar setTopId(int topId)
    {
        this.topId = topId;
        return this;
    }

    /**
     * Устанавливает id тарифного плана
     * @param tariffPlanId id тарифного плана
     */
    @Column(name = "tariff_id")
    public TariffVar setTariffPlanId(int tariffPlanId)
    {
        this.tariffPlanId = tariffPlanId;
        return this;
    }

    /**
     * устанавливает тип параметра
     * @param type тип параметра
     */
    @Column(name = "type")
    public TariffVar setType(TariffVarType type)
    {
        this.type = type;
        return this;
    }

    /**
     * устанавливает id модуля
     * @param moduleId id модуля
     */
    @Column(name = "module_id")
    public TariffVar setModuleId(int moduleId)
    {
        this.moduleId = moduleId;
        return this;
    }

    /**
     * устанавливает значения заданное по умолчанию
     * @param defaultValue значения заданное по умолчанию
     */
    @Column(name = "default_value")
    public TariffVar setDefaultValue(String defaultValue)
    {
        this.defaultValue = defaultValue;
        return this;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(super.toString());

        sb.append("; upId = ").append(upId);
        sb.append("; topId = ").append(topId);
        sb.append("; tariffPlanId = ").append(tariffPlanId);
        sb.append("; tariffVarType = ").append(type);
        sb.append("; moduleId = ").append(moduleId);
        sb.append("; defaultValue = ").append(defaultValue);

        return sb.toString();
    }

    /**
     * Создает полную копию параметра
     * @return возвращает копию параметра
     */
    public TariffVar copyTariffVar()
    {
        return new TariffVar(id, title).setUpId(upId).setTopId(topId).setTariffPlanId(tariffPlanId).
            setModuleId(moduleId).setType(type).setDefaultValue(defaultValue);
    }

    /**
     * Возвращает экземпляр билдера
     * @return Билдер класса TariffVar
     */
    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Билдер класса TariffVar
     */
    public static class Builder
    {
        /**
         * Holds the only instance being built; it becomes null after build().
         */
        private TariffVar tariffVar = null;

        private Builder()
        {
            this.tariffVar = new TariffVar();
        }

        /**
         * устанавливает id параметра
         * @param id id параметра
         */
        public Builder setId(int id)
        {
            tariffVar.id = id;
            return this;
        }

        /**
         * устанавливает название параметра
         * @param title название параметра
         */
        public Builder setTitle(String title)
        {
            tariffVar.title = title;
            return this;
        }

        /**
         * устанавливает значение определяющее вышестоящий параметр
         * @param upId значение определяющее вышестоящий параметр
         */
        public Builder setUpId(int upId)
        {
            tariffVar.upId = upId;
            return this;
        }

        /**
         * Устанавливает id параметра верхнего уровня
         * @param topId id параметра верхнего уровня
         */
        public Builder setTopId(int topId)
        {
            tariffVar.topId = topId;
            return this;
        }

        /**
         * Устанавливает id тарифного плана
         * @param tariffPlanId id тарифного плана
         */
        public Builder setTariffPlanId(int tariffPlanId)
        {
            tariffVar.tariffPlanId = tariffPlanId;
            return this;
        }

        /**
         * устанавливает тип параметра
         * @param type тип параметра
         */
        public Builder setType(TariffVarType type)
        {
            tariffVar.type = type;
            return this;
        }

        /**
         * устанавливает id модуля
         * @param moduleId id модуля
         */
        public Builder setModuleId(int moduleId)
        {
            tariffVar.moduleId = moduleId;
            return this;
        }

        /**
         * устанавливает значения заданное по умолчанию
         * @param defaultValue значения заданное по умолчанию
         */
        public Builder setDefaultValue(String defaultValue)
        {
            tariffVar.defaultValue = defaultValue;
            return this;
        }

        /**
         * Возвращает построенный экземпляр класса TariffVar
         * @return экземпляр класса TariffVar; после вызова билдер сбрасывается и больше не содержит экземпляра
         */
        public TariffVar build()
        {
            try
            {
                // Returns the instance, then clears the field; further setters on this builder
                // throw NullPointerException.
                return tariffVar;
            }
            finally
            {
                tariffVar = null;
            }
        }
    }
}
