/*
 * A modal, non-resizable dialog around a CalendarPanel. When the panel fires an "updateCalendar"
 * property change, the dialog closes with result "ok". Closing the window sets result to "cancel"
 * and first resets the panel to its old calendar. "updateTitle" events from the panel become the
 * dialog title. Callers show the dialog and then read result and getCalendar().
 */
package ru.seltevo.common.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Calendar;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

import ru.seltevo.bgbilling.client.common.CalendarPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Диалог отображения календаря
 *
 */
public class CalendarDialog extends BGDialog
{
    CalendarPanel calendarPanel = new CalendarPanel();

    public CalendarDialog(Calendar calendar)
    {
        // this() runs first so that the panel is built and laid out before the calendar is set.
        this();
        setCalendar(calendar);

    }

    public CalendarDialog()
    {
        init();
    }

    private void init()
    {
        try
        {
            jbInit();
        }
        catch(Exception ex)
        {
            // A failure in jbInit is only reported. init still configures, packs and centres the
            // dialog.
            ClientUtils.showErrorMessageDialog(ex);
        }

        calendarPanel.setVisibleLabelDate(false);
        // Binding Escape to the action key "none" for the panel and its focused children stops
        // Escape from reaching any panel binding.
        calendarPanel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                     .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "none");

        // The window must be packed before centring, because the centre position depends on the
        // window size.
        pack();
        moveWindowToCenterScreen();
    }

    private void jbInit() throws Exception
    {
        setModal(true);
        setResizable(false);
        setTitle(" Календарь ");

        getContentPane().setLayout(new GridBagLayout());

        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                result = "cancel";
                // Restoring the old calendar makes getCalendar return the value from before any
                // edits after a cancel.
                setCalendar(calendarPanel.getOldCalendar());
                setVisible(false);
                dispose();
            }
        });

        calendarPanel.addPropertyChangeListener(e -> {

            // закрываем диалог
            String propertyName = e.getPropertyName();
            if("updateCalendar".equals(propertyName))
            {
                result = "ok";
                setVisible(false);
                dispose();

            }

            // устанавливаем заголовок диалоги
            else if("updateTitle".equals(propertyName))
            {
                setTitle((String)e.getNewValue());
            }
        });

        getContentPane().
            add(calendarPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(15, 10, 10, 10), 0, 0));
    }

    public void setCalendar(Calendar calendar)
    {
        calendarPanel.setCalendar(calendar);
    }

    public Calendar getCalendar()
    {
        return calendarPanel.getCalendar();
    }
}
