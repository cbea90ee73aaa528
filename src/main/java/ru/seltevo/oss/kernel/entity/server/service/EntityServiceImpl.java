/*
 * Exposes entity spec, attribute and attribute list item operations as a web service. Most calls
 * ask the container context for a directory keyed by bean class and an integer (0 for specs and
 * attributes, the entitySpecId parameter for list items), while the attribute list methods open an
 * EntitySpecAttrDao on getConnection() and close it afterwards. Update methods return the bean's
 * id read after the update. Deleting an attribute is refused when any spec links it or when
 * ProductSpecDao reports related values.
 */
package ru.seltevo.oss.kernel.entity.server.service;

import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.oss.kernel.entity.common.bean.AbstractSpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttrListItem;
import ru.seltevo.oss.kernel.entity.common.bean.dto.EntitySpecDTO;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecType;
import ru.seltevo.oss.kernel.entity.common.service.EntityService;
import ru.seltevo.oss.kernel.entity.server.bean.EntitySpecAttrDao;
import ru.seltevo.oss.systems.inventory.product.server.bean.ProductSpecDao;

@WebService(endpointInterface = "ru.seltevo.oss.kernel.entity.common.service.EntityService")
public class EntityServiceImpl extends AbstractService implements EntityService {
    @Override
    public EntitySpec entitySpecGet(int id) throws Exception {
        return context.getDirectory(EntitySpec.class, 0)
                .get(id);
    }

    @Override
    public List<EntitySpec> entitySpecList() throws Exception {
        return context.getDirectory(EntitySpec.class, 0)
                .list();
    }

    @Override
    public List<EntitySpecDTO> entitySpecDtoList() throws Exception {
        // Each spec is loaded in full, attributes included, before it is mapped to its DTO.
        return context.getDirectory(EntitySpec.class, 0)
                .list().stream()
                .map(EntitySpec::toEntitySpecDTO).toList();
    }

    @Override
    public int entitySpecUpdate(EntitySpec e) throws Exception {
        context.getDirectory(EntitySpec.class, 0)
                .update(e);
        // The id is read from e after the update, so a generated id comes back only if the
        // directory writes it into e.
        return e.getId();
    }

    @Override
    public EntitySpecAttr entitySpecAttrGet(int id) throws Exception {
        return context.getDirectory(EntitySpecAttr.class, 0)
                .get(id);
    }

    @Override
    public List<EntitySpecAttr> entitySpecAttrList() throws Exception {
        // try-with-resources closes the DAO as soon as the list is returned.
        try (EntitySpecAttrDao dao = new EntitySpecAttrDao(getConnection())) {
            return dao.list();
        }
    }

    @Override
    public List<EntitySpecAttr> entitySpecAttrListByType(int type) throws Exception {
        try (EntitySpecAttrDao dao = new EntitySpecAttrDao(getConnection())) {
            return dao.listByType(type);
        }
    }

    @Override
    public int entitySpecAttrUpdate(EntitySpecAttr e) throws Exception {
        context.newDirectory(EntitySpecAttr.class, 0)
                .update(e);
        return e.getId();
    }

    @Override
    public List<EntitySpecAttrListItem> entitySpecAttrListItemList(int entitySpecId) throws Exception {
        return context.getDirectory(EntitySpecAttrListItem.class, entitySpecId)
                .list();
    }

    @Override
    public int entitySpecAttrListItemUpdate(int entitySpecId, EntitySpecAttrListItem item) throws Exception {
        context.getDirectory(EntitySpecAttrListItem.class, entitySpecId)
                .update(item);
        return item.getId();
    }

    @Override
    public void entitySpecAttrListItemDelete(int entitySpecId, int id) throws Exception {
        context.getDirectory(EntitySpecAttrListItem.class, entitySpecId).delete(id);
    }

    @Override
    public void entitySpecAttrDelete(int id) throws Exception {
        // Scans every spec's attribute list. The first spec that links the attribute stops the
        // deletion before anything is changed.
        for (EntitySpec s : entitySpecList()) {
            for (AbstractSpecAttr a : s.getAttributeList()) {
                if (a.getId() == id) {
                    throw new BGMessageException("Невозможно удалить, т.к. атрибут привязан к сущности.");
                }
            }
        }
        try (ProductSpecDao productSpecDao = new ProductSpecDao(getConnection())) {
            // A false result means related values exist, so the deletion is refused. The delete
            // below runs only after both checks pass, while the product DAO is still open.
            if (!productSpecDao.checkEntitySpecAttrDelete(id)) {
                throw new BGMessageException("Невозможно удалить, т.к. существуют связанные значения.");
            }
            context.getDirectory(EntitySpecAttr.class, 0).delete(id);
        }
    }

    @Override
    public EntityAttrAddress entityAttrAddressGet(int entityId, int entitySpecId, EntitySpecType entitySpecType, int moduleId) throws Exception {
        return null;
    }
}
