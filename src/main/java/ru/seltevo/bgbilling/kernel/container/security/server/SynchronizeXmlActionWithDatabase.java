/*
 * Builds a tree of right groups and rule records from the XML descriptions in the "actions"
 * directory and writes them through GroupRightDao and UserRightRuleDao on the given connection.
 * The constructor runs the whole synchronization. It first creates a kernel root group filled from
 * kernel.xml, then one root group per module filled from that module's own XML file. syncGroup
 * walks nested group elements depth-first and passes the id of each stored group down as the
 * parent. syncRule turns service and action elements into rules whose body is a JSON string
 * written by Jackson.
 */
package ru.seltevo.bgbilling.kernel.container.security.server;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.GroupRight;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RightType;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserRightRule;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserRightRuleAction;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserRightRuleService;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.GroupRightDao;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.UserRightRuleDao;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.bean.ModuleManager;
import ru.seltevo.common.XMLUtils;

/**
 * Обновление таблицы с группами прав по конфигурации в фалах описаний.
 */
public class SynchronizeXmlActionWithDatabase
{
    private final Logger logger = LogManager.getLogger();

    protected SynchronizeXmlActionWithDatabase(Connection connection)
    {
        // The work happens during construction, so creating an instance performs the whole
        // synchronization and there is nothing else to call.
        sync(connection);
    }

    private void sync(Connection con)
    {
        logger.info("Synchronization xml actions with database");

        // The relative path is resolved against the process working directory. If it is missing or
        // is not a directory, the error is logged and neither the kernel nor any module is
        // synchronized.
        File actionsCatalog = new File("actions");
        if(!actionsCatalog.exists() || !actionsCatalog.isDirectory()) {
            logger.error("Catalog BGBillingServer/actions not found!");
            return;
        }

        GroupRightDao groupRightDao = new GroupRightDao(con);
        UserRightRuleDao userRightRuleDao = new UserRightRuleDao(con);

        // ядро
        {
            File kernelActions = new File(actionsCatalog, "kernel.xml");
            try {
                GroupRight groupRight = new GroupRight();
                // The kernel root has parent 0 and module id 0, and that module id 0 is handed to
                // every group and rule read from kernel.xml.
                groupRight.setParentId(0);
                groupRight.setTitle("Ядро");
                groupRight.setModuleId(0);
                groupRight.setType(RightType.SYSTEM);
                groupRightDao.update(groupRight);

                // Each top-level /actions/group element becomes a child of the root just written,
                // using the id read from the root after update.
                Document doc = XMLUtils.parseDocument(new InputSource(new FileInputStream(kernelActions)));
                for (Element groupElement : XMLUtils.selectElements(doc, "/actions/group")) {
                    syncGroup(groupRight.getId(), 0, groupElement, groupRightDao, userRightRuleDao);
                }

            } catch(Exception e) {
                // A failure in the kernel part is only logged, so the module part below still
                // runs.
                logger.error(e);
            }
        }

        // модули
        {
            ModuleManager moduleManager = new ModuleManager(con);
            try {
                for (BGModule module : moduleManager.getModules(null)) {
                    File moduleActions = new File(actionsCatalog, module.getName()+".xml");

                    // A module without its XML file is logged and skipped before its root group is
                    // written.
                    if(!moduleActions.exists()) {
                        logger.error(moduleActions.getPath() + " - файл не найден!!!");
                        continue;
                    }

                    try {
                        GroupRight groupRight = new GroupRight();
                        groupRight.setParentId(0);
                        groupRight.setTitle("Модуль "+module.getTitle());
                        groupRight.setModuleId(module.getId());
                        groupRight.setType(RightType.SYSTEM);
                        groupRightDao.update(groupRight);

                        Document doc = XMLUtils.parseDocument(new InputSource(new FileInputStream(moduleActions)));
                        for (Element groupElement : XMLUtils.selectElements(doc, "/actions/group")) {
                            syncGroup(groupRight.getId(), module.getId(), groupElement, groupRightDao, userRightRuleDao);
                        }

                    } catch(Exception e) {
                        // This inner catch keeps one broken module file from stopping the
                        // remaining modules. The outer catch below only sees failures from listing
                        // the modules.
                        logger.error(e);
                    }
                }
            } catch(Exception e) {
                logger.error(e);
            }
        }
    }

    /**
     * The group is stored before its children so that its id exists for them. Then come its
     * services, then its actions, then its subgroups through recursion. Any exception leaves this
     * method and abandons the rest of the current file.
     */
    private void syncGroup(int parentId, int moduleId, Element element, GroupRightDao groupRightDao, UserRightRuleDao userRightRuleDao) throws Exception
    {
        String title = element.getAttribute("title");

        GroupRight groupRight = new GroupRight();
        groupRight.setParentId(parentId);
        groupRight.setTitle(title);
        groupRight.setModuleId(moduleId);
        groupRight.setType(RightType.SYSTEM);
        groupRightDao.update(groupRight);

        // Services and actions found here are attached to this group, not to its parent.
        for(Element serviceElement : XMLUtils.selectElements(element, "service")) {
            syncRule(groupRight.getId(), moduleId, serviceElement, userRightRuleDao);
        }

        for(Element actionElement : XMLUtils.selectElements(element, "action")) {
            syncRule(groupRight.getId(), moduleId, actionElement, userRightRuleDao);
        }

        for(Element groupElement : XMLUtils.selectElements(element, "group")) {
            syncGroup(groupRight.getId(), moduleId, groupElement, groupRightDao, userRightRuleDao);
        }
    }

    private void syncRule(int groupId, int moduleId, Element element, UserRightRuleDao userRightRuleDao) throws Exception
    {
        ObjectMapper mapper = new ObjectMapper();

        UserRightRule userRightRule = UserRightRule.builder()
            .setModuleId(moduleId)
            .setRightGroupId(groupId)
            .setTitle(element.getAttribute("title"))
            .build();

        // The element name selects the rule body. A service stores its name and operation, and an
        // action stores its mask. An attribute that is absent arrives as an empty string, because
        // DOM getAttribute returns one.
        if("service".equals(element.getNodeName())) {
            UserRightRuleService rightRuleService = new UserRightRuleService();
            rightRuleService.setName(element.getAttribute("name"));
            rightRuleService.setOperation(element.getAttribute("operation"));
            userRightRule.setRule(mapper.writeValueAsString(rightRuleService));

        } else if("action".equals(element.getNodeName())) {
            UserRightRuleAction rightRuleAction = new UserRightRuleAction();
            rightRuleAction.setMask(element.getAttribute("mask"));
            userRightRule.setRule(mapper.writeValueAsString(rightRuleAction));
        }

        // The rule is written only after its JSON body has been set.
        userRightRuleDao.update(userRightRule);
    }
}
