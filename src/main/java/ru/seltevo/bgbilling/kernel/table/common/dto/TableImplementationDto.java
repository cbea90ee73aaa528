/*
 * Declares an empty public class that holds no fields or methods.
 */
package ru.seltevo.bgbilling.kernel.table.common.dto;

public class TableImplementationDto {

}
