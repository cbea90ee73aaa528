/*
 * Popup month picker laid out as a grid: row 0 holds two arrow buttons and five year labels,
 * column 0-1 holds twelve month labels, and a 5×12 block of panels fills the rest. Each panel's
 * name encodes its year offset and month index, which the mouse adapter and highlight parse back.
 * Hovering a panel tints its row and column and fires "currentSelectDate". A click fires
 * "selectDate" with the chosen month and hides the popup. The year of workDate is the first of the
 * five shown years; the arrows move it by five, and setLocalDate places the given year in the
 * middle.
 */
package seltevo.billing.module.common;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.util.ClientUtils;

public class BGPopup extends JPopupMenu
{

    /**
     * Дата типа LocalDate
     */
    private LocalDate date = LocalDate.now();

    /**
     * Дата типа LocalDate
     */
    private LocalDate workDate = LocalDate.now();

    /**
     * Параметры отображения даты
     */
    private DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("LLLL");

    private List<JLabel> monthLabelList = new ArrayList<JLabel>();
    private List<JLabel> yearLabelList = new ArrayList<JLabel>();

    private Color defaultColor = null;
    private Color panelColor = Color.LIGHT_GRAY;
    private Color lineColor = new Color(160, 160, 160);
    private Color selectColor = Color.GRAY;
    private Color currentColor = new Color(96, 96, 255);

    /**
     * Today's year and zero-based month, used to paint today's label and cell in currentColor.
     */
    private int currentYear = 0;
    private int currentMonth = 0;

    public BGPopup()
    {
        super();

        setLayout(new GridBagLayout());
        defaultColor = getBackground();

        LocalDate dt = LocalDate.now();
        currentYear = dt.getYear();
        // Zero-based, so it matches the month label and panel indices 0..11.
        currentMonth = dt.getMonthValue() - 1;

        try
        {
            // This local shadows the field and only feeds the month names; the field itself is
            // moved later by setLocalDate, shiftYears and selectDate.
            LocalDate workDate = LocalDate.now();
            workDate = workDate.withDayOfMonth(1);

            for(int i = 0; i < 12; i++)
            {
                workDate = workDate.withMonth(i + 1);
                // Создание лейбла для отображения месяца
                JLabel label = new JLabel(dateFormat.format(workDate));
                label.setHorizontalAlignment(SwingConstants.CENTER);
                label.setName("month_" + i);
                label.setOpaque(true);
                label.setBorder(new EmptyBorder(3,5,3,5));

                if(i == currentMonth)
                {
                    label.setForeground(currentColor);
                }
                // Month labels span columns 0-1 in rows 1-12, below the two arrow buttons in row
                // 0.
                add(label, new GridBagConstraints(0, i + 1, 2, 1, 0.0, 0.0,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
                monthLabelList.add(label);
            }

            // Создание лейблов для отображения года

            for(int i = 0; i < 5; i++) {

                JLabel label = new JLabel();
                label.setHorizontalAlignment(SwingConstants.CENTER);
                label.setName("year_" + i);
                label.setOpaque(true);
                label.setBorder(new EmptyBorder(3,5,3,5));
                // Year labels sit in columns 2-6 of row 0 and stay blank until setYear runs.
                add(label, new GridBagConstraints(i + 2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
                // Список лейблов года
                yearLabelList.add(label);
            }

            MonthMouseAdapter monthMouseAdaper = new MonthMouseAdapter();

            for(int i = 0; i < 5; i++) {
                for(int j = 0; j < 12; j++) {
                    JPanel panel = new JPanel();
                    panel.setBackground(Color.LIGHT_GRAY);
                    // For example, "panel_3_0" is January of the first shown year plus three.
                    panel.setName("panel_" + i + "_" + j);
                    panel.addMouseListener(monthMouseAdaper);
                    add(panel, new GridBagConstraints(i + 2, j + 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
                }
            }

            ActionListener yearActionListener = e -> {
                // The action command holds the signed step, "-5" or "5".
                int step = Integer.parseInt(e.getActionCommand());
                shiftYears(step);
            };

            // Кнопка сдвига диапазона отображаемых лет на 5 назад
            BGButton decMonth = new BGButton("");
            decMonth.setIcon(ClientUtils.getIcon("to_prev.gif"));
            decMonth.setActionCommand("-5");
            decMonth.addActionListener(yearActionListener);
            add(decMonth, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            // Кнопка сдвига диапазона отображаемых лет на 5 вперед
            BGButton addMonth = new BGButton("");
            addMonth.setIcon(ClientUtils.getIcon("to_next.gif"));
            addMonth.setActionCommand("5");
            addMonth.addActionListener(yearActionListener);
            add(addMonth,new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            // Paints the checkerboard with nothing hovered.
            highlight(-1, -1);
        }
        catch(Exception e)
        {
            // Any exception during construction is shown in a dialog, leaving the popup only
            // partly built.
            ClientUtils.showErrorMessageDialog(e);
        }
    }

    private class MonthMouseAdapter extends MouseAdapter
    {
        /**
         * Выделение одной ячейки таблицы, лейблов года
         *
         */
        @Override
        public void mouseEntered(MouseEvent e)
        {
            // Splitting "panel_i_j" on "_" gives ["panel", i, j].
            String[] p = ((JPanel) e.getSource()).getName().split("_");
            highlight(Integer.parseInt(p[1]), Integer.parseInt(p[2]));
        }

        @Override
        public void mouseExited(MouseEvent e)
        {
            highlight(-1, -1);
        }

        @Override
        public void mouseClicked(MouseEvent e)
        {
            String[] p = ((JPanel) e.getSource()).getName().split("_");
            selectDate(Integer.parseInt(p[1]), Integer.parseInt(p[2]));
        }
    }

    /**
     * Выделение выбранной ячейки
     *
     * @param shiftYears - номер года в списке
     * @param currentMonth - номер месяца в списке
     */
    public void highlight(int shiftYears, int currentMonth)
    {
        // Both parameters are indexes, and -1 means no row or column is hovered. They shadow the
        // fields of similar name: this.currentMonth is today's month.
        for ( int i = 0; i < yearLabelList.size(); i++ )
        {
            Color color = defaultColor;
            if ( i == shiftYears ) color = lineColor;
            yearLabelList.get(i).setBackground(color);
        }

        for ( int i = 0; i < monthLabelList.size(); i++ )
        {
            Color color = defaultColor;
            if ( i == currentMonth ) color = lineColor;
            monthLabelList.get(i).setBackground(color);
        }

        int currentYear = workDate.getYear();

        for ( Component c : getComponents() )
        {
            if ( !(c instanceof JPanel) ) continue;

            JPanel panel = (JPanel)c;
            String name = panel.getName();
            if ( !name.startsWith("panel_") ) continue;

            String[] p = name.split("_");
            int m = Integer.parseInt(p[1]);
            int n = Integer.parseInt(p[2]);

            Color color = defaultColor;
            // Cells whose year and month indexes differ in parity get panelColor: (1,0) is tinted,
            // (0,0) is not.
            if ( m % 2 != n % 2 )
            {
                // m - год, n - месяц
                color = panelColor;
            }
            // Precedence is today's cell first, then the hovered cell, then its row and column,
            // then the checkerboard. After setLocalDate with today's date, today's cell is in
            // column 2.
            if ( currentYear + m == this.currentYear && n == this.currentMonth )
            {
                color = currentColor;
            }
            else if ( shiftYears == m && currentMonth == n )
            {
                color = selectColor;
            }
            else if ( shiftYears == m || currentMonth == n )
            {
                color = lineColor;
            }

            panel.setBackground(color);
        }

        LocalDate currentSelectDate = null;

        // A hover date is built only when both indexes are set.
        if ( shiftYears > -1 && currentMonth > -1 )
        {
            currentSelectDate = workDate;
            currentSelectDate = currentSelectDate.withMonth(currentMonth + 1);
            // Month is set before year. A day that does not exist in the new month is clamped, so
            // day 31 becomes the 30th in April.
            currentSelectDate = currentSelectDate.withYear(workDate.getYear() + shiftYears);
        }
        else
        {
            currentSelectDate = date;
        }

        // With a null old value the event fires on every call with a non-null date.
        firePropertyChange("currentSelectDate", null, currentSelectDate);
    }

    private void shiftYears(int shift)
    {
        // If the first shown year is Y, a step of -5 makes it Y-5, and the labels and colours are
        // then redrawn.
        workDate = workDate.plusYears(shift);
        setYear();
        highlight(-1, -1);
    }

    private void selectDate(int yearShift, int monthShift)
    {
        // Clears the highlight while workDate still has its old value; this also fires
        // currentSelectDate with date.
        highlight(-1, -1);

        // workDate itself becomes the chosen year and month and is sent as the event's new value.
        workDate = workDate.plusYears(yearShift);
        workDate = workDate.withMonth(monthShift + 1);

        firePropertyChange("selectDate", date, workDate);
        setVisible(false);
    }

    /**
     * Расстановка значений года в лейблы вспыпывающего окна с календарем
     */
    private void setYear()
    {
        int year = workDate.getYear();
        // Foreground of a fresh JLabel, used to reset years that are not the current one; shadows
        // the background field defaultColor.
        Color defaultColor = (new JLabel()).getForeground();

        for ( Component c : getComponents() )
        {
            if ( !(c instanceof JLabel) ) continue;

            JLabel label = (JLabel)c;
            String name = label.getName();
            if ( !name.startsWith("year_") ) continue;

            // "year_" is five characters long, so the rest of the name is the label's year offset.
            int shift = Integer.parseInt( name.substring(5) );

            if( year + shift == currentYear )
            {
                label.setForeground(currentColor);
            }
            else
            {
                label.setForeground(defaultColor);
            }
            label.setText(String.valueOf(year + shift));
        }
    }

    /**
     * Задание значения даты, расчёт годов, отображение по данному значению и в последействии и выбор значения
     */
    public void setLocalDate(LocalDate date)
    {
        if ( date != null )
        {
            this.date = date;
            // Starting two years earlier puts the given year in the third of the five columns.
            this.workDate = date.minusYears(2);

            setYear();

            highlight(-1, -1);
        }
    }

}
