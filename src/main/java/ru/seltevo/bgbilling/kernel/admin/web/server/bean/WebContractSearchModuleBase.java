/*
 * Base for web contract search modules. It holds named parameters and loads their values from a
 * setup value stored under the subclass's class name. It also supplies default search behaviour,
 * plus helpers that attach a masked e-mail or phone to search results for verification. init must
 * run with a connection before the getters or verify helpers, since they read state it fills. A
 * subclass picks its parameters by assigning contractSearchParams, overrides doSearch and
 * doHintSearch, and calls the verify helpers, each of which only touches results still lacking a
 * verify title.
 */
package ru.seltevo.bgbilling.kernel.admin.web.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;

public abstract class WebContractSearchModuleBase extends BGLogger
        implements WebContractSearchModule
{
    /**
     * Set only by init and used by every verify helper; this class never closes it.
     */
    protected Connection connection;

    protected WebContractSearchParam title = new WebContractSearchParam( "title", WebContractSearchParamType.STRING );
    protected WebContractSearchParam useForAccessRestore = new WebContractSearchParam( "use.for.access.restore", WebContractSearchParamType.BOOLEAN );
    protected WebContractSearchParam useForPayment = new WebContractSearchParam( "use.for.payment", WebContractSearchParamType.BOOLEAN );
    protected WebContractSearchParam searchTextComment = new WebContractSearchParam( "search.text.comment", WebContractSearchParamType.STRING );
    protected WebContractSearchParam searchTextPlaceHolder = new WebContractSearchParam( "search.text.place.holder", WebContractSearchParamType.STRING );
    protected WebContractSearchParam searchByCustomer = new WebContractSearchParam( "search.by.customer", WebContractSearchParamType.BOOLEAN );
    protected WebContractSearchParam searchByContractParamId = new WebContractSearchParam( "search.by.contract.parameter.id", WebContractSearchParamType.STRING );
    protected WebContractSearchParam popupHintCount = new WebContractSearchParam( "popup.hint.count", WebContractSearchParamType.STRING );

    protected WebContractSearchParam verifyByCustomerFIO = new WebContractSearchParam( "verify.by.customer.fio", WebContractSearchParamType.BOOLEAN );
    protected WebContractSearchParam verifyByCustomerEmail = new WebContractSearchParam( "verify.by.customer.email", WebContractSearchParamType.BOOLEAN );
    protected WebContractSearchParam verifyByCustomerPhone = new WebContractSearchParam( "verify.by.customer.phone", WebContractSearchParamType.BOOLEAN );
    protected WebContractSearchParam verifyByContractParameterEmailId = new WebContractSearchParam( "verify.by.contract.parameter.email.id", WebContractSearchParamType.STRING );
    protected WebContractSearchParam verifyByContractParameterPhoneId = new WebContractSearchParam( "verify.by.contract.parameter.phone.id", WebContractSearchParamType.STRING );

    /**
     * Stays null unless a subclass assigns it. With null, init stores the connection but loads
     * nothing, and getParameters returns null.
     */
    protected List<WebContractSearchParam> contractSearchParams = null;

    @Override
    public void init( Connection connection )
    {
        this.connection = connection;
        if( contractSearchParams != null )
        {
            // The setup value is keyed by the concrete class name and defaults to an empty JSON
            // object. For example, {"title":"By login"} gives the title param that string, while
            // the other params fall back to their defaults.
            String setupValue = ServerUtils.getSetupValue( connection, this.getClass().getName(), "{}" );
            JSONObject jsonObject = new JSONObject( setupValue );

            String defValue;
            for( WebContractSearchParam webContractSearchParam : contractSearchParams )
            {
                // Reset for each parameter, so only the title, placeholder, comment and hint-count
                // params get a subclass default; all others, booleans included, default to an
                // empty string.
                defValue = "";
                if( searchTextPlaceHolder.equals( webContractSearchParam ) )
                {
                    defValue = getSearchTextPlaceHolderText();
                }
                else if( searchTextComment.equals( webContractSearchParam ) )
                {
                    defValue = getSearchTextCommentText();
                }
                else if( title.equals( webContractSearchParam ) )
                {
                    defValue = getTitleText();
                }
                else if( popupHintCount.equals( webContractSearchParam ) )
                {
                    defValue = getPopupHintCount();
                }
                // A stored value wins over the default; for example, with no popup.hint.count key,
                // the value becomes "5" from getPopupHintCount.
                webContractSearchParam.setValue( jsonObject.optString( webContractSearchParam.getKey(), defValue ) );
            }
        }
    }

    @Override
    public List<IdTitle> doHintSearch( String searchText )
            throws BGException
    {
        // No hint search by default: this returns null, and useHintSerach returns false.
        return null;
    }

    @Override
    public List<WebContractSearchResult> doSearch( String searchText )
            throws BGException
    {
        // The default search finds nothing and returns a new empty list.
        return new ArrayList<WebContractSearchResult>();
    }

    @Override
    public boolean useHintSerach()
    {
        return false;
    }

    @Override
    public String getTitle()
    {
        return this.title.getValue();
    }

    @Override
    public boolean useForAccessRestore()
    {
        // Boolean params are held as strings and parsed with false as the fallback.
        return Utils.parseBoolean( this.useForAccessRestore.getValue(), false );
    }

    @Override
    public boolean useForPayment()
    {
        return Utils.parseBoolean( useForPayment.getValue(), false );
    }

    @Override
    public List<WebContractSearchParam> getParameters()
    {
        // Returns the field itself, so changes a caller makes to the list reach this module's
        // parameters.
        return this.contractSearchParams;
    }

    @Override
    public String getSearchTextPlaceHolder()
    {
        return this.searchTextPlaceHolder.getValue();
    }

    @Override
    public String getSearchTextComment()
    {
        return this.searchTextComment.getValue();
    }

    /**
     * Hooks that supply init defaults for the placeholder, comment and title params; each returns
     * an empty string unless overridden.
     */
    protected String getSearchTextPlaceHolderText()
    {
        return "";
    }

    protected String getSearchTextCommentText()
    {
        return "";
    }

    protected String getTitleText()
    {
        return "";
    }

    protected String getPopupHintCount()
    {
        // Default for popup.hint.count, kept as a string like every param value.
        return "5";
    }

    protected void verifyByContractParameterEmail( List<WebContractSearchResult> searcResult, int paramId )
    {
        // Returns at once for a null or empty list, and also when every result already has a
        // verify title.
        if( searcResult == null || searcResult.isEmpty() )
        {
            return;
        }
        // Only results with no verify title yet are looked up, so when helpers run in turn, the
        // first one to find a value for a contract keeps it.
        List<Integer> contractIds = searcResult.stream().filter( a -> a.getVerifyTitle() == null ).map( a -> a.getContractId() ).toList();
        if( contractIds.isEmpty() )
        {
            return;
        }
        // Contract IDs are joined into the IN list through Utils.toString, while the parameter id
        // is bound as the only placeholder.
        String query = "SELECT cid, email FROM contract_parameter_type_3 WHERE pid=? AND cid IN ( " + Utils.toString( contractIds ) + " )";
        try( PreparedStatement psSelect = connection.prepareStatement( query ) )
        {
            psSelect.setInt( 1, paramId );
            try( ResultSet rs = psSelect.executeQuery() )
            {
                while( rs.next() )
                {
                    // берется только первый адрес из списка
                    String email = rs.getString( "email" ).split( "\n" )[0];
                    if( !Utils.notBlankString( email ) )
                    {
                        continue;
                    }
                    int contractId = rs.getInt( "cid" );
                    // Every result with this contract ID is updated, so duplicate entries for one
                    // contract all get the same verify value.
                    searcResult.stream().filter( a -> a.getContractId() == contractId ).forEach( a -> {
                        a.setVerifyTitle( "E-mail" );
                        a.setVerifyValue( Utils.maskEmail( email.replaceAll( "^.*\\<" ,"" ).replaceAll( "\\>.*$" ,"" ) ) );
                    } );
                }
            }
        }
        catch( Exception ex )
        {
            // Errors are only logged; results updated before the failure keep their values, and
            // the rest stay without a verify title.
            logError( ex );
        }
    }

    protected void verifyByContractParameterPhone( List<WebContractSearchResult> searcResult, int paramId )
    {
        if( searcResult == null || searcResult.isEmpty() )
        {
            return;
        }
        List<Integer> contractIds = searcResult.stream().filter( a -> a.getVerifyTitle() == null ).map( a -> a.getContractId() ).toList();
        if( contractIds.isEmpty() )
        {
            return;
        }
        // n=1 limits the lookup to the phone item numbered 1 for each contract, and blank phones
        // are skipped below.
        String query = "SELECT cid, phone FROM contract_parameter_type_phone_item WHERE pid=? AND n=1 AND cid IN ( " + Utils.toString( contractIds ) + " )";
        try( PreparedStatement psSelect = connection.prepareStatement( query ) )
        {
            psSelect.setInt( 1, paramId );
            try( ResultSet rs = psSelect.executeQuery() )
            {
                while( rs.next() )
                {
                    String phone = rs.getString( "phone" );
                    if( !Utils.notBlankString( phone ) )
                    {
                        continue;
                    }
                    int contractId = rs.getInt( "cid" );
                    searcResult.stream().filter( a -> a.getContractId() == contractId ).forEach( a -> {
                        a.setVerifyTitle( "Номер телефона" );
                        a.setVerifyValue( Utils.maskPhoneNumber( phone, 4, 2 ) );
                    } );
                }
            }
        }
        catch( Exception ex )
        {
            logError( ex );
        }
    }

    protected void verifyByCustomerEmail( List<WebContractSearchResult> searcResult )
    {
        // Both wrappers pass a key prefix and a display title to verifyByCustomerField, which
        // chooses its masking by that prefix.
        verifyByCustomerField( searcResult, "email_", "E-mail" );
    }

    protected void verifyByCustomerPhone( List<WebContractSearchResult> searcResult )
    {
        verifyByCustomerField( searcResult, "phone_", "Номер телефона" );
    }

    protected void verifyByCustomerField( List<WebContractSearchResult> searcResult, String fieldName, String verifyTitle )
    {
        if( searcResult == null || searcResult.isEmpty() )
        {
            return;
        }
        List<Integer> contractIds = searcResult.stream().filter( a -> a.getVerifyTitle() == null ).map( a -> a.getContractId() ).toList();
        if( contractIds.isEmpty() )
        {
            return;
        }
        // Only customer links with a null date_to are used, and the customer's JSON data comes
        // from the joined customer row.
        String query = "SELECT contract_id, data from customer_link AS cl LEFT JOIN customer AS c ON c.id=cl.customer_id WHERE cl.date_to IS NULL AND cl.contract_id IN ( "
                + Utils.toString( contractIds ) + " )";
        try( Statement statement = connection.createStatement();
                        ResultSet rs = statement.executeQuery( query ); )
        {
            while( rs.next() )
            {
                // Data that is not valid JSON throws here, which ends the loop through the catch
                // below and skips all remaining rows.
                JSONObject json = new JSONObject( rs.getString( "data" ) );
                // Rows without a /customer/contact object are skipped.
                JSONObject contact = (JSONObject)json.optQuery( "/customer/contact" );
                if( contact == null )
                {
                    continue;
                }
                // первое поле контакта, имя которого начинается с fieldName
                String name = contact.keySet().stream().filter( a -> a.startsWith( fieldName ) ).findFirst().orElse( null );
                if( name == null )
                {
                    continue;
                }
                int contractId = rs.getInt( "contract_id" );
                searcResult.stream().filter( a -> a.getContractId() == contractId ).forEach( a -> {
                    a.setVerifyTitle( verifyTitle );
                    // Masking follows the prefix: email_ uses maskEmail, phone_ uses
                    // maskPhoneNumber with 4 and 2, and any other prefix stores the raw value.
                    if( "email_".equals( fieldName ) )
                    {
                        a.setVerifyValue( Utils.maskEmail( contact.optString( name ) ) );
                    }
                    else if( "phone_".equals( fieldName ) )
                    {
                        a.setVerifyValue( Utils.maskPhoneNumber( contact.optString( name ), 4, 2 ) );
                    }
                    else
                    {
                        a.setVerifyValue( contact.optString( name ) );
                    }
                } );
            }
        }
        catch( Exception ex )
        {
            // Logged without rethrowing, so callers get the list with whatever verify values were
            // set before the error.
            logError( ex );
        }
    }
}
