/*
 * Holds six public, non-final static int values that any code may read or reassign.
 */
package app.core;

public abstract class IntegerIds {
    public static int integerA = 2131689480;
    public static int  integerB = 2131689482;
    public static int  integerC = 2131689485;
    public static int  integerD = 2131689497;
    public static int  integerE = 2131689499;
    public static int  integerF = 2131689500;
}
