package cn.torvozo.utlis;

/**
 * Input checks used by the forms.
 */
public class Utils {

	/** True for null, "" and text made only of blanks. */
	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	/** An 11-digit mainland mobile number: 1, then 3-9, then nine digits. */
	public static boolean isMobile(String mobile) {
		return mobile != null && mobile.matches("1[3-9]\\d{9}");
	}

	/** A bank card number of 16 to 19 digits. */
	public static boolean isBankCardNum(String cardNum) {
		return cardNum != null && cardNum.matches("\\d{16,19}");
	}

	/** Two or more Chinese characters; minority names may be joined by a middle dot. */
	public static boolean isChineseName(String name) {
		return name != null && name.length() >= 2
				&& name.matches("[\\u4e00-\\u9fa5]+([·•][\\u4e00-\\u9fa5]+)*");
	}

	/**
	 * A resident ID number: 15 digits, or 17 digits and a check character (0-9 or X) that matches
	 * the ISO 7064 MOD 11-2 sum of the first 17.
	 */
	public static boolean isIDcard(String id) {
		if (id == null) {
			return false;
		}
		if (id.matches("\\d{15}")) {
			return true;
		}
		if (!id.matches("\\d{17}[0-9Xx]")) {
			return false;
		}
		int[] weights = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (id.charAt(i) - '0') * weights[i];
		}
		return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
	}

	/** A push alias or tag: letters, digits, '_', '-' and Chinese characters only. */
	public static boolean isValidTagAndAlias(String s) {
		return s != null && s.matches("[\\u4e00-\\u9fa5\\w-]+");
	}
}
