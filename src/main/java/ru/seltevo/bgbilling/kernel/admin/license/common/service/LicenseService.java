package ru.seltevo.bgbilling.kernel.admin.license.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.util.List;

import ru.seltevo.bgbilling.kernel.admin.license.common.bean.LicenseData;
import ru.seltevo.bgbilling.kernel.admin.license.common.bean.LicenseDataDTO;
import ru.seltevo.bgbilling.kernel.admin.license.common.bean.LicenseItemData;

@WebService
@XmlSeeAlso( {LicenseData.class, LicenseDataDTO.class} )
public interface LicenseService
{
 
    @WebMethod
    void init()
            throws Exception;

    @WebMethod
    List<LicenseDataDTO> licenseDataList()
            throws Exception;

    @WebMethod
    LicenseData licenseDataGet( @WebParam( name = "licenseId" ) int licenseId )
            throws Exception;

    @WebMethod
    LicenseData licenseDataLoad( @WebParam( name = "licenseId" ) int licenseId )
            throws Exception;

    @WebMethod
    void licenseDataActivate( @WebParam( name = "licenseId" ) int licenseId )
            throws Exception;

    @WebMethod
    void licenseDataDelete( @WebParam( name = "licenseId" ) int licenseId )
            throws Exception;

    @WebMethod
    List<LicenseItemData> currentLicenseList()
            throws Exception;

    @WebMethod
    String aboutGet()
            throws Exception;
}
