/*
 * Kinds of generator; CONTRACT is the only one and the default.
 */
package ru.seltevo.bgbilling.kernel.generator.common.bean.enums;

public enum BGGeneratorType {
    CONTRACT
}
