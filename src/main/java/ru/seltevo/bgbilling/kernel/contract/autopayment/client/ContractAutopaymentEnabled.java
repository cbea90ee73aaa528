/*
 * Shows and edits, as one contract tab item, whether autopayment is on for a single module, using
 * two toggle buttons in one group so only one can be chosen. The module name and id given to the
 * constructor drive both directions. setData finds the module element matching both under
 * data/modules and selects a button from its enabled attribute. serialise writes back an element
 * with the module id and the chosen button's action command.
 */
package ru.seltevo.bgbilling.kernel.contract.autopayment.client;

import seltevo.billing.module.common.BGToggleButton;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.ButtonGroup;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.pattern.client.PatternModuleTabPanel;
import ru.seltevo.common.XMLUtils;

/**
 * Панель состояния автоплатежа.
 *
 */
public class ContractAutopaymentEnabled
    extends PatternModuleTabPanel.PatternModuleTabPanelItem
{
    private String moduleName = null;

    /**
     * Both buttons join this group, so choosing one clears the other; serialise reads the chosen
     * action command ("on" or "off") from it, and onButton starts selected.
     */
    private ButtonGroup buttonGroup = new ButtonGroup();
    private Button onButton = new Button( "РАЗРЕШЕН", "on", true, buttonGroup );
    private Button offButton = new Button( "ЗАПРЕЩЕН", "off", false, buttonGroup );

    public ContractAutopaymentEnabled( String moduleName,
                                 int moduleId )
    {
        super( new GridBagLayout(), moduleId );

        this.moduleName = moduleName;

        // The buttons sit in columns 0 and 1; the glue in column 2 takes all spare width and the
        // full-width glue in row 1 takes spare height, keeping the buttons at the top left.
        add( onButton, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 10, 10, 0, 0 ), 0, 0 ) );

        add( offButton, new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 10, 10, 0, 0 ), 0, 0 ) );

        add( Box.createHorizontalGlue(), new GridBagConstraints( 2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        add( Box.createGlue(), new GridBagConstraints( 0, 1, 3, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

    }


    @Override
    protected void init()
    {

    }

    @Override
    protected boolean isItemEnabled()
    {
        return true;
    }

    @Override
    protected void setData( Element data )
    {
        try
        {
            // Selects the module element by name and mid; for example, module id 5 gives the path
            // "data/modules/<moduleName>[@mid=5]".
            Element paymasterElement = XMLUtils.selectElement( data, "data/modules/" + moduleName + "[@mid=" + getModuleId() + "]" );
            // Kept when no matching element exists, so a module with no saved data shows as off.
            String enabled = "off";

            if( paymasterElement != null )
            {
                // An attribute that is missing or holds neither "on" nor "off" is treated as
                // "off".
                enabled = paymasterElement.getAttribute( "enabled" );
            }

            // Only the exact value "on" selects onButton; every other value selects offButton.
            onButton.setSelected( "on".equals( enabled ) );
            offButton.setSelected( !"on".equals( enabled ) );
        }
        catch( Exception ex )
        {
            // A failed lookup shows an error dialog and leaves the buttons as they were.
            ClientUtils.showErrorMessageDialog( ex );
        }
    }

    @Override
    protected void reset()
    {
    }

    @Override
    protected void serialise( Element data )
    {
        // Appends an element named after the module under data, carrying the module id and "on" or
        // "off" from the selected button.
        Element module = XMLUtils.createElement( data, moduleName );
        module.setAttribute( "mid", String.valueOf( getModuleId() ) );
        module.setAttribute( "enabled", String.valueOf( buttonGroup.getSelection().getActionCommand() ) );
    }

    @Override
    public String getTitle()
    {
        return "Автоплатеж";
    }

    /**
     * Toggle button whose action command is the value written to the enabled attribute; it sets
     * its initial selection and then adds itself to the given group.
     */
    class Button
        extends BGToggleButton
    {
        public Button( String text, String actionCommand, boolean selected, ButtonGroup buttonGroup )
        {
            setText( text );

            setActionCommand( actionCommand );

            setSelected( selected );

            buttonGroup.add( this );
        }
    }
}
