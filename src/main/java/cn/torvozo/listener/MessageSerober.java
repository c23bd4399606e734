/*
 * Callback type whose single method accepts any number of strings.
 */
package cn.torvozo.listener;

public interface MessageSerober {
	public void sendmsg(String... obj);
}
