package ru.seltevo.bgbilling.kernel.tariff.common.bean;

import ru.seltevo.common.model.GuiTitlable;

/**
 * Тип переменной тарифа: код (хранится в БД), название, вид значения ("text", "long", "list") и
 * модули, для которых тип доступен (null - для всех).
 */
public enum TariffVarType
    implements GuiTitlable
{
    COST( "cost", "Стоимость", "text", null ),
    AMOUNT( "amount", "Количество", "long", null ),
    TEXT( "text", "Текст", "text", null ),
    INET_OPTION( "inet_option", "Опция Inet", "list", new String[] { "inet" } );

    private final String code;
    private final String title;
    private final String type;
    private final String[] moduleName;

    private TariffVarType( String code, String title, String type, String[] moduleName )
    {
        this.code = code;
        this.title = title;
        this.type = type;
        this.moduleName = moduleName;
    }

    public String getCode()
    {
        return code;
    }

    public String getTitle()
    {
        return title;
    }

    public String getType()
    {
        return type;
    }

    public String[] getModuleName()
    {
        return moduleName;
    }

    /**
     * Тип по коду из БД или null, если такого нет.
     */
    public static TariffVarType getTariffVarTypeByCode( String code )
    {
        for( TariffVarType type : values() )
        {
            if( type.code.equals( code ) )
            {
                return type;
            }
        }
        return null;
    }

    @Override
    public String getGuiTitle()
    {
        return title;
    }

    @Override
    public String toString()
    {
        return title;
    }
}
