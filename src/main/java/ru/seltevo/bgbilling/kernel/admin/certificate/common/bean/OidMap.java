package ru.seltevo.bgbilling.kernel.admin.certificate.common.bean;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Названия известных OID: атрибутов имени X.500 и расширений сертификата X.509.
 */
public class OidMap
{
    public static final Map<String, String> oidMap;

    static
    {
        Map<String, String> map = new HashMap<>();

        // атрибуты имени (X.520)
        map.put( "2.5.4.3", "CN" );
        map.put( "2.5.4.4", "SURNAME" );
        map.put( "2.5.4.5", "SERIALNUMBER" );
        map.put( "2.5.4.6", "C" );
        map.put( "2.5.4.7", "L" );
        map.put( "2.5.4.8", "ST" );
        map.put( "2.5.4.9", "STREET" );
        map.put( "2.5.4.10", "O" );
        map.put( "2.5.4.11", "OU" );
        map.put( "2.5.4.12", "T" );
        map.put( "2.5.4.13", "DESCRIPTION" );
        map.put( "2.5.4.17", "POSTALCODE" );
        map.put( "2.5.4.42", "GIVENNAME" );
        map.put( "2.5.4.43", "INITIALS" );
        map.put( "2.5.4.44", "GENERATION" );
        map.put( "2.5.4.46", "DNQUALIFIER" );
        map.put( "2.5.4.65", "PSEUDONYM" );
        map.put( "2.5.4.97", "ORGANIZATIONIDENTIFIER" );
        map.put( "1.2.840.113549.1.9.1", "EMAILADDRESS" );
        map.put( "0.9.2342.19200300.100.1.1", "UID" );
        map.put( "0.9.2342.19200300.100.1.25", "DC" );
        // российские атрибуты квалифицированных сертификатов
        map.put( "1.2.643.3.131.1.1", "INN" );
        map.put( "1.2.643.100.1", "OGRN" );
        map.put( "1.2.643.100.3", "SNILS" );
        map.put( "1.2.643.100.4", "INNLE" );
        map.put( "1.2.643.100.5", "OGRNIP" );

        // расширения X.509
        map.put( "2.5.29.9", "Subject Directory Attributes" );
        map.put( "2.5.29.14", "Subject Key Identifier" );
        map.put( "2.5.29.15", "Key Usage" );
        map.put( "2.5.29.16", "Private Key Usage Period" );
        map.put( "2.5.29.17", "Subject Alternative Name" );
        map.put( "2.5.29.18", "Issuer Alternative Name" );
        map.put( "2.5.29.19", "Basic Constraints" );
        map.put( "2.5.29.20", "CRL Number" );
        map.put( "2.5.29.30", "Name Constraints" );
        map.put( "2.5.29.31", "CRL Distribution Points" );
        map.put( "2.5.29.32", "Certificate Policies" );
        map.put( "2.5.29.33", "Policy Mappings" );
        map.put( "2.5.29.35", "Authority Key Identifier" );
        map.put( "2.5.29.36", "Policy Constraints" );
        map.put( "2.5.29.37", "Extended Key Usage" );
        map.put( "2.5.29.46", "Freshest CRL" );
        map.put( "2.5.29.54", "Inhibit Any Policy" );
        map.put( "1.3.6.1.5.5.7.1.1", "Authority Information Access" );
        map.put( "1.3.6.1.5.5.7.1.11", "Subject Information Access" );
        map.put( "1.3.6.1.4.1.11129.2.4.2", "Signed Certificate Timestamp List" );
        map.put( "1.3.6.1.4.1.311.20.2", "Certificate Template Name" );
        map.put( "1.3.6.1.4.1.311.21.1", "CA Version" );
        map.put( "1.3.6.1.4.1.311.21.7", "Certificate Template Information" );
        map.put( "1.3.6.1.4.1.311.21.10", "Application Policies" );
        map.put( "2.16.840.1.113730.1.1", "Netscape Cert Type" );
        map.put( "2.16.840.1.113730.1.13", "Netscape Comment" );
        map.put( "1.2.643.100.111", "Subject Sign Tool" );
        map.put( "1.2.643.100.112", "Issuer Sign Tool" );

        oidMap = Collections.unmodifiableMap( map );
    }
}
