/*
 * Edits a Condition's four integer values (hour, day of week, day of month and month) in a form
 * with OK and Cancel buttons, shown as one card inside a parent panel that uses CardLayout.
 * setData copies the condition's values into the fields. OK writes the fields back into that same
 * object and switches the parent to its "list" card. Cancel switches back without writing, so
 * getData reflects edits only after OK.
 */
package seltevo.billing.module.tariff.util;

import seltevo.billing.module.common.MaskInputTextField;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.seltevo.bgbilling.client.help.HelpViewer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.BGButtonPanel;

public class ConditionEditor extends JPanel 
{
    /**
     * Kept from setData so that OK can write into it, which means setData must run before OK is
     * pressed.
     */
    private Condition condition = null;

    /**
     * The constructor arguments match the ones TimeLimits uses for its own hour, day and month
     * fields.
     */
    private MaskInputTextField hourField       = new MaskInputTextField(0, 24, 20);
    private MaskInputTextField dayOfWeekField  = new MaskInputTextField(1, 7, 20);
    private MaskInputTextField dayOfMonthField = new MaskInputTextField(1, 31, 20);
    private MaskInputTextField monthField      = new MaskInputTextField(1, 12, 20);
    private JPanel fieldsPanel = new JPanel(new GridBagLayout());

	/**
	 * Construction never throws. A failure while building the layout is reported in an error
	 * dialog, and the panel keeps whatever was added before the failure.
	 */
	public ConditionEditor() {
    try {
      jbInit();
    }
    catch (Exception ex) {
      ClientUtils.showErrorMessageDialog(ex);
    }
	}
 	private void jbInit() throws Exception {

    this.setLayout( new GridBagLayout() );
    BGButtonPanel controlPanel = new BGButtonPanel(BGButtonPanel.GLUE, BGButtonPanel.OK, BGButtonPanel.CANCEL );
    // All buttons share this one listener, and the handler tells them apart by action command.
    controlPanel.addActionListener(e -> controlPanel_actionPerformed(e));
    
    this.add( fieldsPanel, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 10, 10, 0, 10 ), 0, 0 ) );
    this.add( controlPanel, new GridBagConstraints( 0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 10, 10, 10, 10 ), 0, 0 ) );

    fieldsPanel.add( new JLabel( "час = " ), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0), 0, 0 ) );
    fieldsPanel.add( hourField, new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0), 0, 0 ) );
    
    fieldsPanel.add( new JLabel( "день недели = " ), new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0), 0, 0 ) );
    fieldsPanel.add( dayOfWeekField, new GridBagConstraints( 1, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 0, 0, 0), 0, 0 ) );

    fieldsPanel.add( new JLabel( "день месяца = " ), new GridBagConstraints( 0, 2, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0), 0, 0 ) );
    // Labels and fields are not added in row order. The gridx and gridy values, not the call
    // order, put day of month in row 2 and month in row 3.
    fieldsPanel.add( new JLabel( "месяц = " ), new GridBagConstraints( 0, 3, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0), 0, 0 ) );
    fieldsPanel.add( dayOfMonthField, new GridBagConstraints( 1, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 0, 0, 0), 0, 0 ) );
    fieldsPanel.add( monthField, new GridBagConstraints( 1, 3, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 0, 0, 0), 0, 0 ) );
  }
  
  /**
   * Precondition: condition is non-null and getValues returns at least four entries, in the order
   * hour, day of week, day of month, month. OK writes them back in the same order.
   */
  public void setData( Condition condition ){
    this.condition = condition;
    
    int values[] = condition.getValues();
    hourField.setLong( values[ 0 ] );
    dayOfWeekField.setLong( values[ 1 ] );
    dayOfMonthField.setLong( values[ 2 ] );
    monthField.setLong( values[ 3 ] );
  }

  /**
   * Returns the same object given to setData, updated in place on OK. Cancel leaves its values as
   * they were.
   */
  public Condition getData(){
    return this.condition;
  }

  /**
   * The fields are read only on OK, so edits made before Cancel are dropped and the condition
   * keeps its old values.
   */
  private void controlPanel_actionPerformed( ActionEvent e ){
    String actionCommand = e.getActionCommand();
    if( BGButtonPanel.OK.getActionCommand().equals( actionCommand ) == true ) {
      
      int values[] = new int[ 4 ];
      // The getLong results are narrowed to int because Condition takes its values as an int
      // array.
      values[ 0 ] = (int)hourField.getLong();
      values[ 1 ] = (int)dayOfWeekField.getLong();
      values[ 2 ] = (int)dayOfMonthField.getLong();
      values[ 3 ] = (int)monthField.getLong();
      condition.setValues( values );
    
      // Requires the parent to be a JPanel laid out with CardLayout that has a card named "list".
      // Any other parent makes these casts throw.
      JPanel panel = (JPanel)this.getParent();
      ((CardLayout)panel.getLayout()).show(panel, "list");
    }
    if( BGButtonPanel.CANCEL.getActionCommand().equals( actionCommand ) == true ) {

      JPanel panel = (JPanel)this.getParent();
      ((CardLayout)panel.getLayout()).show(panel, "list");
    } else
    if( BGButtonPanel.HELP.getActionCommand().equals( actionCommand ) == true ) {
      // The help viewer is owned by the enclosing frame and keyed by this class's full name. The
      // cast requires the top-level ancestor to be a JFrame.
      HelpViewer viewer = new HelpViewer( (JFrame)getTopLevelAncestor(), ConditionEditor.class.getName() );
      viewer.setVisible(true);
    }
  }
}
