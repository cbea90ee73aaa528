/*
 * Tariff tree node that holds a date period as "date1" and "date2" in its data hash and edits it
 * with a period panel. loadData copies the hash into the panel, and serializeData copies the panel
 * back with nulls masked. serializeToXML first reloads the panel from the hash, so XML reflects
 * stored data. loadFromXML goes from XML to panel, then to hash, back to panel, and then saves.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.tree;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;

public class PeriodTariffTreeNode extends DefaultTariffTreeNode
{
    private BGControlPanelPeriodNoB periodPanel = new BGControlPanelPeriodNoB();

    @Override
    protected JPanel getEditorPanel()
    {
        // A new wrapper panel is made on each call, but it always holds the same periodPanel.
        JPanel panel = new JPanel();
        panel.add( periodPanel );
        return panel;
    }

    @Override
    public Component getView()
    {
        Map<String, String> map = getDataInHash();

        String date1 = map.get( "date1" );
        String date2 = map.get( "date2" );

        // A missing date1 is skipped; date2, when present, is appended after " - ", e.g. "Период:
        // 01.01 - 31.01".
        StringBuffer tx = new StringBuffer( "Период: " );
        if( date1 != null )
        {
            tx.append( date1 );
        }
        if( date2 != null )
        {
            tx.append( " - " );
            tx.append( date2 );
        }

        JLabel view = new JLabel( tx.toString() );
        view.setIcon( ClientUtils.getIcon( "fugue/calendar-blue" ) );
        return view;
    }

    @Override
    protected void loadData()
    {
        Map<String, String> map = getDataInHash();

        String date1 = map.get( "date1" );
        String date2 = map.get( "date2" );

        // A missing key leaves the panel's current value as it is.
        if( date1 != null )
        {
            periodPanel.setDateString1( date1 );
        }
        if( date2 != null )
        {
            periodPanel.setDateString2( date2 );
        }
    }

    @Override
    protected void serializeData()
    {
        String date1 = periodPanel.getDateString1();
        String date2 = periodPanel.getDateString2();
        
        Map<String, String> map = new HashMap<>();
        map.put( "date1", Utils.maskNull( date1 ) );
        map.put( "date2", Utils.maskNull( date2 ) );
        setDataInHash( map );
    }

    @Override
    public void serializeToXML( Element el )
        throws Exception
    {
        // Reloading first discards edits in the panel that were not confirmed, so the attributes
        // match the stored hash.
        loadData();

        el.setAttribute( "date1", periodPanel.getDateString1() );
        el.setAttribute( "date2", periodPanel.getDateString2() );

        serializeChildsToXML( el );
    }

    @Override
    public void loadFromXML( Element el )
        throws Exception
    {
        String date1 = el.getAttribute( "date1" );
        String date2 = el.getAttribute( "date2" );
        
        periodPanel.setDateString1( date1 );
        periodPanel.setDateString2( date2 );
        
        // Copies the panel into the hash, re-syncs the panel from it, then persists.
        serializeData();
        loadData();
        saveData();
        
        loadChildsFromXML( el );
    }
}
