package ru.seltevo.bgbilling.kernel.base.phone.client;

/**
 * Источник дерева карты стоимостей для редактора: дерево в виде JSON-объекта (id, code, title,
 * cost, dest, destId и массив дочерних "childs"), корень - с пустым кодом.
 */
public interface CostMapTree
{
    public String get( int costMapId )
        throws Exception;
}
