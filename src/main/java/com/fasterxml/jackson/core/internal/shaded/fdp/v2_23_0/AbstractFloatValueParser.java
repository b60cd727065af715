package com.fasterxml.jackson.core.internal.shaded.fdp.v2_23_0;

/**
 * This class contains constants that are used for parsing.
 */
abstract class AbstractFloatValueParser extends AbstractNumberParser {
    /**
     * The maximum input length that can be parsed.
     */
    public static final int MAX_INPUT_LENGTH = 2147483643;
    /**
     * Package-private, unlike MAX_INPUT_LENGTH, so only classes in this package can read it.
     */
    static final int MAX_EXPONENT_NUMBER = 1024;
    /**
     * The smallest integer with nineteen decimal digits.
     */
    static final long MINIMAL_NINETEEN_DIGIT_INTEGER = 1000_00000_00000_00000L;
}
