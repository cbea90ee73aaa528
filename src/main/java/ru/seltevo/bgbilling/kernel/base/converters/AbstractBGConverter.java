package ru.seltevo.bgbilling.kernel.base.converters;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;

/**
 * Базовый класс с реализацией введения BGConverter.
 *
 */
public abstract class AbstractBGConverter extends BGLogger implements BGConverter {

}
