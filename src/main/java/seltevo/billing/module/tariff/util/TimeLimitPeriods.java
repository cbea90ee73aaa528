/*
 * Edits a list of time-limit sets bounded by an optional date period, and converts it to and from
 * one string of the form date1-date2>set%set. Each set is a TimeLimits string, and an empty date
 * is written as any. A CardLayout switches between two cards: a list card (period panel, toolbar,
 * list, OK/Cancel) and an edit card holding one shared TimeLimits editor. Opening an item loads
 * its string into that editor, and when the editor hides itself the result is copied back and the
 * list returns. startEdit snapshots everything so Cancel can restore it.
 */
package seltevo.billing.module.tariff.util;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.StringTokenizer;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriod;
import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

public class TimeLimitPeriods extends JPanel
{

  /**
   * The two cards are named "list" and "edit", and every show call in this class relies on those
   * names.
   */
  private CardLayout editorLayout = new CardLayout();
  private JPanel editor = new JPanel( editorLayout );
  private DefaultListModel<TimeLimitsValue> limitsListModel = new DefaultListModel<TimeLimitsValue>();
  private JList<TimeLimitsValue> limitsList = new JList<TimeLimitsValue>( limitsListModel );
  private BGControlPanelPeriod periodPanel = new BGControlPanelPeriod();
  /**
   * One editor instance is reused for every item, and currentTimelLimitValue records which item it
   * is editing.
   */
  private TimeLimits limitsEditor = new TimeLimits();

  /**
   * Set by editTimeLimits and read by saveValues, so the editor must have been opened through
   * editTimeLimits before it first hides.
   */
  private TimeLimitsValue currentTimelLimitValue = null;
  /**
   * Snapshot of the limit strings joined by %, taken by startEdit and reloaded on Cancel. Its
   * empty default reloads as an empty list.
   */
  private String b_value = "";
  private String b_date1 = null, b_date2 = null;

  /**
   * List entry pairing a set's serialized string with its display text. Both are copied as strings
   * from the TimeLimits editor, so the entry does not follow the editor's later state. A new entry
   * starts with empty data, which TimeLimits.setData turns into all-zero fields.
   */
  private class TimeLimitsValue {
    private String data = "";
    private String text = " ";

    public String toString() {
      return text;
    }
    
    public void setData( TimeLimits tl ) {
      data = tl.getData();
      text = tl.toString();
    }
    
    public String getData() {
      return data;
    }
  }

  /**
   * Runtime failures while building the layout are reported in an error dialog rather than thrown.
   */
  public TimeLimitPeriods() {
    try {
      jbInit();
    }
    catch( Exception ex ) {
      ClientUtils.showErrorMessageDialog( ex);
    }
  }

  private void jbInit() {
    this.setLayout( new GridBagLayout() );

    this.add
    (
      editor,
      new GridBagConstraints
      (
        0,
        1,
        1,
        1,
        1.0,
        0,
        GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL,
        new Insets( 0, 0, 0, 0), 0, 0
      )
    );

    JScrollPane limitsScroll = new JScrollPane( limitsList );

    JPanel editorListPanel = new JPanel( new GridBagLayout() );
    BGDialogToolBar toolBar = new BGDialogToolBar();
    // Toolbar buttons are routed to toolBarAction by the command names newItem, deleteItem and
    // editItem set just below.
    toolBar.setDefaultButtons(e -> toolBarAction(e));
    toolBar.setFloatable( false );
    toolBar.setOrientation( BGDialogToolBar.VERTICAL );
    toolBar.setToolBar( new String[] { "newItem", "deleteItem", "editItem" } );

    BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();

    editorListPanel.add
    (
        periodPanel,
      new GridBagConstraints
      (
        0,
        0,
        2,
        1,
        1,
        1,
        GridBagConstraints.CENTER,
        GridBagConstraints.BOTH,
        new Insets( 5, 5, 5, 5 ), 0, 0
      )
    );

    editorListPanel.add
    (
      toolBar,
      new GridBagConstraints
      (
        0,
        1,
        1,
        1,
        0,
        1,
        GridBagConstraints.CENTER,
        GridBagConstraints.VERTICAL,
        new Insets( 0, 0, 0, 0 ), 0, 0
      )
    );

    editorListPanel.add
    (
      limitsScroll,
      new GridBagConstraints
      (
        1,
        1,
        1,
        1,
        1,
        1,
        GridBagConstraints.CENTER,
        GridBagConstraints.BOTH,
        new Insets( 5, 5, 5, 5 ), 0, 0
      )
    );

    editorListPanel.add
    (
      okCancel,
      new GridBagConstraints
      (
        0,
        2,
        2,
        1,
        1.0,
        0,
        GridBagConstraints.EAST,
        GridBagConstraints.NONE,
        new Insets( 0, 0, 5, 5 ), 0, 0
      )
    );

    editor.add( editorListPanel, "list" );
    editor.add( limitsEditor, "edit" );
    
    // Both OK and Cancel in TimeLimits end in setVisible(false), so this fires after either. On
    // Cancel the editor has already restored its snapshot, so saving writes back the values it was
    // opened with. A new item cancelled this way stays in the list.
    limitsEditor.addComponentListener( new ComponentAdapter(){
      public void componentHidden( ComponentEvent e ) {
          saveValues();
          editorLayout.show( editor, "list" );
      }
    });
    
    // OK keeps every change made since startEdit. Cancel reloads the startEdit snapshot first, and
    // then the panel hides in both cases.
    okCancel.addActionListener( e -> {
        String command = e.getActionCommand();
        if ( command != null )
        {
          if ( command.equals( "ok" ) )
          {
            this.setVisible( false );
          }
          else if ( command.equals( "cancel" ) )
          {
            restoreValues();
            this.setVisible( false );
          }
        }
    });

    // A double-click opens the selected entry in the editor, just like the editItem button.
    limitsList.addMouseListener(new MouseAdapter() {
        public void mouseClicked( MouseEvent e ) {
            if( e.getClickCount() == 2  ) {
                editSelectedTl();
            }
        }
    });
  }

  /**
   * Expects at least one token that is not >, otherwise the final nextToken throws. With two or
   * more tokens the first is the period. With only one token, the whole string is the limit list
   * and the period panel is left as it was. Example: "D1-any>A%B" sets date 1 to D1, clears date 2
   * and loads the entries A and B.
   */
  public void setData( String data ) {
    StringTokenizer st = new StringTokenizer( data, ">" );
    if( st.countTokens() > 1 ) {
      String period = st.nextToken();
      String s[] = period.split( "-" );
      // An empty part or the word any becomes null, which clears that date in the period panel.
      if( s.length > 1 ) {
        if( Utils.isEmptyString( s[ 0 ] ) || s[ 0 ].equals( "any" ) ) 
          s[ 0 ] = null;
        if( Utils.isEmptyString( s[ 1 ] ) || s[ 1 ].equals( "any" ) ) 
          s[ 1 ] = null;
        periodPanel.setDateString1( s[ 0 ] );
        periodPanel.setDateString2( s[ 1 ] );
      } else {
        // A period with no - sets both dates to empty strings.
        periodPanel.setDateString1( "" );
        periodPanel.setDateString2( "" );
      }
    }    
    // Any tokens after the limit list are ignored.
    loadData( st.nextToken() );
  }

  /**
   * Replaces the list with one entry per %-separated set. One TimeLimits parser is reused for all
   * tokens, and its setData only overwrites keys present in a token, so a key missing from one set
   * keeps the value parsed for the previous set. Each entry stores the string rebuilt by getData,
   * not the raw token.
   */
  private void loadData( String data ) {
    limitsListModel.clear();
      StringTokenizer st = new StringTokenizer( data, "%" );
      TimeLimits tl = new TimeLimits();
    while( st.hasMoreTokens() ){
      TimeLimitsValue limit = new TimeLimitsValue();
      tl.setData( st.nextToken() );
      limit.setData( tl );
      limitsListModel.addElement( limit );
    }
  }
  
  /**
   * newItem appends a blank entry and opens it in the editor at once. deleteItem removes the
   * selected entry and does nothing when nothing is selected.
   */
  private void toolBarAction(ActionEvent e) {
      String command = e.getActionCommand();
      if( command != null ) {
          
        if( command.equals( "newItem" ) ) {
            TimeLimitsValue tl = new TimeLimitsValue();
            limitsListModel.addElement( tl );
            editTimeLimits( tl );
        } else if( command.equals( "editItem" ) ) {
            editSelectedTl();
        } else if( command.equals( "deleteItem" ) ) {
            int pos = limitsList.getSelectedIndex();
            if( pos >= 0 )
                limitsListModel.remove( pos );
          }
      }
  }
  
  /**
   * Does nothing when no entry is selected.
   */
  private void editSelectedTl() {
    TimeLimitsValue timeLimitsValue = limitsList.getSelectedValue();
    if( timeLimitsValue != null ) {
            editTimeLimits( timeLimitsValue );
    }      
  }
  
  /**
   * Copies data and text from the shared editor into the entry being edited. The repaint is needed
   * because the list model is not notified when an entry's text changes.
   */
  private void saveValues() {
      currentTimelLimitValue.setData( limitsEditor );
      limitsList.repaint();
  }
  
  /**
   * Order matters: the editor's fields must be loaded before startEdit so that its Cancel snapshot
   * holds this entry's values.
   */
  private void editTimeLimits( TimeLimitsValue timeLimitsValue ) {
      currentTimelLimitValue = timeLimitsValue;
      limitsEditor.setData( timeLimitsValue.getData() );
      limitsEditor.startEdit();
      editorLayout.show( editor, "edit" );
  }
  
  /**
   * Empty dates give any-any>. With entries A and B the result is any-any>A%B. With no entries,
   * the limits part is a fresh TimeLimits string, so it is never empty and reading it back through
   * setData yields one entry.
   */
  public String getData() {
    StringBuilder data = new StringBuilder( 200 );
    String date1 = periodPanel.getDateString1();
    String date2 = periodPanel.getDateString2();
    data.append( Utils.isEmptyString( date1 ) ? "any" : date1 );
    data.append( "-" );
    data.append( Utils.isEmptyString( date2 ) ? "any" : date2 );
    data.append( ">" );
    boolean first = true;
    int size = limitsListModel.getSize();
    for( int i = 0; i < size; i++ ) {
      TimeLimitsValue limits = limitsListModel.get( i );
      if( !first )
        data.append( "%" );
      else
        first = false;
      data.append( limits.getData() );
    }
    if( size == 0 ) {
      TimeLimits limits = new TimeLimits();
      data.append( limits.getData() );
    }

    return data.toString();
  }
  
  /**
   * Used for display only. A blank date shows as a space, for example " - D2".
   */
  public String toString() {
    StringBuilder sb = new StringBuilder();
    String date1 = periodPanel.getDateString1();
    String date2 = periodPanel.getDateString2();
    sb.append( Utils.isEmptyString( date1 ) ? " " : date1 );
    sb.append( " - " );
    sb.append( Utils.isEmptyString( date2 ) ? " " : date2 );
    return sb.toString();
  }
  
  /**
   * Call this before the user edits so that Cancel can return to this state. It records both dates
   * and the same %-joined limit string that getData builds, without the period prefix, which is
   * the form loadData expects.
   */
  public void startEdit() {
    b_date1 = periodPanel.getDateString1();
    b_date2 = periodPanel.getDateString2();
    StringBuilder sb = new StringBuilder();
    boolean first = true;
    int size = limitsListModel.getSize();
    for( int i = 0; i < size; i++ ) {
      TimeLimitsValue limits = limitsListModel.get( i );
      if( !first )
        sb.append( "%" );
      else
        first = false;
      sb.append( limits.getData() );
    }
    b_value = sb.toString();
  }
        
  /**
   * Reloading rebuilds every entry from the snapshot string, so the list holds new entry objects
   * afterwards.
   */
  private void restoreValues() {
    periodPanel.setDateString1( b_date1 );
    periodPanel.setDateString2( b_date2 );
    loadData( b_value );
  }
}
