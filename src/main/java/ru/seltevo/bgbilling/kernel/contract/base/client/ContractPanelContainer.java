/*
 * Lazy holder for one contract sub-panel identified by class name. The panel is created on the
 * first getPanel call. build pushes a ClientContext naming the contract, the editor's module and a
 * resource bundle derived from the panel's package. It then instantiates the panel by reflection
 * and pops the context again afterwards. The panel can optionally load its data right after it is
 * built.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.GridLayout;
import java.lang.reflect.Constructor;

import javax.swing.JPanel;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;

public class ContractPanelContainer
    extends JPanel
{
    private ContractEditor editor;
    private String className;
    private ContractPanel panel;
    /**
     * False when created through the two-argument constructor, so the owning editor decides when
     * to load data.
     */
    private boolean setDataAfterBuild;

    public ContractPanelContainer( ContractEditor editor, String className )
    {
        this(editor, className, false);
    }

    public ContractPanelContainer( final ContractEditor editor, final String className, final boolean setDataAfterBuild )
    {
        super( new GridLayout());

        this.editor = editor;
        this.className = className;
        this.setDataAfterBuild = setDataAfterBuild;
    }

    public void build()
    {
        try
        {
            Class<?> clazz = Class.forName(className);
            // Example: for a panel class a.b.Panel, the bundle name is "a.b.setup".
            String rb_name = clazz.getPackage().getName() + ".setup";
            ClientContext context = new ClientContext(editor.getModule(), 0,
                                 editor.getContractId(), rb_name);
            ClientContext.push(context);

            try
            {
                buildImpl();
            }
            finally
            {
                // The pop runs in finally, so the context stack stays balanced even when building
                // throws.
                ClientContext.pop();
            }
        }
        catch (Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    private void buildImpl()
    {
        try
        {
            Class<?> clazz = Class.forName( className );
            Constructor<?> constructor = null;
            try
            {
                // A constructor taking ContractEditor is preferred. Without one, the no-arg
                // constructor is used and the editor is passed through init instead.
                constructor = clazz.getConstructor(ContractEditor.class);
            }
            catch( Exception ignore ) {}

            if( constructor != null )
            {
                panel = (ContractPanel)constructor.newInstance(editor);
            }
            else
            {
                try
                {
                    constructor = clazz.getConstructor();
                }
                catch( Exception ignore ) {}

                panel = (ContractPanel)constructor.newInstance();
                panel.init(editor);
            }
        }
        catch (Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }

        if (setDataAfterBuild)
            panel.trySetData();

        // The container uses a single-cell GridLayout, so the panel fills it.
        add( panel );
    }

    public ContractPanel getPanel()
    {
        // While panel is still null after a failed build, each call tries to build again.
        if (panel == null)
            build();

        return panel;
    }

    public String getClassName()
    {
        return className;
    }
}
