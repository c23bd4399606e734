package cn.torvozo.choisecity;

/**
 * A row of the bundled city database. firstPY is the upper-case initial ("C"), allPY the full
 * pinyin, allFristPY the initials; hotcity is "1" for a hot city, "2" while locating, else "0".
 */
public class City {
	private String province;
	private String city;
	private String number;
	private String firstPY;
	private String allPY;
	private String allFristPY;
	private String hotcity;

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getFirstPY() {
		return firstPY;
	}

	public void setFirstPY(String firstPY) {
		this.firstPY = firstPY;
	}

	public String getAllPY() {
		return allPY;
	}

	public void setAllPY(String allPY) {
		this.allPY = allPY;
	}

	public String getAllFristPY() {
		return allFristPY;
	}

	public void setAllFristPY(String allFristPY) {
		this.allFristPY = allFristPY;
	}

	public String getHotcity() {
		return hotcity;
	}

	public void setHotcity(String hotcity) {
		this.hotcity = hotcity;
	}
}
