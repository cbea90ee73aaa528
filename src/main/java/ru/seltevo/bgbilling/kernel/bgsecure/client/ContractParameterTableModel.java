package ru.seltevo.bgbilling.kernel.bgsecure.client;

import java.awt.Component;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Права набора на параметры (договора или объекта): по строке на параметр, столбцы 1 и 2 - чтение и
 * запись. Значение ячейки прав - индекс в {@link #getUserEditerItems()}: 0 - по умолчанию,
 * 1 - разрешено, 2 - запрещено.
 * <p>
 * Правило хранится строкой "код параметра + буква", где буква - {@code 'A' + (чтение << 2 | запись)};
 * так же его разбирает сервер при проверке прав.
 */
public class ContractParameterTableModel
    extends BGTableModel<ContractParameterTableModel.Row>
{
    public static final int RULE_DEFAULT = 0;
    public static final int RULE_ALLOW = 1;
    public static final int RULE_DENY = 2;

    private static final String[] ITEMS = { "По умолчанию", "Разрешено", "Запрещено" };

    /** Права, заданные набором: код параметра - {чтение, запись}. */
    private Map<Integer, int[]> values = new LinkedHashMap<>();

    private int defaultRead = RULE_ALLOW;
    private int defaultWrite = RULE_ALLOW;

    public static class Row
    {
        private int id;
        private String title;
        private String type;

        public int getId()
        {
            return id;
        }

        public String getTitle()
        {
            return title;
        }

        public String getType()
        {
            return type;
        }
    }

    public ContractParameterTableModel( String name )
    {
        super( name );
    }

    @Override
    protected void initColumns()
    {
        addColumn( "Параметр", String.class, 150, 250, -1, "title", true, false, HorizontalAlignmentTableCellRenderer.LEFT() );
        addColumn( "Чтение", Integer.class, 150, 150, 150, "read", true, true, new RuleRenderer( true ) );
        addColumn( "Запись", Integer.class, 150, 150, 150, "write", true, true, new RuleRenderer( false ) );
        addColumn( "Тип", String.class, 100, 120, 150, "type", true, false, HorizontalAlignmentTableCellRenderer.CENTER() );
    }

    /**
     * Пункты выбора права для редактора ячеек; индекс пункта - значение права.
     */
    public String[] getUserEditerItems()
    {
        return ITEMS.clone();
    }

    /**
     * Права "по умолчанию" из настроек сервера (1 - разрешено, 2 - запрещено), для подписи пункта 0.
     */
    public void setDefault( int read, int write )
    {
        this.defaultRead = read;
        this.defaultWrite = write;
        fireTableDataChanged();
    }

    /**
     * Параметры договора из ответа сервера: объекты с полями id, title, type.
     */
    public void setData( JSONArray parameters )
    {
        List<Row> rows = new ArrayList<>();
        for( int i = 0; i < parameters.length(); i++ )
        {
            JSONObject item = parameters.getJSONObject( i );
            Row row = new Row();
            row.id = Utils.parseInt( item.optString( "id" ) );
            row.title = item.optString( "title" );
            row.type = item.optString( "type" );
            rows.add( row );
        }
        setData( rows );
    }

    /**
     * Параметры объектов из XML-ответа: элементы row с атрибутами id, title, type.
     */
    public void setData( Iterable<Element> elements )
    {
        List<Row> rows = new ArrayList<>();
        for( Element element : elements )
        {
            Row row = new Row();
            row.id = Utils.parseInt( element.getAttribute( "id" ) );
            row.title = element.getAttribute( "title" );
            row.type = element.getAttribute( "type" );
            rows.add( row );
        }
        setData( rows );
    }

    /**
     * Права набора в виде правил "код+буква"; параметры без правил получают значение по умолчанию.
     */
    public void setValues( List<String> rules )
    {
        values.clear();
        if( rules != null )
        {
            for( String rule : rules )
            {
                if( rule == null || rule.length() < 2 )
                {
                    continue;
                }
                int pid = Utils.parseInt( rule.substring( 0, rule.length() - 1 ), -1 );
                int code = rule.charAt( rule.length() - 1 ) - 'A';
                if( pid < 0 || code < 0 || code > 15 )
                {
                    continue;
                }
                values.put( pid, new int[] { (code & 0x0C) >> 2, code & 0x03 } );
            }
        }
        fireTableDataChanged();
    }

    /**
     * Права набора строкой правил через запятую; правила "по умолчанию" на чтение и запись не пишутся.
     */
    public String getValues()
    {
        StringBuilder result = new StringBuilder();
        for( Map.Entry<Integer, int[]> entry : values.entrySet() )
        {
            int read = entry.getValue()[0];
            int write = entry.getValue()[1];
            if( read == RULE_DEFAULT && write == RULE_DEFAULT )
            {
                continue;
            }
            if( result.length() > 0 )
            {
                result.append( ',' );
            }
            result.append( entry.getKey() ).append( (char)('A' + ((read << 2) | write)) );
        }
        return result.toString();
    }

    @Override
    public Object getValue( Row row, int column )
        throws Exception
    {
        if( row == null )
        {
            return null;
        }
        switch( column )
        {
            case 0:
                return row.title;
            case 1:
                return getRule( row.id )[0];
            case 2:
                return getRule( row.id )[1];
            case 3:
                return row.type;
            default:
                return null;
        }
    }

    @Override
    public void setValueAt( Object value, int rowIndex, int columnIndex )
    {
        if( columnIndex != 1 && columnIndex != 2 )
        {
            return;
        }
        Row row = getRows().get( rowIndex );
        int rule = Utils.parseInt( String.valueOf( value ), RULE_DEFAULT );
        if( rule < RULE_DEFAULT || rule > RULE_DENY )
        {
            rule = RULE_DEFAULT;
        }
        int[] current = getRule( row.id ).clone();
        current[columnIndex - 1] = rule;
        values.put( row.id, current );
        fireTableRowsUpdated( rowIndex, rowIndex );
    }

    private int[] getRule( int pid )
    {
        int[] rule = values.get( pid );
        return rule != null ? rule : new int[] { RULE_DEFAULT, RULE_DEFAULT };
    }

    /**
     * Показывает индекс права его названием; для "по умолчанию" добавляет действующее значение.
     */
    private class RuleRenderer
        extends DefaultTableCellRenderer
    {
        private final boolean read;

        RuleRenderer( boolean read )
        {
            this.read = read;
            setHorizontalAlignment( CENTER );
        }

        @Override
        public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
        {
            int index = Utils.parseInt( String.valueOf( value ), RULE_DEFAULT );
            String text = index >= 0 && index < ITEMS.length ? ITEMS[index] : String.valueOf( value );
            if( index == RULE_DEFAULT )
            {
                int def = read ? defaultRead : defaultWrite;
                text += def == RULE_DENY ? " (запрещено)" : " (разрешено)";
            }
            return super.getTableCellRendererComponent( table, text, isSelected, hasFocus, row, column );
        }
    }
}
