package ru.seltevo.bgbilling.kernel.admin.license.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.dao.AbstractDao;
import ru.seltevo.bgbilling.kernel.admin.license.common.bean.LicenseData;
import ru.seltevo.bgbilling.kernel.admin.license.common.bean.Storage;
import ru.seltevo.common.TimeUtils;

public class LicenseLocalDao
    extends AbstractDao<LicenseData>
{
    public LicenseLocalDao( Connection con )
    {
        super( con, 0, "license" );
    }

    public LicenseData getLicenseData( int licenseId )
        throws SQLException
    {
        return getById( licenseId );
    }

    public List<LicenseData> getLicenseDataList()
        throws SQLException
    {
        return list( "", "dt" );
    }

    public void deleteLicenseData( int licenseId )
        throws SQLException
    {
        delete( "id=?", licenseId );
    }

    public void activateLicenseData( int licenseId )
        throws SQLException
    {
        final String query = "UPDATE " + tableName + " SET active=(id=?)";
        try (PreparedStatement  ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, licenseId );
            ps.executeUpdate();
        }
    }

    @Override
    protected LicenseData getFromRS( ResultSet rs )
        throws SQLException
    {
        return LicenseData.builder()
            .setId( rs.getInt( "id" ) )
            .setActive( rs.getBoolean( "active" ) )
            .setCreateDate( rs.getTimestamp( "dt" ) )
            .setCount( rs.getInt( "count" ) )
            .setStorage( Storage.DATABASE )
            .setHash( rs.getString( "hash" ) )
            .setEncryptData( rs.getString( "encryptData" ) )
            .setPlainData( rs.getString( "plainData" ) )
            .build();
    }

    @Override
    protected void updateImpl( LicenseData licenseLocalData )
        throws SQLException
    {
        Objects.requireNonNull( licenseLocalData );

        final String query =  "INSERT INTO " + tableName + " SET id=?, active=?, dt=?, count=?, hash=?, encryptData=?, plainData=?";
        try (PreparedStatement ps = con.prepareStatement( query ) )
        {
            int index = 1;
            ps.setInt( index++, licenseLocalData.getId() );
            ps.setBoolean( index++, licenseLocalData.isActive() );
            ps.setTimestamp( index++, TimeUtils.convertDateToTimestamp( licenseLocalData.getCreateDate() ) );
            ps.setInt( index++, licenseLocalData.getCount() );
            ps.setString( index++, licenseLocalData.getHash() );
            ps.setString( index++, licenseLocalData.getEncryptData() );
            ps.setString( index++, licenseLocalData.getPlainData() );
            ps.executeUpdate();
        }
    }
}
