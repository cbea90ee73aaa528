package ru.seltevo.bgbilling.kernel.tariff.client.tree;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Корневой узел дерева тарифа модуля: показывает название модуля, своих данных не имеет; в XML
 * выгружаются и загружаются только его дочерние узлы.
 */
public class DefaultRootTariffTreeNode
    extends DefaultTariffTreeNode
    implements ModuleRootTariffTreeNode
{
    private int moduleId;
    private String moduleTitle = "";

    protected JLabel view = new JLabel();

    public DefaultRootTariffTreeNode()
    {
        super();
        view.setIcon( ClientUtils.getIcon( "folder.png" ) );
    }

    @Override
    public void setModuleId( int moduleId )
    {
        this.moduleId = moduleId;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    @Override
    public void setModuleTitle( String moduleTitle )
    {
        this.moduleTitle = moduleTitle == null ? "" : moduleTitle;
    }

    public String getModuleTitle()
    {
        return moduleTitle;
    }

    @Override
    public Component getView()
    {
        view.setText( "Модуль: " + moduleTitle );
        return view;
    }

    @Override
    protected JPanel getEditorPanel()
    {
        return new JPanel();
    }

    @Override
    public void serializeToXML( Element el ) throws Exception
    {
        serializeChildsToXML( el );
    }

    @Override
    public void loadFromXML( Element el ) throws Exception
    {
        loadChildsFromXML( el );
    }
}
