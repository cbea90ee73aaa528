/*
 * Sets a new password for a login. If set_pswd is non-blank, the password is generated from module
 * settings; otherwise the supplied value must pass the module's password check. The password is
 * then stored through the login manager together with the acting user's id.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractUtils;
import ru.seltevo.bgbilling.server.util.PswdGen;
import ru.seltevo.common.Utils;

public class ActionUpdatePassword extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        int	lid	= getIntParameter( "lid", -1 );
        int	mid	= getIntParameter( "mid", -1 );
        String	value	= getParameter( "value" );

        if( lid < 0	|| mid < 0 ){
            throw new BGIllegalArgumentException();
        }
        
        String set_pswd = getParameter( "set_pswd" );
        
        if( Utils.notBlankString( set_pswd ) ){
            value = PswdGen.generatePasswordRTU( moduleSetup );
        } 
        else{
            // The value is passed as both arguments, and any non-null result becomes the error
            // message given to the user.
            String error	= ContractUtils.checkPassword( moduleSetup, value, value );
            if( error != null ){
                throw new BGMessageException( error );
            }
        }
        // This check runs after both branches, so a blank generated value is refused too.
        if( Utils.isBlankString( value ) ){
            throw new BGMessageException( "Не указан пароль!" );
        }
        
        getLoginManager().updatePassword( lid, value, userId );
    }
}
