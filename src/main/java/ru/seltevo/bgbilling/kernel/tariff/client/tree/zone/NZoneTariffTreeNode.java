/*
 * Keeps one zone code in the node's key-value data under "zone" and shows that zone's title from
 * the "zones" directory in the tree label. init must run first, because it sets the icon and looks
 * up the directory that extractData, the editor combo and XML import all use. The editor panel is
 * built lazily by the first call to loadData or getEditorPanel. loadData selects the stored code
 * in the combo, and serializeData writes the chosen id back and refreshes the label. XML export
 * writes the zone title rather than the code, and import maps the title back to a code, adding it
 * to the directory when it is unknown.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.tree.zone;

import seltevo.billing.module.common.BGComboBox;

import java.awt.Component;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.directory.tariff.common.Directory;
import ru.seltevo.bgbilling.kernel.tariff.client.ModuleTariffConfig;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.DefaultTariffTreeNode;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.TariffTree;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.TariffTreeNode;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;

public class NZoneTariffTreeNode
    extends DefaultTariffTreeNode
{ 
    /**
     * Static, so all nodes of this class share the one icon, loaded when the class is initialised.
     */
    private static Icon icon = ClientUtils.getIcon("eath");
    
    private JLabel view;
    
    private BGComboBox<IdTitle> zoneCombo;
    private JPanel propsPanel;
    /**
     * Cached by extractData: null when the code is "0" or missing, and left unchanged when zoneDir
     * is null.
     */
    private String zoneTitle;
    private Directory zoneDir;
    
    public NZoneTariffTreeNode() { view = new JLabel(); }
    
    @Override
    public void init(int id, int mtree, String type, TariffTree tree,  ModuleTariffConfig config, TariffTreeNode parent, Map<Integer, List<Element>> nodes)
    {
       super.init(id, mtree, type, tree, config, parent, nodes);
       view.setIcon(icon);
       zoneDir = getDirManager().getDirectory("zones");
    }
    
    private void createPropsPanel(){
        zoneCombo = new BGComboBox<IdTitle>();        
        propsPanel = new JPanel();
        propsPanel.add(new JLabel(getLabelTitle()));
        propsPanel.add(zoneCombo);
        propsPanel.add(getDirectoryAddPanel(zoneDir, zoneCombo, false));
        try {
            // A failure to fill the combo is shown in a dialog, and the panel is still kept,
            // possibly with an empty combo.
            buildDirectoryCombo(zoneDir, zoneCombo);
        } catch (Exception ex) {  
            ClientUtils.showErrorMessageDialog(ex);
        }
    }
    
    @Override
    public Component getView(){
        return view;    
    }
    
    @Override
    public void setData(String data){
           // The label is refreshed after the data changes, so the tree shows the new zone at
           // once.
           super.setData(data);
           updateView();    
    }
    
    private void updateView(){
        try{               
            StringBuffer str = new StringBuffer();
            extractData();               
            // With no title the label text becomes empty, so only the icon shows.
            if (Utils.notBlankString(zoneTitle)){
                str.append(getLabelTitle());
                str.append(zoneTitle);
            }             
            view.setText(str.toString());
        } catch (Exception ex) {  
            ClientUtils.showErrorMessageDialog(ex);
        } 
    }
    
    @Override
    protected void loadData() throws Exception{         
          // loadData can run before the editor has been requested, so the panel is created here to
          // make sure zoneCombo exists before it is selected.
          if (propsPanel == null)
              createPropsPanel();
          Map<String, String> data = getDataInHash();
           String zone = data.get("zone");
           // A missing key counts as code 0, and parseInt also falls back to 0 for text that is
           // not a number.
           if (zone == null)
               zone = "0";           
           setDirectoryItemSelection(zoneCombo, Utils.parseInt(zone, 0));
    }

    @Override
    protected void serializeData(){
        HashMap<String, String> data = new HashMap<String, String>();        
        IdTitle item = zoneCombo.getSelectedItem();
        // With nothing selected the "zone" key is left out, and extractData then reads it as "0"
        // and clears the title.
        if (item != null)
            data.put("zone", String.valueOf(item.getId()));          
        setDataInHash(data);
        updateView();
    }
    
    /**
     * Reads the zone code from node data and resolves its title. For code "0" or a missing key
     * zoneTitle is cleared.
     */
    public void extractData()
            throws Exception
        {
        Map<String, String> data = getDataInHash();
        String zone = data.get("zone");        
         if (zone == null)
             zone = "0";        
         if (zoneDir != null)
         {     
             if (!zone.equals("0")){
                 // For example, data {"zone"="7"} resolves the title through zoneDir.getValue(7).
                 zoneTitle = zoneDir.getValue(Utils.parseInt(zone, 0));    
             } else {
                 zoneTitle = null;
             }          
         }  
    }
    
    @Override
    protected JPanel getEditorPanel()
        {
            if (propsPanel == null)
             createPropsPanel();
            return propsPanel;
        }
    
    @Override
    public void serializeToXML(Element el) throws Exception {
        super.serializeToXML(el);
        extractData();   
        // Nothing is written for zone 0, so a later import of this element yields empty data.
        if (Utils.notEmptyString(zoneTitle)){
            el.setAttribute("zone", zoneTitle);
        }               
        serializeChildsToXML(el);
    }
    
    @Override
    public void loadFromXML(Element el) throws Exception {
        HashMap<String, String> data = new HashMap<String, String>(3);  
        // This local variable hides the field, which is only refreshed later by updateView through
        // extractData.
        String zoneTitle = el.getAttribute("zone");        
        if (Utils.notBlankString(zoneTitle)){
            int zoneCode = zoneDir.getCode(zoneTitle);
            // A code of zero or below means the title is not in the directory, so it is added and
            // the new code is stored.
            if (zoneCode <= 0)
                zoneCode = zoneDir.addValue(zoneTitle);
            data.put("zone", String.valueOf(zoneCode));
        }         
        setDataInHash(data);
        saveData();
        updateView();
        loadChildsFromXML(el);
        
    }
       
    /**
     * The same prefix is used for both the label text and the editor caption, and subclasses can
     * override it.
     */
    protected String getLabelTitle(){
        return "Зона: ";
    }
}
