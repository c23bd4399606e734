package cn.torvozo.model;

/**
 * A courier company from the local database.
 */
public class KuaiDi {
	private String kdname;

	public String getKdname() {
		return kdname;
	}

	public void setKdname(String kdname) {
		this.kdname = kdname;
	}
}
