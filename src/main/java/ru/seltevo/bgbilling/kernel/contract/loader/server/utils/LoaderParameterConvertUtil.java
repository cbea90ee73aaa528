/*
 * Copies each contract's value of one parameter into another parameter of a different kind,
 * converting its text into phone, date, email or address form. The config JSON gives the source
 * and target parameter ids and a mode. The target's type is looked up once and picks the branch
 * used for every contract. Contracts are read from the contract table in one pass, and each
 * converted value is written through the same ContractDao. Skipped inputs and a final count are
 * collected into a text report that is returned. A failure outside the address branch aborts the
 * whole run as BGException.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.server.utils;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.parameter.ContractParameterGroupAttrDao;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.Country;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.directories.address.server.bean.CityDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.CountryDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.HouseDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.StreetDao;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

/**
 * Утилита для перевода значений из обычного параметра в параметр другого типа (телефон, дата, email, адрес)
 */

public class LoaderParameterConvertUtil extends LoaderBase
{
    @Override
    public String execute(String data, String config) throws BGException
    {
        JSONObject configJsonObject = new JSONObject(config);
        // Both ids default to 0 when the config does not contain them.
        int sourceParameterId = configJsonObject.optInt("sourceParameterId", 0);
        int targetParameterId = configJsonObject.optInt("targetParameterId", 0);
        StringBuffer buf = new StringBuffer();
        
        try
        {
            // если задан режим импорта перезаписи, очищаем параметр
            String mode = configJsonObject.optString("mode", "append");
            // Only the exact string "replace" clears the target first. Any other mode, including
            // an unknown one, adds to whatever the target already holds.
            if("replace".equals(mode))
            {
                deleteParameter(targetParameterId);
            }
            
            // Both DAOs share the loader's connection and are closed when the block ends,
            // including on failure. The address branch opens its own directory DAOs for each
            // contract on the same connection.
            try(ContractDao contractDao = new ContractDao(con, 0); ContractParameterGroupAttrDao contractParameterGroupAttrDao = new ContractParameterGroupAttrDao(con))
            {
                // определяем тип целевого параметра
                ContractParameterGroupAttr contractParameterGroupAttr = contractParameterGroupAttrDao.get(targetParameterId);
                // get() on the Optional throws NoSuchElementException if the type code is unknown.
                // The inner catch passes it on, and it is raised to the caller as BGException.
                EntitySpecAttrType targetAttrType = EntitySpecAttrType.optEntitySpecAttrType(contractParameterGroupAttr.getType()).get();
                
                // для телефона выводим подсказку о требуемом шаблоне
                switch(targetAttrType)
                {
                    // The hint is added once, at the top of the report, before any per-contract
                    // lines.
                    case PHONE:
                        buf.append("Телефон должен соответствовать шаблону +7XXXXXXXXXX\n\n");
                        break;
                    default:
                        break;
                }
                
                // перебираем договоры и конвертируем значения
                int counter = 0;
                // Every row of the contract table is visited, so the run covers all contracts, not
                // only those that hold the source parameter.
                try(PreparedStatement psSelect = con.prepareStatement("SELECT id, title FROM contract"); ResultSet resultSet = psSelect.executeQuery())
                {
                    while(resultSet.next())
                    {
                        // The counter rises before any check, so it counts contracts visited, not
                        // values converted. With three contracts where one has no source value,
                        // the report still says 3.
                        counter++;
                        int contractId = resultSet.getInt(1);
                        String contractTitle = resultSet.getString(2);
                        
                        // The source is read separately for each contract. A null result means the
                        // contract has no value for it, and the contract is passed over.
                        EntityAttr entityAttr = contractDao.getContractParameter(contractId, sourceParameterId);
                        if(entityAttr != null)
                        {
                            // The source value is used through its text form, whatever type the
                            // source parameter has. Blank text leaves the contract untouched.
                            String val = entityAttr.toString();
                            if(Utils.notBlankString(val))
                            {
                                switch(targetAttrType)
                                {
                                    case PHONE:
                                    {
                                        // Accepts a plus sign followed by exactly eleven digits
                                        // and nothing else. "+7" with ten more digits passes,
                                        // while the same number written with a leading 8, spaces
                                        // or dashes is reported as skipped.
                                        if(val.matches("^\\+\\d{11}$"))
                                        {
                                            // получаем текущее значение параметра
                                            EntityAttrPhone entityAttrPhone = (EntityAttrPhone)contractDao.getContractParameter(contractId, targetParameterId);
                                            // The cast matches the PHONE type found above. When
                                            // the contract has no phone value yet, a new empty
                                            // phone attribute is built for this contract and
                                            // target parameter, so the number becomes its only
                                            // contact.
                                            if(entityAttrPhone == null)
                                            {
                                                entityAttrPhone = new EntityAttrPhone(contractId, targetParameterId);
                                            }
                                            
                                            // добавляем новое
                                            // TODO: проверять что значение уже не указано
                                            entityAttrPhone.addContact(val, "");
                                            
                                            // сохраняем список телефонов в параметр
                                            contractDao.updateContractParameter(contractId, entityAttrPhone);
                                        }
                                        else
                                        {
                                            // A rejected phone text is reported as the contract
                                            // title followed by the raw value in brackets, one
                                            // line per contract.
                                            buf.append(contractTitle).append(": пропускаем [").append(val).append("]\n");
                                        }
                                        
                                        break;
                                    }
                                    case DATE:
                                    {
                                        // Text is parsed as day, month and four-digit year
                                        // separated by dots. When parsing gives null, the contract
                                        // is left unchanged and no report line is written.
                                        Date date = TimeUtils.parseDate(val, "dd.MM.yyyy");

                                        if(date != null)
                                        {
                                            // Unlike the phone and email branches, the date is
                                            // written as a new attribute. It replaces any date
                                            // already stored in the target instead of merging with
                                            // it.
                                            contractDao.updateContractParameter(contractId, new EntityAttrDate(contractId, targetParameterId, date));
                                        }
                                        break;
                                    }
                                    case EMAIL:
                                    {
                                        // разбираем строку на возможные email адреса
                                        List<String> emails = Utils.toList(val, "\n ;,");
                                        if(!emails.isEmpty())
                                        {
                                            // Contacts from every piece of the source text are
                                            // gathered first, so the target is read and written at
                                            // most once per contract.
                                            List<EntityAttrEmail.EmailContact> contacts = new ArrayList<>();
                                            
                                            for(String email : emails)
                                            {
                                                // InternetAddress.parse throws AddressException on
                                                // bad input. Such an email is reported as skipped
                                                // and the rest are still processed.
                                                InternetAddress[] addresses;
                                                try
                                                {
                                                    addresses = InternetAddress.parse(email);
                                                }
                                                catch(AddressException ex)
                                                {
                                                    buf.append(contractTitle).append(": пропускаем [").append(email).append("]\n");
                                                    continue;
                                                }
                                                if(addresses != null)
                                                {
                                                    // One piece may hold several addresses. Each becomes
                                                    // a contact with its display name and mailbox
                                                    // address, and the display name is null when the
                                                    // piece had none.
                                                    for(int index = 0, size = addresses.length; index < size; index++)
                                                    {
                                                        contacts.add(new EntityAttrEmail.EmailContact(addresses[index].getPersonal(), addresses[index].getAddress()));
                                                    }
                                                }
                                            }
                                            
                                            // If every piece failed to parse, the target is
                                            // neither read nor written for this contract.
                                            if(!contacts.isEmpty())
                                            {
                                                // получаем текущее значение параметра
                                                EntityAttrEmail entityAttrEmail = (EntityAttrEmail)contractDao.getContractParameter(contractId, targetParameterId);
                                                // With no stored email value, a new empty attribute
                                                // is created. Otherwise the stored contacts are kept
                                                // and the newly parsed ones are appended after them.
                                                if(entityAttrEmail == null)
                                                {
                                                    entityAttrEmail = new EntityAttrEmail(contractId, targetParameterId);
                                                }
                                                
                                                // добавляем новые
                                                entityAttrEmail.getContactList().addAll(contacts);
                                                
                                                // сохраняем список email в параметр
                                                contractDao.updateContractParameter(contractId, entityAttrEmail);
                                            }
                                        }
                                        
                                        break;
                                    }
                                    case ADDRESS:
                                    {
                                        // нам на вход пришел JSON следующей структуры
                                        // {
                                        // "postIndex":""
                                        // "city":""
                                        // "street":""
                                        // "house":""
                                        // "building":""
                                        // "flat":""
                                        // "room":""
                                        // "country":""
                                        // "comment":""
                                        // }
                                        
                                        try(CityDao cityDao = new CityDao(con); HouseDao houseDao = new HouseDao(con); StreetDao streetDao = new StreetDao(con); CountryDao countryDao = new CountryDao(con))
                                        {
                                            // The source text must be a JSON object. Invalid JSON
                                            // throws here and is caught below, so only this
                                            // contract is skipped.
                                            JSONObject jsonObject = new JSONObject(val);
                                            
                                            // получаем Страну
                                            String countryTitle = jsonObject.optString("country", "Россия");
                                            // Directory records are resolved from the top down:
                                            // country, city, street, then house. The order matters
                                            // because each lookup and each new record is keyed by
                                            // the id of the level above. At each level a record is
                                            // looked up by title within its parent and created
                                            // when absent.
                                            Country country = countryDao.get(countryTitle);
                                            if(country == null)
                                            {
                                                country = new Country();
                                                country.setTitle(countryTitle);
                                                
                                                // сохраняем отсутствующую страну
                                                countryDao.update(country);
                                            }
                                            
                                            // получаем Город
                                            String cityTitle = jsonObject.optString("city");
                                            // A missing city, street or house key gives an empty
                                            // string from optString, so a record with an empty
                                            // title is looked up or created at that level.
                                            City city = cityDao.get(cityTitle, country.getId());
                                            if(city == null)
                                            {
                                                city = new City();
                                                city.setCountryId(country.getId());
                                                city.setTitle(cityTitle);
                                                
                                                // сохраняем отсутствующий город
                                                cityDao.update(city);
                                            }
                                            
                                            // получаем улицу
                                            String streetTitle = jsonObject.optString("street");
                                            Street street = streetDao.get(streetTitle, city.getId());
                                            if(street == null)
                                            {
                                                street = new Street();
                                                street.setCity(city);
                                                street.setTitle(streetTitle);
                                                
                                                // сохраняем отсутствующую улицу
                                                streetDao.update(street);
                                            }
                                            
                                            // получаем дом
                                            String houseFrac = jsonObject.optString("house");
                                            House house = houseDao.get(houseFrac, street.getId());
                                            if(house == null)
                                            {
                                                house = new House();
                                                house.setStreetId(street.getId());
                                                house.setHouseAndFrac(houseFrac);
                                                // The post index is stored only when the house is
                                                // new. An existing house keeps its own index even
                                                // when the input differs.
                                                house.setPostIndex(jsonObject.optString("postIndex"));
                                                
                                                // сохраняем отсутствующий дом
                                                houseDao.update(house);
                                            }
                                            
                                            String flat = jsonObject.optString("flat");
                                            
                                            // Only the house and flat from the input reach the
                                            // stored address. Pod and floor are fixed at 0, room
                                            // and comment are empty, and the raw JSON text becomes
                                            // the title.
                                            EntityAttrAddress entityAttrAddress = EntityAttrAddress.builder(contractId, targetParameterId)
                                                    .setHouseId(house.getId())
                                                    .setPod(0)
                                                    .setFloor(0)
                                                    .setFlat(flat)
                                                    .setRoom("")
                                                    .setComment("")
                                                    .setFormatKey(null)
                                                    .setTitle(val)
                                                    .build();
                                            
                                            // The address is built fresh, so it replaces whatever
                                            // the target held instead of merging with it.
                                            contractDao.updateContractParameter(contractId, entityAttrAddress);
                                        }
                                        catch(Exception ex)
                                        {
                                            // Any failure while resolving or saving an address is
                                            // only logged. The loop moves on to the next contract,
                                            // and the report gets no line for this one.
                                            logError(ex);
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
                
                // The count line ends the report, after the phone hint and any skip lines.
                buf.append("\nОбработано договоров: ").append(counter);
            }
            catch (Exception ex)
            {
                throw ex;
            }
        }
        catch (Exception ex)
        {
            logError(ex);
            // Failures before and inside the DAO block reach here and are raised to the caller.
            throw new BGException(ex);
        }
        
        // The report is returned only on success. A failure raises an exception instead of
        // returning a partial report.
        return buf.toString();
    }
}
