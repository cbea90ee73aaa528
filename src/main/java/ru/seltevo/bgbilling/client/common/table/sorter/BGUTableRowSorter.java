package ru.seltevo.bgbilling.client.common.table.sorter;

import java.text.Collator;
import java.util.Comparator;
import java.util.Date;

import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Сортировщик строк таблицы: числа, даты и строки без учета регистра (по правилам языка),
 * пустые значения - в начале.
 */
public class BGUTableRowSorter<M extends TableModel> extends TableRowSorter<M>
{
    private static final Comparator<Object> COMPARATOR = new Comparator<Object>()
    {
        private final Collator collator = Collator.getInstance();

        @SuppressWarnings({ "unchecked", "rawtypes" })
        @Override
        public int compare(Object o1, Object o2)
        {
            if( o1 == o2 )
            {
                return 0;
            }
            if( o1 == null )
            {
                return -1;
            }
            if( o2 == null )
            {
                return 1;
            }
            if( o1 instanceof Number && o2 instanceof Number )
            {
                return new java.math.BigDecimal( o1.toString() ).compareTo( new java.math.BigDecimal( o2.toString() ) );
            }
            if( o1 instanceof Date && o2 instanceof Date )
            {
                return ((Date)o1).compareTo( (Date)o2 );
            }
            if( o1 instanceof Comparable && o1.getClass() == o2.getClass() && !(o1 instanceof String) )
            {
                return ((Comparable)o1).compareTo( o2 );
            }
            return collator.compare( o1.toString(), o2.toString() );
        }
    };

    public BGUTableRowSorter(M model)
    {
        super( model );
    }

    @Override
    public Comparator<?> getComparator(int column)
    {
        return COMPARATOR;
    }

    @Override
    protected boolean useToString(int column)
    {
        return false;
    }
}
