package seltevo.billing.module.common;

/**
 * Компонент, инициализируемый модулем (имя модуля и его код) после добавления на панель.
 */
public interface Initable
{
    public void init( String module, int moduleId );
}
