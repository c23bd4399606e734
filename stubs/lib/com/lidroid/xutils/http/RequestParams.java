// Stand-in for xUtils 2's RequestParams (the library is not served): query, form and multipart parameters of a request.
package com.lidroid.xutils.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {

	private final List<String[]> queryParams = new ArrayList<String[]>();
	private final List<String[]> bodyParams = new ArrayList<String[]>();
	private final List<Object[]> fileParams = new ArrayList<Object[]>();

	public void addQueryStringParameter(String name, String value) {
		queryParams.add(new String[] { name, value });
	}

	public void addBodyParameter(String name, String value) {
		bodyParams.add(new String[] { name, value });
	}

	public void addBodyParameter(String name, File file, String mimeType) {
		fileParams.add(new Object[] { name, file, mimeType });
	}

	/** The url with the query-string parameters appended, URL-encoded. */
	public String buildUrl(String url) throws IOException {
		if (queryParams.isEmpty()) {
			return url;
		}
		return url + "?" + encode(queryParams);
	}

	/** Writes the body: multipart when a file was added, else a UTF-8 form (empty when there are no body fields). */
	public void writeBody(HttpURLConnection conn) throws IOException {
		// The whole body, file bytes included, is built in memory before any of it is sent, unlike
		// xUtils, which streams file parts; every request gets a body, an empty form when nothing
		// was added.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (fileParams.isEmpty()) {
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			body.write(encode(bodyParams).getBytes("UTF-8"));
		} else {
			String boundary = "----stand-in" + System.nanoTime();
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			for (String[] p : bodyParams) {
				write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p[0]
						+ "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + p[1] + "\r\n");
			}
			for (Object[] f : fileParams) {
				File file = (File) f[1];
				write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0]
						+ "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: " + f[2] + "\r\n\r\n");
				InputStream in = new FileInputStream(file);
				try {
					byte[] buf = new byte[8192];
					for (int n; (n = in.read(buf)) > 0;) {
						body.write(buf, 0, n);
					}
				} finally {
					in.close();
				}
				write(body, "\r\n");
			}
			write(body, "--" + boundary + "--\r\n");
		}
		conn.setDoOutput(true);
		conn.setFixedLengthStreamingMode(body.size());
		OutputStream out = conn.getOutputStream();
		body.writeTo(out);
		out.close();
	}

	private static void write(ByteArrayOutputStream out, String s) throws IOException {
		out.write(s.getBytes("UTF-8"));
	}

	private static String encode(List<String[]> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String[] p : params) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(p[0], "UTF-8")).append('=')
					.append(p[1] == null ? "" : URLEncoder.encode(p[1], "UTF-8"));
		}
		return sb.toString();
	}
}
