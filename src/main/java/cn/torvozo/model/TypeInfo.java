package cn.torvozo.model;

/**
 * A product category: uuid, the parent's uuid (puid) and the name.
 */
public class TypeInfo {
	private String uuid;
	private String puid;
	private String name;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getPuid() {
		return puid;
	}

	public void setPuid(String puid) {
		this.puid = puid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
