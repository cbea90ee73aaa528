/*
 * Global variant: uses the script context, its own tab id and title, and global=true, which gives
 * Functions and Logs tabs.
 */
package ru.seltevo.bgbilling.kernel.script.client;

import ru.seltevo.bgbilling.client.common.ClientContext;

public class GlobalEventScriptTabPanel extends EventScriptTabPanel
{
    public static final String TAB_ID = "GlobalScriptFunctions";

    public GlobalEventScriptTabPanel()
    {
        super(new ClientContext("script", 0, 0, "setup"), TAB_ID, "Функции глобальных событий", true);
    }
}
