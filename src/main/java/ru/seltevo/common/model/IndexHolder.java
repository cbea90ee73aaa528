package ru.seltevo.common.model;

/**
 * Класс дает возможность получить следующий номер при каждом обращении.
 */
public class IndexHolder
{
    /**
     * The first value returned is 1.
     */
    private int index = 1;

    public int getNext()
    {
        // Not synchronized, so concurrent callers may receive the same number.
        return index++;
    }
}
