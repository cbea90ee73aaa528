/*
 * Lists attribute sets from the module setup as items of a "sets" element. Setup keys under the
 * "attrset." prefix are grouped by numeric index. Each index with a positive id and a non-blank
 * title becomes one item.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;

import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

public class ActionAttrSetList extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        // A module id is required. Without one the call fails with an argument exception before
        // any output is built.
        if(mid <= 0)
            throw new BGIllegalArgumentException();

        Element list = createElement(rootNode, "sets");
        for(Map.Entry<Integer, ParameterMap> e : moduleSetup.subIndexed("attrset.").entrySet())
        {
            int id = e.getKey();
            String title = e.getValue().get("title");
            if(id > 0 && Utils.notBlankString(title))
                addListItem(list, id, title);
        }
    }
}
