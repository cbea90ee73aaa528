/*
 * Lets a payment module register itself as an MBean under a module ObjectName built from its name,
 * id and optional title, and exposes its logger names as an operation.
 */
package ru.seltevo.common.jmx;

import java.util.Optional;

import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;

public interface MBeanPaymentModule
{
    default void registerMBean(BGModule module)
    {
        // ':' is replaced with '#' because it cannot appear in an unquoted ObjectName value. A
        // null title leaves the key out.
        String title =
                Optional.ofNullable(module.getTitle())
                .map(t -> t.replace(':', '#'))
                .map(t -> ",title=" + t)
                .orElse("");
        AnnotatedMBean.register("BGBilling:type=Module,subType=payment,moduleName="+module.getName()+",moduleId="+module.getId() + title, this);
    }

    @MBeanOperation
    default public String[] loggerNames()
    {
        return getLoggerNames();
    }

    default public String[] getLoggerNames()
    {
        return new String[] {};
    }
}
