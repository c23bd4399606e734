/*
 * Holds one eagerly created shared instance that carries a settable MessageSerober, so one caller
 * can register a callback and others can fetch it.
 */
package cn.torvozo.listener;

public class Singleton {
	private static Singleton instance=new Singleton();
	private MessageSerober message;
		
	public static Singleton getInstance(){		    
		return instance;
	}
	
	/**
	 * Swapping the instance also drops the MessageSerober held by the old one.
	 */
	public static void setInstance(Singleton instance) {
		Singleton.instance = instance;
	}


	public MessageSerober getMessage() {
		return message;
	}
	public void setMessage(MessageSerober message) {
		this.message = message;
	}

}
