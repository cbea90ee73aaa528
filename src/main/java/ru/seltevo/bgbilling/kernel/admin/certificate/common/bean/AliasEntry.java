package ru.seltevo.bgbilling.kernel.admin.certificate.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Запись хранилища keystore.p12: алиас, тип записи и длина цепочки сертификатов.
 */
@XmlType(name = "aliasEntry")
public class AliasEntry
{
    public enum EntryType
    {
        /** Доверенный сертификат без ключа. */
        CERTIFICATE,
        /** Приватный ключ с цепочкой сертификатов. */
        KEY,
        /** Секретный (симметричный) ключ. */
        SECRET
    }

    private String alias;
    private EntryType entryType;
    private int chainSize;

    public AliasEntry()
    {
    }

    public AliasEntry( String alias, EntryType entryType, int chainSize )
    {
        this.alias = alias;
        this.entryType = entryType;
        this.chainSize = chainSize;
    }

    @XmlAttribute
    public String getAlias()
    {
        return alias;
    }

    public void setAlias( String alias )
    {
        this.alias = alias;
    }

    @XmlAttribute
    public EntryType getEntryType()
    {
        return entryType;
    }

    public void setEntryType( EntryType entryType )
    {
        this.entryType = entryType;
    }

    @XmlAttribute
    public int getChainSize()
    {
        return chainSize;
    }

    public void setChainSize( int chainSize )
    {
        this.chainSize = chainSize;
    }
}
