package ru.seltevo.bgbilling.kernel.sequence.common.bean.enums;

/**
 * Область использования сиквенса
 */
public enum BGSequenceType {
    /**
     * Stored by name in sequence_type; a renamed constant would make valueOf throw on rows that
     * are already saved.
     */
    CONTRACT,
}
