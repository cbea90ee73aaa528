/*
 * Modal dialog that asks for a comment and a reserve end date, using a calendar panel that starts
 * at today. A listener on the panel hides the dialog when its press type is "ok" or "x". Callers
 * then read getComment and getCalendar, which returns the panel's calendar only after such a press
 * and null otherwise.
 */
package ru.seltevo.common.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import ru.seltevo.bgbilling.client.common.CalendarPanel_v3;
import ru.seltevo.bgbilling.client.util.ClientUtils;

public class SelectReserveDateDialog extends BGDialog
{

    private CalendarPanel_v3 calendarPanel = null;
    private JTextField comment = null;

    /**
     * If setup fails, the error is shown in a dialog and the window is still packed and centered.
     */
    public SelectReserveDateDialog()
    {
        try {
            jbInit();
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
        pack();
        moveWindowToCenterScreen();
    }

    private void jbInit() throws Exception
    {
        JPanel inputPanel = new JPanel( new GridBagLayout() );

        calendarPanel = new CalendarPanel_v3();
        calendarPanel.setCalendar(new GregorianCalendar());
        comment = new javax.swing.JTextField();

        inputPanel.add( new JLabel( "Комментарий:" ), new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 10, 5, 5 ), 0, 0 ) );
        inputPanel.add( comment, new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 10, 10, 20, 20 ), 0, 0 ) );

        inputPanel.add( new JLabel( "Выберите дату окончания резерва:" ), new GridBagConstraints( 0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 10, 5, 5 ), 0, 0 ) );
        inputPanel.add( calendarPanel, new GridBagConstraints( 0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 10, 10, 20, 20 ), 0, 0 ) );

        // Closes on either of the two press types that getCalendar also accepts.
        PropertyChangeListener listener = ( PropertyChangeEvent e ) ->
        {
            if( calendarPanel.getTypeButtonPress().equals( "ok" ) || calendarPanel.getTypeButtonPress().equals( "x" ) )
                setVisible( false );
        };

        calendarPanel.addPropertyChangeListener( "updateCalendar", listener );

        // The pack call in the constructor runs after this and replaces this size with the
        // preferred size.
        setSize( 200, 50 );
        setModal( true );
        setTitle( "Дата окончания резерва" );
        setDefaultCloseOperation( javax.swing.WindowConstants.DISPOSE_ON_CLOSE );
        getContentPane().setLayout( new GridBagLayout() );

        getContentPane().add(
                inputPanel,
                new GridBagConstraints(
                        0, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH,
                        new Insets( 10, 10, 0, 0 ),
                        0, 0 ) );
    }

    public Calendar getCalendar()
    {
        // Before any press the type is null and null is returned, as it is for any other press
        // type.
        if( calendarPanel.getTypeButtonPress() != null )
        {
            if( calendarPanel.getTypeButtonPress().equals("ok") || calendarPanel.getTypeButtonPress().equals("x") )
            {
                return calendarPanel.getCalendar();
            }
        }
        return null;
    }

    /**
     * Sets the starting date after construction, replacing the current date set in jbInit.
     */
    public void setCalendar( Calendar calendar )
    {
        calendarPanel.setCalendar( calendar );
    }

    public String getComment()
    {
        return comment.getText();
    }

    public void setComment( String comment )
    {
        this.comment.setText( comment );
    }

}
