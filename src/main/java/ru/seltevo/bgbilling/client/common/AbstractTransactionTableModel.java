/*
 * Defines shared column definitions for transaction tables built on BGTableModel. Subclasses call
 * the addColumn helpers to register the columns they need, each under one of the identifier
 * constants. getValue sends cells of the status column to the overridable getStatusValue, which by
 * default falls back to the base model's lookup. getParameter pulls one value out of
 * newline-separated parameter text.
 */
package ru.seltevo.bgbilling.client.common;

import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.common.client.table.BGTableModel;

public abstract class AbstractTransactionTableModel<T> extends BGTableModel<T>
{
    /**
     * Line separator that getParameter uses to split parameter text into individual lines.
     */
    protected static final String CHAR_ENTER = "\n";
    /**
     * Each identifier is passed to addColumn and later compared in getValue through getIdentifier,
     * so renaming a constant changes which column getValue treats specially.
     */
    protected static final String COLUMN_ID = "id";
    protected static final String COLUMN_SUM = "sum";
    protected static final String COLUMN_STATUS = "status";
    protected static final String COLUMN_CREATE_DATE = "createDate";

    protected static final String COLUMN_CONTRACT_TITLE = "contractTitle";
    protected static final String COLUMN_CONTRACT_COMMENT = "contractComment";

    protected static final String COLUMN_TRANSACTION_ID = "transactionId";
    protected static final String COLUMN_TRANSACTION_DATE = "transactionDate";
    protected static final String COLUMN_TRANSACION_TYPE = "transactionType";

    protected static final String COLUMN_AUTOPAYMENT = "autopayment";

    protected static final String COLUMN_PAYMENT_PROPERTY = "property";

    protected static final String COLUMN_TITLE_AUTOPAYMENT = "Автоплатеж";
    protected static final String COLUMN_TITLE_TRANSACION_TYPE = "Тип";
    protected static final String COLUMN_TITLE_PAYMENT_PROPERTY = "Реквизиты";


    public AbstractTransactionTableModel(String name, Class<T> clazz)
    {
        super(name, clazz);
    }

    protected void addColumnSum()
    {
        addColumn("Сумма", 100, 100, 100, COLUMN_SUM, true, DecimalTableCellRenderer.DEFAULT());
    }

    protected void addColumnStatus()
    {
        addColumn("C\u0442\u0430\u0442\u0443\u0441", 100, 150, 200, COLUMN_STATUS, true, HorizontalAlignmentTableCellRenderer.CENTER());
    }

    protected void addColumnCreateDate()
    {
        // Creation date and processing date both use the same day-month-year pattern with seconds.
        addColumn("Дата создания", -1, 180, 180, COLUMN_CREATE_DATE, true, new DatetimeTableCellRenderer("dd.MM.yyyy HH:mm:ss", 0));
    }

    protected void addColumnTransactionDate()
    {
        addColumn("Дата обработки", -1, 180, 180, COLUMN_TRANSACTION_DATE, true, new DatetimeTableCellRenderer("dd.MM.yyyy HH:mm:ss", 0));
    }

    protected void addColumnTransactionId()
    {
        addColumn("ID транзакции", -1, 150, 150, COLUMN_TRANSACTION_ID, true, HorizontalAlignmentTableCellRenderer.CENTER());
    }

    protected void addColumnContractTitle()
    {
        addColumn("Договор", -1, 150, 150, COLUMN_CONTRACT_TITLE, true, HorizontalAlignmentTableCellRenderer.CENTER());
    }

    protected void addColumnContractComment()
    {
        addColumn("Комментарий договора", -1, 200, -1, COLUMN_CONTRACT_COMMENT, true, HorizontalAlignmentTableCellRenderer.LEFT());
    }

    @Override
    public Object getValue(T value, int column) throws Exception
    {
        // Only the status column is diverted; every other column goes straight to the base model's
        // lookup.
        if(COLUMN_STATUS.equals(getIdentifier(column)))
            return getStatusValue(value, column);


        return super.getValue(value, column);
    }

    protected Object getStatusValue(T value, int column) throws Exception
    {
        // Returns the same value the base model would, so nothing changes unless a subclass
        // overrides this hook to present status its own way.
        return super.getValue(value, column);
    }

    // Ищет в многострочных параметрах первую строку, начинающуюся с ключа,
    // и возвращает её остаток после ключа и символа-разделителя
    protected String getParameter(String parameters, String key)
    {
        // Stays an empty string when parameters is null or no line matches, so callers never
        // receive null.
        String value = "";
        if(parameters != null)
        {
            for(String parameter : parameters.split(CHAR_ENTER))
            {
                if(parameter.startsWith(key))
                {
                    // Skips the key plus one separator character, then trims. For example, the
                    // line "mode: fast" with key "mode" gives substring(5), which is " fast", and
                    // trimming yields "fast".
                    value = parameter.substring(key.length()+1).trim();
                    // Stops at the first matching line, so later lines with the same key are
                    // ignored.
                    break;
                }
            }
        }

        return value;
    }
}
