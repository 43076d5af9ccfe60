/*
 * Builds the server addresses once, when the class loads, from the system properties server.host,
 * server.http_port and server.im_port.
 */
package com.sytanor.zeroyeareducation.rainbowchat.utils;

/**
 * 服务端地址：HTTP接口根地址与IM服务的主机、端口。主机由系统属性server.host给出，默认是本机（本地服务端）。
 */
public class ServerConfig
{
	public static final String HOST = System.getProperty("server.host", "127.0.0.1");
	/**
	 * Integer.getInteger returns the default, 8801 here, when the property is missing or is not a
	 * decimal integer.
	 */
	public static final int HTTP_PORT = Integer.getInteger("server.http_port", 8801);
	public static final int IM_PORT = Integer.getInteger("server.im_port", 7901);
	/** HTTP接口根地址（无结尾的"/"） */
	public static final String HTTP_ROOT = "http://" + HOST + ":" + HTTP_PORT + "/rainbowchat_pro";
}
