/*
 * Lets the user choose which billing modules belong to a contract pattern and edit per-module
 * settings. loadModules fetches every module through AdminService. For each module it looks up, by
 * class name in the module's client package, an item factory and a ServicePropertiesPanel class,
 * and puts the resulting panels into one tabbed card named after the module's title. The left list
 * shows the module ids in modulesList, in allModules order; selecting one flips the CardLayout to
 * that module's card. setPatternData, resetData and setRequestData fan pattern XML out to every
 * item and service panel. They then collect it back into a "modules" request attribute.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.services.ServicePanel;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.common.bean.Writable;
import ru.seltevo.bgbilling.kernel.admin.common.service.AdminService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.model.IdTitle;

public class PatternModuleTabPanel extends PatternBaseTabPanel
{
    /**
     * Looked up in each module's client package under the name PatternModuleTabPanelItemFactory
     * and created through a no-argument constructor.
     */
    public interface PatternModuleTabPanelItemFactory{
        Collection<PatternModuleTabPanelItem> getPatternModuleTabPanelItems(int moduleId, String moduleTitle);
    }

    public interface PatternModuleTabPanelItemParams{

        void serializeParams(Element element);
        void setParams(Element element) throws Exception;
        void initParams(int moduleId);
    }

    /**
     * Элемент панели для интеграции модулей в шаблонах.
     * Используется в PatternModuleTabPanel.
     */
    public static abstract class PatternModuleTabPanelItem extends JPanel
    {
        /**
         * Fixed at construction; setRequestData and doApply compare it with module ids to decide
         * which items to serialise or reset.
         */
        private int moduleId;
        /**
         * One map is created per loadModules call and handed to every item, so items of all
         * modules share it.
         */
        protected Map<String, Element> cache;
        protected PatternModuleTabPanel patternModuleTabPanel;

        /* Только суперкласс! */
        public PatternModuleTabPanelItem (LayoutManager lm, int moduleId){

            super(lm);

            this.moduleId = moduleId;
        }

        /**
         * The subclass hook runs only after cache and owner are stored, so those fields are still
         * null inside a subclass constructor. Returning this lets loadModules register an item in
         * one expression.
         */
        protected final PatternModuleTabPanelItem init(Map<String, Element> cache, PatternModuleTabPanel patternModuleTabPanel){
            this.cache = cache;
            this.patternModuleTabPanel = patternModuleTabPanel;

            init();

            return this;
        }

        protected abstract void init();

        /**
         * Works only after init, because the owner reference is null until then.
         */
        protected Document getDocument(Request request){
            return patternModuleTabPanel.getDocument(request);
        }

        protected void initBGPanel(BGPanel bgPanel, String module, int mid){
            bgPanel.init(module, mid);
        }

        protected boolean checkStatus(Document document){
            return ClientUtils.checkStatus(document);
        }

        public int getModuleId(){
            return moduleId;
        }

        protected abstract boolean isItemEnabled();
        protected abstract void setData(Element node) throws Exception;
        protected abstract void reset();
        protected abstract void serialise(Element node) throws Exception;

        /**
         * Заголовок панели
         */
        public abstract String getTitle();
    }

    /**
     * Card name of the placeholder shown when no module is selected or the selected module has no
     * card.
     */
    private static String NOT_PANEL = "not";
    private Collection<PatternModuleTabPanelItem> moduleTabPanelItems = new ArrayList<PatternModuleTabPanelItem>();;
    private Collection<PatternModuleServicePanel> serviceModuleTabPanelItems = new ArrayList<PatternModuleServicePanel>();;
    private JPanel tabbed = new JPanel();
    private CardLayout tabbedLayout = new CardLayout();
    /**
     * Shows only modules that are both in modulesList and in allModules.
     */
    private BGUList<IdTitle> moduleList = new BGUList<IdTitle>();
    /**
     * Keeps the order returned by AdminService.getModules, which is also the order of the left
     * list.
     */
    private List<IdTitle> allModules = new ArrayList<IdTitle>();

    /**
     * Ids of the modules in the pattern; only modules also found in allModules appear in the
     * list or get saved.
     */
    private Set<Integer> modulesList = new HashSet<Integer>();
    private BGDialogToolBar propertyToolBar = new BGDialogToolBar();

    public PatternModuleTabPanel(Document document)
    {
    }

    @Override
    protected void jbInit() throws Exception {

        // Placeholder card, registered before any module cards, so the CardLayout shows it first.
        JPanel notPanel = new JPanel(new GridBagLayout());
        notPanel.add(new JLabel("Свойства недоступны"),
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));

        tabbed.setLayout(tabbedLayout);
        tabbed.add(notPanel, NOT_PANEL);

        // Module cards must exist before the split pane is built, so they can be shown as soon as
        // the list selection changes.
        loadModules();

        setLayout(new GridBagLayout());
        add(new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, getModulePanel(), tabbed, 250L),
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));

    }

    public JPanel getModulePanel(){
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());

        panel.add(propertyToolBar, new GridBagConstraints(0, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        panel.add(new JScrollPane(moduleList), new GridBagConstraints(0, 1, 1, 1,
                1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 5, 5, 5), 0, 0));

        propertyToolBar.setOrientation(JToolBar.HORIZONTAL);
        propertyToolBar.setMargin(new Insets(5, 5, 0, 5));
        propertyToolBar.setBorderPainted(false);
        propertyToolBar.setFloatable(false);

        // Reacts once the value has stopped adjusting, so every selection change switches the
        // card.
        moduleList.addListSelectionListener(e -> {
            if(!e.getValueIsAdjusting()){
                showConfigPanel();
            }
        });

        // The toolbar dispatches on the action command strings registered by setToolBar below.
        propertyToolBar.setDefaultButtons(e -> {
            if ("newItem".equals(e.getActionCommand())) {
                newItem();
            } else if ("deleteItem".equals(e.getActionCommand())) {
                deleteItem();
            }
        });

        propertyToolBar.setToolBar(new String[]{"newItem", "deleteItem"});

        return panel;
    }

    /**
     * Rebuilds the model from allModules, so a module id in modulesList that AdminService did not
     * return is never listed.
     */
    private void rebuildList(){

        DefaultListModel<IdTitle> model = moduleList.getModel();
        model.removeAllElements();

        for(IdTitle module : allModules){
            if(modulesList.contains(module.getId())){
                model.addElement(module);
            }
        }


        // Clearing the model drops the selection, so the card is switched back to match it.
        showConfigPanel();
    }

    /**
     * Создание элемента модуля
     */
    public void newItem() {
        new ModuleEditorDialog("Добавить модуль", "").open();
    }

    /**
     * Удаление элемента модуля
     */
    public void deleteItem() {
        // Only the id leaves modulesList; the module's item panels keep their data, but
        // setRequestData no longer serialises them.
        IdTitle item = moduleList.getSelectedValue();
        if (item != null) {
            int id = item.getId();

            if (ClientUtils.confirm("Удалить модуль?", "Удаление модуля")) {
                modulesList.remove(id);
                rebuildList();
            }
        }
    }

    /** Подгрузка доступных для шаблонов модулей  */
    public void loadModules()
    {
        // Handed to each item created during this load.
        final Map<String, Element> cache = new HashMap<>();

        allModules.clear();

        AdminService adminService = getContext().getWebService(AdminService.class);
        try {
            adminService.getModules().forEach( bgModule -> {

                final int moduleId = bgModule.getId();
                final String title = bgModule.getTitle();
                // Class names are resolved against this client package, for example pkg +
                // ".PatternModuleTabPanelItemFactory".
                final String pkg = bgModule.getInstalledModule().getPackageClient();


                IdTitle module = new IdTitle(moduleId, title);
                allModules.add(module);

                // Добавляем закладку с табами
                JTabbedPane panel = new JTabbedPane();;

                // CardLayout makes the pane visible when its card is shown.
                panel.setVisible(false);
                // Ensures the pane is added to the card panel once per module even when it gets
                // both factory items and a service panel. A module with neither gets no card.
                boolean add = false;




                try
                {
                    // A missing class just means the module has no pattern items. Any other
                    // failure is shown in a dialog, and the loop goes on to the next module.
                    Class<?> serviceClass = Class.forName(pkg + ".PatternModuleTabPanelItemFactory");
                    if (serviceClass != null && PatternModuleTabPanelItemFactory.class.isAssignableFrom(serviceClass))
                    {
                        PatternModuleTabPanelItemFactory f = (PatternModuleTabPanelItemFactory) serviceClass.getDeclaredConstructor().newInstance();
                        for(PatternModuleTabPanelItem o : f.getPatternModuleTabPanelItems(moduleId, title)){

                            moduleTabPanelItems.add(o.init(cache, PatternModuleTabPanel.this));
                            panel.add(o, o.getTitle());
                            if(!add) {
                                tabbed.add(panel, title);
                                add = true;
                            }
                        }
                    }
                }
                catch (ClassNotFoundException e) { }
                catch (Exception e) {ClientUtils.showErrorMessageDialog(e);}

                try
                {
                    Class<?> serviceClass = Class.forName(pkg + ".ServicePropertiesPanel");
                    // The service tab is added only when ServicePanel.isAllowedServiceAvaliable
                    // accepts the module's ServicePropertiesPanel class.
                    if (ServicePanel.isAllowedServiceAvaliable(serviceClass))
                    {
                        PatternModuleServicePanel serviceModuleTabPanelItem = new PatternModuleServicePanel(moduleId);
                        serviceModuleTabPanelItems.add(serviceModuleTabPanelItem);
                        panel.add(serviceModuleTabPanelItem, "Разрешенные услуги");
                        if(!add) {
                            tabbed.add(panel, title);
                            add = true;
                        }

                    }
                }
                catch (ClassNotFoundException e) { }
                catch (Exception e) {ClientUtils.showErrorMessageDialog(e);}
            });
        } catch (Exception e) {
            ClientUtils.showErrorMessageDialog(e);
        }

    }

    @Override
    public void setPatternData(Element node) throws Exception
    {
        // Every item and service panel gets the whole pattern node and picks out its own part,
        // whether or not its module is in the pattern.
        for(PatternModuleTabPanelItem i : moduleTabPanelItems){
            i.setData(node);
        }

        for(PatternModuleServicePanel i : serviceModuleTabPanelItems){
            i.setData(node);
        }
        // fill my panels
        modulesList.clear();
        // Every child of data/modules contributes its mid. A services block with mid 5 written by
        // a service panel therefore also puts 5 back into modulesList when the pattern is
        // reloaded.
        for (Element moduleElement : XMLUtils.selectElements(node, "data/modules/*"))
        {
            int mid = Utils.parseInt(moduleElement.getAttribute("mid"), 0);
            modulesList.add(mid);
        }

        rebuildList();

    }

    @Override
    public void resetData()
    {
        // After clearing the module list, every item and service panel is reset as well, so no
        // stale settings survive a new pattern.
        modulesList.clear();

        rebuildList();
        for(PatternModuleTabPanelItem i : moduleTabPanelItems){
            i.reset();
        }

        for(PatternModuleServicePanel i : serviceModuleTabPanelItems){
            i.reset();
        }

    }

    @Override
    public boolean setRequestData(final Request request) throws Exception
    {
        Document doc = XMLUtils.newDocument();

        final Element data = doc.createElement("data");
        final Element modules = doc.createElement("modules");
        doc.appendChild(data);
        data.appendChild(modules);

        // collect module data
        Set<Integer> modulesList = new HashSet<Integer>();
        for(IdTitle module : allModules)
        {
            if(this.modulesList.contains(module.getId())){
                modulesList.add(module.getId());
            }
        }

        for(Integer moduleId : modulesList)
        {
            boolean moduleHasNoItems = true;
            for(PatternModuleTabPanelItem i : moduleTabPanelItems){
                if(i.getModuleId() == moduleId){
                    // Each item appends its own children to the shared modules element.
                    i.serialise(modules);
                    moduleHasNoItems = false;
                }
            }

            if(moduleHasNoItems){
                // Keeps a module without items in the pattern. For mid 3 this writes module
                // mid="3", which setPatternData reads back as a selected module.
                XMLUtils.createElement(modules, "module").setAttribute("mid", String.valueOf(moduleId));
            }
        }

        // adding xml to request
        request.setAttribute("modules", new Writable(Writer.class)
        {
            @Override
            public void write(Object w) throws IOException {

                try {
                    TransformerFactory tf = TransformerFactory.newInstance();
                    Transformer serializer = tf.newTransformer();
                    // Setup indenting to "pretty print"
                    serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                    serializer.setOutputProperty(OutputKeys.INDENT, "yes");
                    serializer.transform(new DOMSource(doc), new StreamResult((Writer) w));

                } catch (Exception ex) {
                    ClientUtils.showErrorMessageDialog(ex);
                }
            }
        });

        // Service blocks are written only for modules still in the pattern, matched through
        // getMid.
        for(PatternModuleServicePanel i : serviceModuleTabPanelItems){
            if(modulesList.contains(i.getMid())) {
                i.serialise(modules);
            }
        }

        // Always reports success; failures surface only as thrown exceptions or dialogs.
        return true;
    }


    private void showConfigPanel()
    {
        // Showing the placeholder first matters. CardLayout.show ignores a name with no card, so a
        // module with no card leaves the placeholder visible.
        tabbedLayout.show(tabbed, NOT_PANEL);
        IdTitle item = moduleList.getSelectedValue();
        if (item != null) {
            tabbedLayout.show(tabbed, item.getTitle());
        }
    }



    /**
     * Offers only modules that are not yet in the pattern. On apply it adds the chosen id and
     * refreshes the list.
     */
    class ModuleEditorDialog extends BGEditorDialog<String>
    {
        private BGComboBox<ComboBoxItem> avaliableModuleCombo = new BGComboBox<ComboBoxItem>();

        public ModuleEditorDialog(String title, String text) {
            super(title, text);
        }

        @Override
        public void doDialogPanel() {
            addFieldV("Модуль: ", avaliableModuleCombo);
            avaliableModuleCombo.removeAllItems();

            for( IdTitle module : allModules){
                 if(!modulesList.contains(module.getId())){
                     avaliableModuleCombo.addItem(new ComboBoxItem(module.getId(), module.getTitle()));
                 }
            }
        }

        @Override
        public boolean doApply() throws Exception  {
            String id = ClientUtils.getIdFromComboBox(avaliableModuleCombo);
            // An empty combo yields a blank id, in which case nothing is added.
            if (Utils.notBlankString(id))  {
                int moduleId = Utils.parseInt(id);
                modulesList.add(moduleId);
                // Because of the break, only the first item panel with this module id is reset;
                // service panels are not reset here.
                for(PatternModuleTabPanelItem i : moduleTabPanelItems){
                    if(i.getModuleId() == moduleId){
                        i.reset();
                        break;
                    }
                }

                rebuildList();
            }

            // The parent's result decides whether the dialog closes.
            return super.doApply();
        }
    }
}
