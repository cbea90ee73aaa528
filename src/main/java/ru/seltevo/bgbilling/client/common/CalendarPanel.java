package ru.seltevo.bgbilling.client.common;

import java.awt.event.ActionListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JButton;

import seltevo.billing.module.common.CalendarPanel_v2;

/**
 * Календарь: поле ввода даты, переход по месяцам и годам, сетка дней месяца.
 * При выборе даты рассылается свойство "updateCalendar".
 * Это {@link CalendarPanel_v2}, у которого кнопку OK можно скрыть, а введённую дату применить {@link #doOk()}.
 */
public class CalendarPanel extends CalendarPanel_v2 {

    /** Кнопка OK, стоящая в CalendarPanel_v2 рядом с полем даты. */
    private final JButton ok;

    public CalendarPanel() {
        this(true);
    }

    /**
     * @param showOk показывать кнопку OK применения введённой даты; без неё дату применяет
     * {@link #doOk()} или Enter в поле даты
     */
    public CalendarPanel(boolean showOk) {
        ok = (JButton)getDateField().getParent().getComponent(1);
        // OK applies the date strictly (31.02 is not taken for 03.03) and also before any date is set.
        for( ActionListener l : ok.getActionListeners() )
        {
            ok.removeActionListener(l);
        }
        ok.addActionListener(e -> {
            if( applyDateField() )
            {
                // The values true and false differ, so the change event is always delivered.
                // Listeners should read getCalendar() rather than the event values.
                firePropertyChange("updateCalendar", true, false);
            }
        });
        ok.setVisible(showOk);
    }

    /**
     * Применяет дату, введённую в поле, без рассылки "updateCalendar" (для окна, которое
     * само читает дату по своей кнопке OK). Текст, который не разбирается как дата, игнорируется.
     */
    public void doOk() {
        applyDateField();
    }

    /**
     * @return true, если введённая дата разобрана и установлена
     */
    private boolean applyDateField() {
        String date = getDateField().getText();
        if( date != null )
        {
            Calendar calendar = new GregorianCalendar();

            SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy");
            f.setLenient(false);
            try
            {
                calendar.setTime(f.parse(date));
                calendarCurrent = calendar;
                updateDate();
                return true;
            }
            catch( ParseException e1 )
            {
                return false;
            }
        }
        return false;
    }

    /**
     * @return поле ввода даты
     */
    public BGMaskTextField getDateField() {
        return dateField;
    }
}
