package ru.seltevo.oss.kernel.entity.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttrListItem;
import ru.seltevo.oss.kernel.entity.common.bean.dto.EntitySpecDTO;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecType;

@WebService
public interface EntityService
{
	public EntitySpec entitySpecGet( @WebParam(name = "id") int id )
		throws Exception;

	public List<EntitySpec> entitySpecList()
		throws Exception;

	public List<EntitySpecDTO> entitySpecDtoList()
		throws Exception;

	public int entitySpecUpdate( @WebParam(name = "e") EntitySpec e )
		throws Exception;

	public EntitySpecAttr entitySpecAttrGet( @WebParam(name = "id") int id )
		throws Exception;

	public List<EntitySpecAttr> entitySpecAttrList()
		throws Exception;

	public List<EntitySpecAttr> entitySpecAttrListByType( @WebParam(name = "type") int type )
		throws Exception;

	public int entitySpecAttrUpdate( @WebParam(name = "e") EntitySpecAttr e )
		throws Exception;

	public List<EntitySpecAttrListItem> entitySpecAttrListItemList( @WebParam(name = "entitySpecId") int entitySpecId )
		throws Exception;

	public int entitySpecAttrListItemUpdate( @WebParam(name = "entitySpecId") int entitySpecId, @WebParam(name = "item") EntitySpecAttrListItem item )
		throws Exception;

	public void entitySpecAttrListItemDelete( @WebParam(name = "entitySpecId") int entitySpecId, @WebParam(name = "id") int id )
		throws Exception;

	public void entitySpecAttrDelete( @WebParam(name = "id") int id )
		throws Exception;

	public EntityAttrAddress entityAttrAddressGet( @WebParam(name = "entityId") int entityId, @WebParam(name = "entitySpecId") int entitySpecId, @WebParam(name = "entitySpecType") EntitySpecType entitySpecType, @WebParam(name = "moduleId") int moduleId )
		throws Exception;
}
