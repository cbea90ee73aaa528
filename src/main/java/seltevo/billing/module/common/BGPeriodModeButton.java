/*
 * Drop-down button offering quick period presets in three submenus: week, month and year. Each
 * preset item stores its ModelPeriod mode constant as the component name and a sub-mode number as
 * the action command. One shared listener reads both values back and pushes them into the model.
 * It then asks the model for the start and end of the chosen period relative to today. The results
 * are kept as Calendar fields, read as LocalDate through the getters, and announced to listeners
 * with a "setCalendar" property change.
 */
package seltevo.billing.module.common;

import java.awt.Insets;
import java.awt.event.ActionListener;
import java.time.LocalDate;
import java.util.Calendar;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Кнопка и список быстрого выбора вариантов периода.
 */

class BGPeriodModeButton extends JButton
{
    /**
     * The date fields stay null until a preset is picked, so both getters return null before the
     * first choice.
     */
    private Calendar dateFrom;
    private Calendar dateTo;
    private JPopupMenu popup;

    /**
     * The mode and sub-mode are set on this shared model before the dates are read, so the date
     * calls see the preset just chosen.
     */
    ModelPeriod model;

    public BGPeriodModeButton(ModelPeriod model)
    {
        this.model = model;
        setText("-");
        setMargin(new Insets(0, 7, 0, 7));
        jbInit();
        menuInit();
    }

    private void jbInit()
    {
        popup = new JPopupMenu();
        popup.setSize(100, 300);
        JComponent th = this;
        // Anchors the popup at the button's bottom-left corner, so it opens directly below the
        // button.
        addActionListener(e -> popup.show(th, 0, th.getHeight()));
    }

    public LocalDate getDateFrom()
    {
        return (dateFrom != null) ? TimeUtils.convertDateToLocalDate(dateFrom.getTime()) : null;
    }

    public LocalDate getDateTo()
    {
        return (dateTo != null) ? TimeUtils.convertDateToLocalDate(dateTo.getTime()) : null;
    }

    private void menuInit()
    {
        // All nine items share this one listener; which preset was clicked is known only from the
        // item's name and action command.
        ActionListener popupMenuListener = e -> {
            try
            {
                JMenuItem menuItem = (JMenuItem) e.getSource();
                // The name holds the mode as text, written with String.valueOf when the item is
                // built.
                int mode = Utils.parseInt(menuItem.getName(), -1);
                model.setMode(mode);

                int subMode = Utils.parseInt(menuItem.getActionCommand(), -1);
                model.setSubMode(subMode);

                // Each call gets a fresh Calendar for the current moment; true produces the period
                // start and false the end.
                dateFrom = model.getDateSubMode(Calendar.getInstance(), true);
                dateTo = model.getDateSubMode(Calendar.getInstance(), false);
            }
            catch(BGException ex)
            {
                ClientUtils.showErrorMessageDialog(ex);
            }
            // Fired after the try/catch, so listeners hear it even when the model threw and the
            // dates kept their previous values. Old true and new false always differ, so the event
            // is never dropped as unchanged.
            firePropertyChange("setCalendar", true, false);
        };

        /*
         * Неделя
         */
        JMenu weekMenu = new JMenu("Неделя");
        popup.add(weekMenu);

        JMenuItem prevWeek = new JMenuItem("Прошлая");
        prevWeek.addActionListener(popupMenuListener);
        // Items in one submenu share a mode and differ only by sub-mode.
        prevWeek.setName(String.valueOf(ModelPeriod.MODE_WEEK));
        // Sub-modes run 1 to 9 across the three groups: 1-3 week, 4-6 month, 7-9 year, each in the
        // order previous, current, next.
        prevWeek.setActionCommand(String.valueOf(1));
        weekMenu.add(prevWeek);

        JMenuItem currentWeek = new JMenuItem("Текущая");
        currentWeek.addActionListener(popupMenuListener);
        currentWeek.setName(String.valueOf(ModelPeriod.MODE_WEEK));
        currentWeek.setActionCommand(String.valueOf(2));
        weekMenu.add(currentWeek);

        JMenuItem nextWeek = new JMenuItem("Следующая");
        nextWeek.addActionListener(popupMenuListener);
        nextWeek.setName(String.valueOf(ModelPeriod.MODE_WEEK));
        nextWeek.setActionCommand(String.valueOf(3));
        weekMenu.add(nextWeek);

        /*
         * Месяц
         */
        JMenu monthMenu = new JMenu("Месяц");
        popup.add(monthMenu);

        JMenuItem prevMonth = new JMenuItem("Прошлый");
        prevMonth.addActionListener(popupMenuListener);
        prevMonth.setName(String.valueOf(ModelPeriod.MODE_MONTH));
        prevMonth.setActionCommand(String.valueOf(4));
        monthMenu.add(prevMonth);

        JMenuItem currentMonth = new JMenuItem("Текущий");
        currentMonth.addActionListener(popupMenuListener);
        currentMonth.setName(String.valueOf(ModelPeriod.MODE_MONTH));
        currentMonth.setActionCommand(String.valueOf(5));
        monthMenu.add(currentMonth);

        JMenuItem nextMonth = new JMenuItem("Следующий");
        nextMonth.addActionListener(popupMenuListener);
        nextMonth.setName(String.valueOf(ModelPeriod.MODE_MONTH));
        nextMonth.setActionCommand(String.valueOf(6));
        monthMenu.add(nextMonth);

        /*
         * Год
         */
        JMenu yearMenu = new JMenu("Год");
        popup.add(yearMenu);

        JMenuItem prevYear = new JMenuItem("Прошлый");
        prevYear.addActionListener(popupMenuListener);
        prevYear.setName(String.valueOf(ModelPeriod.MODE_YEAR));
        prevYear.setActionCommand(String.valueOf(7));
        yearMenu.add(prevYear);

        JMenuItem currentYear = new JMenuItem("Текущий");
        currentYear.addActionListener(popupMenuListener);
        currentYear.setName(String.valueOf(ModelPeriod.MODE_YEAR));
        currentYear.setActionCommand(String.valueOf(8));
        yearMenu.add(currentYear);

        JMenuItem nextYear = new JMenuItem("C\u043b\u0435\u0434\u0443\u044e\u0449\u0438\u0439");
        nextYear.addActionListener(popupMenuListener);
        nextYear.setName(String.valueOf(ModelPeriod.MODE_YEAR));
        nextYear.setActionCommand(String.valueOf(9));
        yearMenu.add(nextYear);
    }
}
