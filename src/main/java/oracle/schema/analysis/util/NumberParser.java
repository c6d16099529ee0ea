/*
 * Provides static helpers that read number strings. One converts text to a double by building the
 * digits as a long and scaling by powers of ten. Several predicates classify a string with a
 * single switch-driven pass over its characters, using local counters that record digits, signs, a
 * decimal point and an exponent marker. A last helper decides whether two number strings of very
 * different length differ only by trailing rounding digits. No method keeps state between calls,
 * so they can be called in any order.
 */
package oracle.schema.analysis.util;

public class NumberParser
{


    /**
     *   Parses the string by hand. Misplaced decimal points or exponents give NaN,
     *   anything else it does not recognise is handed to Double.parseDouble.
     */
    public static double parseDouble(String doubleAsAString)
    {
    // sign applies to whichever part is being read, the mantissa or, after an E, the exponent; a
    // '-' anywhere in that part makes it negative.
    int sign = 1;
    // All digits read so far form one integer and the point is ignored, so "12.34" builds 1234.
    long integerSense = 0L;
    // Holds the count of digits before the point, and zero doubles as "no point seen".
    int sumOfDecimalPlaces = 0;
    int sumOfDigits = 0;
    long exponent = 0L;
    // Holds the count of mantissa digits after the point, captured when the E is read.
    int mantissaDecimals = 0;


        for (char thisChar : doubleAsAString.toCharArray())
        {
            switch(thisChar)
            {
                case '0' :
                case '1' :
                case '2' :
                case '3' :
                case '4' :
                case '5' :
                case '6' :
                case '7' :
                case '8' :
                case '9' : 
                   integerSense *= 10;
                   integerSense += thisChar - '0';
                   sumOfDigits++;
                   break;
                case '-' : 
                   sign = -1;
                   break;
                case '+' :
                   break;
                case '.' :
                   // Because zero means "no point", a second point is only caught when the first
                   // one had digits before it.
                   if (sumOfDecimalPlaces != 0)
                      return(Double.NaN);

                   sumOfDecimalPlaces = sumOfDigits;
                   break;
                 case 'E' :
                 case 'e' :
                   // The E is accepted once, and only after a digit. The signed mantissa integer
                   // moves into exponent and the counters restart, so the digits after E build the
                   // exponent value in integerSense.
                   if (sumOfDigits != 0 && exponent == 0)
                      {
                      exponent = integerSense * sign;
                      mantissaDecimals = sumOfDecimalPlaces != 0 ? sumOfDigits - sumOfDecimalPlaces : 0;
                      integerSense = 0;
                      sign = 1;
                      }
                      else 
                       return(Double.NaN);
                      break;
                 case ',' :
                    break;
                 default :
                     // The specials must match the whole string exactly. Any other unexpected
                     // character hands the entire string to Double.parseDouble, which throws
                     // NumberFormatException on text it cannot parse.
                     if (doubleAsAString.equals("Infinity"))
                         return(Double.POSITIVE_INFINITY);
                     if (doubleAsAString.equals("-Infinity"))
                         return(Double.NEGATIVE_INFINITY);
                     if (doubleAsAString.equals("Nan"))
                         return(Double.NaN);
                     // anything else goes to the standard parser
                     return(Double.parseDouble(doubleAsAString));
            }

        }


        // Despite its name, exponent holds the signed mantissa digits. For "1.5e3": exponent=15,
        // mantissaDecimals=1, integerSense=3, so 15/10^(1-3)=1500.
        if (exponent != 0)
           return ((double)exponent)/(Math.pow(10,mantissaDecimals - (integerSense*sign)));
        else
           if (sumOfDecimalPlaces != 0)
              return ((double) integerSense*sign)/(Math.pow(10,sumOfDigits - sumOfDecimalPlaces));
           else
              return integerSense*sign;
    }

    /**
     * Accepts digits, commas, one point, one E/e and signs before the digits of either part, or
     * exactly "Infinity" or "-Infinity". Any other character returns false.
     */
    public static boolean isNumeric(String thisStr)
    {
    // Starting at -1 with a post-increment test lets two signs pass (they see -1 and 0), while a
    // third sees 1 and fails.
    int numOfSigns = -1;
    int numOfDigits = 0;
    int fractionalDigits = 0;
    // Set once a digit of the current part is read and cleared at the E, so the exponent may carry
    // its own sign.
    long digitElevenFlag = 0;
    long exponentFlag = 0;

        for (char thisChar : thisStr.toCharArray())
        {
            switch (thisChar)
            {
                case 'E' :
                case 'e' :
                    if (numOfDigits != 0 && exponentFlag == 0)
                       {
                       exponentFlag = 1;
                       digitElevenFlag = 0;
                       }
                       else
                           return(false);
                    break;

                case '0' :
                case '1' : case '2' : case '3' :
                case '4' : case '5' : case '6' :
                case '7' : case '8' : case '9' :
                    digitElevenFlag = 1;
                    numOfDigits++;
                    break;

                case '.' :
                    if (fractionalDigits != 0)
                        return(false);
                    else
                        fractionalDigits = numOfDigits;
                    break;

                case '+' : case '-' :
                    // "-1e-5" passes, but "1-2" fails because a digit already precedes the sign.
                    if (numOfSigns++ > 0)
                        return(false);
                    else
                        if (digitElevenFlag != 0) 
                        return(false);
                    break;
                case ',' :
                    break;
                case 'I' :
                    // numOfSigns is -1 before any sign and 0 after one, which ties the unsigned
                    // and signed spellings to their exact strings. Any other 'I' falls through to
                    // false.
                    if (digitElevenFlag == 0 && (
                       (numOfSigns == -1 && thisStr.equals("Infinity")) ||
                       (numOfSigns == 0 && thisStr.equals("-Infinity")) ))
                        return (true);
                    // fall through
                default :
                    return(false);
            }
        }
        return(true);
    }

    /**
     * The result hinges on a decimal point: "1,234.5" gives true, while "12" and "1e5" give false.
     * "Infinity" and "-Infinity" give true.
     */
    public static boolean isFloat(String thisStr)
    {
    // Counting from 0 with a "> 1" test allows two signs and rejects a third.
    int numOfSigns = 0;
    int numOfDigits = 0;
    // -1 means no point seen, so unlike isNumeric a point at index 0 still counts.
    int positionOfDecimal = -1;
    long digitElevenFlag = 0L;
    long exponentFlag = 0L;
    int factor = 1;

        for (char thisChar : thisStr.toCharArray())
        {
            switch (thisChar)
            {
                case 'E' :
                case 'e' :
                    // numOfDigits counts signs and non-zero digits but never '0', so "0e5" is
                    // rejected here.
                    if (numOfDigits != 0 && exponentFlag == 0)
                       {
                       exponentFlag = digitElevenFlag * factor;
                       digitElevenFlag = 0;
                       factor = 1;
                       }
                       else
                           return(false);
                    break;

                case '-' : 
                    factor = -1;
                    // fall through
                case '+' : 
                    if (numOfSigns++ > 1)
                        return(false);
                    // signs fall through and are counted like digits
                case '1' : case '2' : case '3' :
                case '4' : case '5' : case '6' :
                case '7' : case '8' : case '9' :
                    digitElevenFlag *= 10L;
                    digitElevenFlag += (long) (thisChar - '0');
                    numOfDigits++;
                    break;
                case '.' :
                    if (positionOfDecimal != -1)
                        return(false);
                    else
                        positionOfDecimal = numOfDigits;
                    break;

                // Zeros are skipped without being counted or added to the value.
                case '0' :
                    break;
                case ',' :
                    break;
                default :
                    if (thisStr.equals("Infinity") ||
                       thisStr.equals("-Infinity") )
                    {
                        return(true);
                    }
                    else
                        return(false);
            }
        }

        // Character checks alone never make the result true; a point must have been seen.
        if (positionOfDecimal >= 0)
            return(true);
        return(false);
    }

    /**
     * True for digits and commas with at least one digit and at most one sign placed before any
     * digit.
     */
    public static boolean isLong(String thisStr)
    {
    long numOfDigits = 0;
    // Counts signs and digits but not commas, so "-1,000" passes and "1-" fails.
    int countValidDigitCalc = 0;

        for (char thisChar : thisStr.toCharArray())
        {
            switch (thisChar)
            {
                case '+' :
                case '-' :
                    // a sign is only allowed before anything else
                    if (countValidDigitCalc++ > 0)
                        return(false);
                    break;
                case '0' : case '1' : case '2' :
                case '3' : case '4' : case '5' :
                case '6' : case '7' : case '8' :
                case '9' :
                    countValidDigitCalc++;
                    numOfDigits++;
                    break;
                case ',' :
                    break;
                default :
                    return(false);
            }
        }
        // A lone sign or a string made only of commas has no digits and gives false.
        if (numOfDigits > 0)
            return(true);
        return(false);
    }

    

    /**
     *    A relaxed variant of isNumeric(String): more than 19 digits (20 with a minus sign)
     *    without exponent or decimal point is not accepted.
     */
    public static boolean isNumericNonKey(String thisStr)
    {
    // Acts as a 1/-1 multiplier, not a count. At the E it is applied to the mantissa and reset, so
    // at the end it holds the sign of the last part read.
    int numOfSigns = 1;
    int numOfDigits = 0;
    int fractionalDigits = 0;
    long digitElevenFlag = 0;
    long exponentFlag = 0;
    // Starting as 'E' lets a sign lead the string under the same rule that allows a sign right
    // after the exponent marker: "-5" and "1e-5" pass, "5-" fails.
    char previousChar = 'E';

        for (char thisChar : thisStr.toCharArray())
        {
            switch (thisChar)
            {
                case 'E' :
                case 'e' :
                    if (numOfDigits != 0 && exponentFlag == 0)
                       {
                       exponentFlag = digitElevenFlag * numOfSigns;
                       digitElevenFlag = 0;
                       numOfSigns = 1;
                       }
                       else
                           return(false);
                    break;

                case '0' :
                case '1' : case '2' : case '3' :
                case '4' : case '5' : case '6' :
                case '7' : case '8' : case '9' :
                    digitElevenFlag *= 10;
                    digitElevenFlag += thisChar - '0';
                    numOfDigits++;
                    break;

                case '.' :
                    if (fractionalDigits != 0)
                        return(false);
                    else
                        fractionalDigits = numOfDigits;
                    break;

                case '+' :
                case '-' :
                    // a sign only leads the number or its exponent
                    if (previousChar != 'E' && previousChar != 'e')
                        return(false);
                    if (thisChar == '-')
                       numOfSigns = -1;
                    break;
                case ',' :
                    break;
                default :
                    if (thisStr.equals("Infinity") ||
                       thisStr.equals("-Infinity") )
                        return(true);
                    return(false);
            }
            // Updated after every character, commas included, so in "1e,-5" the sign no longer
            // follows the E and is rejected.
            previousChar = thisChar;
        }

        // Twenty digits with no sign, point or exponent give false, while "-" plus twenty digits
        // give true. A point after the first digit or an exponent lifts the limit, but a point at
        // index 0 leaves fractionalDigits at 0.
        if (numOfDigits == 0 ||
           (numOfDigits > (numOfSigns == 1 ? 19 : 20) && exponentFlag == 0 && fractionalDigits == 0 ) )
                return(false);

        return(true);
    }

    /**
     * Digits and either sign are allowed first, and a point is not.
     */
    public static boolean canCharBeFirstInNumericString(char thisChar)
    {
        switch (thisChar)
        {
            case '+' :
            case '1' :
            case '2' :
            case '3' :
            case '4' :
            case '5' :
            case '6' :
            case '7' :
            case '8' :
            case '9' :
            case '0' : 
              return(true);
            case '-' :
              return(true);
        }
        return(false);
    }

    /**
     * Only digits may come second, so "-.5" and "+-" fail here.
     */
    public static boolean canCharBeSecondInNumericString(char thisChar)
    {
        switch (thisChar)
        {
            case '1' :
            case '2' :
            case '3' :
            case '4' :
            case '5' :
            case '6' :
            case '7' :
            case '8' :
            case '9' :
            case '0' : 
               return(true);
        }
        return(false);
    }


    /**
     * Checks whether the string is a number; a leading sign, comma grouping, one decimal point,
     * an exponent and surrounding spaces are allowed.
     */
    public static boolean isNumber(String val)
    {
    int len = 0; // Length of the given string
    int i = 0;  // Index for parsing
    // -2 keeps i - expIndex at 2 or more for every index before an exponent, so the sign test
    // further down cannot pass too early.
    int expIndex = -2;
    int dotIndex = -1;
    int lastCommaIndex = -1;
    // Holds the index of the last space in the current run, and -1 makes index 0 the start of a
    // leading run. After a leading sign, a space at index 1 therefore counts as trailing.
    int leadingSpace = -1;
    boolean trailingSpaces = false;

        if (val == null) {
            return false;
        }
        len = val.length();
        if(len == 0) {
            return false;
        }
        // The sign is skipped by starting the scan at 1, and a sign alone is rejected.
        if ((val.charAt(0) == '-') ||
            (val.charAt(0) == '+')) {
            if (len == 1)
                return false;
            i = 1;
        }

        for (; i < len; i++) {
            char ch = val.charAt(i);
            // Covers exactly '0' to '9', the characters between '/' and ':'.
            if (ch > '/' && ch < ':')
                continue;

            switch (ch) {
                case '.':
                    if (dotIndex != -1 || expIndex != -2) {
                        return (false);
                    }
                    // A point three places after a comma means only two digits in that group:
                    // "1,23.5" is rejected, "1,234.5" passes.
                    if (lastCommaIndex != -1 && i - lastCommaIndex == 3) {
                        return false;
                    }
                    dotIndex = i;
                    continue;
                case ',':
                    // Each later comma must be four places after the previous one (three digits
                    // between): "1,234,567" passes, "1,23,4" fails. The first comma may sit
                    // anywhere.
                    if (lastCommaIndex != -1 && (i - lastCommaIndex) != 4) {
                        return (false);
                    }
                    lastCommaIndex = i;
                    continue;
                case 'e':
                case 'E':
                    if (expIndex == -2) {
                        // Applies the same two-digit-group check when the exponent marker closes a
                        // group and no point was seen.
                        if (lastCommaIndex != -1 && dotIndex == -1 && i - lastCommaIndex == 3) {
                            return false;
                        }
                        expIndex = i;
                    } else {
                        return (false);
                    }
                    continue;
                case ' ':
            
                    // A space directly after the previous space, or at index 0, extends the
                    // leading run. Otherwise a trailing run starts, and any later non-space
                    // character fails at the final check. " 5" and "5  " return true, "5 5"
                    // returns false.
                    if (i == leadingSpace + 1) {
                        if (i + 1 == len) {
                            return true;
                        }
                        leadingSpace = i;
                    } else {

                        if (trailingSpaces)
                            return(false);

                        if (i + 1 == len)
                            return(true);

                        trailingSpaces = true;
                        leadingSpace = i;
                    }
                    break;
                case '+':
                case '-' :
                   // A sign is allowed only directly after e/E; anywhere else it falls into
                   // default and returns false.
                   if (i-expIndex == 1)
                      break;

                default:
                    return(false);
            }
        }
        if (trailingSpaces)
            return(false);

        return (true);
    }

    /*
     *   Checks whether two number strings whose lengths differ by at least 5
     *   could stand for practically the same value.
     */

    public static boolean arePracticalyEquel(String val1, String val2)
    {
    // Returns true for identical strings. Otherwise the longer string must contain a point and
    // match the shorter one up to the shorter's length, either with a '0' next or, allowing for
    // rounding up, with the shorter's last character replaced by a '9'.
    int val1Len = 0;
    int val2Len = 0;
    int lenDiff = 0;
    String val1bigger = null;
    String val2smaller = null;
    int val1BiggerLen = 0;
    int val2SmallerLen = 0;
    char[] val1Chars;

        if (val1 == null || val2 == null) {
            return false;
        }
    
        if (val1.equals(val2))
            return(true);

        val1Len = val1.length();
        val2Len = val2.length();
        lenDiff = val1Len - val2Len;

        // Strings of nearly equal length that are not identical are never treated as equal.
        if (lenDiff > -5 && lenDiff < 5)
            return(false);

        if (lenDiff < 0) {
            val1bigger = val2;
            val1BiggerLen = val2Len;
    
            val2smaller = val1;
            val2SmallerLen = val1Len;
        }
        else {
            val1bigger = val1;
            val1BiggerLen = val1Len;
    
            val2smaller = val2;
            val2SmallerLen = val2Len;
        }

        val1Chars = val2smaller.toCharArray();
        // The shorter string must start with a digit or a minus sign.
        if (!(val1Chars[0] >= '0' && val1Chars[0] <= '9') &&
            val1Chars[0] != '-') 
        return false;

        if (!val1bigger.contains("."))
           return(false);

        val1Chars = val1bigger.toCharArray();
        // The longer string is at least five characters longer, so this index is within it. It is
        // the first position past the shorter string.
        char lastEqualVal1BiggerChar = val1Chars[val2SmallerLen];
        // "1.5" against "1.50000001" gives '0' with a full prefix match, so true. "1.6" against
        // "1.59999998" gives '9' with prefix "1.", so true.
        if ((lastEqualVal1BiggerChar == '0' && val1bigger.startsWith(val2smaller)) ||
            (lastEqualVal1BiggerChar == '9' && val2SmallerLen > 0 &&
             val1bigger.startsWith(
                             val2smaller.substring(0,
                             val2SmallerLen-1))))
        {
            for (int i=val2SmallerLen;i < val1BiggerLen-1; i++)
            {
                if (lastEqualVal1BiggerChar == val1Chars[i]) {
                }
            }
            return(true);
        }
        return(false);
    }


}
