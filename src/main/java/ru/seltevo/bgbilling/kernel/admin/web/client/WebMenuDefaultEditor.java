package ru.seltevo.bgbilling.kernel.admin.web.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.config.common.bean.ConfigData;
import ru.seltevo.bgbilling.kernel.config.common.service.ConfigService;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Параметры пунктов web-меню модулей по умолчанию: название и видимость. Они хранятся в
 * конфигурации модуля параметром web.menuItem&lt;id&gt; (название пункта или none - скрыть);
 * пустое значение возвращает название из описания модуля.
 */
public class WebMenuDefaultEditor extends BGUPanel
{
    private static final String KEY_PREFIX = "web.menuItem";

    private WebMenuEditor webMenuEditor;
    private ItemTableModel tableModel;

    public WebMenuDefaultEditor(WebMenuEditor webMenuEditor)
    {
        this.webMenuEditor = webMenuEditor;
        this.tableModel = new ItemTableModel();
    }

    @Override
    protected void jbInit() throws Exception
    {
        BGUTable table = new BGUTable(tableModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        BGSwingUtilites.handleEdit(table, this, "edit");

        setLayout(new GridBagLayout());
        add(new JLabel("Название пункта меню модуля по умолчанию; \"none\" скрывает пункт, пустое значение возвращает исходное название."),
            new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        add(new JScrollPane(table),
            new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));
    }

    @Override
    protected void initActions()
    {
        new BGActionRefresh(e -> {
            List<Item> items = new ArrayList<>();
            JSONArray components = webMenuEditor.getWebService().getComponentList();
            for (int i = 0; i < components.length(); i++)
            {
                JSONObject component = components.getJSONObject(i);
                JSONArray itemArray = component.optJSONArray("items");
                if (itemArray == null)
                {
                    continue;
                }
                for (int j = 0; j < itemArray.length(); j++)
                {
                    JSONObject itemJson = itemArray.getJSONObject(j);
                    Item item = new Item();
                    item.moduleId = component.optInt("moduleId");
                    item.moduleTitle = component.optString("moduleTitle");
                    item.id = itemJson.optInt("id");
                    item.title = itemJson.optString("title");
                    item.action = itemJson.optString("action");
                    item.description = itemJson.optString("description");
                    items.add(item);
                }
            }
            tableModel.setData(items);
        });

        new BGActionEdit(e -> {
            Item item = tableModel.getSelectedRow();
            if (item == null)
            {
                ClientUtils.showErrorMessageDialog("Выберите пункт меню");
                return;
            }

            Object value = JOptionPane.showInputDialog(JOptionPane.getRootFrame(),
                                                       "Название пункта \"" + item.title + "\" (none - скрыть, пусто - по умолчанию):",
                                                       item.moduleTitle, JOptionPane.QUESTION_MESSAGE, null, null, item.title);
            if (value == null)
            {
                return;
            }

            setItemParameter(item, value.toString().trim());
            performAction("refresh");
        });
    }

    /**
     * Записывает web.menuItem&lt;id&gt; в активную конфигурацию модуля (пустое значение удаляет
     * параметр).
     */
    private void setItemParameter(Item item, String value)
        throws Exception
    {
        ConfigService configService = getContext().getWebService(ConfigService.class);
        ConfigData configData = configService.moduleConfigActiveGet(item.moduleId);
        if (configData == null)
        {
            throw new BGException("Не найдена активная конфигурация модуля " + item.moduleTitle);
        }

        String key = KEY_PREFIX + item.id;
        StringBuilder config = new StringBuilder();
        boolean replaced = false;
        String text = configData.getConfig() != null ? configData.getConfig() : "";
        for (String line : text.split("\r?\n", -1))
        {
            String trimmed = line.trim();
            int eq = trimmed.indexOf('=');
            if (eq > 0 && trimmed.substring(0, eq).trim().equals(key))
            {
                if (!replaced && !value.isEmpty())
                {
                    config.append(key).append('=').append(value).append('\n');
                }
                replaced = true;
                continue;
            }
            config.append(line).append('\n');
        }
        if (!replaced && !value.isEmpty())
        {
            config.append(key).append('=').append(value).append('\n');
        }

        // лишний перевод строки, добавленный после последней строки, убираем
        if (!text.endsWith("\n") && config.length() > 0 && config.charAt(config.length() - 1) == '\n')
        {
            config.setLength(config.length() - 1);
        }

        configData.setConfig(config.toString());
        configData.setModuleId(item.moduleId);
        configData.setActive(true);
        configService.moduleConfigUpdate(item.moduleId, configData);
    }

    public static class Item
    {
        private int moduleId;
        private String moduleTitle;
        private int id;
        private String title;
        private String action;
        private String description;

        public int getModuleId()
        {
            return moduleId;
        }

        public String getModuleTitle()
        {
            return moduleTitle;
        }

        public int getId()
        {
            return id;
        }

        public String getTitle()
        {
            return title;
        }

        public String getAction()
        {
            return action;
        }

        public String getDescription()
        {
            return description;
        }
    }

    private class ItemTableModel extends BGTableModel<Item>
    {
        public ItemTableModel()
        {
            super(ItemTableModel.class.getName(), Item.class);
        }

        @Override
        protected void initColumns()
        {
            addColumn("Модуль", 100, 150, 250, "moduleTitle", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("ID", 40, 40, 60, "id", true, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Название", 150, 250, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Действие", 100, 150, 250, "action", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Описание", 150, 250, -1, "description", false, HorizontalAlignmentTableCellRenderer.LEFT());
        }
    }
}
