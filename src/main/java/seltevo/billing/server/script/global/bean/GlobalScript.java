package seltevo.billing.server.script.global.bean;

import ru.seltevo.bgbilling.kernel.script.common.bean.Script;

/**
 * Глобальный скрипт BeanShell (таблица script_global).
 */
public class GlobalScript
	extends Script
{
}
