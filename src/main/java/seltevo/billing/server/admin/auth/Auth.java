package seltevo.billing.server.admin.auth;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;

/**
 * @param <L> тип входных данных после аутентификации
 * @param <A> тип первого параметра
 * @param <B> тип второго параметра
 * @param <C> тип третьего параметра
 * @param <D> тип четвертого параметра
 */
public abstract class Auth<L, A, B, C, D> extends BGLogger
{
    /**
     * Returns the logged-in value built from the four inputs; any refusal is reported by throwing
     * AuthException.
     */
    public abstract L login( A a, B b, C c, D d ) throws AuthException;
}
