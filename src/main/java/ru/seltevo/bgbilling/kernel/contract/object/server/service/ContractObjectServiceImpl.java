/*
 * Serves the web-service operations on contract objects: creating, updating, deleting, cloning and
 * ordering objects, and reading and writing their parameter values of five kinds (text, flag,
 * address, date, list) along with parameter history. It also manages object types, parameter
 * definitions, the links between types and parameters, and list-parameter values. Two
 * collaborators built in init are shared across calls; most other methods create short-lived DAO
 * or manager objects on getConnection() for each call. Every parameter-value write goes through
 * changeObjectParam, which raises a synchronous before-update event that can veto the write with a
 * message, then stores the value, then publishes an after-update event through
 * context.publishAfterCommit.
 */
package ru.seltevo.bgbilling.kernel.contract.object.server.service;

import seltevo.billing.server.ApplicationModule;
import seltevo.billing.server.contract.bean.ContractModuleManager;
import seltevo.billing.server.contract.object.bean.ListValueManager;
import seltevo.billing.server.contract.object.bean.ObjectTypeManager;

import jakarta.annotation.PostConstruct;
import jakarta.jws.WebService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionOfRoles;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractStatusDao;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ListValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ModuleEntity;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParam;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParamType;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectType;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectTypeParameter;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamAddressValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamDateValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamFlagValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamListValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamTextValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParameterHistoryEntry;
import ru.seltevo.bgbilling.kernel.contract.object.common.dto.ContractObjectModuleDTO;
import ru.seltevo.bgbilling.kernel.contract.object.common.dto.ContractObjectParameterDTO;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.bgbilling.kernel.contract.object.server.bean.ContractObjectDao;
import ru.seltevo.bgbilling.kernel.contract.object.server.bean.ObjectParamDao;
import ru.seltevo.bgbilling.kernel.contract.object.server.bean.ObjectParamTypeDao;
import ru.seltevo.bgbilling.kernel.contract.object.server.bean.ParamValueManager;
import ru.seltevo.bgbilling.kernel.contract.object.server.utils.ObjectUtils;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ContractAddObjectEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractDeleteObjectEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractObjectParameterBeforeUpdateEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractObjectParameterUpdateEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractUpdateObjectEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ObjectMoveEvent;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.entity.common.bean.AddressStruct;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService")
public class ContractObjectServiceImpl
    extends AbstractService
    implements ContractObjectService
{
	/**
	 * Built once in init with the service connection and the inherited userId, then reused by most
	 * object methods; objectParameterGet builds and closes its own instance instead of using this
	 * one.
	 */
	private ContractObjectDao contractObjectDao;
	/**
	 * Shared manager for deleting, copying and reading the history of object parameter values;
	 * contractObjectParameters builds a separate instance for reading values.
	 */
	private ParamValueManager paramValueManager;
	
	/**
	 * Runs after injection, so the connection and userId are available when the two shared
	 * collaborators are built; until it runs both fields are null.
	 */
	@PostConstruct
	protected void init()
	{
		this.contractObjectDao = new ContractObjectDao( getConnection(), userId );		
	    this.paramValueManager = new ParamValueManager(getConnection());
	}
	
	@Override
	public List<ContractObject> contractObjectList(int contractId) throws Exception
	{
		return this.contractObjectDao.list(contractId);
	}

	@Override
    public SearchResult<ContractObject> contractObjectTable(int contractId, String filterTitle, int filterType, Page page) throws Exception
	{
        // The page goes into the SearchResult, and the DAO fills that same instance in place, so
        // the object returned here is the one that was passed down.
        SearchResult<ContractObject> searchResult = new SearchResult<>(page);
        this.contractObjectDao.contractObjectTable(searchResult, contractId, filterTitle, filterType);

        return searchResult;
	}

    @Override
	public ContractObject contractObjectGet(int contractId, int objectId)	throws Exception
	{
		// The lookup is by objectId alone, and contractId plays no part in it.
		return this.contractObjectDao.get(objectId);
	}

	@Override
	public int contractObjectUpdate(int contractId, ContractObject object) throws Exception
	{
		// These old dates stay null for a new object, and the closed-period check receives them as
		// null.
		Date dateFromOld = null;
		Date dateToOld = null;
		// A non-positive id marks a new object; this is decided before update runs, because update
		// assigns the id.
		boolean isNewObject = object.getId() <= 0;
		if (!isNewObject)
		{
			// An existing object is reloaded to compare its type and to capture the period it had
			// before the change.
			ContractObject old = this.contractObjectDao.get(object.getId());
			// An object's type cannot be changed through this call; a mismatch aborts before
			// anything is written.
			if( old.getTypeId() != object.getTypeId() )
			{
				throw new BGMessageException("Передан неверный тип объекта!");
			}
			dateFromOld = old.getDateFrom();
	        dateToOld = old.getDateTo();
		}
		
		Calendar closedDate = null;
        // The closed-period check runs only when ClosedDateChecker returns a closing date for the
        // "ActionObjectUpdate" action; when it returns null, the dates are not checked at all.
        if ((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionObjectUpdate", 0, userId)) != null)
        {
        	// Both the old and the new period are passed, so the checker can judge moving either
        	// boundary relative to the closed date.
        	ClosedDateChecker.checkDatesForUpdate(closedDate, dateFromOld, dateToOld, object.getDateFrom(), object.getDateTo());
        }	
		
		// Stores a new object or updates an existing one; for a new object, the id read below and
		// in contractObjectClone comes from this call.
		this.contractObjectDao.update(object);
		
		// The add or update event is chosen from the flag captured before the save, since
		// object.getId() is already positive by this point.
		if( isNewObject )
		{
		    context.publishAfterCommit( new ContractAddObjectEvent(userId, object));
		}
		else
		{
		    context.publishAfterCommit( new ContractUpdateObjectEvent(userId, object));
        }
		return object.getId();
	}

	@Override
	public void contractObjectDelete(int contractId, int objectId)	throws Exception
	{
        // An unknown objectId makes the whole method do nothing, with no exception and no events.
        ContractObject object = this.contractObjectDao.get(objectId);

        if (object != null)
        {
            // Object statuses are removed using the caller's contractId, while the object row and
            // its values are removed by the stored object's id.
            new ContractStatusDao(getConnection()).deleteContractObjectStatus(contractId, object.getId());

            this.contractObjectDao.delete(object.getId());
            // Activity parameter values are removed after the object row, inside the same call.
            this.paramValueManager.deleteActivityParamValues(object.getId());
            
            // The move event is processed synchronously through EventProcessor.request before the
            // method returns, unlike the delete event below, which is handed to
            // publishAfterCommit.
            EventProcessor.getInstance().request(new ObjectMoveEvent(userId, object.getContractId(),object.getId(),0));
            context.publishAfterCommit( new ContractDeleteObjectEvent(userId, object));
        }
	}

    @Override
    public void contractObjectClone(int contractId, int objectId, boolean clonePeriod) throws Exception
    {
        ContractObject old = this.contractObjectDao.get(objectId);

        // A missing source object is reported as a message exception rather than skipped.
        if (old == null)
        {
        	throw new BGMessageException("Объект не найден");
        }
        
        // No id is set on the copy, so the update below saves it as a new object and assigns the
        // id that copyObjectParams needs.
        ContractObject object = ContractObject.builder()
                .setContractId(old.getContractId())
                .setTitle(old.getTitle())
                .setEntitySpecId(old.getEntitySpecId())
                .setTypeId(old.getTypeId())
                .setEntityAttributes(old.getEntityAttributes())
                .build();

        // Without clonePeriod the copy keeps whatever dates the builder leaves unset.
        if (clonePeriod)
        {
            object.setDateFrom(old.getDateFrom());
            object.setDateTo(old.getDateTo());
        }

        // This path runs no closed-period check and publishes no add event, unlike
        // contractObjectUpdate.
        this.contractObjectDao.update(object);
        // Parameter values are copied only after the save, because the target id exists only from
        // that point.
        this.paramValueManager.copyObjectParams(objectId, object.getId());
    }

    @Override
    public void contractObjectOrder(int contractId, int objectId, boolean up) throws Exception
    {
        // up chooses the direction in which the DAO moves the object within its contract's order.
        this.contractObjectDao.orderObject(objectId, up);
    }

    @Override
    public List<ContractObjectParameterDTO> contractObjectParameters(int contractId, int objectId) throws Exception
    {
        // A missing object or type yields an empty list rather than null.
        List<ContractObjectParameterDTO> list = new ArrayList<ContractObjectParameterDTO>();

        Connection con = getConnection();

        ContractObject object = this.contractObjectDao.get(objectId);
        if (object == null)
        {
            return list;
        }

        ObjectType type = new ObjectTypeManager(con).getType(object.getTypeId());
        if (type == null)
        {
            return list;
        }

        // List values, parameter definitions and this object's stored values are each loaded once
        // as maps, then looked up for every parameter of the type.
        Map<Integer, ListValue> listValuesMap = new ListValueManager(con).getValuesMap();
        Map<Integer, ObjectParam> paramMap = new ObjectParamDao(con).getParamMap();
        List<ObjectParamType> typeParamList = new ObjectParamTypeDao(con).getTypeParamList(type.getId());

        Map<Integer, ParamValue> valuesMap = new ParamValueManager(con).getObjectParamMap(objectId);

        // Rows follow the type's parameter list order; a type parameter with no definition in
        // paramMap is skipped.
        for (ObjectParamType typeParam : typeParamList)
        {
            ObjectParam objectParam = paramMap.get(typeParam.getParamId());
            if (objectParam == null)
            {
                continue;
            }

            // valueData stays an empty string when the parameter has no stored value or its type
            // code matches no case.
            String valueData = "";
            ParamValue value = valuesMap.get(objectParam.getId());
            // Read permission is checked per parameter; a denied parameter shows the fixed
            // placeholder even when it has a value.
            boolean parameterAllowed = PermissionOfRoles.checkReadObjectParameter(objectParam.getId(), userId);
            if( parameterAllowed )
            {
                if (value != null)
                {
                    // Each cast assumes the stored value class matches the parameter's declared
                    // type code.
                    switch (EntitySpecAttrType.optEntitySpecAttrType(objectParam.getTypeId()).get())
                    {
                        case TEXT:
                        valueData = ((ParamTextValue) value).getValue();
                        break;
                        case BOOLEAN:
                        valueData = String.valueOf(((ParamFlagValue) value).getValue());
                        break;
                        case ADDRESS:
                        valueData = ((ParamAddressValue) value).getAddress();
                        break;
                        case DATE:
                        valueData = TimeUtils.formatDate(((ParamDateValue) value).getValue());
                        break;
                        case LIST:
                        // A list value stores an id, which is resolved to its title; an id missing
                        // from the map gives an empty string.
                        ListValue listValue = listValuesMap.get(((ParamListValue) value).getValue());
                        valueData = (listValue != null) ? listValue.getTitle() : "";
                        break;
                        default:
                    }
                }
            }
            else {
                valueData = "<СКРЫТО>";
            }

            // The history flag selects one of the two strings "loopa" or "loopa_fade" for the row.
            list.add(new ContractObjectParameterDTO(
                    objectParam.getId(),
                    objectParam.getTypeId(),
                    objectParam.getTitle(),
                    objectParam.isHistory() ? "loopa" : "loopa_fade",
                    valueData));
        }

        return list;
    }

    /**
     * Список доступных для просмотра модулей с разделами модулей.
     */
    @Override
    public List<ContractObjectModuleDTO> contractObjectModuleList(int contractId, int objectId) throws Exception
    {
        List<ContractObjectModuleDTO> modules = new ArrayList<ContractObjectModuleDTO>();

        ContractObject object = this.contractObjectDao.get(objectId);
        if (object != null)
        {
            ObjectTypeManager typeManager = new ObjectTypeManager(getConnection());

            ObjectType type = typeManager.getType(object.getTypeId());
            if (type != null)
            {
                ContractModuleManager contractModuleManager = new ContractModuleManager(getConnection());
                // Only modules enabled on the object's own contract are offered, filtered from the
                // modules listed on the object's type.
                Set<Integer> contractModuleIds = contractModuleManager.getContractModuleSet(object.getContractId());
                // Output order follows the type's module list.
                Iterator<Integer> moduleIdIterator = type.getModuleList().iterator();
                while (moduleIdIterator.hasNext())
                {
                    Integer moduleId = moduleIdIterator.next();
                    if (!contractModuleIds.contains(moduleId))
                    {
                        continue;
                    }
                    BGModule module = ModuleCache.getInstance().getModule(moduleId);
                    // A module id missing from ModuleCache is skipped silently.
                    if (module == null)
                    {
                        continue;
                    }

                    ContractObjectModuleDTO moduleDTO = ContractObjectModuleDTO.builder()
                            .setModuleId(moduleId)
                            .setTitle(module.getTitle())
                            .setModule(module.getName())
                            .setClientPackage(module.getInstalledModule().getPackageClient())
                            .build();

                    ApplicationModule moduleBean = ModuleCache.getInstance().getApplicationModule(module.getName());
                    // A module without an application bean is still listed, just without entities.
                    if (moduleBean != null)
                    {
                        List<ModuleEntity> entityList = moduleBean.getObjectEntities(getConnection(), module.getId(), objectId);
                        // A null entity list drops the module from the result entirely, while an
                        // empty list keeps it.
                        if (entityList == null)
                        {
                            continue;
                        }
                        moduleDTO.setModuleEntities(entityList);
                    }

                    modules.add(moduleDTO);
                }
            }
        }

        return modules;
    }

    @Override
    public EntityAttr objectParameterGet(int contractId, int objectId, int parameterId) throws Exception
    {
        // A separate DAO is opened for this read and closed by try-with-resources when it
        // finishes.
        try( ContractObjectDao contractObjectDao = new ContractObjectDao(getConnection(), userId) )
        {
            return contractObjectDao.getObjectParameter( objectId, parameterId);
        }
    }

    @Override
    public AddressStruct objectParameterAddressStructGet(int contractId, int objectId, int parameterId) throws Exception
    {
        // Both ids must be positive; otherwise BGIllegalArgumentException is thrown before any
        // query runs.
        if (objectId > 0 && parameterId > 0)
        {
            AddressStruct address = null;

            // LEFT JOINs keep the address row even when the house, area, quarter, street, city or
            // country is missing; the missing parts come back as null columns.
            String query = "SELECT address.hid, country.title as country, street.cityid as cityid, city.title as city,"
                    + " area.title as area, quarter.title as quarter,"
                    + " house.streetid as streetid, street.title as street,"
                    + " house.frac, house.box_index, house.house,"
                    + " address.pod, address.floor, address.flat, address.room,"
                    + " address.comment, address.format_key, address.address"
                    + " FROM object_param_value_address AS address"
                    + " LEFT JOIN address_house as house on address.hid=house.id"
                    + " LEFT JOIN address_area as area ON house.areaid=area.id"
                    + " LEFT JOIN address_quarter as quarter ON house.quarterid=quarter.id"
                    + " LEFT JOIN address_street as street ON house.streetid=street.id"
                    + " LEFT JOIN address_city as city ON street.cityid=city.id"
                    + " LEFT JOIN address_country as country ON city.country_id=country.id"
                    + " WHERE address.object_id=? AND address.param_id=? ";

            try (PreparedStatement ps = getConnection().prepareStatement(query))
            {
                ps.setInt(1, objectId);
                ps.setInt(2, parameterId);
                try (ResultSet rs = ps.executeQuery())
                {
                    // Only the first matching row is used; when no row matches, null is returned.
                    if (rs.next())
                    {
                        address = getAddressStruct(rs);
                    }
                }
            }

            return address;
        }
        else
        {
            throw new BGIllegalArgumentException();
        }
    }

    /**
     * Maps one joined address row into an AddressStruct, turning zero numeric fields into empty
     * strings.
     */
    private AddressStruct getAddressStruct( ResultSet rs ) throws Exception
    {
        // area and quarter pass through unchanged, with null kept as null.
        String area = rs.getString("area");
        String quarter = rs.getString("quarter");

        // getInt returns 0 for SQL NULL, so a missing house number becomes "0", and a null or zero
        // pod or floor becomes "". For example, floor 5 gives "5", while a floor of 0 gives "".
        return AddressStruct.builder()
                .setHouseId(rs.getInt("hid"))
                .setIndex(rs.getString("box_index"))
                .setCountry(rs.getString("country"))
                .setCity(rs.getString("city"))
                .setArea(area != null ? area : null)
                .setQuarter(quarter != null ? quarter : null)
                .setStreet(rs.getString("street"))
                .setHouse(String.valueOf(rs.getInt("house")))
                .setFrac(rs.getString("frac"))
                .setFlat(rs.getString("flat"))
                .setRoom(rs.getString("room"))
                .setPod(rs.getInt("pod") == 0 ? "" : rs.getString("pod"))
                .setFloor(rs.getInt("floor") == 0 ? "" : rs.getString("floor"))
                .setFullAddress(rs.getString("address"))
                .setComment(rs.getString("comment"))
                .build();
    }

    @Override
    public void objectParameterAddressUpdate(int contractId, EntityAttrAddress entityAttrAddress) throws Exception
    {
        // Each typed update method only rejects a null argument, then shares changeObjectParam;
        // the caller's contractId is not passed on.
        if (entityAttrAddress == null)
        {
            throw new BGIllegalArgumentException();
        }
        changeObjectParam(entityAttrAddress);
    }

    @Override
    public void objectParameterAddressDelete(int contractId, int objectId, int parameterId) throws Exception
    {
        if (objectId > 0 && parameterId > 0)
        {
            // Deletion is expressed as an update carrying houseId -1, so the same before-update
            // veto and after-update event apply as for any other change.
            EntityAttrAddress entityAttrAddress = new EntityAttrAddress(objectId,parameterId);
            entityAttrAddress.setHouseId(-1);
            changeObjectParam(entityAttrAddress);
        }
        else
        {
            throw new BGIllegalArgumentException();
        }
    }

    private void changeObjectParam(EntityAttr entityAttr) throws Exception
    {
        // The contract id for the events comes from the stored object, not from the caller, so an
        // unknown entity id fails here before any event is raised.
        ContractObject contractObject = this.contractObjectDao.get(entityAttr.getEntityId());
        if( contractObject == null )
        {
            throw new BGMessageException("Объект с кодом "+entityAttr.getEntityId()+" не найден");
        }
        int contractId = contractObject.getContractId();

        ContractObjectParameterBeforeUpdateEvent beforeUpdate = new ContractObjectParameterBeforeUpdateEvent(userId, contractId, entityAttr );
        // request returns the processed event, and it is reassigned so that an error set by a
        // handler can be read below.
        beforeUpdate = EventProcessor.getInstance().request(beforeUpdate);

        // обработчик события вернул ошибку для показа в интерфейсе
        String error = beforeUpdate.getError();
        // A non-blank error aborts the change before anything is written and is shown to the user
        // as a message.
        if( Utils.notBlankString(error) )
        {
            throw new BGMessageException(error);
        }

        // The value is written only after no handler has vetoed it.
        contractObjectDao.updateObjectParameter(entityAttr.getEntityId(), entityAttr);

        // The after-update event carries the same attribute object that was written.
        ContractObjectParameterUpdateEvent afterUpdate  = new ContractObjectParameterUpdateEvent(userId, contractId, entityAttr);
        context.publishAfterCommit( afterUpdate );
    }

    @Override
    public void objectParameterTextUpdate(int contractId, EntityAttrText entityAttrText) throws Exception
    {
        if (entityAttrText == null)
        {
            throw new BGIllegalArgumentException();
        }
        changeObjectParam(entityAttrText);
    }

    @Override
    public void objectParameterFlagUpdate(int contractId, EntityAttrBoolean entityAttrBoolean) throws Exception
    {
        if (entityAttrBoolean == null)
        {
            throw new BGIllegalArgumentException();
        }
        changeObjectParam(entityAttrBoolean);
    }

    @Override
    public void objectParameterDateUpdate(int contractId, EntityAttrDate entityAttrDate) throws Exception
    {
        if (entityAttrDate == null)
        {
            throw new BGIllegalArgumentException();
        }
        changeObjectParam(entityAttrDate);
    }

    @Override
    public void objectParameterListUpdate(int contractId, EntityAttrList entityAttrList ) throws Exception
    {
        if (entityAttrList == null)
        {
            throw new BGIllegalArgumentException();
        }
        changeObjectParam(entityAttrList);
    }

    @Override
    public List<ParameterHistoryEntry> objectParameterHistoryList(int contractId, int objectId, int parameterId, int parameterType) throws Exception
    {
        // Both ids must be positive; parameterType is passed on so the manager reads the history
        // of the matching value kind.
        if (objectId > 0 && parameterId > 0)
        {
            return this.paramValueManager.getParameterHistory(objectId, parameterId, parameterType);
        }
        else
        {
            throw new BGIllegalArgumentException();
        }
    }

    @Override
    public void objectParameterHistoryClear(int contractId, int objectId, int parameterId, int parameterType) throws Exception
    {
        if (objectId > 0 && parameterId > 0)
        {
            // Clears the stored history for one parameter of one object under the same positive-id
            // rule as the history listing.
            this.paramValueManager.clearParameterHistory(objectId, parameterId, parameterType);
        }
        else
        {
            throw new BGIllegalArgumentException();
        }
    }

    @Override
    public List<ObjectType> objectTypeList(boolean onlyVisible) throws Exception
    {
        return new ObjectTypeManager(getConnection()).getTypeList(onlyVisible);
    }

    @Override
    public List<IdTitle> objectTypeTitles(boolean onlyVisible) throws Exception
    {
        // Reduces each type to an id and a title for selection lists, keeping the order returned
        // by the manager.
        return new ObjectTypeManager(getConnection()).getTypeList(onlyVisible).stream().map(IdTitle::toIdTitle).toList();
    }

    @Override
    public int objectTypeUpdate(ObjectType objectType) throws Exception
    {
        // Returns the id that updateType reports for the saved type.
        return new ObjectTypeManager(getConnection()).updateType(objectType);
    }

    @Override
    public ObjectType objectTypeGet(int typeId) throws Exception
    {
        return new ObjectTypeManager(getConnection()).getType(typeId);
    }

    @Override
    public void objectTypeDelete(int typeId) throws Exception
    {
        new ObjectTypeManager(getConnection()).deleteType(typeId);
    }

    @Override
    public SearchResult<ObjectParameterGroupAttr> objectParamSearch() throws Exception
    {
        // The result has no page, and the list is attached before it is filled, so every parameter
        // definition is returned through that same reference.
        SearchResult<ObjectParameterGroupAttr> searchResult = new SearchResult<>();

        List<ObjectParameterGroupAttr> list = new ArrayList<ObjectParameterGroupAttr>();
        searchResult.setList(list);

        for (ObjectParam param : new ObjectParamDao(getConnection()).getParamList())
        {
            list.add(
                    ObjectParameterGroupAttr.builder()
                            .setId(param.getId())
                            .setTitle(param.getTitle())
                            .setType(param.getTypeId())
                            .setComment(param.getComment())
                            .setHistory(param.isHistory())
                            .build());

        }

        return searchResult;
    }

    @Override
    public ObjectParameterGroupAttr objectParamGet(int parameterId) throws Exception
    {
        // The stored definition is converted into the group-attribute form used by the interface.
        return ObjectUtils.convertObjectParamToContractObjectParam(new ObjectParamDao(getConnection()).getParameter(parameterId));
    }

    @Override
    public void objectParamUpdate(ObjectParameterGroupAttr contractObjectParam) throws Exception
    {
        ObjectParam parameter = ObjectUtils.convertContractObjectParamToObjectParam(contractObjectParam);
        // When the converter returns null, nothing is written and no error is raised.
        if (parameter != null)
        {
            new ObjectParamDao(getConnection()).updateParam(parameter);
        }
    }

    @Override
    public void objectParamDelete(int id) throws Exception
    {
        new ObjectParamDao(getConnection()).deleteParam(id);
    }

    @Override
    public List<ObjectTypeParameter> objectTypeParameterList(int objectTypeId) throws Exception
    {
        List<ObjectTypeParameter> objectTypeParameters = new ArrayList<ObjectTypeParameter>();

        // Parameter definitions are loaded once as a map, then matched against the type's linked
        // parameter ids in link order.
        Map<Integer, ObjectParam> paramMap = new ObjectParamDao(getConnection()).getParamMap();
        List<ObjectParamType> typeParamList = new ObjectParamTypeDao(getConnection()).getTypeParamList(objectTypeId);

        for (ObjectParamType typeParam : typeParamList)
        {
            ObjectTypeParameter objectTypeParameter = new ObjectTypeParameter();

            objectTypeParameter.setParameterId(typeParam.getParamId());

            ObjectParam param = paramMap.get(typeParam.getParamId());
            // A linked id with no definition, or a type code that EntitySpecAttrType does not
            // know, is shown as "???" instead of failing.
            objectTypeParameter.setParameterTitle(param != null ? param.getTitle() : "???");
            objectTypeParameter.setParameterTypeTitle(param != null ? EntitySpecAttrType.optEntitySpecAttrType(param.getTypeId()).map(attrType -> attrType.getTypeTitle()).orElse("???") : "???");

            objectTypeParameters.add(objectTypeParameter);
        }

        return objectTypeParameters;
    }

    @Override
    public List<IdTitle> getAvailableTypeForObjectType(int objectTypeId) throws Exception
    {
        // Collects the ids already linked to the type; the result holds every other parameter. For
        // example, with parameters 1, 2 and 3 and only 2 linked, the result is 1 and 3.
        Set<Integer> typeParamSet = new ObjectParamTypeDao(getConnection()).getTypeParamList(objectTypeId).stream().mapToInt(ObjectParamType::getParamId).boxed()
                .collect(Collectors.toSet());

        Map<Integer, ObjectParam> allParams = new ObjectParamDao(getConnection()).getParamMap();

        return allParams.entrySet().stream().filter(entry -> !typeParamSet.contains(entry.getKey())).map(entry -> new IdTitle(entry.getKey(), entry.getValue().getTitle()))
                .collect(Collectors.toList());
    }

    @Override
    public void updateLinkParameterWithObjectType(int objectTypeId, int parameterId, boolean add) throws Exception
    {
        // The same type-and-parameter pair is used either to add the link or to remove it,
        // depending on add.
        ObjectParamType typeParam = new ObjectParamType().setTypeId(objectTypeId).setParamId(parameterId);
        if (add)
        {
            new ObjectParamTypeDao(getConnection()).addTypeParam(typeParam);
        }
        else
        {
            new ObjectParamTypeDao(getConnection()).deleteTypeParam(typeParam);
        }
    }

    @Override
    public void parameterMoving(int objectTypeParameterId, int parameterId, boolean moveToUp) throws Exception
    {
        // The first argument is stored as the type id of the pair whose position is moved up or
        // down.
        ObjectParamType typeParam = new ObjectParamType().setTypeId(objectTypeParameterId).setParamId(parameterId);
        if (moveToUp)
        {
            new ObjectParamTypeDao(getConnection()).moveUp(typeParam);
        }
        else
        {
            new ObjectParamTypeDao(getConnection()).moveDown(typeParam);
        }
    }

    @Override
    public List<ListValue> getValuesForListParameter(int parameterId) throws Exception
    {
        return new ListValueManager(getConnection()).getValues(parameterId);
    }

    @Override
    public List<ObjectParameterGroupAttr> getListParameters() throws Exception
    {
        // Only parameters whose type code equals the LIST code are returned, each converted to the
        // interface form.
        return new ObjectParamDao(getConnection()).getParamList(EntitySpecAttrType.LIST.getCode())
                .stream().map(param -> ObjectUtils.convertObjectParamToContractObjectParam(param)).collect(Collectors.toList());
    }

    @Override
    public void updateListParameterValue(ListValue listValue) throws Exception
    {
        // Saves a single list value through ListValueManager.
        new ListValueManager(getConnection()).updateValue(listValue);
    }

    @Override
    public void deleteListParameterValue(int valueId) throws Exception
    {
        // Removes a list value by its id through the same manager.
        new ListValueManager(getConnection()).deleteValue(valueId);
    }
}
