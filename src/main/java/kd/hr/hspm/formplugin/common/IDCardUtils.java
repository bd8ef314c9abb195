/*
 * Checks the last character of an 18-character identity number against a weighted checksum of the
 * first 17 digits.
 */
package kd.hr.hspm.formplugin.common;

/**
 * 居民身份证号码校验
 */
public class IDCardUtils {

    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};

    private static final String CHECK_CODES = "10X98765432";

    /**
     * 18 位号码：前 17 位为数字，第 18 位为按加权和取模 11 得出的校验码（X 为 10）
     *
     * @param number 证件号码
     */
    public static boolean verify18(String number) {
        // The pattern requires exactly 18 characters, so charAt(17) below is in range; a lowercase
        // x is also accepted.
        if (number == null || !number.matches("\\d{17}[\\dXx]")) {
            return false;
        }
        int sum = 0;
        // The length of the weight array fixes how many leading digits are weighted.
        for (int i = 0; i < WEIGHTS.length; i++) {
            sum += (number.charAt(i) - '0') * WEIGHTS[i];
        }
        // Worked example: a sum of 200 gives 200 % 11 = 2, and index 2 of CHECK_CODES is X, so the
        // last character must be X or x.
        return Character.toUpperCase(number.charAt(17)) == CHECK_CODES.charAt(sum % 11);
    }
}
