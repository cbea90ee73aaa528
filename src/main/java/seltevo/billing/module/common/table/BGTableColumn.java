package seltevo.billing.module.common.table;

import java.math.BigDecimal;

import javax.swing.table.TableCellRenderer;

import ru.seltevo.common.Utils;

/**
 * Описание колонки {@link BGTable}: код, заголовок, ширины (минимальная, предпочтительная,
 * максимальная, исходная предпочтительная; -1 - не задана), класс значений и признак редактирования.
 */
public class BGTableColumn
{
    private final String id;
    private final String title;
    private final int[] columnsWidth;
    private final String columnsClass;
    private boolean editable;
    private TableCellRenderer cellRenderer;

    protected BGTableColumn( String id, String title, int[] width, boolean editable, String columnsClass )
    {
        this.id = id;
        this.title = title != null ? title : "";
        this.columnsWidth = new int[] { -1, -1, -1, -1 };
        if( width != null )
        {
            System.arraycopy( width, 0, columnsWidth, 0, Math.min( width.length, 4 ) );
            if( width.length < 4 )
            {
                columnsWidth[3] = columnsWidth[1];
            }
        }
        this.editable = editable;
        this.columnsClass = columnsClass != null ? columnsClass.trim() : "";
    }

    /**
     * @param id код колонки (имя атрибута строки)
     * @param title заголовок
     * @param width ширины {мин., предпочт., макс.[, исходная предпочт.]}, -1 - не задана
     * @param editable редактируемая колонка
     * @param columnsClass имя класса значений, "" или null - строки
     */
    public static BGTableColumn getInstance( String id, String title, int[] width, boolean editable, String columnsClass )
    {
        return new BGTableColumn( id, title, width, editable, columnsClass );
    }

    public String getId()
    {
        return id;
    }

    public String getTitle()
    {
        return title;
    }

    public int[] getColumnsWidth()
    {
        return columnsWidth;
    }

    /**
     * @return имя класса значений колонки, "" - не задан
     */
    public String getColumnsClass()
    {
        return columnsClass;
    }

    public boolean isEditable()
    {
        return editable;
    }

    public void setEditable( boolean editable )
    {
        this.editable = editable;
    }

    public TableCellRenderer getCellRenderer()
    {
        return cellRenderer;
    }

    public void setCellRenderer( TableCellRenderer cellRenderer )
    {
        this.cellRenderer = cellRenderer;
    }

    /**
     * Преобразует строковое значение ячейки к классу колонки.
     */
    public Object getValue( String value )
    {
        if( value == null )
        {
            return columnsClass.length() == 0 || String.class.getName().equals( columnsClass ) ? "" : null;
        }
        switch( columnsClass )
        {
            case "java.lang.Integer":
                return Utils.isBlankString( value ) ? null : Utils.parseInt( value.trim(), 0 );
            case "java.lang.Long":
                return Utils.isBlankString( value ) ? null : Utils.parseLong( value.trim(), 0 );
            case "java.lang.Double":
            case "java.lang.Float":
            case "java.math.BigDecimal":
                try
                {
                    BigDecimal number = Utils.isBlankString( value ) ? null : new BigDecimal( value.trim().replace( ',', '.' ) );
                    if( number == null || "java.math.BigDecimal".equals( columnsClass ) )
                    {
                        return number;
                    }
                    return "java.lang.Double".equals( columnsClass ) ? (Object)number.doubleValue() : (Object)number.floatValue();
                }
                catch( NumberFormatException ex )
                {
                    return null;
                }
            case "java.lang.Boolean":
                return "1".equals( value ) || "true".equalsIgnoreCase( value ) || "yes".equalsIgnoreCase( value );
            case "seltevo.billing.module.common.table.BGRadio":
                return new BGRadio( "1".equals( value ) );
            default:
                return value;
        }
    }

    @Override
    public String toString()
    {
        return title;
    }
}
