package ru.seltevo.bgbilling.kernel.sequence.common.bean.enums;

/**
 * Режим периодического обнуления счетчика
 */
public enum BGSequenceMode {
    /**
     * Constant names are stored as text in sequence_mode and read back with valueOf, so renaming
     * one breaks existing rows.
     */
    OFF,
    YEAR,
    MONTH,
    WEEK,
    DAY
}
