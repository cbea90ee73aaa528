/*
 * A form of five numeric fields (minute, hour, month, day of month and day of week) that
 * serializes them as underscore-separated key/value pairs and parses that form back. startEdit
 * snapshots the current values. The form's own Cancel restores that snapshot and OK keeps the
 * edits, and both then hide the panel, which is how a containing panel learns that editing has
 * ended. toString gives a short summary listing only the non-zero fields.
 */
package seltevo.billing.module.tariff.util;

import seltevo.billing.module.common.MaskInputTextField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.StringTokenizer;

import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

public class TimeLimits extends JPanel
{
    /**
     * Snapshot taken by startEdit and restored on Cancel. These stay zero until startEdit is first
     * called.
     */
    private long _b_minute;
    private long _b_hour;
    private long _b_dayOfMonth;
    private long _b_dayOfWeek;
    private long _b_month;
    
    private MaskInputTextField _minute = new MaskInputTextField( 0, 60, 20 );
    private MaskInputTextField _hour = new MaskInputTextField( 0, 24, 20 );
    private MaskInputTextField _dayOfMonth = new MaskInputTextField( 1, 31, 20 );
    private MaskInputTextField _dayOfWeek = new MaskInputTextField( 1, 7, 20 );
    private MaskInputTextField _month = new MaskInputTextField( 1, 12, 20 );

    public TimeLimits()
    {
        setLayout( new GridBagLayout() );

        add( new JLabel("Минуты:"),         new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        add( _minute,                       new GridBagConstraints( 1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 5, 5 ), 0, 0 ) );
        add( new JLabel("Часы:"),           new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        add( _hour,                         new GridBagConstraints( 1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 5, 5 ), 0, 0 ) );
        add( new JLabel("Месяцы:"),         new GridBagConstraints( 0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        add( _month,                        new GridBagConstraints( 1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 5, 5 ), 0, 0 ) );
        add( new JLabel("Дни месяца:"),     new GridBagConstraints( 0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        add( _dayOfMonth,                   new GridBagConstraints( 1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 5, 5 ), 0, 0 ) );
        add( new JLabel("Дни недели:"),     new GridBagConstraints( 0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        add( _dayOfWeek,                    new GridBagConstraints( 1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 5, 5 ), 0, 0 ) );

        BGButtonPanelOkCancel yesNoPane = new BGButtonPanelOkCancel();
        add( yesNoPane, new GridBagConstraints( 0, 5, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

        // Cancel restores before hiding, so any listener that reacts to the hide sees the restored
        // values.
        yesNoPane.addActionListener( e -> {
            String command = e.getActionCommand();
            if ( command != null )
            {
                if ( command.equals( "ok" ) )
                {
                    setVisible( false );
                }
                else if ( command.equals( "cancel" ) )
                {
                    restoreValues();
                    setVisible( false );
                }
            }
        }
      );
    }

    public void setData( String data )
    {
      // An empty string sets all five fields to zero, whereas a non-empty one changes only the
      // keys it names.
      if ( Utils.isEmptyString( data ) == true ) {
        _minute.setLong( 0 );
        _hour.setLong( 0 );
        _month.setLong( 0 );
        _dayOfMonth.setLong( 0 );
        _dayOfWeek.setLong( 0 );
      } else {
        // StringTokenizer skips empty tokens, so "hour__month_3" pairs hour with "month" and
        // leaves 3 without a value. Example: "hour_8_month_3" sets hour to 8 and month to 3 and
        // leaves the other three fields unchanged.
        StringTokenizer st = new StringTokenizer( data, "_" );
        while ( st.hasMoreTokens() == true ) {
          String key = st.nextToken();
          // A trailing key with no value is dropped, and an unknown key is skipped together with
          // its value.
          if ( st.hasMoreTokens() == true ) {
            String value = st.nextToken();
            if ( key.equals( "minute" ) == true ) {
              _minute.setLong( Utils.parseLong( value, 0 ) );
            } else
              if ( key.equals( "hour" ) == true ) {
                _hour.setLong( Utils.parseLong( value, 0 ) );
              } else
                if ( key.equals( "month" ) == true ) {
                  _month.setLong( Utils.parseLong( value, 0 ) );
                } else
                  if ( key.equals( "dayOfMonth" ) == true ) {
                    _dayOfMonth.setLong( Utils.parseLong( value, 0 ) );
                  } else
                    if ( key.equals( "dayOfWeek" ) == true ) {
                      _dayOfWeek.setLong( Utils.parseLong( value, 0 ) );
                    }
          }
        }
      }
    }

    /**
     * Always writes all five keys in the fixed order minute, hour, month, dayOfMonth, dayOfWeek,
     * so the output parses back through setData into every field. Example: hour 8, month 3 and the
     * rest zero give minute_0_hour_8_month_3_dayOfMonth_0_dayOfWeek_0.
     */
    public String getData()
    {
      StringBuffer result = new StringBuffer();
      result.append( "minute" );
      result.append( "_" );
      result.append( String.valueOf( _minute.getLong() ) );

      result.append( "_" );
      result.append( "hour" );
      result.append( "_" );
      result.append( String.valueOf( _hour.getLong() ) );

      result.append( "_" );
      result.append( "month" );
      result.append( "_" );
      result.append( String.valueOf( _month.getLong() ) );

      result.append( "_" );
      result.append( "dayOfMonth" );
      result.append( "_" );
      result.append( String.valueOf( _dayOfMonth.getLong() ) );

      result.append( "_" );
      result.append( "dayOfWeek" );
      result.append( "_" );
      result.append( String.valueOf( _dayOfWeek.getLong() ) );

      return result.toString();
    }

    /**
     * Fields whose numeric value is 0 are left out, and the parts that are shown use each field's
     * text, joined by "; ". When every field is 0, the fixed empty-set text is returned.
     */
    public String toString() {
        String result = "Пустой набор!";
        StringBuffer sb = new StringBuffer();
        if ( _minute.getLong() != 0L ) sb.append("Минуты => " + _minute.getText() + "; ");
        if ( _hour.getLong()   != 0L ) sb.append("Часы => " + _hour.getText() + "; ");
        if ( _month.getLong()  != 0L ) sb.append("Месяцы => " + _month.getText() + "; ");
        if ( _dayOfMonth.getLong()  != 0L) sb.append("Числа месяца => " + _dayOfMonth.getText() + "; ");
        if ( _dayOfWeek.getLong()   != 0L ) sb.append("Дни недели => " + _dayOfWeek.getText() + "; ");
        if ( sb.length() != 0 ) {
            // Each appended part ends with "; ", so the last separator is cut off. For example,
            // only hour 8 gives "Часы => 8".
            if ( sb.toString().endsWith("; ") ) result = sb.substring(0, sb.length()-2);
            else result = sb.toString();
        }
        return result.toString();
    }
    
    /**
     * Must be called after setData and before the user edits, or Cancel restores older values.
     */
    public void startEdit() {
        _b_minute = _minute.getLong();
        _b_hour = _hour.getLong();
        _b_dayOfMonth = _dayOfMonth.getLong();
        _b_dayOfWeek = _dayOfWeek.getLong();
        _b_month = _month.getLong();
    }
    
    /**
     * Called only from this form's Cancel button. It puts back the values from the last startEdit.
     */
    private void restoreValues() {
        _minute.setLong( _b_minute );
        _hour.setLong( _b_hour );
        _dayOfMonth.setLong( _b_dayOfMonth );
        _dayOfWeek.setLong( _b_dayOfWeek );
        _month.setLong( _b_month );        
    }
}
